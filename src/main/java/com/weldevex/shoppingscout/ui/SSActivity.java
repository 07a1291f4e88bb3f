package com.weldevex.shoppingscout.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSAchievementActivity;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sessionm.api.AchievementData;
import com.sessionm.api.ActivityListener;
import com.sessionm.api.SessionM;

import java.util.Map;

/**
 * Base of the app's screens: database helper, analytics and rewards (SessionM) lifecycle, up
 * navigation and keyboard handling. ScannerActivity cannot extend it and repeats the same hooks.
 */
public class SSActivity extends SherlockFragmentActivity implements ActivityListener {

	/**
	 * Subclasses set this when they manage the keyboard themselves. Otherwise a tap outside the
	 * focused text field closes the keyboard.
	 */
	protected boolean disableHidingKeyboard = false;

	/**
	 * Taken on the first getHelper() call and released in onDestroy.
	 */
	private SSDatabaseHelper databaseHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screens whose theme has no action bar get null here.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.actionbar_icon);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		SessionM.getInstance().onActivityStart(this);

		SessionM.getInstance().setAutopresentMode(true);
		SessionM.getInstance().setActivityListener(this);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		SessionM.getInstance().onActivityStop(this);

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SessionM.getInstance().onActivityResume(this);

		// Shows again an achievement that onPause hid while the app was in the background.
		if (SSAchievementActivity.lastAchievementActivity != null && !SSAchievementActivity.lastAchievementActivity.isPresenting()) {
			SSAchievementActivity.lastAchievementActivity.present();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionM.getInstance().onActivityPause(this);

		// Hides only when the whole app leaves the foreground, so moving between the app's own
		// screens keeps it showing.
		if (!MyUtils.isAppInFront(getApplicationContext()) && SSAchievementActivity.lastAchievementActivity != null) {
			SSAchievementActivity.lastAchievementActivity.hide();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	public SSDatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, SSDatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * The home (up) button closes the screen. Subclasses that give it another meaning handle it
	 * before calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Checked after the touch is delivered, so a tap that moved the focus to another text field
	 * keeps the keyboard open.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		if (!disableHidingKeyboard && event.getAction() == MotionEvent.ACTION_UP) {
			View focused = getCurrentFocus();
			if (focused instanceof EditText) {
				int[] location = new int[2];
				focused.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], location[0] + focused.getWidth(), location[1] + focused.getHeight());
				if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
					MyUtils.hideKeyboard(this);
				}
			}
		}
		return ret;
	}

	/**
	 * The window shrinks when the keyboard opens instead of covering the form, and the focused
	 * field is scrolled back into sight inside the scroll view.
	 */
	protected void setupScrollViewForKeyboard(int scrollViewId) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View scrollView = findViewById(scrollViewId);
		scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (bottom - top < oldBottom - oldTop) {
					final View focused = getCurrentFocus();
					if (focused != null) {
						v.post(new Runnable() {
							@Override
							public void run() {
								focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()));
							}
						});
					}
				}
			}
		});
	}

	// analytics
	public void sendEvent(String category, String action, String label) {
		sendEvent(this, category, action, label);
	}

	public static void sendEvent(Context context, String category, String action, String label) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	// sessionm
	public void logAction(String tag) {
		logAction(this, tag);
	}

	public static void logAction(Context context, String tag) {
		// Actions are reported to SessionM only when rewards are enabled.
		if (Config.isRewardsEnabled(context))
			SessionM.getInstance().logAction(tag);
	}

	/**
	 * Shows the view in a window of its own along the top edge of the screen, above whichever of
	 * the app's screens is in front, so the context may be the application context. The window
	 * takes no focus, so the screen below keeps working.
	 */
	public static void showTopDialog(Context context, View view) {
		if (view == null || view.getParent() != null)
			return;
		WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		try {
			windowManager.addView(view, params);
		} catch (Exception e) {
			Logger.logE("Error showing top dialog", e);
		}
	}

	/**
	 * A null view, or one that is not showing, is ignored.
	 */
	public static void hideTopDialog(Context context, View view) {
		if (view == null || view.getParent() == null)
			return;
		WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			windowManager.removeView(view);
		} catch (Exception e) {
			Logger.logE("Error hiding top dialog", e);
		}
	}

	public void onDismissed(SessionM sessionM) {
	}

	public void onPresented(SessionM sessionM) {
	}

	/**
	 * A user action may change the rewards user (points, achievements), so the screens that show
	 * them are told to refresh.
	 */
	public void onUserAction(SessionM sessionM,
							 UserAction userAction, Map<String, String> params) {
		sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_REWARDS_USER_CHANGED"));
	}

	/**
	 * Finishes any achievement still showing, shows the new one in the app's own view, and
	 * completes it unseen after 3000 ms. Returns false so SessionM does not present it.
	 */
	public boolean shouldPresentAchievement(SessionM sessionM, AchievementData achievementData) {
		if (SSAchievementActivity.lastAchievementActivity != null) {
			SSAchievementActivity.lastAchievementActivity.complete(true);
		}

		SSAchievementActivity.lastAchievementActivity = new SSAchievementActivity(getApplicationContext(),
				achievementData, new SSAchievementActivity.SSAchievementActivityListener() {
			public void onComplete(boolean seen) {
				SSAchievementActivity.lastAchievementActivity = null;
			}
		});
		SSAchievementActivity.lastAchievementActivity.present();
		final SSAchievementActivity shown = SSAchievementActivity.lastAchievementActivity;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only the achievement this timer was set for: a newer one keeps its own 3000 ms.
				if (SSAchievementActivity.lastAchievementActivity == shown) {
					SSAchievementActivity.lastAchievementActivity.complete(false);
				}
			}
		}, 3000);

		return false;
	}

	public FrameLayout viewGroupForActivity(SessionM sessionM) {
		return null;
	}
}
