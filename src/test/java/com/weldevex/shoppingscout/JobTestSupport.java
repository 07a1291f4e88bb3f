package com.weldevex.shoppingscout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sessionm.api.SessionM;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.backend.BackendServer;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.TipView;
import com.weldevex.shoppingscout.ui.missions.MissionsMyAreaFragment;
import com.weldevex.shoppingscout.ui.stores.StoresAvailableFragment;
import com.weldevex.shoppingscout.ui.stores.StoresFragment;
import com.weldevex.shoppingscout.ui.trip.TripMapFragment;
import com.weldevex.shoppingscout.ui.trip.TripSaraView;
import com.weldevex.shoppingscout.utils.MyProgressDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
 * ConfigURL, fresh for each test), a device location near the stand-in's stores, waiting for
 * background requests, and the app's static state cleared between tests (Robolectric keeps one
 * class loader for them all).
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

	/**
	 * Each test meets the backend as its catalogue starts: a new server on the same port (the last
	 * test's is stopped in clearAppState, so no two run at once, in this sandbox or another).
	 */
	@Before
	public void freshServer() throws Exception {
		server = BackendServer.start();
	}

	@Before
	public void placeDevice() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		placeDeviceAt(LAT, LNG);
	}

	/** The device's last GPS fix is at this place. */
	protected static void placeDeviceAt(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Waits for the app's background work of the test to end, so that none of it reaches the next
	 * test, then stops the server and sets the app's static fields (and the stand-ins') back to
	 * their first values, as a new process would have them.
	 */
	@After
	public void clearAppState() throws Exception {
		try {
			awaitBackgroundWork();
		} finally {
			server.stop();
			setStatic(User.class, "loggedUser", null);
			setStatic(SSSynchronizer.class, "syncing", false);
			setStatic(SSSynchronizer.class, "stopRequested", false);
			setStatic(SSSynchronizer.class, "lastSyncDate", null);
			setStatic(SSSynchronizer.class, "viewSync", null);
			setStatic(SSSynchronizer.class, "requests", new ArrayList<SSRequest>());
			setStatic(SSSynchronizer.class, "storesAroundLoader", null);
			setStatic(SSSynchronizer.class, "currentStoreSet", null);
			setStatic(OpenHelperManager.class, "helper", null);
			setStatic(OpenHelperManager.class, "instanceCount", 0);
			setStatic(StoresFragment.class, "lastCheckedId", 0);
			setStatic(StoresAvailableFragment.class, "lastCameraPosition", null);
			setStatic(StoresAvailableFragment.class, "searchDistanceInMiles", 6);
			setStatic(StoresAvailableFragment.class, "expandedNames", new ArrayList<String>());
			setStatic(MissionsMyAreaFragment.class, "lastCameraPosition", null);
			setStatic(MissionsMyAreaFragment.class, "searchDistanceInMiles", 25);
			setStatic(TripMapFragment.class, "lastCameraPosition", null);
			setStatic(TripSaraView.class, "saraView", null);
			setStatic(TipView.class, "tipShownInThisRun", false);
			setStatic(SSAchievementActivity.class, "lastAchievementActivity", null);
			setStatic(MyProgressDialog.class, "progressDialog", null);
			setStatic(PushReceiver.class, "notificationId", 0);
			setStatic(SessionM.class, "instance", null);
			setStatic(Session.class, "activeSession", null);
			setStatic(GoogleCloudMessaging.class, "instance", null);
			// A running animation's next frame went with the looper's queue: left in the list, it
			// would keep the next test's animations from getting frames.
			ValueAnimator.clearAllAnimations();
			if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
			setStatic(SSImageLoader.class, "imageLoader", null);
		}
	}

	/**
	 * Drives the main looper until, twice running, no request is queued or running, no other thread
	 * runs the app's code (the sync, the push registration, a location update) and nothing is due.
	 */
	private static void awaitBackgroundWork() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quiet = { 0 };
		waitFor("the app's background work to end", () -> {
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || appCodeRunning()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			quiet[0] = busy ? 0 : quiet[0] + 1;
			return quiet[0] == 2;
		});
	}

	private static boolean appCodeRunning() {
		String backend = BackendServer.class.getPackage().getName();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : t.getValue()) {
				String type = frame.getClassName();
				if (type.startsWith("com.weldevex.shoppingscout.") && !type.startsWith(backend)) return true;
			}
		}
		return false;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	protected static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs the app's sync, as a sign-in starts it, and waits for its end. */
	protected static void sync() throws Exception {
		SSSynchronizer.synchronize(app(), false);
		waitFor("the sync", () -> !(Boolean) getStatic(SSSynchronizer.class, "syncing"));
	}

	/** Runs what the main looper holds, including callbacks posted by background requests. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Moves the app's clock on, running what the main looper was told to do by then. */
	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

	/** The views of the given type in the tree, in order. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add((T) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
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
