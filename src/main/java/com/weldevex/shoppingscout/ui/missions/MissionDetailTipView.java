/*
 * Tip overlay for the mission detail screen; it passes its own layout to TipView and, once
 * animations start, runs the base animations and then the header animation.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.TipView;

public class MissionDetailTipView extends TipView {
	
	public MissionDetailTipView(Context context) {
		super(context, R.layout.view_tip_mission_detail);
	}
	
	@Override
	protected void startAnimations() {
		super.startAnimations();
		animateHeader();
	}

}
