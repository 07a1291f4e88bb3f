/*
 * Screen that hosts MissionsFragment inside a full-screen FrameLayout built in code. The launching
 * intent stays readable by that fragment, which takes its starting tab from it.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldevex.shoppingscout.ui.SSActivity;

public class MissionsActivity extends SSActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("My Missions");

		FrameLayout frameLayout = new FrameLayout(this);
		// The container needs an id so the transaction below can target it; both places use 1000.
		frameLayout.setId(1000);
		
		setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			MissionsFragment missionsFragment = new MissionsFragment();

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(1000, missionsFragment).commit();
		}
	}
}
