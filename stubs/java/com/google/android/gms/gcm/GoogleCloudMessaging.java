// Stand-in for Google Play services' GoogleCloudMessaging: register() hands out a registration token made on the device.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private String token;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The same token for every call in this process, made from a random UUID on the first.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		return token;
	}
}
