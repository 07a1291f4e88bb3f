/*
 * Swaps a view for a loading placeholder inflated from a layout, and back again. show removes any
 * placeholder already there, hides the original with GONE and inserts the placeholder at the
 * original's index with the same layout params, so it takes the same slot. hide removes the
 * placeholder and makes the original visible again, so callers pair show and hide on the same
 * original view.
 */
package com.weldevex.shoppingscout.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.utils.MyUtils;

public class LoadingView extends LinearLayout {

    /**
     * Every instance shares this tag, so hide finds the placeholder by tag under the parent rather
     * than by reference.
     */
    private static final String LOADING_VIEW_TAG = "loading_view";

    public static LoadingView show(Context context, View viewToReplace) {
        return show(context, viewToReplace, false, null);
    }

    public static LoadingView show(Context context, View viewToReplace, boolean alignTop, String text) {
        // Removing any earlier placeholder first keeps repeated show calls from stacking several
        // in one parent.
        hide(viewToReplace);
        LoadingView lv = new LoadingView(context, alignTop, text);
        lv.setLayoutParams(viewToReplace.getLayoutParams());
        lv.setTag(LOADING_VIEW_TAG);
        viewToReplace.setVisibility(GONE);
        ViewGroup vg = (ViewGroup)viewToReplace.getParent();
        // With no parent the placeholder is returned but never attached, while the original is
        // still set to GONE.
        if(vg != null)
            vg.addView(lv, vg.indexOfChild(viewToReplace));
        return lv;
    }

    public static void hide(View originalView) {
        ViewGroup vg = (ViewGroup)originalView.getParent();
        if(vg != null) {
            View loadingView = vg.findViewWithTag(LOADING_VIEW_TAG);
            vg.removeView(loadingView);
        }
        originalView.setVisibility(VISIBLE);
    }

    public LoadingView(Context context, boolean top, String text) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loading_view, this);
        // top aligns content to the top with 30dp of padding; otherwise it is centered with no
        // padding.
        if(top) {
            setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            setPadding(0, MyUtils.dpToPx(context, 30), 0, 0);
        } else {
            setGravity(Gravity.CENTER);
            setPadding(0, 0, 0, 0);
        }
        TextView textView = (TextView)findViewById(R.id.tv_loading);
        // Null or empty text hides the label entirely.
        if(text != null && text.length() > 0) {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }
}
