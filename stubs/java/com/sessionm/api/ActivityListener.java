// Stand-in for the SessionM SDK ActivityListener: what the rewards service tells the app about its activities.
package com.sessionm.api;

import android.widget.FrameLayout;

import java.util.Map;

public interface ActivityListener {

	/**
	 * What a user did with an achievement the app presented: reported through onUserAction, with
	 * the achievement's name under "achievement".
	 */
	enum UserAction {
		ACHIEVEMENT_DISMISSED, ACHIEVEMENT_CLAIMED
	}

	void onDismissed(SessionM sessionM);

	void onPresented(SessionM sessionM);

	void onUserAction(SessionM sessionM, UserAction userAction, Map<String, String> params);

	/**
	 * Asked when an achievement is earned in autopresent mode; false means the app shows it
	 * itself.
	 */
	boolean shouldPresentAchievement(SessionM sessionM, AchievementData achievement);

	FrameLayout viewGroupForActivity(SessionM sessionM);
}
