package com.weldevex.shoppingscout.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One app-wide progress dialog. show() replaces any dialog still open, and hide() is safe to
 * call when none is shown.
 */
public class MyProgressDialog {

	private static ProgressDialog progressDialog;

	public static void show(Context context, String message) {
		hide();
		progressDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void hide() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// The activity that showed it may already be gone.
				Logger.logW("Cannot dismiss progress dialog: " + e.getMessage());
			}
			progressDialog = null;
		}
	}
}
