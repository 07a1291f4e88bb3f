/*
 * Lists the trip's stores as TripItemView rows, with a switch row for online stores and a "see
 * savings" banner. onCreateView inflates the layout and builds the switch row in code. refresh
 * needs layoutContent from onCreateView, does nothing without it, and rebuilds the whole list on
 * each call. Clicks pass to the owning TripActivity: a row calls changeSelected, the switch stores
 * its setting then reloads prices, one button shows savings, and another opens store editing.
 * updateSeeSavingsView slides the banner in or out by animating its bottom margin when the
 * selected count moves to or from zero.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.trip.TripActivity.TripStore;
import com.weldevex.shoppingscout.utils.MyUtils;

public class TripListFragment extends TripFragment {

	private LinearLayout layoutContent;
	private Button btnSeeSavings;
	private TextView tvSeeSavings;
	private View viewSeeSavings;
	private LinearLayout layoutConsiderOnline;
	private CompoundButton considerOnlineSwitch;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_trip_list, null);
		
		layoutContent = (LinearLayout) layout.findViewById(R.id.layout_content);
		
		viewSeeSavings = layout.findViewById(R.id.view_see_savings);
		// The banner starts GONE so that the first refresh with a selected store takes the
		// slide-in branch in updateSeeSavingsView.
		viewSeeSavings.setVisibility(View.GONE);
		tvSeeSavings = (TextView) layout.findViewById(R.id.tv_see_savings);
		btnSeeSavings = (Button) layout.findViewById(R.id.btn_see_savings);
		btnSeeSavings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getTripActivity().showSavings(false);				
			}
		});
		
		
		// Built once here but added to layoutContent on every refresh. removeAllViews there
		// detaches it first, because adding a view that still has a parent throws.
		layoutConsiderOnline = new LinearLayout(getSherlockActivity());
		layoutConsiderOnline.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 
				MyUtils.dpToPx(getSherlockActivity(), 60)));
		
		layoutConsiderOnline.setOrientation(LinearLayout.HORIZONTAL);
		int padding = MyUtils.dpToPx(getSherlockActivity(), 10);
		layoutConsiderOnline.setPadding(padding, padding, padding, padding);
		
		TextView tvConsiderOnline = new TextView(getSherlockActivity());
		tvConsiderOnline.setText("Consider all online stores");
		tvConsiderOnline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		considerOnlineSwitch = MyUtils.createSwitch(getSherlockActivity());
		// The initial state is copied from the activity before the listener is attached, so this
		// setChecked does not trigger a price reload.
		considerOnlineSwitch.setChecked(getTripActivity().isConsiderOnlineStores());
		considerOnlineSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getTripActivity().setConsiderOnlineStores(isChecked);
				getTripActivity().loadPrices(false);				
			}
		});
		
		// A width of 0 with weight 1 makes the label fill whatever width the wrap_content switch
		// leaves.
		layoutConsiderOnline.addView(tvConsiderOnline, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		layoutConsiderOnline.addView(considerOnlineSwitch, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		
		return layout;
	}
	
	public void refresh() {
		super.refresh();
		
		if (layoutContent != null) {
			// Rebuilt from scratch each time, in a fixed order: the switch row, one row per store,
			// then the edit button.
			layoutContent.removeAllViews();
			layoutContent.addView(layoutConsiderOnline);
			// tripStore is final so each row's click listener keeps its own store.
			for (final TripStore tripStore : getTripActivity().getStores()) {
				TripItemView item = new TripItemView(getTripActivity());
				item.setTripStore(tripStore);
				// Every row gets the same flag, so all rows switch summary text together.
				item.setExistsSelectedStore(getTripActivity().hasSelectedStore());
				item.refresh();				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getTripActivity().changeSelected(tripStore);
					}
				});
				
				LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The -20 dp top margin makes each row overlap the one above it by 20 dp.
				param.topMargin = MyUtils.dpToPx(getTripActivity(), -20);
				item.setLayoutParams(param);				
				
				layoutContent.addView(item);
			}
			
			// The button is inflated with a null root, which drops the XML root's layout params,
			// so params are set on it explicitly below.
			Button btnEditStores = (Button) getLayoutInflater(null).inflate(R.layout.button_edit_stores, null);
			btnEditStores.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getTripActivity().editStores();					
				}
			});			
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			btnEditStores.setLayoutParams(param);
			layoutContent.addView(btnEditStores);
			
			updateSeeSavingsView();
		}
	}
	
	private void updateSeeSavingsView() {
		// Remaining stores are stores minus selected. With 5 stores and 2 selected the text reads
		// "in 3 more store", followed by getRestSavings rounded to whole dollars.
		tvSeeSavings.setText(String.format("If you shop in %d more store, you'll see up $%.0f more savings and match 100%% of your list", 
				getTripActivity().getStores().size() - getTripActivity().getSelectedStoresCount(), getTripActivity().getRestSavings()));
		// The text is shown only for a partial selection. With 5 stores, 2 selected shows it,
		// while 0 or 5 selected hides it.
		final boolean shouldShowTextView = getTripActivity().getSelectedStoresCount() > 0 && getTripActivity().getSelectedStoresCount() < getTripActivity().getStores().size();
		
		// Three cases: slide in when something is selected and the banner is GONE, slide out when
		// nothing is selected and it is VISIBLE, and otherwise only update the text visibility.
		if ((getTripActivity().getSelectedStoresCount() > 0) && (viewSeeSavings.getVisibility() == View.GONE)) {
			showSeeSavingsTextView(shouldShowTextView);
			// The bottom margin runs from -120 dp to 0 over 300 ms. Each frame also sets VISIBLE,
			// so the banner appears from the first step.
			ValueAnimator anim = ValueAnimator.ofInt(-MyUtils.dpToPx(getTripActivity(), 120), 0);
	        anim.addUpdateListener(new AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final int val = (Integer) valueAnimator.getAnimatedValue();
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewSeeSavings.getLayoutParams();
					param.bottomMargin = val;
					viewSeeSavings.setLayoutParams(param);
					viewSeeSavings.setVisibility(View.VISIBLE);
				}
	        });
	        anim.setDuration(300);
	        anim.start();
			
		}
		else if (getTripActivity().getSelectedStoresCount() == 0 && viewSeeSavings.getVisibility() == View.VISIBLE) {
			// The reverse run from 0 to -120 dp keeps the banner visible until the end value is
			// reached.
			ValueAnimator anim = ValueAnimator.ofInt(0, -MyUtils.dpToPx(getTripActivity(), 120));
	        anim.addUpdateListener(new AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final int val = (Integer) valueAnimator.getAnimatedValue();
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewSeeSavings.getLayoutParams();
					param.bottomMargin = val;
					viewSeeSavings.setLayoutParams(param);
					// The end value is computed the same way as the animation's end, so only the
					// last frame matches and hides the banner.
					if (val == -MyUtils.dpToPx(getTripActivity(), 120)) {
						viewSeeSavings.setVisibility(View.GONE);
						// shouldShowTextView was captured before the animation. Here the selected
						// count was 0, so it is false and the text is hidden too.
						showSeeSavingsTextView(shouldShowTextView);
					}
				}
	        });
	        anim.setDuration(300);
	        anim.start();
		}
		else {
			showSeeSavingsTextView(shouldShowTextView);
		}
	}
	
	private void showSeeSavingsTextView(boolean show) {
		if (show) {
			tvSeeSavings.setVisibility(View.VISIBLE);
		}
		else {
			tvSeeSavings.setVisibility(View.GONE);
		}
		
		
	}

}
