package com.weldevex.shoppingscout.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.weldevex.shoppingscout.MainApplication;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class MyUtils {

	/**
	 * Images are decoded at the smallest power-of-two scale whose shorter side still covers this,
	 * the size of the thumbnails the callers cut from them.
	 */
	private static final int MIN_IMAGE_SIDE = 400;

	// Screen

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The system status bar height in pixels, or 0 when the system does not give one.
	 */
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * Height of the activity's content area, below the action bar. It is 0 until laid out.
	 */
	public static int getActivityViewHeight(Activity activity) {
		return activity.findViewById(android.R.id.content).getHeight();
	}

	// Keyboard

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// Views and drawables

	/**
	 * A solid background with each corner rounded by its own radius in dp: top left, top right,
	 * bottom left, bottom right. It is a GradientDrawable, so changeRoundedBackgroundColor can
	 * recolour it later.
	 */
	public static Drawable getRoundedBackground(Context context, int color, int topLeft, int topRight, int bottomLeft, int bottomRight) {
		float tl = dpToPx(context, topLeft);
		float tr = dpToPx(context, topRight);
		float bl = dpToPx(context, bottomLeft);
		float br = dpToPx(context, bottomRight);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(color);
		// GradientDrawable takes x/y radius pairs clockwise from the top left corner.
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
		return drawable;
	}

	/**
	 * Recolours a background set with getRoundedBackground (or any GradientDrawable background).
	 * Other backgrounds are left alone.
	 */
	public static void changeRoundedBackgroundColor(View view, int color) {
		Drawable background = view.getBackground();
		if (background instanceof GradientDrawable) {
			((GradientDrawable) background).setColor(color);
		}
	}

	/**
	 * A null drawable clears the background.
	 */
	@SuppressWarnings("deprecation")
	public static void setViewBackgroundDrawable(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	public static CompoundButton createSwitch(Context context) {
		return new Switch(context);
	}

	/**
	 * The row view shown for an adapter position. A position scrolled out of sight gives null,
	 * unless createIfHidden asks for a new view from the adapter instead.
	 */
	public static View getListViewItemByPosition(int position, ListView listView, boolean createIfHidden) {
		int listPosition = position + listView.getHeaderViewsCount();
		int first = listView.getFirstVisiblePosition();
		int last = first + listView.getChildCount() - 1;
		if (listPosition >= first && listPosition <= last) {
			return listView.getChildAt(listPosition - first);
		}
		if (createIfHidden && listView.getAdapter() != null && listPosition < listView.getAdapter().getCount()) {
			return listView.getAdapter().getView(listPosition, null, listView);
		}
		return null;
	}

	/**
	 * Draws the view into a new bitmap. A view that has not been laid out (not attached) is
	 * measured at its wanted size first.
	 */
	public static Bitmap getBitmapFromView(View view) {
		if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
		}
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Blends from color0 at 0 percent to color100 at 100 percent, channel by channel.
	 */
	public static int getPercentColor(int color0, int color100, double percent) {
		double f = Math.max(0.0, Math.min(100.0, percent)) / 100.0;
		return Color.argb(
				blend(Color.alpha(color0), Color.alpha(color100), f),
				blend(Color.red(color0), Color.red(color100), f),
				blend(Color.green(color0), Color.green(color100), f),
				blend(Color.blue(color0), Color.blue(color100), f));
	}

	private static int blend(int from, int to, double f) {
		return (int) Math.round(from + (to - from) * f);
	}

	// Images

	/**
	 * The file the camera is asked to write a photo to, in the app's pictures folder.
	 */
	public static File getOutputMediaFile(String fileName) {
		Context context = MainApplication.getInstance();
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return new File(dir, fileName);
	}

	/**
	 * Degrees the image must be turned to stand upright, from its EXIF orientation. 0 when the
	 * file has none or cannot be read.
	 */
	public static int getImageRotationFromPath(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			Logger.logW("Cannot read image orientation: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Rotation of a picked image: from the file itself for a file Uri, otherwise from the media
	 * store's orientation column. 0 when unknown.
	 */
	public static int getImageRotationFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return getImageRotationFromPath(uri.getPath());
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.logW("Cannot read image orientation: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Decodes the image scaled down by a power of two, keeping its shorter side at least 400 px,
	 * then turns it by rotation degrees (0 leaves it as decoded). Null when it cannot be decoded.
	 */
	public static Bitmap createScaledImageFromUri(Context context, Uri uri, int rotation) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			int shorter = Math.min(bounds.outWidth, bounds.outHeight);
			int sampleSize = 1;
			while (shorter / (sampleSize * 2) >= MIN_IMAGE_SIDE) {
				sampleSize *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap == null ? null : rotateBitmap(bitmap, rotation);
		} catch (Exception e) {
			Logger.logE("Cannot decode image " + uri, e);
			return null;
		}
	}

	/**
	 * A copy turned clockwise by degrees. 0 returns the bitmap itself.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// Prices

	/**
	 * Whole dollars of the price rounded to cents, with the sign: 3.99 gives "$3".
	 */
	public static String getDollarsFromPrice(float price) {
		return "$" + (Math.round(price * 100.0) / 100);
	}

	/**
	 * The two cent digits of the price rounded to cents: 3.99 gives "99", 3.5 gives "50".
	 */
	public static String getCentsFromPrice(float price) {
		return String.format(Locale.US, "%02d", Math.round(price * 100.0) % 100);
	}

	// Network

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	// App

	/**
	 * True while one of the app's activities is in the foreground.
	 */
	public static boolean isAppInFront(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Can be called from any thread; the toast is shown on the main thread.
	 */
	public static void showInternalErrorToast() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainApplication.getInstance(), "An internal error occurred. Please try again.", Toast.LENGTH_LONG).show();
			}
		});
	}

	// Values

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static float strToFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int strToInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long strToLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Location latLngToLocation(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
