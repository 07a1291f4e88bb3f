/*
 * Runs the savings-page tip as one chained animation. init hides the left arrow, the down arrow
 * and the hand. startAnimations then runs animateFromRight on the left arrow, and when that ends
 * runs animateFromLeft on the down arrow. When that ends, animateHand slides the hand, the main
 * image and the left arrow 80 dp to the left twice and finally calls animateHeader. The left
 * positions are read once, after the arrows finish, and are passed through both hand passes, so
 * each pass starts from the same spot.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Tip view specific for Savings Page
 */
public class SavingsTipView extends TipView {

    // Find child views
    private View layoutArrowLeft, layoutArrowDown, layoutHand, ivMain;

    public SavingsTipView(Context context) {
        super(context, R.layout.view_tip_savings);
        layoutArrowLeft = findViewById(R.id.layout_arrow_left);
        layoutArrowDown = findViewById(R.id.layout_arrow_down);
        layoutHand = findViewById(R.id.layout_hand);
        ivMain = findViewById(R.id.iv_main);
    }

    @Override
    protected void init() {
        super.init();

        // Hide all tips at first
        layoutArrowLeft.setVisibility(View.INVISIBLE);
        layoutArrowDown.setVisibility(View.INVISIBLE);
        layoutHand.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void startAnimations() {
        super.startAnimations();

        // Each step starts inside the previous step's end callback, so the arrows and the hand
        // appear one after another and never overlap.
        animateFromRight(layoutArrowLeft, new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                animateFromLeft(layoutArrowDown, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // The left edges are read only here, after both arrow animations have
                        // settled, and are carried unchanged into both hand passes.
                        animateHand(layoutHand.getLeft(), ivMain.getLeft(), layoutArrowLeft.getLeft(), true);
                    }
                });
            }
        });
    }

    /**
     * Animate the hand twice, then the header
     */
    private void animateHand(final int initialHeadLeft, final int initialMainLeft, final int initialArrowLeft, final boolean first) {
        // Sizes are captured so that every setViewPosition call keeps width and height fixed while
        // only the left edge moves.
        final int handWidth = layoutHand.getWidth();
        final int handHeight = layoutHand.getHeight();
        final int mainWidth = ivMain.getWidth();
        final int mainHeight = ivMain.getHeight();
        final int arrowWidth = layoutArrowLeft.getWidth();
        final int arrowHeight = layoutArrowLeft.getHeight();
        // This resets the views to the captured positions before each pass. On the second pass it
        // snaps them back from the -80 dp end of the first pass.
        setViewPosition(layoutHand, initialHeadLeft, layoutHand.getTop(), handWidth, handHeight);
        setViewPosition(ivMain, initialMainLeft, ivMain.getTop(), mainWidth, mainHeight);
        setViewPosition(layoutArrowLeft, initialArrowLeft, layoutArrowLeft.getTop(), arrowWidth, arrowHeight);
        layoutHand.setVisibility(View.VISIBLE);

        // Offset in pixels from 0 to -80 dp. For example, at a density of 2 this is 0 to -160, so
        // each view moves 160 px left over the 750 ms duration.
        ValueAnimator anim = ValueAnimator.ofInt(0, -MyUtils.dpToPx(getContext(), 80));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setViewPosition(layoutHand, initialHeadLeft + value, layoutHand.getTop(), handWidth, handHeight);
                setViewPosition(ivMain, initialMainLeft + value, ivMain.getTop(), mainWidth, mainHeight);
                setViewPosition(layoutArrowLeft, initialArrowLeft + value, layoutArrowLeft.getTop(), arrowWidth, arrowHeight);

                // The end of a pass is detected when the animated value equals the end value,
                // which a ValueAnimator reports on its final frame. The first pass waits 750 ms
                // and then repeats with first set to false; the second pass hands over to
                // animateHeader.
                if (value == -MyUtils.dpToPx(getContext(), 80)) {
                    if (first) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateHand(initialHeadLeft, initialMainLeft, initialArrowLeft, false);
                            }
                        }, 750);
                    } else {
                        animateHeader();
                    }
                }
            }
        });
        anim.setDuration(750);
        anim.start();
    }
}
