// Stand-in for Appirater: counts the app's launches in SharedPreferences; it asks for no rating.
package com.sbstrm.appirater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class Appirater {

	private static final String PREFS = "appirater";
	private static final String LAUNCH_COUNT = "launch_count";

	private Appirater() {
	}

	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT, launchCount).commit();
		Log.d("Appirater", "Launch count: " + launchCount);
	}
}
