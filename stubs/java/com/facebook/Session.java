// Stand-in for the Facebook SDK 3.x Session: a plain sign-in without Facebook.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The profile signed in with comes from the system property facebook.id (see Request); with none set,
 * opening fails as a refused login would.
 */
public class Session {

	private static final String TAG = "FacebookSession";

	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Answers on the main looper, as after the login screen: opened with a new token when a
	 * Facebook user is set, else closed with an exception.
	 */
	public void openForRead(OpenRequest request) {
		callback = request.callback;
		state = SessionState.OPENING;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Request.signedInUserId() != null) {
					accessToken = UUID.randomUUID().toString();
					changeState(SessionState.OPENED, null);
				} else {
					changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook login failed: no Facebook user is signed in"));
				}
			}
		});
	}

	/**
	 * No login screen is started, so there is no result to take.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		if (state != SessionState.CLOSED && state != SessionState.CLOSED_LOGIN_FAILED) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		Log.d(TAG, "Session " + newState);
		if (callback != null) {
			callback.call(this, newState, exception);
		}
	}
}
