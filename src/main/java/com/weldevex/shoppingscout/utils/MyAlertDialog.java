package com.weldevex.shoppingscout.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs. The type only picks the dialog's icon.
 */
public class MyAlertDialog {

	public enum MyAlertDialogType {
		INFO, SARA, WARNING
	}

	/**
	 * A message with a single "OK" button that just closes it.
	 */
	public static void showMessage(Context context, MyAlertDialogType type, String title, String message) {
		showDialog(context, type, title, message, "OK", null, null, null);
	}

	/**
	 * A null negativeText leaves the dialog with one button. A null listener makes its button
	 * only close the dialog.
	 */
	public static void showDialog(Context context, MyAlertDialogType type, String title, String message,
			String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		switch (type) {
			case INFO:
				builder.setIcon(android.R.drawable.ic_dialog_info);
				break;
			case WARNING:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				break;
			default:
				break;
		}
		builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		builder.show();
	}
}
