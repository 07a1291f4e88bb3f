/*
 * A list row showing a store, or one of several header kinds, in a price list. Callers set type,
 * collapsed, affiliate, texts and the delete listener through setters, and then call configure().
 * The setters only store values; configure() is what pushes them into the child views. The row
 * type chooses the styling: STORE is colored by affiliate status, a deleted-store item gets a
 * white background and a tick, and the header types hide the address and the delete icon.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;

public class PriceStoreView extends LinearLayout {

    /**
     * Only STORE and DELETED_STORES_ITEM have their own branch in configure(); the header values
     * share the last branch.
     */
    public enum PriceStoreViewType {
        STORE, NOT_FOUND_HEADER, DELETED_STORES_HEADER, DELETED_STORES_ITEM, CART_HEADER
    }

    private PriceStoreViewType type;

    private OnClickListener deleteClickListener;

    private View frontView;
    private ImageView ivArrow;
    private ImageView ivDelete;
    private TextView tvStoreName;
    private TextView tvStoreAddress;

    private String nameText;
    private String addressText;

    private boolean collapsed;
    private boolean affiliate;

    /**
     * Inflates item_price_store into this layout and caches the child views that configure()
     * updates.
     */
    public PriceStoreView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_price_store, this);

        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        tvStoreName = (TextView) findViewById(R.id.tv_store_name);
        tvStoreAddress = (TextView) findViewById(R.id.tv_store_address);
        frontView = findViewById(R.id.item_list_front);
    }

    public PriceStoreViewType getType() {
        return type;
    }

    public void setType(PriceStoreViewType type) {
        this.type = type;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public OnClickListener getDeleteClickListener() {
        return deleteClickListener;
    }

    public void setDeleteClickListener(OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public String getNameText() {
        return nameText;
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public boolean isAffiliate() {
        return affiliate;
    }

    public void setAffiliate(boolean affiliate) {
        this.affiliate = affiliate;
    }

    public void configure() {
        // The up arrow shows an expanded row and the down arrow a collapsed one. Affiliate rows
        // use the white variants so they stand out on the blue background.
        if (!collapsed) {
            if (affiliate) {
                ivArrow.setImageResource(R.drawable.up_arrow_white);
            } else {
                ivArrow.setImageResource(R.drawable.up_arrow_black);
            }
        } else {
            if (affiliate) {
                ivArrow.setImageResource(R.drawable.down_arrow_white);
            } else {
                ivArrow.setImageResource(R.drawable.down_arrow_black);
            }
        }
        // Always assigned, even when null, which removes any listener from an earlier configure().
        ivDelete.setOnClickListener(deleteClickListener);

        tvStoreName.setText(nameText);
        tvStoreAddress.setText(addressText);

        // Each branch sets only the properties it touches. Visibility, colors and images set by an
        // earlier configure() on the same view carry over into the next one.
        if (type == PriceStoreViewType.DELETED_STORES_ITEM) {
            frontView.setBackgroundColor(Color.WHITE);
            // The arrow is removed from layout and the delete icon becomes a tick on this row.
            ivArrow.setVisibility(GONE);
            ivDelete.setImageResource(R.drawable.tick_highlighted);
        } else if (type == PriceStoreViewType.STORE) {
            if (affiliate) {
                frontView.setBackgroundColor(Color.parseColor("#2fbbff"));
                tvStoreName.setTextColor(Color.WHITE);
                tvStoreAddress.setTextColor(Color.WHITE);
                ivDelete.setImageResource(R.drawable.delete_white);
            } else {
                // Non-affiliate store rows use a light gray resource background, with black name
                // text and gray address text.
                frontView.setBackgroundResource(R.color.light_gray);
                tvStoreName.setTextColor(Color.BLACK);
                tvStoreAddress.setTextColor(getResources().getColor(android.R.color.darker_gray));
                ivDelete.setImageResource(R.drawable.delete_black);
            }
        } else {
            // All header types hide the address and the delete icon, leaving the name and the
            // arrow.
            tvStoreAddress.setVisibility(GONE);
            ivDelete.setVisibility(GONE);
        }
    }
}
