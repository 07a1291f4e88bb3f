/*
 * Holds the service base address, overridable through a JVM system property.
 */
package com.weldevex.shoppingscout;

public class ConfigURL {

	public static final String BASE_URL = System.getProperty("shoppingscout.baseUrl", "http://service-host.example");

}
