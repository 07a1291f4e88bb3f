package com.weldevex.shoppingscout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyUtils;

/**
 * App settings. Every value is kept in the app's default SharedPreferences.
 */
public class Config {

	private static final String PREF_REWARDS_ENABLED = "rewardsEnabled";
	// Written by the Wi-Fi only switch of the mission header (MissionHeaderView).
	private static final String PREF_WIFI_ONLY_UPLOADS = "wifiOnlyUploads";

	private static final String NO_NETWORK_TITLE = "Uh Oh!";
	private static final String NO_NETWORK_MESSAGE = "You aren't connected to the Internet. Please connect and try again.";

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void savePreference(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void savePreference(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void savePreference(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static void removePreference(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	/**
	 * Crash reporting runs in release builds only. Logger calls this before initLogger() has
	 * given it a context; a null context means reporting is not set up yet.
	 */
	public static boolean isErrorReportingEnabled(Context context) {
		return context != null && !BuildConfig.DEBUG;
	}

	/**
	 * Rewards are on until the user turns them off in Settings.
	 */
	public static boolean isRewardsEnabled(Context context) {
		return getPreferences(context).getBoolean(PREF_REWARDS_ENABLED, true);
	}

	public static void setRewardsEnabled(Context context, boolean enabled) {
		savePreference(context, PREF_REWARDS_ENABLED, enabled);
	}

	/**
	 * Returns true when a network connection is up. Otherwise it tells the user with the default
	 * message and returns false.
	 */
	public static boolean checkNetworkAvailable(Context context) {
		return checkNetworkAvailable(context, NO_NETWORK_MESSAGE);
	}

	/**
	 * Returns true when a network connection is up. Otherwise it shows the given message and
	 * returns false.
	 */
	public static boolean checkNetworkAvailable(Context context, String message) {
		if (MyUtils.isNetworkAvailable(context)) {
			return true;
		}
		MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.WARNING, NO_NETWORK_TITLE, message);
		return false;
	}

	/**
	 * Network check for uploads, which may run in the background, so it shows nothing. With the
	 * Wi-Fi only mode on, only a Wi-Fi connection counts.
	 */
	public static boolean isCustomNetworkAvailable(Context context) {
		if (getPreferences(context).getBoolean(PREF_WIFI_ONLY_UPLOADS, false)) {
			return MyUtils.isWifiAvailable(context);
		}
		return MyUtils.isNetworkAvailable(context);
	}
}
