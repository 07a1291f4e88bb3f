/*
 * Category header row that inflates its layout into itself and offers two setters: one for the
 * title and one that picks the arrow image from the collapsed state.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;

public class CategoryView extends LinearLayout {

    private TextView tvCategory;
    private ImageView ivArrow;

    public CategoryView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_price_category, this);

        tvCategory = (TextView) findViewById(R.id.tv_category);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
    }

    public void setTitle(String title) {
        this.tvCategory.setText(title);
    }

    /**
     * This class sets no arrow until this is called, so bind code should call it every time;
     * collapsed shows the down arrow and expanded the up arrow.
     */
    public void setCollapsed(boolean collapsed) {
        if (collapsed) {
            this.ivArrow.setImageResource(R.drawable.down_arrow_black);
        }
        else {
            this.ivArrow.setImageResource(R.drawable.up_arrow_black);
        }
    }
}
