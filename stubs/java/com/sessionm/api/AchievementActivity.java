// Stand-in for the SessionM SDK AchievementActivity (not an Android Activity).
package com.sessionm.api;

/**
 * The app's presentation of one earned achievement, which reports back when it is shown and when it
 * is claimed or cancelled.
 */
public class AchievementActivity {

	public enum AchievementDismissType {
		CANCELLED, CLAIMED
	}

	private final AchievementData achievement;

	public AchievementActivity(AchievementData achievement) {
		this.achievement = achievement;
	}

	public AchievementData getAchievement() {
		return achievement;
	}

	public void notifyPresented() {
		SessionM.getInstance().activityPresented();
	}

	/**
	 * CLAIMED adds the achievement's points to the user's balance. The listener hears of it
	 * through onUserAction, then onDismissed.
	 */
	public void notifyDismissed(AchievementDismissType type) {
		SessionM.getInstance().achievementDismissed(achievement, type == AchievementDismissType.CLAIMED);
	}
}
