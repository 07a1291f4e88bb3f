/*
 * Hosts StoresFragment in a full-screen FrameLayout that is built in code rather than from a
 * layout resource.
 */
package com.weldevex.shoppingscout.ui.stores;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldevex.shoppingscout.ui.SSActivity;

public class StoresActivity extends SSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		// Id 1000 is the container that the replace call targets below, so both values must match.
		frame.setId(1000);
		// add view to this activity
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Fragment fragment = new StoresFragment();
		// insert fragment of this activity
		FragmentManager fm = getSupportFragmentManager();
		// commit schedules the transaction instead of running it at once.
		fm.beginTransaction().replace(1000, fragment).commit();
	}

}
