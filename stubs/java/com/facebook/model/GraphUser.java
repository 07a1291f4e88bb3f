// Stand-in for the Facebook SDK 3.x GraphUser: the /me profile as named properties.
package com.facebook.model;

import java.util.Map;

public class GraphUser {

	private final Map<String, Object> properties;

	public GraphUser(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public String getId() {
		return (String) properties.get("id");
	}
}
