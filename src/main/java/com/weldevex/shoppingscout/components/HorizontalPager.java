package com.weldevex.shoppingscout.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Row of screens, each as wide as the pager, swiped horizontally one at a time. A swipe settles on
 * the nearest screen, or on the next one in the fling's direction when it is fast enough.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {

		/**
		 * Called when the current screen changes, with the new screen's index.
		 */
		public void onScreenSwitched(int screen);
	}

	/**
	 * Fling speed, in dp per second, above which a swipe moves on by one screen.
	 */
	private static final int SNAP_VELOCITY_DP = 500;
	private static final int SNAP_DURATION = 300;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int snapVelocity;
	private float lastMotionX;
	private float lastMotionY;
	private boolean dragging = false;

	private int currentScreen = 0;
	private OnScreenSwitchListener onScreenSwitchListener;

	public HorizontalPager(Context context) {
		super(context);
		init();
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		scroller = new Scroller(getContext());
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		snapVelocity = (int) (SNAP_VELOCITY_DP * getResources().getDisplayMetrics().density);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Indexes outside the screens are clamped to the first or last one.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		if (animate) {
			snapToScreen(screen);
		} else {
			scroller.forceFinished(true);
			screen = clampScreen(screen);
			boolean changed = screen != currentScreen;
			currentScreen = screen;
			scrollTo(currentScreen * getWidth(), 0);
			if (changed && onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}

		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// A new size (first layout, rotation) moves the current screen into view again.
		if (changed && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Taps go to the screens; a horizontal drag past the touch slop is taken over by the pager.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = ev.getX();
				lastMotionY = ev.getY();
				// A swipe caught while still settling is taken over at once.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - lastMotionX);
				float dy = Math.abs(ev.getY() - lastMotionY);
				if (dx > touchSlop && dx > dy) {
					dragging = true;
					lastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				lastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				int delta = (int) (lastMotionX - ev.getX());
				lastMotionX = ev.getX();
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				int newScrollX = Math.max(0, Math.min(maxScrollX, getScrollX() + delta));
				scrollTo(newScrollX, 0);
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();
				if (velocityX > snapVelocity && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -snapVelocity && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToDestination();
				}
				releaseVelocityTracker();
				dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				snapToDestination();
				releaseVelocityTracker();
				dragging = false;
				break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Settles on the screen that covers most of the pager.
	 */
	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	private void snapToScreen(int screen) {
		screen = clampScreen(screen);
		boolean changed = screen != currentScreen;
		currentScreen = screen;

		int dx = currentScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();

		if (changed && onScreenSwitchListener != null) {
			onScreenSwitchListener.onScreenSwitched(currentScreen);
		}
	}

	private int clampScreen(int screen) {
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}
}
