package com.weldevex.shoppingscout;

import static com.weldevex.shoppingscout.ui.user.LoginTest.waitForSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.missions.MissionDetailActivity;
import com.weldevex.shoppingscout.ui.missions.MissionsActivity;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.LoginTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J12 push: registration after login (GCM, SNS, the server), and pushed messages as notifications. */
public class PushTest extends JobTestSupport {

	@Test
	public void loginRegistersForPushAndPushedMessagesOpenTheMissionOrTheReservedTab() throws Exception {
		LoginTest.register("push@example.com");
		final LoginActivity login = LoginTest.logIn("push@example.com", "secret1");
		// The endpoint is looked up only after the login screen has finished and the sync has
		// ended, because login starts the push registration.
		waitFor("the login", () -> login.isFinishing());
		waitForSync();
		final long userId = User.getLoggedUser().getId();
		// The userId in the record has to be a Long for equals with the boxed long to match. If no
		// endpoint exists for this user, get() throws and the test fails.
		Map<String, Object> endpoint = server.pushEndpoints().stream().filter(e -> e.get("userId").equals(userId)).findFirst().get();
		assertEquals("ANDROID", endpoint.get("platform"));
		// Registering again with the same sender id must return the token the server already
		// holds, or this comparison fails.
		assertEquals(GoogleCloudMessaging.getInstance(app()).register("YOUR_GCM_SENDER_ID"), endpoint.get("token"));

		Map<String, Object> reservation = reserveAMission(userId);
		// The id of the user's own reservation is pushed, so a tap opens that mission's detail
		// screen. The missionId and reservationId extras must equal the server's stored values,
		// which are compared as Long.
		Intent shown = push("mission_expire", String.valueOf(reservation.get("_missionId")), "Your mission expires soon");
		assertEquals(MissionDetailActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(reservation.get("_missionId"), shown.getLongExtra("missionId", 0));
		assertEquals(reservation.get("id"), shown.getLongExtra("reservationId", 0));

		// Mission 999 has no reservation by this user, so a tap falls back to the missions list on
		// its "reserved" tab. Launching that intent checks that the screen does not finish
		// straight away.
		shown = push("mission_expire", "999", "Mission 999");
		assertEquals(MissionsActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("reserved", shown.getStringExtra("selectedButtonTag"));
		assertFalse(launch(MissionsActivity.class, shown).isFinishing());

		// A message with no action or id, only a "default" text, opens the main screen. Because
		// the same intent is reused, the second putExtra replaces "New prices" with "More prices".
		Intent generic = new Intent("com.google.android.c2dm.intent.RECEIVE");
		assertEquals(MainActivity.class.getName(), deliver(generic.putExtra("default", "New prices"), "New prices").getComponent().getClassName());
		deliver(generic.putExtra("default", "More prices"), "More prices");
		// Each notification keeps its own tap target, also when two open the same screen.
		for (Notification n : notifications()) assertFalse(shadowOf(n.contentIntent).isCanceled());
	}

	@Test
	public void aMissionMessageWithNobodySignedInOpensTheApp() throws Exception {
		// clearAppState leaves no user signed in, so even a mission message only opens
		// MainActivity.
		assertEquals(MainActivity.class.getName(), push("mission_expire", "1", "Your mission expires soon").getComponent().getClassName());
	}

	/** A reservation of the first mission. */
	static Map<String, Object> reserveAMission(long userId) throws Exception {
		SSRequest reserve = new SSRequest("v2/priceShopMissions/reserve", SSRequestMethod.POST);
		reserve.setPostParamsToUri(true);
		reserve.addParam("userId", userId);
		reserve.addParam("missionId", 1);
		run(reserve);
		assertTrue(reserve.getErrorMessage(), reserve.isOk());
		return server.reservations().stream().filter(r -> r.get("userId").equals(userId)).findFirst().get();
	}

	/**
	 * The reservation is cancelled by its record id. Unlike reserve, the outcome is not asserted
	 * here.
	 */
	static void unreserve(Map<String, Object> reservation) throws Exception {
		SSRequest cancel = new SSRequest("v2/priceShopMissions/unreserve", SSRequestMethod.POST);
		cancel.setPostParamsToUri(true);
		cancel.addParam("priceShopUserMissionId", reservation.get("id"));
		run(cancel);
	}

	private Intent push(String action, String id, String message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("action", action);
		intent.putExtra("id", id);
		intent.putExtra("message", message);
		return deliver(intent, message);
	}

	/** Sends the broadcast as GCM would and gives what a tap on the notification it makes opens. */
	private Intent deliver(Intent intent, final String message) throws Exception {
		// Notifications accumulate within a test. Counting them first lets the wait end only on
		// the one this broadcast adds, which is taken as the list's last entry.
		final int before = notifications().size();
		app().sendBroadcast(intent);
		waitFor("the notification", () -> notifications().size() > before);
		Notification n = notifications().get(notifications().size() - 1);
		assertEquals("Shopping List", shadowOf(n).getContentTitle().toString());
		assertEquals(message, shadowOf(n).getContentText().toString());
		// The saved intent is what the notification's PendingIntent would start when tapped.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
