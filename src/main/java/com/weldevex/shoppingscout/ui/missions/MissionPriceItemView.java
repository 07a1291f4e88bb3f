/*
 * One row for a price item inside a mission. The constructor inflates the layout, caches its views
 * and underlines the second price text. The caller sets the price, the state flags and the update
 * click listener, then calls configure(). configure() renders the disabled dimming, the product
 * image and name, a single displayed price chosen from the price's fields, the UPC label, the
 * action button's text, icon and color, and the status icon.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.view.ViewHelper;

public class MissionPriceItemView extends LinearLayout {
	
	private Price price;
	private boolean disabled;
	private boolean missionSubmitted;
	private boolean needsFix;
	private boolean skipped = false;
	/**
	 * Attached to the price area in configure(); a null listener leaves that area with no click
	 * handler.
	 */
	private OnClickListener updatePriceClickListener;

	private ImageView ivIcon;
	private ImageView ivStatus;
	private TextView tvName;
	private TextView tvLabel;
	private View layoutPrice;
	private TextView tvPriceLowest1;
	private TextView tvPriceLowest2;
	private View viewDisabledOverlay;
	private View layoutAction;
	private TextView tvAction;
	private ImageView ivAction;

	public MissionPriceItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_mission_price, this);
		
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		ivStatus = (ImageView) findViewById(R.id.iv_status);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvLabel = (TextView) findViewById(R.id.tv_label);
		layoutPrice = findViewById(R.id.layout_price);
		tvPriceLowest1 = (TextView) findViewById(R.id.tv_price_lowest1);
		tvPriceLowest2 = (TextView) findViewById(R.id.tv_price_lowest2);
		tvPriceLowest2.setPaintFlags(tvPriceLowest2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		viewDisabledOverlay = findViewById(R.id.view_disabled_overlay);
		layoutAction = findViewById(R.id.layout_action);
		tvAction = (TextView) findViewById(R.id.tv_action);
		ivAction = (ImageView) findViewById(R.id.iv_action);
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isMissionSubmitted() {
		return missionSubmitted;
	}

	public void setMissionSubmitted(boolean missionSubmitted) {
		this.missionSubmitted = missionSubmitted;
	}

	public boolean isNeedsFix() {
		return needsFix;
	}

	public void setNeedsFix(boolean needsFix) {
		this.needsFix = needsFix;
	}

	public OnClickListener getUpdatePriceClickListener() {
		return updatePriceClickListener;
	}

	public void setUpdatePriceClickListener(OnClickListener updatePriceClickListener) {
		this.updatePriceClickListener = updatePriceClickListener;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public void configure() {
		if (disabled) {
			// Dims the overlay's first sibling (child 0 of the shared parent) and shows the
			// overlay. Both branches set the alpha explicitly, so calling configure() again after
			// the flag changes restores full opacity.
			ViewHelper.setAlpha(((ViewGroup) viewDisabledOverlay.getParent()).getChildAt(0), 0.3f);
			viewDisabledOverlay.setVisibility(VISIBLE);
		} else {
			ViewHelper.setAlpha(((ViewGroup) viewDisabledOverlay.getParent()).getChildAt(0), 1.0f);
			viewDisabledOverlay.setVisibility(GONE);
		}
		
		// Requires a non-null price.
		price.displayImage(ivIcon);
		tvName.setText(price.getProductName());
		layoutPrice.setOnClickListener(updatePriceClickListener);
		float priceValue = price.getLowestPrice();
		// For an updated price, the smallest positive value among the lowest, loyalty and promo
		// prices is shown. For example, lowest 2.49, loyalty 0 and promo 1.99 gives 1.99. If none
		// is positive, minPrice stays at MAX_VALUE and the lowest price is kept.
		if (price.isUpdated()) {
			float minPrice = Float.MAX_VALUE;
			if (price.getLowestPrice() > 0 && price.getLowestPrice() < minPrice)
				minPrice = price.getLowestPrice();
			if (price.getLoyaltyPrice() > 0 && price.getLoyaltyPrice() < minPrice)
				minPrice = price.getLoyaltyPrice();
			if (price.getPromoPrice() > 0 && price.getPromoPrice() < minPrice)
				minPrice = price.getPromoPrice();
		
			if (minPrice < Float.MAX_VALUE) {
				priceValue = minPrice;
			}
		}
		// A zero result falls back to the highest price. For example, lowest 0 and highest 3.50
		// displays 3.50.
		if (priceValue == 0 && price.getHighestPrice() > 0) {
			priceValue = price.getHighestPrice();
		}
		tvPriceLowest1.setText(MyUtils.getDollarsFromPrice(priceValue));
		tvPriceLowest2.setText(MyUtils.getCentsFromPrice(priceValue));
		// The label is filled, and made selectable, only when the UPC is non-empty.
		if (price.getUpc() != null && price.getUpc().length() > 0) {
			tvLabel.setTextIsSelectable(true);
			tvLabel.setText(String.format("Upc Code: %s", price.getUpc()));
		} else {
			tvLabel.setText("");
		}
		
		// setup action button
		tvAction.setText("UPDATE");
		// UPDATE in light blue is the default. When disabled, the button keeps this state, and
		// ivStatus is not touched, so it keeps its previous visibility.
		ivAction.setImageResource(R.drawable.icon_mission_update);
		layoutAction.setBackgroundResource(R.color.light_blue);

		if (!disabled) {
			// FIX takes priority over UPDATED, so an updated or skipped item that needs fixing
			// still shows FIX.
			if (needsFix) {
				tvAction.setText("FIX");
				ivAction.setImageResource(R.drawable.icon_mission_fix);
				layoutAction.setBackgroundResource(R.color.orange);
			} else if (price.isUpdated() || skipped) {
				tvAction.setText("UPDATED");
				ivAction.setImageResource(R.drawable.icon_mission_updated);
				layoutAction.setBackgroundResource(R.color.light_green);
			}
			
			// The skip icon takes priority over the swapped icon.
			if (skipped) {
				ivStatus.setVisibility(VISIBLE);
				ivStatus.setImageResource(R.drawable.icon_mission_item_skip);
			} else if (price.isReplacement()) {
				ivStatus.setVisibility(VISIBLE);
				ivStatus.setImageResource(R.drawable.icon_mission_item_swapped);
			} else {
				ivStatus.setVisibility(GONE);
			}
		}
		
		if (tvLabel.getText().toString().length() > 0) {
			tvLabel.setVisibility(VISIBLE);
		} else {
			// An empty label is made INVISIBLE rather than GONE, so it still takes up its space in
			// the row.
			tvLabel.setVisibility(INVISIBLE);
		}
	}

}
