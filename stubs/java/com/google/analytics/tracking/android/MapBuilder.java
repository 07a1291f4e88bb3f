// Stand-in for the Google Analytics v3 MapBuilder: builds the parameters of an event hit.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	private MapBuilder() {
	}

	/**
	 * A null label or value is left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.map.put("category", category);
		builder.map.put("action", action);
		if (label != null) {
			builder.map.put("label", label);
		}
		if (value != null) {
			builder.map.put("value", value.toString());
		}
		return builder;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}
}
