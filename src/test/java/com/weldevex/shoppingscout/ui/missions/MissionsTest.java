package com.weldevex.shoppingscout.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Missions (J36, J39, J40): the three tabs, the dashboard with its leaderboard and help, the settings. */
@Config(qualifiers = "w400dp-h1200dp")
public class MissionsTest extends JobTestSupport {

	/**
	 * J36: from the drawer (after the help), the My Stores tab lists the missions at the user's
	 * stores, My Area those within the radius of the map, and a pushed message opens the Reserved tab.
	 */
	@Test
	public void missionTabs() throws Exception {
		User user = signInNewUser("tabs@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// The sync brings the user's store set (the server's nearest stores) as favourites.
		sync();

		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(2);
		MissionsHelpActivity help = next(main);
		for (int page = 0; page < 4; page++) help.findViewById(R.id.btn_next).performClick();
		assertTrue(help.isFinishing());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Missions at the favourite stores (FreshMart Chelsea, ValueGrocer Hell's Kitchen), highest incentive first.
		waitFor("my stores' missions", () -> titles(main).equals(Arrays.asList("Dairy price check", "Breakfast basics")));
		assertTrue(screen(main).containsAll(Arrays.asList("FreshMart", "140 W 23rd St, New York, NY", "+50")));

		main.findViewById(R.id.btn_my_area).performClick();
		waitFor("missions in the area", () -> titles(main).equals(Arrays.asList("Dairy price check", "Breakfast basics", "Bakery aisle")));
		assertTrue(screen(main).contains("Search distance: 25 miles"));
		SeekBar slider = (SeekBar) main.findViewById(R.id.seekbar);
		slider.setProgress(0);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		waitFor("missions within a mile", () -> titles(main).equals(Arrays.asList("Dairy price check", "Breakfast basics")));
		assertTrue(screen(main).contains("Search distance: 1 miles"));

		main.findViewById(R.id.btn_reserved).performClick();
		waitFor("no reservation", () -> screen(main).contains("You haven't reserved any missions"));

		reserve(user, 2);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("action", "mission_expire");
		push.putExtra("id", "99");
		push.putExtra("message", "Your mission expires soon");
		app().sendBroadcast(push);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		MissionsActivity missions = launch(MissionsActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		waitFor("the reservation", () -> titles(missions).equals(Arrays.asList("Breakfast basics")));
		assertTrue(missions.findViewById(R.id.btn_reserved).isSelected());
		assertTrue(screen(missions).stream().anyMatch(text -> text.matches("1[12] hours : \\d+ min to Start")));
	}

	/** J36: a mission reserved on its detail: back on the missions screen, the Reserved tab shows it. */
	@Test
	public void reservingOnTheDetailOpensTheReservedTab() throws Exception {
		signInNewUser("back@example.com");
		ActivityController<MissionsActivity> screen = Robolectric.buildActivity(MissionsActivity.class,
				new Intent(app(), MissionsActivity.class).putExtra("selectedButtonTag", MissionsFragment.BTN_MY_AREA)).setup();
		MissionsActivity missions = screen.get();
		waitFor("missions in the area", () -> titles(missions).size() == 3);
		shadowOf(findAll(missions.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(1);
		MissionDetailActivity detail = next(missions);
		screen.pause().stop();
		detail.findViewById(R.id.btn_reserve).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reserve).performClick();
		waitFor("the reservation", () -> shadowOf(detail).getResultCode() == MissionDetailActivity.RESULT_RESERVED);

		// Back, as Android does it for this target: the stopped screen gets the result, then starts again and resumes.
		shadowOf(missions).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		screen.restart().resume();
		assertTrue(missions.findViewById(R.id.btn_reserved).isSelected());
		waitFor("the reservation", () -> titles(missions).equals(Arrays.asList("Dairy price check")));
	}

	/**
	 * J39: once a mission is passed, the drawer's Missions opens the dashboard: the user's header and
	 * the leaderboard around, Help, and the Missions button to the Reserved tab.
	 */
	@Test
	public void dashboard() throws Exception {
		User user = signInNewUser("dashboard@example.com");
		passMission(user, 3);
		MainActivity main = launch(MainActivity.class, null);
		// The sync reads the user's mission stats: a submitted mission leads to the dashboard.
		sync();
		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(2);
		waitFor("the leaderboard", () -> !findAll(main.getWindow().getDecorView(), MissionLeaderView.class).isEmpty());
		assertEquals("Dashboard", main.getTitle().toString());
		MissionLeaderView leader = findAll(main.getWindow().getDecorView(), MissionLeaderView.class).get(0);
		assertEquals(Arrays.asList("1", "Test User", "1 mission completed", "20 mPoints"), visibleTexts(leader));
		assertTrue(visibleTexts(findAll(main.getWindow().getDecorView(), MissionsDashboardHeaderView.class).get(0)).contains("Test User"));

		// The action bar's Help item (an icon).
		for (TextView item : findAll(main.getWindow().getDecorView(), TextView.class)) {
			if ("Help".equals(String.valueOf(item.getContentDescription()))) item.performClick();
		}
		MissionsHelpActivity help = next(main);
		assertTrue(screen(help).contains("How Missions Work"));

		main.findViewById(R.id.btn_missions).performClick();
		MissionsActivity missions = next(main);
		assertTrue(missions.findViewById(R.id.btn_reserved).isSelected());
	}

	/**
	 * J40: from the dashboard's settings, the public-profile switch is saved on the server, and the
	 * quick-tips switch turns the mission tip off.
	 */
	@Test
	public void missionSettings() throws Exception {
		User user = signInNewUser("settings@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// After the sync the main screen starts, which takes the flag from the server's mission stats.
		sync();
		com.weldevex.shoppingscout.Config.savePreference(app(), "missionsSubmitted", true);
		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(2);
		idle();
		main.findViewById(R.id.iv_settings).performClick();
		MissionSettingsActivity settings = next(main);

		findAll(settings.findViewById(R.id.layout_public_profile), CompoundButton.class).get(0).performClick();
		waitFor("the profile saved", () -> User.getLoggedUser().isPublicProfileYn());
		assertEquals(true, server.users().stream().filter(u -> ((Number) u.get("id")).longValue() == user.getId()).findFirst().get().get("publicProfileYn"));

		assertTrue(tipShown());
		CompoundButton quickTips = findAll(settings.findViewById(R.id.layout_quick_tips), CompoundButton.class).get(0);
		assertTrue(quickTips.isChecked());
		quickTips.performClick();
		assertFalse(tipShown());
	}

	/** An account with no address on record saves its public-profile switch too. */
	@Test
	public void missionSettingsOfAnAccountWithoutAddress() throws Exception {
		User user = signInNewUser("noaddress@example.com");
		user.setAddress(null);
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			User.setLoggedUser(helper, user);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		MissionSettingsActivity settings = launch(MissionSettingsActivity.class, null);
		findAll(settings.findViewById(R.id.layout_public_profile), CompoundButton.class).get(0).performClick();
		waitFor("the profile saved", () -> User.getLoggedUser().isPublicProfileYn());
		assertEquals(true, server.users().stream().filter(u -> ((Number) u.get("id")).longValue() == user.getId()).findFirst().get().get("publicProfileYn"));
	}

	/** Whether a mission's detail shows its tip. */
	private static boolean tipShown() throws Exception {
		MissionsActivity missions = launch(MissionsActivity.class,
				new Intent(app(), MissionsActivity.class).putExtra("selectedButtonTag", MissionsFragment.BTN_MY_AREA));
		waitFor("missions in the area", () -> titles(missions).size() == 3);
		shadowOf(findAll(missions.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(1);
		Activity detail = next(missions);
		return !findAll(detail.getWindow().getDecorView(), MissionDetailTipView.class).isEmpty();
	}

	/** Passes a mission on the server as the app's requests would: reserve, a price for each item (out of stock), submit. */
	@SuppressWarnings("unchecked")
	static void passMission(User user, long missionId) throws Exception {
		Map<String, Object> reservation = reserve(user, missionId);
		long reservationId = ((Number) reservation.get("id")).longValue();
		List<Object> prices = new ArrayList<Object>();
		for (Map<String, Object> list : server.lists()) {
			if (((Number) list.get("id")).longValue() != ((Number) reservation.get("_listId")).longValue()) continue;
			for (Object item : (List<Object>) list.get("_items")) {
				Map<String, Object> price = new HashMap<String, Object>();
				price.put("userId", user.getId());
				price.put("shoppingListItemId", ((Map<String, Object>) item).get("id"));
				price.put("priceShopUserMissionId", reservationId);
				price.put("inStock", false);
				prices.add(price);
			}
		}
		SSRequest send = new SSRequest(String.format("/v2/users/%d/priceSubmissions", user.getId()), SSRequestMethod.POST);
		send.addParam("priceInfoList", prices);
		run(send);
		SSRequest submit = new SSRequest(String.format("/v2/priceShopMissions/submit/%d", reservationId), SSRequestMethod.GET);
		submit.addParam("priceShopUserMissionId", reservationId);
		run(submit);
		assertTrue(submit.getErrorMessage(), submit.isOk());
	}

	/** Reserves a mission on the server as the detail screen's Reserve does. */
	static Map<String, Object> reserve(User user, long missionId) throws Exception {
		SSRequest request = new SSRequest("/v2/priceShopMissions/reserve", SSRequestMethod.POST);
		request.setPostParamsToUri(true);
		request.addParam("userId", user.getId());
		request.addParam("missionId", missionId);
		run(request);
		assertTrue(request.getErrorMessage(), request.isOk());
		return server.reservations().get(server.reservations().size() - 1);
	}

	/** Copies of a mission of the backend stand-in (the same store and products); their ids. */
	@SuppressWarnings("unchecked")
	static List<Long> copyMission(long id, int copies) throws Exception {
		Map<Long, Map<String, Object>> missions = (Map<Long, Map<String, Object>>) field(field(server, "missions"), "missions");
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < copies; i++) {
			long copyId = 1000 + id * 100 + i;
			Map<String, Object> copy = new LinkedHashMap<String, Object>(missions.get(id));
			copy.put("id", copyId);
			missions.put(copyId, copy);
			ids.add(copyId);
		}
		return ids;
	}

	/** The titles of the mission rows shown. */
	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (MissionView row : findAll(activity.getWindow().getDecorView(), MissionView.class)) {
			if (row.isShown()) titles.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		return titles;
	}

	static List<String> screen(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}
}
