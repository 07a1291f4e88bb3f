// Stand-in for the SessionM SDK User: the achievements earned so far and the points claimed with them.
package com.sessionm.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class User {

	private final List<AchievementData> achievements = new ArrayList<AchievementData>();
	private final Set<AchievementData> claimed = new HashSet<AchievementData>();
	private int pointBalance;

	User() {
	}

	public synchronized int getPointBalance() {
		return pointBalance;
	}

	/**
	 * Earned achievements, claimed or not, oldest first.
	 */
	public synchronized List<AchievementData> getAchievements() {
		return new ArrayList<AchievementData>(achievements);
	}

	synchronized boolean earn(AchievementData achievement) {
		if (achievements.contains(achievement)) {
			return false;
		}
		achievements.add(achievement);
		return true;
	}

	/**
	 * An earned achievement adds its points once.
	 */
	synchronized void claim(AchievementData achievement) {
		if (achievements.contains(achievement) && claimed.add(achievement)) {
			pointBalance += achievement.getMpointValue();
		}
	}
}
