// Stand-in for the Facebook SDK 3.x Request (/me only), answering with a user from system properties.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The user it answers with is read from the system properties facebook.id, facebook.email,
 * facebook.firstName and facebook.lastName; with no facebook.id, there is no user.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	static String signedInUserId() {
		return System.getProperty("facebook.id");
	}

	/**
	 * Answers on the main looper.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String id = signedInUserId();
				if (session == null || !session.isOpened() || id == null) {
					callback.onCompleted(null, new Response(new FacebookRequestError("The session is not open")));
					return;
				}
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("id", id);
				putIfSet(properties, "email", "facebook.email");
				putIfSet(properties, "first_name", "facebook.firstName");
				putIfSet(properties, "last_name", "facebook.lastName");
				callback.onCompleted(new GraphUser(properties), new Response(null));
			}
		});
	}

	private static void putIfSet(Map<String, Object> properties, String name, String systemProperty) {
		String value = System.getProperty(systemProperty);
		if (value != null) {
			properties.put(name, value);
		}
	}
}
