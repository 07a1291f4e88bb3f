package com.weldevex.shoppingscout.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Front view of a swipe row. The back views linked to it are hidden while it covers them and shown
 * once it is moved aside, so they neither show through it nor take its taps.
 */
public class MyFrameLayout extends FrameLayout {

	private List<View> backViews = new ArrayList<View>();

	/**
	 * Runs before every frame, so a move made by an animator is seen too.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			updateBackViews();
			return true;
		}
	};

	public MyFrameLayout(Context context) {
		super(context);
	}

	public MyFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adding the same view again, as a recycled row does, has no effect.
	 */
	public void addBackView(View backView) {
		if (backView != null && !backViews.contains(backView)) {
			backViews.add(backView);
		}
		updateBackViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		super.onDetachedFromWindow();
	}

	private void updateBackViews() {
		for (View backView : backViews) {
			boolean covered = getTranslationX() == 0 && getLeft() == backView.getLeft();
			int visibility = covered ? View.INVISIBLE : View.VISIBLE;
			if (backView.getVisibility() != visibility) {
				backView.setVisibility(visibility);
			}
		}
	}
}
