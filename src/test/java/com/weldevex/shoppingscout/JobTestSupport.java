package com.weldevex.shoppingscout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.backend.BackendServer;
import com.weldevex.shoppingscout.model.entity.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared set-up of the job tests: the backend stand-in on 127.0.0.1 (started before the app reads
 * ConfigURL), a device location near the stand-in's stores, waiting for background requests, and
 * the app's static state cleared between tests (Robolectric keeps one class loader for them all).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

	public static final double LAT = 40.7505;
	public static final double LNG = -73.9934;

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start();
	}

	@Before
	public void placeDevice() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LNG);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@After
	public void clearAppState() throws Exception {
		idle();
		setStatic(User.class, "loggedUser", null);
		setStatic(SSSynchronizer.class, "syncing", false);
		setStatic(SSSynchronizer.class, "lastSyncDate", null);
		setStatic(SSSynchronizer.class, "viewSync", null);
		setStatic(OpenHelperManager.class, "helper", null);
		setStatic(OpenHelperManager.class, "instanceCount", 0);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what the main looper holds, including callbacks posted by background requests. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Drives the main looper until the condition holds (background work runs on real threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs one request of the app's, waits for its answer on the main thread and gives its object. */
	protected static Object run(final SSRequest request) throws Exception {
		final Object[] answer = { null, false };
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest r, String responseString, Object responseObject) {
				answer[0] = responseObject;
				answer[1] = true;
			}
		});
		request.exec();
		waitFor(request.getURL(), () -> (Boolean) answer[1]);
		return answer[0];
	}

	/** A new account on the backend, signed in on the device as the login screen leaves it. */
	protected static User signInNewUser(String email) throws Exception {
		SSRequest r = new SSRequest("register?newsletter=false", SSRequestMethod.POST);
		r.addParamString("email", email);
		r.addParamString("password", "secret1");
		r.addParamString("firstName", "Test");
		r.addParamString("lastName", "User");
		r.addParamString("address1", "1 Main St");
		r.addParamString("city", "New York");
		r.addParamString("state", "NY");
		r.addParamString("postalCode", "10001");
		r.setObjectTypeReference(new TypeReference<User>() {});
		User user = (User) run(r);
		assertTrue(r.getErrorMessage(), r.isOk());
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			User.setLoggedUser(helper, user);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return user;
	}

	/** Starts an activity as Android does: one that finishes in onCreate goes no further. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
		idle();
		return controller.get();
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), intent != null);
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The texts a person sees on the screen, in order. */
	protected static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}
}
