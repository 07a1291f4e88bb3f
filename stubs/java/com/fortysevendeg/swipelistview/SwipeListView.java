// Stand-in for SwipeListView (com.fortysevendeg.swipelistview), a small working replacement.
package com.fortysevendeg.swipelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weldevex.shoppingscout.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows' front views (id item_list_front) swipe left to show their back views (id
 * item_list_back), telling the listener. Rows without a front view do not swipe.
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_LEFT = 3;

	// The only swipe action: the front view moves aside and reveals the back view.
	private static final int SWIPE_ACTION_REVEAL = 0;
	private static final long ANIMATION_TIME = 200;

	private final int touchSlop;
	// Adapter positions of the open rows. A change of the adapter's data closes them all.
	private final Set<Integer> opened = new HashSet<Integer>();
	private final Set<View> animating = new HashSet<View>();
	private SwipeListViewListener listener;
	private ListAdapter adapter;
	private float offsetLeft;
	private boolean scrollEnabled = true;

	// The touch in progress.
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private View downFront;
	private boolean downOpened;
	private boolean swiping;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			opened.clear();
			if (listener != null) {
				listener.onListChanged();
			}
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final OnClickListener frontClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position == INVALID_POSITION) {
				return;
			}
			// A tap on the front of an open row closes it.
			if (opened.contains(position)) {
				closeAnimate(position);
			} else if (listener != null) {
				listener.onClickFrontView(position);
			}
		}
	};

	private final OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION && listener != null) {
				listener.onClickBackView(position);
			}
		}
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		super.setAdapter(adapter);
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		opened.clear();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * How much of an open row's front view stays in sight, in pixels.
	 */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/**
	 * Turns the list's vertical scrolling by touch on or off; rows still swipe.
	 */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void openAnimate(int position) {
		if (opened.contains(position)) {
			return;
		}
		if (listener != null) {
			listener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
		}
		move(position, true);
	}

	public void closeAnimate(int position) {
		if (!opened.contains(position)) {
			return;
		}
		if (listener != null) {
			listener.onStartClose(position, false);
		}
		move(position, false);
	}

	public void closeOpenedItems() {
		for (int position : new ArrayList<Integer>(opened)) {
			closeAnimate(position);
		}
	}

	/**
	 * Rows bound to other positions keep the open state of their new position, and every front
	 * and back view reports its taps.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(R.id.item_list_front);
			View back = row.findViewById(R.id.item_list_back);
			if (back != null) {
				back.setOnClickListener(backClickListener);
			}
			if (front != null) {
				front.setOnClickListener(frontClickListener);
				if (!animating.contains(front) && !(swiping && front == downFront)) {
					front.setTranslationX(opened.contains(first + i) ? openX(front) : 0);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (trackSwipe(ev)) {
			return true;
		}
		if (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (trackSwipe(ev)) {
			return true;
		}
		if (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Returns true while the touch is a swipe of a row's front view. A swipe starts on a
	 * horizontal move past the touch slop: leftwards on a closed row, rightwards on an open one,
	 * and only in a row whose swipe mode is SWIPE_MODE_LEFT. Released past half way, the row
	 * ends up the other way; else it goes back.
	 */
	private boolean trackSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!swiping) {
					downX = ev.getX();
					downY = ev.getY();
					downPosition = pointToPosition((int) downX, (int) downY);
					downFront = frontViewAt(downPosition);
					downOpened = opened.contains(downPosition);
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downFront == null) {
					return false;
				}
				float dx = ev.getX() - downX;
				if (!swiping) {
					if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)
							|| (downOpened ? dx < 0 : dx > 0) || swipeMode(downPosition) != SWIPE_MODE_LEFT) {
						return false;
					}
					swiping = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (listener != null) {
						if (downOpened) {
							listener.onStartClose(downPosition, false);
						} else {
							listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, false);
						}
					}
				}
				float openX = openX(downFront);
				float x = Math.max(openX, Math.min(0, (downOpened ? openX : 0) + dx));
				downFront.setTranslationX(x);
				if (listener != null) {
					listener.onMove(downPosition, x);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				View front = downFront;
				downFront = null;
				if (!swiping) {
					return false;
				}
				swiping = false;
				boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
						? front.getTranslationX() < openX(front) / 2 : downOpened;
				animate(front, downPosition, open);
				return true;
			default:
				return false;
		}
	}

	private int swipeMode(int position) {
		return listener != null ? listener.onChangeSwipeMode(position) : SWIPE_MODE_NONE;
	}

	private View frontViewAt(int position) {
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		return row != null ? row.findViewById(R.id.item_list_front) : null;
	}

	/**
	 * The front view's offset when open: all but offsetLeft of it moved out to the left.
	 */
	private float openX(View front) {
		return Math.min(0, offsetLeft - front.getWidth());
	}

	private void move(int position, boolean open) {
		View front = frontViewAt(position);
		if (front != null) {
			animate(front, position, open);
		} else {
			// Not on screen: nothing to animate.
			settle(position, open);
		}
	}

	private void animate(final View front, final int position, final boolean open) {
		animating.add(front);
		front.animate()
				.translationX(open ? openX(front) : 0)
				.setDuration(ANIMATION_TIME)
				.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (listener != null) {
							listener.onMove(position, front.getTranslationX());
						}
					}
				})
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						front.animate().setUpdateListener(null);
						animating.remove(front);
						settle(position, open);
					}
				});
	}

	private void settle(int position, boolean open) {
		if (open) {
			opened.add(position);
			if (listener != null) {
				listener.onOpened(position, false);
			}
		} else {
			opened.remove(position);
			if (listener != null) {
				listener.onClosed(position, false);
			}
		}
	}
}
