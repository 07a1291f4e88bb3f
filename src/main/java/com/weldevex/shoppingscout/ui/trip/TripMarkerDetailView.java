/*
 * Expanded map-marker view for one trip store, inflated from a layout into itself and then filled
 * by refresh. TripMapFragment sets the store, the selected-store flag and the next flag, calls
 * refresh, and renders the result to a bitmap. So refresh must run after setTripStore, and later
 * changes show only after another refresh.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.trip.TripActivity.TripStore;
import com.weldevex.shoppingscout.utils.MyUtils;

public class TripMarkerDetailView extends LinearLayout {

	private TextView tvName;
	private TextView tvAddress;
	public TripStore getTripStore() {
		return tripStore;
	}
	public void setTripStore(TripStore tripStore) {
		this.tripStore = tripStore;
	}
	public boolean isExistsSelectedStore() {
		return existsSelectedStore;
	}
	public void setExistsSelectedStore(boolean existsSelectedStore) {
		this.existsSelectedStore = existsSelectedStore;
	}
	public boolean isNext() {
		return next;
	}
	public void setNext(boolean next) {
		this.next = next;
	}
	private TextView tvPrice;
	private TextView tvProducts;
	private TextView tvSavings;
	private View viewProgress;
	private View viewProgress2;
	private View viewSavings;
	private View layoutContent;
	private View layoutBottom;
	private ImageView ivArrow;

	private TripStore tripStore;
	private boolean existsSelectedStore;
	private boolean next;		
	
	public TripMarkerDetailView(Context context) {
		super(context);
		init();
	}
	
	public TripMarkerDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    init();
	}

	public TripMarkerDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Runs from every constructor; the child lookups below work because inflate attaches the
	 * layout to this view first.
	 */
	private void init() {
	    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.view_trip_marker_detail, this);
	    
	    tvName = (TextView) findViewById(R.id.tv_name);
	    tvAddress = (TextView) findViewById(R.id.tv_address);
	    tvPrice = (TextView) findViewById(R.id.tv_price);
	    tvProducts = (TextView) findViewById(R.id.tv_products);
	    tvSavings = (TextView) findViewById(R.id.tv_savings);
	    
	    viewProgress = findViewById(R.id.progress);
	    viewProgress2 = findViewById(R.id.progress2);
	    
	    viewSavings = findViewById(R.id.view_savings);
	    
	    layoutBottom = findViewById(R.id.layout_bottom);
	    layoutContent = findViewById(R.id.layout_content);
	    
	    ivArrow = (ImageView) findViewById(R.id.iv_arrow);
	    
	    // The bottom strip starts light green with rounding on two of its corners; refresh
	    // recolours it.
	    MyUtils.setViewBackgroundDrawable(layoutBottom, MyUtils.getRoundedBackground(this.getContext(), getResources().getColor(R.color.light_green), 0, 0, 5, 5));
	}
	
	public void refresh() {
		// The current best store (next) gets its own content background.
		if (isNext()) {
			layoutContent.setBackgroundResource(R.drawable.trip_marker_bg_white_next);
		} else {
			layoutContent.setBackgroundResource(R.drawable.trip_marker_bg_white);
		}
		
		tvName.setText(tripStore.getStore().getShortName().toUpperCase());
		tvAddress.setText(tripStore.getAddress());
		// %.0f rounds to whole dollars, so 12.4 shows as 12; the max price sum is the valued
		// figure and the min price sum the total.
		tvPrice.setText(String.format("Valued at $%.0f | Total at $%.0f", tripStore.getMaxPriceSum(), tripStore.getMinPriceSum()));
		tvSavings.setText(String.format("$%.0f", tripStore.getSavings()));
		
		if (existsSelectedStore) {
			// selected store exists, we will use total prices
			tvProducts.setText(String.format("%d items for $%.0f", tripStore.getItemsMatched(), tripStore.getMinPriceSum()));
		} else {
			// Without a selection the line reports coverage, e.g. 3 / 5 product matches.
			tvProducts.setText(String.format("%d / %d product matches", tripStore.getItemsMatched(), tripStore.getItemsTotal()));
		}
		
		// The two progress views split their row by weight: with a matched ratio of 0.6 the first
		// gets 0.6 and the second 0.4, assuming the ratio lies between 0 and 1.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewProgress.getLayoutParams();
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewProgress2.getLayoutParams();
		params.weight = tripStore.getItemsMatchedKoef();
		params2.weight = 1 - tripStore.getItemsMatchedKoef();
		
		viewProgress.setLayoutParams(params);
		viewProgress2.setLayoutParams(params2);
		
		// The savings badge colour is blended between darker and light green by the store's
		// savings percentage.
		int savingsColor = MyUtils.getPercentColor(getResources().getColor(R.color.darker_green), getResources().getColor(R.color.light_green), tripStore.getSavingsPerc());
		MyUtils.changeRoundedBackgroundColor(viewSavings, savingsColor);
		
		// A selected store switches the bottom strip and the arrow from green to orange.
		if (tripStore.isSelected()) {
			MyUtils.changeRoundedBackgroundColor(layoutBottom, getResources().getColor(R.color.orange));
			ivArrow.setImageResource(R.drawable.map_arrow_orange);
		} else {
			MyUtils.changeRoundedBackgroundColor(layoutBottom, getResources().getColor(R.color.light_green));
			ivArrow.setImageResource(R.drawable.map_arrow_green);
		}
	}
	
}
