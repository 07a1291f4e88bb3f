package com.weldevex.shoppingscout.ui;

import com.actionbarsherlock.app.SherlockFragment;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's fragments: database helper and the analytics and rewards calls of SSActivity.
 */
public class SSFragment extends SherlockFragment {

	/**
	 * Taken on the first getHelper() call and released in onDestroy.
	 */
	private SSDatabaseHelper databaseHelper = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	public SSDatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getSherlockActivity(), SSDatabaseHelper.class);
		}
		return databaseHelper;
	}

	public void sendEvent(String category, String action, String label) {
		SSActivity.sendEvent(getSherlockActivity(), category, action, label);
	}

	public void logAction(String tag) {
		SSActivity.logAction(getSherlockActivity(), tag);
	}
}
