// Stand-in for SwipeListView's listener (com.fortysevendeg.swipelistview): what SwipeListView tells about its rows.
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	/**
	 * x is the front view's horizontal offset: negative while it moves left.
	 */
	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	/**
	 * The swipe mode of the row at position, SwipeListView.SWIPE_MODE_LEFT or SWIPE_MODE_NONE.
	 */
	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();
}
