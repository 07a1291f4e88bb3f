/*
 * Inflates a trip row layout into this LinearLayout and fills it from one TripStore. The caller
 * must call setTripStore and setExistsSelectedStore before refresh, since refresh reads both and
 * uses tripStore without a null check. refresh writes the store name, match count, address, price
 * and savings text. It then splits a two-part progress bar by weight, tints the deals badge by
 * savings percentage, and switches between a selected look (tick, orange background) and an
 * unselected look.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.trip.TripActivity.TripStore;
import com.weldevex.shoppingscout.utils.MyUtils;

public class TripItemView extends LinearLayout {

	private TripStore tripStore;
	private View layoutContent;
	private TextView tvName;
	private TextView tvDeals;
	private TextView tvAddress;
	private TextView tvProducts;
	private View viewProgress;
	private View viewProgress2;
	private TextView tvPrice;
	private TextView tvSavings;
	private View viewDeals;
	private boolean existsSelectedStore;
	private View layoutUnselected;
	private ImageView ivTick; 
	private View layoutSavings;

	public TripItemView(Context context) {
		super(context);
		init();
	}

	public TripItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this. inflate attaches item_trip as children of this view, so the
	 * findViewById lookups below find those children right away.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_trip, this);

		layoutContent = findViewById(R.id.layout_content);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvDeals = (TextView) findViewById(R.id.tv_deals);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		tvProducts = (TextView) findViewById(R.id.tv_products);
		tvSavings = (TextView) findViewById(R.id.tv_savings);
		viewProgress = findViewById(R.id.progress);
		viewProgress2 = findViewById(R.id.progress2);
		viewDeals = findViewById(R.id.view_deals);
		layoutUnselected = findViewById(R.id.layout_unselected);
		ivTick = (ImageView) findViewById(R.id.iv_tick);
		
		layoutSavings = findViewById(R.id.layout_savings);
		
		MyUtils.setViewBackgroundDrawable(layoutSavings, MyUtils.getRoundedBackground(getContext(), getResources().getColor(
				R.color.light_green), 0, 0, 10, 10));
		
		// Turning off clipping lets child views draw past this view's bounds instead of being cut
		// at its edges.
		setClipChildren(false);
		setClipToPadding(false);
		
	}
	
	

	public TripStore getTripStore() {
		return tripStore;
	}


	public void setTripStore(TripStore tripStore) {
		this.tripStore = tripStore;
	}



	public boolean isExistsSelectedStore() {
		return existsSelectedStore;
	}



	/**
	 * Only decides which summary refresh writes into tvProducts.
	 */
	public void setExistsSelectedStore(boolean existsSelectedStore) {
		this.existsSelectedStore = existsSelectedStore;
	}



	public void refresh() {

		tvName.setText(tripStore.getStore().getShortName().toUpperCase());
		tvDeals.setText(Integer.toString(tripStore.getItemsMatched()));
		tvAddress.setText(tripStore.getAddress());
		
		// %.0f rounds to whole dollars, so a sum of 12.6 shows as 13; the max sum is labelled as
		// the value and the min sum as the total.
		tvPrice.setText(String.format("Valued at $%.0f | Total at $%.0f", tripStore.getMaxPriceSum(), tripStore.getMinPriceSum()));
		// %% prints a literal percent sign; savings of 7.4 at 15.2 percent gives "SAVINGS $7
		// (15%)".
		tvSavings.setText(String.format("SAVINGS $%.0f (%.0f%%)", tripStore.getSavings(), tripStore.getSavingsPerc()));
		
		// Once any store is selected, the row shows item count and price, such as "3 items for
		// $40"; otherwise it shows matches out of the list, such as "3 / 5 product matches".
		if (existsSelectedStore) {
			tvProducts.setText(String.format("%d items for $%.0f", tripStore.getItemsMatched(), tripStore.getMinPriceSum()));
		}
		else {
			tvProducts.setText(String.format("%d / %d product matches", tripStore.getItemsMatched(), tripStore.getItemsTotal()));
		}
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewProgress.getLayoutParams();
		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) viewProgress2.getLayoutParams();
		// The two weights add up to 1, so a ratio of 0.6 gives the filled part 60 percent of the
		// shared space and the rest 40 percent. setLayoutParams is called again so the layout is
		// redone after the fields change.
		param.weight = tripStore.getItemsMatchedKoef();
		param2.weight = 1 - tripStore.getItemsMatchedKoef();
		viewProgress.setLayoutParams(param);
		viewProgress2.setLayoutParams(param2);
		
		// The badge colour is picked between darker_green and light_green by MyUtils from the
		// savings percentage.
		int color = MyUtils.getPercentColor(getResources().getColor(R.color.darker_green), 
				getResources().getColor(R.color.light_green), tripStore.getSavingsPerc());
		// mutate() gives this badge its own drawable state, so other rows keep their colours.
		((GradientDrawable) viewDeals.getBackground().mutate()).setColor(color);
		
		// Each branch sets the same five properties, so the row's look depends only on isSelected
		// and not on any earlier state.
		if (tripStore.isSelected()) {
			layoutUnselected.setVisibility(View.GONE);
			viewDeals.setVisibility(View.GONE);
			ivTick.setVisibility(View.VISIBLE);
			layoutContent.setBackgroundResource(R.drawable.trip_item_bg_orange);
			tvName.setTextColor(Color.WHITE);
		}
		else {
			layoutUnselected.setVisibility(View.VISIBLE);
			viewDeals.setVisibility(View.VISIBLE);
			ivTick.setVisibility(View.GONE);
			layoutContent.setBackgroundResource(R.drawable.trip_item_bg_white);
			tvName.setTextColor(getResources().getColor(R.color.light_green));
		}
		
	}

}
