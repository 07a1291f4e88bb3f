package com.weldevex.shoppingscout.utils;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collapses list rows to zero height over 200 ms. When finished it calls the listener and then
 * restores each row's view to its full height.
 */
public class ListViewAnimator {
	private ListView listView;
	
	public ListViewAnimator(ListView listView) {
		this.listView = listView;
	}
	
	public void animateRemove(int position, final ListViewAnimatorListener listener) {
		Set<Integer> positions = new HashSet<Integer>(1);
		positions.add(position);
		animateRemove(positions, listener);
	}
	
	
	public void animateRemove(Collection<Integer> positions, final ListViewAnimatorListener listener) {
		final List<View> items = new ArrayList<View>(positions.size());
		final List<Integer> itemHeights = new ArrayList<Integer>(positions.size());
		int totalHeight = 0;
		for (int position : positions) {
			// Positions that yield no view are skipped. If none yield a view, no animation runs
			// and the listener is called at once.
			View item = MyUtils.getListViewItemByPosition(position, listView, false);
		    if (item != null) {
				items.add(item); // We will change this view's layout params.
				itemHeights.add(item.getHeight());
				totalHeight += item.getHeight();
		    } 
		}
		final int totalHeightFinal = totalHeight;
	    
	    if (items.size() > 0) {
			ValueAnimator animator = ValueAnimator.ofInt(totalHeight, 0);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
			    public void onAnimationUpdate(ValueAnimator animator) {
			    	int value = (Integer)animator.getAnimatedValue();
			    	
			    	// Shrink every item in proportion to its initial height
			    	for (int i=0; i<items.size(); i++) {
					    View item = items.get(i);
					    int initialHeight = itemHeights.get(i);
					    // Each row shrinks in proportion to its share. For rows of 100px and 200px
					    // (300 in total), a value of 150 gives 50px and 100px.
					    int newHeight = (int)((float)value/totalHeightFinal*initialHeight);
					    
						// A zero height is shown as GONE rather than as a height of 0.
						if (newHeight <= 0) {
							item.setVisibility(View.GONE);
						} else {
							setItemHeight(item, newHeight);
						}
			    	}
					
					// This should only be called on last using (value == 0)
					if (value == 0) {
						
						// Now animation has ended. Reset everything
						if (listener != null) {
							// Called while the rows are still collapsed. The rows are made visible
							// again and reset to full height only after this.
							listener.onAnimationEnd();
						}
							
				    	for (int i=0; i<items.size(); i++) {
						    View item = items.get(i);
						    int initialHeight = itemHeights.get(i);
						    
							item.setVisibility(View.VISIBLE);
							setItemHeight(item, initialHeight);
				    	}
				    	
				    	items.clear();
				    	itemHeights.clear();
					}
			    }
			});
			
			animator.start();
	    } else if (listener != null) {
	    	listener.onAnimationEnd();
	    }
	}
	
	private void setItemHeight(View view, int height) {
		// Assumes each row view carries AbsListView.LayoutParams; any other type makes this cast
		// throw.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams)view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}
	
	
	public interface ListViewAnimatorListener {
		public void onAnimationEnd();
	}
}
