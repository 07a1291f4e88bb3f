/*
 * Tip overlay that first hides three arrow views in init, then reveals them in a chain: green,
 * then blue, then black. Each starts from the end callback of the previous animation, and
 * animateHeader runs after the last one.
 */
package com.weldevex.shoppingscout.ui.swap;

import android.content.Context;
import android.view.View;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;

public class SwapTipView extends TipView {

	/**
	 * Field initializers run after the super constructor call returns, so these lookups happen
	 * once, after TipView's constructor.
	 */
	private View viewBlueArrow = findViewById(R.id.layout_blue_arrow);
	private View viewBlackArrow = findViewById(R.id.layout_black_arrow);
	private View viewGreenArrow = findViewById(R.id.layout_green_arrow);
	
	public SwapTipView(final Context context) {
		super(context, R.layout.view_tip_swap);
	}
	
	@Override
	protected void init() {
		super.init();
		viewBlueArrow.setVisibility(View.INVISIBLE);
		viewBlackArrow.setVisibility(View.INVISIBLE);
		viewGreenArrow.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void startAnimations() {
		super.startAnimations();
		animateShowView(viewGreenArrow, new AnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				animateShowView(viewBlueArrow, new AnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						animateShowView(viewBlackArrow, new AnimationEndListener() {
							@Override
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
