// Stand-in for the Crashlytics SDK: logs what it is given; no crash reports are sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.d(TAG, "start");
	}

	public static void log(String message) {
		Log.d(TAG, "log: " + message);
	}

	public static void logException(Throwable throwable) {
		Log.d(TAG, "logException", throwable);
	}
}
