/*
 * Shows an overlay hint that a subclass inflates from its layout resource. showIfEnabled adds it
 * to the hosting Activity's layout_root RelativeLayout, fades it in after a delay, and then calls
 * startAnimations. Tapping the "don't show" area toggles a tick, and closing while the tick is
 * visible saves true under the subclass's class name, which later stops that tip kind from
 * showing. Subclasses can use the fade and slide helpers, which move views by rewriting their
 * RelativeLayout margins. parent is only looked up when the context is an Activity; otherwise it
 * stays null.
 */
package com.weldevex.shoppingscout.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.nineoldandroids.animation.ValueAnimator;

public class TipView extends RelativeLayout {

	/**
	 * Static, so at most one tip of any subclass is shown per process run. It is set only when the
	 * delayed show runs, so calls made during those 750 ms still pass this check; a tip already
	 * added to parent is not added again.
	 */
	private static boolean tipShownInThisRun = false;

	/**
	 * The root layout of the hosting Activity that the tip is added to and removed from.
	 */
	private RelativeLayout parent;
	private ImageView ivTick;
	private View layoutDontShow;
	private View ivClose;

	public TipView(Context context, int resource) {
		super(context);
		// Clipping is turned off so children can be drawn outside this view's bounds while they
		// slide in from off-screen.
		setClipChildren(false);
		setClipToPadding(false);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root makes the inflated views children of this TipView.
		mInflater.inflate(resource, this);

		if (context instanceof Activity) {
			parent = (RelativeLayout) ((Activity) context).findViewById(R.id.layout_root);
		}

		ivTick = (ImageView) findViewById(R.id.iv_tip_tick);

		layoutDontShow = findViewById(R.id.layout_tip_dont_show);
		layoutDontShow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tick's visibility is the only record of the "don't show" choice; the close
				// handler reads it.
				if (ivTick.getVisibility() == View.VISIBLE) {
					ivTick.setVisibility(View.INVISIBLE);
				} else {
					ivTick.setVisibility(View.VISIBLE);
				}
			}
		});

		ivClose = (ImageView) findViewById(R.id.iv_tip_close);
		ivClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ivTick.getVisibility() == View.VISIBLE) {
					// The key is the runtime subclass name, so each tip kind has its own flag;
					// SettingsFragment reads and writes these same keys.
					Config.savePreference(getContext(), TipView.this.getClass().getName(), true);
				}

				close();
			}
		});

		// The view starts GONE. showIfEnabled only proceeds when the view is not VISIBLE and not
		// already added to parent.
		setVisibility(View.GONE);
	}

	/**
	 * Hook called once the fade-in ends; the default does nothing.
	 */
	protected void startAnimations() {

	}

	/**
	 * Acts only while VISIBLE. It fades out over 200 ms, then sets the view GONE and removes it
	 * from parent.
	 */
	public void close() {
		if (getVisibility() == View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.GONE);
					parent.removeView(TipView.this);
				}
			});
			anim.setDuration(200);
			startAnimation(anim);
		}
	}

	/**
	 * Hides the header controls as INVISIBLE, which keeps their layout space, so a subclass can
	 * fade them in later with animateHeader.
	 */
	protected void init() {
		layoutDontShow.setVisibility(View.INVISIBLE);
		ivClose.setVisibility(View.INVISIBLE);
	}

	public void showIfEnabled() {
		// Shows only when the view is not visible, not already attached, not disabled in
		// preferences, and no tip has been shown this run.
		if (getVisibility() != View.VISIBLE && getParent() == null && !Config.getPreferences(getContext()).getBoolean(getClass().getName(), false) && !tipShownInThisRun) {
			init();
			// The view is attached right away but stays GONE until the delayed runnable. From call
			// to startAnimations takes about 1.5 s: 750 ms delay plus a 750 ms fade.
			parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			postDelayed(new Runnable() {

				@Override
				public void run() {
					animateShowView(TipView.this, new AnimationEndListener() {

						@Override
						public void onAnimationEnd() {
							startAnimations();
						}
					});

					tipShownInThisRun = true;
				}
			}, 750);
		}
	}

	/**
	 * Shows a view with fade in animation
	 */
	protected void animateShowView(View view) {
		animateShowView(view, null);
	}

	/**
	 * Shows a view with fade in animation and callback for when animation ended
	 */
	protected void animateShowView(final View view, final AnimationEndListener endListener) {
		// The view is made VISIBLE before the alpha animation starts, so the fade is actually
		// seen.
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (endListener != null) {
					endListener.onAnimationEnd();
				}
			}
		});
		anim.setDuration(750);

		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}

	/**
	 * Animates a view sliding up from the bottom border
	 */
	protected void animateFromBottom(final View view, final AnimationEndListener endListener) {
		// Size and target position are read from the current layout, so they are only meaningful
		// once the view has been laid out. The start position is the screen height, just below the
		// bottom edge.
		final int initialTop = MyUtils.getScreenHeight(getContext());
		final int targetTop = view.getTop();
		final int width = view.getWidth();
		final int height = view.getHeight();

		setViewPosition(view, view.getLeft(), initialTop, width, height);
		view.setVisibility(View.VISIBLE);

		ValueAnimator anim = ValueAnimator.ofInt(initialTop, targetTop);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				int value = (Integer) anim.getAnimatedValue();

				setViewPosition(view, view.getLeft(), value, width, height);

				// A ValueAnimator finishes on its end value, so this equality check fires the
				// listener on the last frame.
				if (value == targetTop && endListener != null) {
					endListener.onAnimationEnd();
				}
			}
		});
		anim.setDuration(750);
		anim.start();
	}

	/**
	 * Animates a view sliding from the left border of the screen to the final position
	 */
	protected void animateFromLeft(final View view, final AnimationEndListener endListener) {
		animateFromLeftRight(true, view, endListener);
	}

	/**
	 * Animates a view sliding from the right border of the screen to the final position
	 */
	protected void animateFromRight(final View view, final AnimationEndListener endListener) {
		animateFromLeftRight(false, view, endListener);
	}

	private void animateFromLeftRight(boolean fromLeft, final View view, final AnimationEndListener endListener) {
		// From the left, the view starts one width beyond the left edge, e.g. width 200 starts at
		// -200. From the right, it starts at the screen width.
		final int initialLeft = fromLeft ? -view.getWidth() : MyUtils.getScreenWidth(getContext());
		final int targetLeft = view.getLeft();
		final int width = view.getWidth();
		final int height = view.getHeight();

		setViewPosition(view, initialLeft, view.getTop(), width, height);
		view.setVisibility(View.VISIBLE);

		ValueAnimator anim = ValueAnimator.ofInt(initialLeft, targetLeft);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				int value = (Integer) anim.getAnimatedValue();

				setViewPosition(view, value, view.getTop(), width, height);

				if (value == targetLeft && endListener != null) {
					endListener.onAnimationEnd();
				}
			}
		});
		anim.setDuration(750);
		anim.start();
	}

	/**
	 * Fades in the close and "don't show" controls that init hid.
	 */
	protected void animateHeader() {
		animateShowView(ivClose);
		animateShowView(layoutDontShow);
	}

	/**
	 * Positions the view with fresh LayoutParams carrying only left and top margins. Any earlier
	 * size or alignment rules on the view are replaced.
	 */
	protected void setViewPosition(View view, int x, int y, int width, int height) {
		LayoutParams params = new LayoutParams(width, height);
		params.setMargins(x, y, 0, 0);
		view.setLayoutParams(params);
	}

	public interface AnimationEndListener {

		public void onAnimationEnd();
	}
}
