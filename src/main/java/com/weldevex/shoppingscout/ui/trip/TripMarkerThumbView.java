/*
 * Builds the map-marker thumbnail for one trip store and restyles it by whether that store is
 * selected. The constructor inflates the layout and caches its child views once. The caller sets
 * the store and the two flags, then calls refresh, which writes every text and chooses colors,
 * backgrounds and visibility. The setters do not redraw anything, so refresh must follow them, and
 * refresh needs a store to be set first.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.utils.MyUtils;

public class TripMarkerThumbView extends LinearLayout {

    private TripActivity.TripStore tripStore;
    /**
     * Read only by refresh, and only in the unselected branch, where it decides whether the
     * better-deals line shows.
     */
    private boolean existsSelectedStore;
    /**
     * Picks the "next" variant of the white background; it has no effect while the store is
     * selected.
     */
    private boolean next;

    private TextView tvName;
    private TextView tvProducts;
    private TextView tvDeals;
    private TextView tvSavings;
    private TextView tvCoverage;
    private View layoutBg;
    private View viewSavings;
    private View viewSavingsBg;
    private ImageView ivTick;
    private ImageView ivArrow;

    public TripMarkerThumbView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_trip_marker, this);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvProducts = (TextView) findViewById(R.id.tv_products);
        tvDeals = (TextView) findViewById(R.id.tv_deals);
        tvSavings = (TextView) findViewById(R.id.tv_savings);
        tvCoverage = (TextView) findViewById(R.id.tv_coverage);
        layoutBg = findViewById(R.id.layout_bg);
        viewSavings = findViewById(R.id.view_savings);
        viewSavingsBg = findViewById(R.id.view_savings_bg);
        ivTick = (ImageView) findViewById(R.id.iv_tick);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
    }

    public TripActivity.TripStore getTripStore() {
        return tripStore;
    }

    public void setTripStore(TripActivity.TripStore tripStore) {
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

    public void refresh() {
        // Fails if no store has been set, because every line here reads tripStore.
        tvName.setText(tripStore.getStore().getShortName().toUpperCase());
        // With 3 matched of 5 total items, this shows "3 / 5 items".
        tvProducts.setText(String.format("%d / %d items", tripStore.getItemsMatched(), tripStore.getItemsTotal()));
        // The deals count reuses the matched-item count, so 3 matched gives "+ 3 better deals".
        tvDeals.setText(String.format("+ %d better deals", tripStore.getItemsMatched()));
        // %.0f rounds to whole dollars, so savings of 12.6 show as "$13".
        tvSavings.setText(String.format("$%.0f", tripStore.getSavings()));
        // The ratio is scaled to a percent, and %% prints a literal percent sign, so 0.75 gives
        // "75% coverage".
        tvCoverage.setText(String.format("%.0f%% coverage", tripStore.getItemsMatchedKoef() * 100));

        // Each branch sets the same backgrounds, colors and visibilities, so a reused view never
        // keeps styling from its earlier state.
        if (tripStore.isSelected()) {

            layoutBg.setBackgroundResource(R.drawable.trip_marker_bg_orange);

            // 0xffffffff is opaque white in ARGB; the deals text gets no color here because this
            // branch hides it.
            tvName.setTextColor(0xffffffff);
            tvProducts.setTextColor(0xffffffff);
            tvCoverage.setTextColor(0xffffffff);

            tvDeals.setVisibility(GONE);
            viewSavingsBg.setVisibility(GONE);

            ivTick.setVisibility(VISIBLE);
            ivArrow.setImageResource(R.drawable.map_arrow_orange);
        } else {

            if (isNext()) {
                layoutBg.setBackgroundResource(R.drawable.trip_marker_bg_white_next);
            } else {
                layoutBg.setBackgroundResource(R.drawable.trip_marker_bg_white);
            }


            tvName.setTextColor(0xff000000);
            tvProducts.setTextColor(0xff000000);
            tvDeals.setTextColor(0xff000000);
            tvCoverage.setTextColor(0xff000000);

            // The deals line shows only when some store is selected and this one is not.
            if (existsSelectedStore) {
                tvDeals.setVisibility(VISIBLE);
            } else {
                tvDeals.setVisibility(GONE);
            }
            viewSavingsBg.setVisibility(VISIBLE);

            ivTick.setVisibility(GONE);

            ivArrow.setImageResource(R.drawable.map_arrow);

            // The badge color comes from MyUtils.getPercentColor, given the darker green, the
            // light green and this store's savings percentage; it is set only while unselected,
            // because the selected branch hides the badge background.
            int savingsColor = MyUtils.getPercentColor(getResources().getColor(R.color.darker_green), getResources().getColor(R.color.light_green), tripStore.getSavingsPerc());
            MyUtils.changeRoundedBackgroundColor(viewSavings, savingsColor);
        }
    }

}
