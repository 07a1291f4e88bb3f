/*
 * Tip overlay for the trip map that hides its blue and orange arrows at init, then reveals them in
 * sequence. The blue arrow slides in from the bottom, its end starts the orange arrow from the
 * left, and that end starts the header animation.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Context;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;

public class TripMapTipView extends TipView {

	private View viewBlueArrow;
	private View viewOrangeArrow;
	
	public TripMapTipView(Context context) {
		super(context, R.layout.view_tip_trip_map);
		
		viewBlueArrow = findViewById(R.id.layout_blue_arrow);
		viewOrangeArrow = findViewById(R.id.layout_orange_arrow);
	}

	@Override
	protected void init() {
		super.init();
		
		viewBlueArrow.setVisibility(View.INVISIBLE);
		viewOrangeArrow.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void startAnimations() {
		super.startAnimations();
		
		animateFromBottom(viewBlueArrow, new AnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				animateFromLeft(viewOrangeArrow, new AnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						animateHeader();
					}
				});
			}
		});
	}
	
}
