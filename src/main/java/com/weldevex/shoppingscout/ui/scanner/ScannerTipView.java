/*
 * Tip overlay for the scanner screen: the three arrow views start hidden, then slide in one after
 * another (green from the right, red from the left, blue from the right), and the header animates
 * once the last arrow lands.
 */
package com.weldevex.shoppingscout.ui.scanner;

import android.content.Context;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;

public class ScannerTipView extends TipView {
	
	private View viewGreenArrow;
	private View viewRedArrow;
	private View viewBlueArrow;

	public ScannerTipView(Context context) {
		super(context, R.layout.view_tip_scanner);
		
		viewGreenArrow = findViewById(R.id.layout_green_arrow);
		viewRedArrow = findViewById(R.id.layout_red_arrow);
		viewBlueArrow = findViewById(R.id.layout_blue_arrow);
	}
	
	@Override
	protected void init() {
		super.init();
		
		// Hidden first so that each arrow appears only when its own slide-in starts.
		viewGreenArrow.setVisibility(View.INVISIBLE);
		viewRedArrow.setVisibility(View.INVISIBLE);
		viewBlueArrow.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	protected void startAnimations() {
		super.startAnimations();
		
		// Each slide-in starts in the previous one's end callback, which keeps the arrows in
		// order.
		animateFromRight(viewGreenArrow, new AnimationEndListener() {
			public void onAnimationEnd() {
				animateFromLeft(viewRedArrow, new AnimationEndListener() {
					public void onAnimationEnd() {
						animateFromRight(viewBlueArrow, new AnimationEndListener() {
							public void onAnimationEnd() {
								animateHeader();
							}
						});
					}
				});
			}
		});
	}
}
