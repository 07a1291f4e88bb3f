/*
 * Hosts ShoppingListsFragment, switched into pick mode, inside a full-screen FrameLayout built in
 * code instead of from a layout resource.
 */
package com.weldevex.shoppingscout.ui.lists;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldevex.shoppingscout.ui.SSActivity;

public class ListPickerActivity extends SSActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Select List");
		FrameLayout frame = new FrameLayout(this);
		// The id 1 is what the fragment transaction below uses to find this container, so the two
		// values must match.
		frame.setId(1);
		this.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ShoppingListsFragment fragment = new ShoppingListsFragment();
		fragment.setPickMode(true);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(1, fragment).commit();
	}
	
}
