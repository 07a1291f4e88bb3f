/*
 * Adds a sliding arrow to the base tip view using the view_tip_trip layout. init hides the arrow
 * so it is not seen at its final place. When the tip's animations start, the arrow moves from the
 * right edge of the screen to its laid-out left position over 500 ms, and animateHeader is called
 * once it arrives.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.animation.ValueAnimator;

public class TripTipView extends TipView {

    private View viewArrow;

    public TripTipView(Context context) {
        super(context, R.layout.view_tip_trip);

        viewArrow = findViewById(R.id.layout_arrow);
    }

    @Override
    protected void init() {
        super.init();
        viewArrow.setVisibility(INVISIBLE);
    }

    @Override
    protected void startAnimations() {
        super.startAnimations();

        animateArrow();
    }

    private void animateArrow() {

        int initialLeft = MyUtils.getScreenWidth(getContext());
        // The target and size are read before the arrow is moved, because moving it changes
        // getLeft; they are only meaningful once layout has run.
        final int targetLeft = viewArrow.getLeft();
        final int width = viewArrow.getWidth();
        final int height = viewArrow.getHeight();
        // With a 1080 px screen and a target of 200, the arrow starts at 1080 and slides left to
        // 200.
        setViewPosition(viewArrow, initialLeft, viewArrow.getTop(), width, height);

        viewArrow.setVisibility(VISIBLE);

        ValueAnimator anim = ValueAnimator.ofInt(initialLeft, targetLeft);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator anim) {
                final int value = (Integer) anim.getAnimatedValue();
                setViewPosition(viewArrow, value, viewArrow.getTop(), width, height);

                // The header animation starts only on the frame that lands on the target, so the
                // arrow finishes first.
                if (value == targetLeft) {
                    animateHeader();
                }
            }
        });
        anim.setDuration(500);
        anim.start();
    }
}
