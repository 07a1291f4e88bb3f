// Stand-in for the SessionM SDK AchievementData: one achievement of the stand-in rewards service.
package com.sessionm.api;

public class AchievementData {

	private final String name;
	private final String message;
	private final int mpointValue;

	AchievementData(String name, String message, int mpointValue) {
		this.name = name;
		this.message = message;
		this.mpointValue = mpointValue;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public int getMpointValue() {
		return mpointValue;
	}

	/**
	 * The stand-in service has no icons.
	 */
	public String getAchievementIconURL() {
		return null;
	}
}
