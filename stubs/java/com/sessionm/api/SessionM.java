// Stand-in for the SessionM SDK entry point: a rewards service kept in memory.
package com.sessionm.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * An achievement is earned the first time one of its actions is logged (e.g. the first scan) and adds
 * its points when the app claims it.
 */
public class SessionM {

	private static final String TAG = "SessionM";

	private static SessionM instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final User user = new User();
	// The service's achievements, by the actions that earn them.
	private final Map<String, AchievementData> achievementsByAction = new HashMap<String, AchievementData>();
	private ActivityListener activityListener;
	private boolean autopresentMode;

	private SessionM() {
		offer(new AchievementData("First Scan", "You scanned your first product.", 50), "scan_barcode", "scan_item");
		offer(new AchievementData("First List", "You made your first shopping list.", 25), "create_list");
		offer(new AchievementData("First Purchase", "You checked off your first purchase.", 25), "item_purchased");
	}

	private void offer(AchievementData achievement, String... actions) {
		for (String action : actions) {
			achievementsByAction.put(action, achievement);
		}
	}

	public static synchronized SessionM getInstance() {
		if (instance == null) {
			instance = new SessionM();
		}
		return instance;
	}

	public User getUser() {
		return user;
	}

	public void setActivityListener(ActivityListener listener) {
		activityListener = listener;
	}

	public void setAutopresentMode(boolean autopresent) {
		autopresentMode = autopresent;
	}

	public void onActivityStart(Activity activity) {
	}

	public void onActivityResume(Activity activity) {
	}

	public void onActivityPause(Activity activity) {
	}

	public void onActivityStop(Activity activity) {
	}

	/**
	 * May be called from any thread. An achievement newly earned by the action is offered to the
	 * listener on the main looper when in autopresent mode.
	 */
	public void logAction(String action) {
		Log.d(TAG, "logAction: " + action);
		final AchievementData achievement = achievementsByAction.get(action);
		if (achievement == null || !user.earn(achievement)) {
			return;
		}
		Log.d(TAG, "Achievement earned: " + achievement.getName());
		if (autopresentMode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ActivityListener listener = activityListener;
					if (listener != null && listener.shouldPresentAchievement(SessionM.this, achievement)) {
						// The stand-in has no screens of its own: the achievement stays unclaimed.
						Log.d(TAG, "Achievement left unclaimed: " + achievement.getName());
					}
				}
			});
		}
	}

	void activityPresented() {
		if (activityListener != null) {
			activityListener.onPresented(this);
		}
	}

	void achievementDismissed(AchievementData achievement, boolean claimed) {
		if (claimed) {
			user.claim(achievement);
		}
		ActivityListener listener = activityListener;
		if (listener != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("achievement", achievement.getName());
			listener.onUserAction(this, claimed ? ActivityListener.UserAction.ACHIEVEMENT_CLAIMED
					: ActivityListener.UserAction.ACHIEVEMENT_DISMISSED, params);
			listener.onDismissed(this);
		}
	}
}
