// Stand-in for SherlockNavigationDrawer's SherlockActionBarDrawerToggle (a drawer toggle fed a Drawable).
package com.sherlock.navigationdrawer.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * A drawer listener that puts the given drawable as the action bar's up indicator (support-v4 19.1.0's
 * ActionBarDrawerToggle takes only a resource id) and keeps its content description in step with the
 * drawer. The indicator needs API 18; below, it does nothing.
 */
public class SherlockActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final int openDrawerContentDescRes;
	private final int closeDrawerContentDescRes;
	private Drawable drawerImage;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Drawable drawerImage,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.drawerImage = drawerImage;
		this.openDrawerContentDescRes = openDrawerContentDescRes;
		this.closeDrawerContentDescRes = closeDrawerContentDescRes;
	}

	public void setDrawerImage(Drawable drawerImage) {
		this.drawerImage = drawerImage;
		syncState();
	}

	/**
	 * Shows the drawer image, described as what tapping it would do.
	 */
	public void syncState() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawerImage);
			setDescription(drawerLayout.isDrawerOpen(GravityCompat.START) ? closeDrawerContentDescRes : openDrawerContentDescRes);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		setDescription(closeDrawerContentDescRes);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		setDescription(openDrawerContentDescRes);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	private void setDescription(int contentDescRes) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeActionContentDescription(contentDescRes);
		}
	}

	private ActionBar getActionBar() {
		return Build.VERSION.SDK_INT >= 18 ? activity.getActionBar() : null;
	}
}
