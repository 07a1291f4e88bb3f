/*
 * List row for a shopping-list item that was not found, inflated from its own layout into this
 * LinearLayout. Callers set the item and the type, then call configure, which dims the row behind
 * a cart overlay for NOT_FOUND_IN_CART and fills in the name. centerPurchaseTick moves the
 * purchase tick while the row is dragged.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.view.ViewHelper;

public class NotFoundItemView extends LinearLayout {

    private ShoppingListItem item;
    private NotFoundItemViewType type;

    public enum NotFoundItemViewType {
        NOT_FOUND,
        NOT_FOUND_IN_CART,
        SWAP_HEADER
    }

    public NotFoundItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_notfound, this);

    }

    public NotFoundItemViewType getType() {
        return type;
    }

    public void setType(NotFoundItemViewType type) {
        this.type = type;
    }

    public ShoppingListItem getItem() {
        return item;
    }

    public void setItem(ShoppingListItem item) {
        this.item = item;
    }

    /**
     * A negative drag gives a positive width; the tick is centred in the exposed width, less 20
     * dp. Example: drag -300, tick 100 px wide, 20 dp = 40 px gives (300 - 100) / 2 - 40 = 60 px
     * right margin.
     */
    public void centerPurchaseTick(float dragValue) {
        View layoutTick = findViewById(R.id.layout_mark_purchased_tick);

        int rightMargin = 0;
        int width = -(int)dragValue;
        if (width > layoutTick.getWidth()) {
            rightMargin = (width - layoutTick.getWidth()) / 2 - MyUtils.dpToPx(getContext(), 20);
        }
        // Small or positive drags give a width no larger than the tick, or a negative result, so
        // the margin is clamped to 0.
        if (rightMargin < 0)
            rightMargin = 0;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutTick.getLayoutParams();
        params.rightMargin = rightMargin;
        layoutTick.setLayoutParams(params);
    }

    public void configure() {
        View vCartOverlay = findViewById(R.id.cart_overlay);
        View vBack = findViewById(R.id.item_list_back);

        if (type == NotFoundItemViewType.NOT_FOUND_IN_CART) {
            // Dims the overlay parent's first child to 10% opacity and hides the back view; any
            // other type restores full opacity.
            ViewHelper.setAlpha(((ViewGroup) vCartOverlay.getParent()).getChildAt(0), 0.1f);
            vCartOverlay.setVisibility(View.VISIBLE);
            vBack.setVisibility(View.INVISIBLE);
        } else {
            ViewHelper.setAlpha(((ViewGroup) vCartOverlay.getParent()).getChildAt(0), 1.0f);
            vCartOverlay.setVisibility(View.GONE);
            vBack.setVisibility(View.VISIBLE);
        }

        TextView tvName = (TextView) (findViewById(R.id.tv_name));
        // item must be set before configure, since its label is read here.
        tvName.setText(item.getLabel());
    }

}
