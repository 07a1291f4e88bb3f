/*
 * Tests the mission detail screen: reserving, validating prices, swapping, skipping, submitting,
 * cancelling, and the limits on these, run through the screens against the test server. The
 * missions screen's My Area tab opens the detail, and each test then acts through its buttons and
 * dialogs. Screens a test opens are fed back to their caller with back(), so results travel along
 * the same chain of activities the app uses. Checks read the device's views through products() and
 * row(), and the server's side through reservationOf() and the server's submissions. The tall
 * screen qualifier gives room to lay out all mission rows, since the helpers only see rows that
 * exist as views.
 */
package com.weldevex.shoppingscout.ui.missions;

import static com.weldevex.shoppingscout.ui.missions.MissionsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The mission detail (J37), its submit and result (J38), and the limits on both. */
@Config(qualifiers = "w400dp-h1600dp")
public class MissionDetailTest extends JobTestSupport {

	/** J37: reserve (refused offline), update a price, replace products not on the shelf from the swap list or by a scan, cancel. */
	@Test
	public void missionDetail() throws Exception {
		// The device is placed at fixed coordinates before the missions screen loads, so its My
		// Area tab has missions to show.
		User user = signInNewUser("detail@example.com");
		placeDeviceAt(40.7437, -73.9953);
		MissionDetailActivity detail = openDetail(0);
		// The first mission has four products, listed here in their starting order.
		waitFor("the mission's prices", () -> products(detail).size() == 4);
		assertEquals(Arrays.asList("Meadow Farms Sharp Cheddar", "Meadow Farms Whole Milk", "Valley Dairy Strawberry Yogurt", "Valley Dairy Whole Milk"),
				products(detail));
		assertTrue(screen(detail).containsAll(Arrays.asList("Dairy price check", "Reserve")));
		// Before a reservation the detail offers Reserve and has no Submit.
		assertFalse(screen(detail).contains("Submit"));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the reserve is refused on the device and never reaches the
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);
		detail.findViewById(R.id.btn_reserve).performClick();
		assertEquals("You must connect to the internet in order to reserve your mission.", message());
		assertTrue(server.reservations().stream().noneMatch(r -> r.get("userId").equals(user.getId())));
		// The saved network is put back so that later requests go through.
		shadowOf(cm).setActiveNetworkInfo(network);

		Map<String, Object> reservation = reserve(detail, user);
		assertEquals(MissionDetailActivity.RESULT_RESERVED, shadowOf(detail).getResultCode());
		// The counter shows updated prices out of all products, starting at 0 of 4.
		assertTrue(screen(detail).containsAll(Arrays.asList("Submit", "Cancel mission", "0/4")));

		// Validating one price sends a submission for this reservation, moves the counter to 1/4,
		// marks the row as updated and sets the detail's result.
		ProductPricePickerActivity picker = validate(detail, "Meadow Farms Whole Milk");
		assertTrue(screen(picker).contains("Regular Price now Validated"));
		assertTrue(visibleTexts(row(detail, "Meadow Farms Whole Milk")).contains("UPDATED"));
		assertTrue(screen(detail).contains("1/4"));
		assertEquals(MissionDetailActivity.RESULT_PRICEUPDATED, shadowOf(detail).getResultCode());
		Map<String, Object> sent = server.submissions().get(server.submissions().size() - 1);
		assertEquals(((Number) reservation.get("id")).longValue(), ((Number) sent.get("priceShopUserMissionId")).longValue());
		// The submitted regular price is the one already shown, 3.79, confirmed with its tick.
		assertEquals(3.79, sent.get("regPrice"));

		// Not on the shelf: the swap screen offers the yogurt's price family, and one of them replaces it.
		row(detail, "Valley Dairy Strawberry Yogurt").performClick();
		Activity yogurts = next(detail);
		ListView offered = (ListView) yogurts.findViewById(R.id.listview);
		waitFor("swaps", () -> offered.getChildCount() == 2);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < offered.getChildCount(); i++) names.add(((TextView) offered.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(Arrays.asList("Valley Dairy Blueberry Yogurt 6 oz", "Valley Dairy Vanilla Yogurt 6 oz"), names);
		offered.getChildAt(0).findViewById(R.id.item_list_front).performClick();
		waitFor("the swap", yogurts::isFinishing);
		// The swap screen's result goes back to the detail, which then shows the chosen product in
		// place of the yogurt.
		back(yogurts, detail);
		assertFalse(products(detail).contains("Valley Dairy Strawberry Yogurt"));
		assertTrue(products(detail).contains("Valley Dairy Blueberry Yogurt 6 oz"));

		// Not on the shelf, and the swap screen has no similar product there: a replacement is scanned.
		row(detail, "Valley Dairy Whole Milk").performClick();
		Activity swap = next(detail);
		// With no similar products, the scan entry is the only way to get a replacement.
		waitFor("swaps", () -> screen(swap).contains("No similar products found."));
		swap.findViewById(R.id.layout_scan).performClick();
		ScannerActivity scanner = next(swap);
		scanner.scanBarcode("041000100024");
		waitFor("the scanned product", () -> scanner.isFinishing());
		// Results go back in reverse order, scanner to swap and then swap to detail.
		back(scanner, swap);
		back(swap, detail);
		// The detail then opens a price picker for the scanned product, flagged as a replacement.
		ProductPricePickerActivity replacement = next(detail);
		assertTrue(replacement.getIntent().getBooleanExtra("isReplacement", false));
		assertFalse(products(detail).contains("Valley Dairy Whole Milk"));
		// The scanned product has no name row shown here, so the check looks for its UPC text.
		assertTrue(screen(detail).contains("Upc Code: 041000100024"));

		detail.findViewById(R.id.btn_unreserve).performClick();
		assertEquals("Are you sure you want to cancel this mission? Anyone will be able to reserve it.", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the cancel", () -> detail.isFinishing());
		assertEquals(MissionDetailActivity.RESULT_UNRESERVED, shadowOf(detail).getResultCode());
		// Cancelling sets the reservation's status to REVOKED on the server, so others can reserve
		// it again.
		assertEquals("REVOKED", reservationOf(user).get("qaStatus"));
	}

	/**
	 * J38: a submit with prices still to update is refused, Wi-Fi-only uploads wait for Wi-Fi, and a
	 * submit of credible prices passes and shows the result.
	 */
	@Test
	public void submitAndResult() throws Exception {
		User user = signInNewUser("submit@example.com");
		placeDeviceAt(40.7465, -73.9535);
		MissionDetailActivity detail = openDetail(2);
		waitFor("the mission's prices", () -> products(detail).size() == 2);
		reserve(detail, user);
		detail.findViewById(R.id.btn_submit).performClick();
		// The submit is refused while any price still needs updating.
		assertEquals("Tap the price to update each product before submitting.", message());

		validate(detail, "Golden Crust Whole Wheat Bread");
		validate(detail, "Baker's Best Sourdough Bread");
		// The first CompoundButton in the Wi-Fi-only layout is the toggle; turning it on shows a
		// notice dialog.
		findAll(detail.findViewById(R.id.layout_wifi_only), CompoundButton.class).get(0).performClick();
		assertEquals("Wi-Fi Upload Mode Enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(false));
		detail.findViewById(R.id.btn_submit).performClick();
		assertEquals("You aren't connected to the Internet. Turn off WIFI Only Mode at the top of this screen or connect to wi-fi", message());
		// A refused submit never reaches the server, so its submit count stays 0.
		assertEquals(0L, ((Number) reservationOf(user).get("submitCount")).longValue());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(true));
		detail.findViewById(R.id.btn_submit).performClick();
		// The test waits until the detail starts another activity, which is the result screen.
		waitFor("the result", () -> shadowOf(detail).peekNextStartedActivity() != null);
		MissionResultActivity result = next(detail);
		assertTrue(screen(result).containsAll(Arrays.asList("Success!", "You have sucessfully finished this mission.")));
		assertEquals("PASS", reservationOf(user).get("qaStatus"));
		// A passed submit also sets a flag in the app's preferences.
		assertTrue(com.weldevex.shoppingscout.Config.getPreferences(app()).getBoolean("missionsSubmitted", false));
		result.findViewById(R.id.btn_return).performClick();
		back(result, detail);
		// Returning from the result screen closes the detail as well.
		assertTrue(detail.isFinishing());
	}

	/**
	 * Skipped products count as done but prove nothing: each submit fails and the result counts the
	 * attempts left down to none, after which the mission can't be submitted any more.
	 */
	@Test
	public void attemptsRunOut() throws Exception {
		User user = signInNewUser("attempts@example.com");
		// No device location is set here, yet the test still expects mission row 2 to open a
		// two-product mission.
		MissionDetailActivity detail = openDetail(2);
		waitFor("the mission's prices", () -> products(detail).size() == 2);
		reserve(detail, user);
		skip(detail, "Golden Crust Whole Wheat Bread");
		skip(detail, "Baker's Best Sourdough Bread");
		// Skipped products count toward the counter, so it reads 2/2 with no price updated.
		assertTrue(screen(detail).contains("2/2"));

		// Five failed submits; the first result reports 4 attempts left and the last reports 0.
		for (int left = 4; left >= 0; left--) {
			detail.findViewById(R.id.btn_submit).performClick();
			waitFor("the result", () -> shadowOf(detail).peekNextStartedActivity() != null);
			MissionResultActivity result = next(detail);
			assertTrue(screen(result).containsAll(Arrays.asList("You're So Close!", "You have not verified enough prices to complete this mission. "
					+ "Please double check and resubmit. You have " + left + " more attempts to correct 0 items.")));
			// Try again closes the result, and back() returns the detail to where it can submit
			// again.
			result.findViewById(R.id.btn_tryagain).performClick();
			back(result, detail);
		}
		assertEquals("MAX_SUBMIT_CANCELLED", reservationOf(user).get("qaStatus"));
		// Once attempts run out, the submit button is gone from the layout, not just hidden.
		assertEquals(null, detail.findViewById(R.id.btn_submit));
	}

	/** With ten open reservations a user can't reserve another mission. */
	@Test
	public void tenReservationsAtMost() throws Exception {
		User user = signInNewUser("ten@example.com");
		// Ten copies of a mission are reserved straight on the server, bringing the user to the
		// limit.
		for (long id : MissionsTest.copyMission(1, 10)) MissionsTest.reserve(user, id);
		MissionDetailActivity detail = openDetail(0);
		waitFor("the mission's prices", () -> products(detail).size() == 4);
		detail.findViewById(R.id.btn_reserve).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reserve).performClick();
		waitFor("the refusal", () -> message().equals("You have too much reserved missions. Please finish some mission before reserving another."));
		// The refused reserve adds no reservation, so the count stays at ten.
		assertEquals(10, server.reservations().stream().filter(r -> ((Number) r.get("userId")).longValue() == user.getId()).count());
		// The reserve button stays visible after a refusal.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_reserve).getVisibility());
	}

	/** The detail's tip asked to show again before it fades in (as on a repeated resume) is added once and shown. */
	@Test
	public void tipAskedAgainIsShownOnce() throws Exception {
		signInNewUser("tip@example.com");
		MissionDetailActivity detail = openDetail(0);
		MissionDetailTipView tip = findAll(detail.getWindow().getDecorView(), MissionDetailTipView.class).get(0);
		// A second show request is made before the first fade has ended.
		tip.showIfEnabled();
		// One second is given for the fade, then exactly one tip must be in the view tree.
		advance(1000);
		assertEquals(1, findAll(detail.getWindow().getDecorView(), MissionDetailTipView.class).size());
		assertEquals(View.VISIBLE, tip.getVisibility());
	}

	/** The sort dialog, open while the detail is made again (as on a rotation), still sorts the prices. */
	@Test
	public void sortDialogSurvivesRotation() throws Exception {
		signInNewUser("sort@example.com");
		ActivityController<MissionDetailActivity> screen = detailScreen(0);
		// Option id 1 opens the sort dialog, and the dialog stays open while the activity is made
		// again.
		screen.get().onOptionsItemSelected(new ActionMenuItem(screen.get(), 0, 1, 0, 0, "Sort"));
		idle();
		// recreate() tears the activity down and builds a new one, so the prices are awaited again
		// on the new instance.
		MissionDetailActivity again = screen.recreate().get();
		waitFor("the mission's prices", () -> products(again).size() == 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// Against the starting order, the two Valley Dairy rows have traded places.
		assertEquals(Arrays.asList("Meadow Farms Sharp Cheddar", "Meadow Farms Whole Milk", "Valley Dairy Whole Milk",
				"Valley Dairy Strawberry Yogurt"), products(again));
	}

	/** A closed detail no longer redraws its rows every minute. */
	@Test
	public void closedDetailStopsRedrawing() throws Exception {
		signInNewUser("closed@example.com");
		ActivityController<MissionDetailActivity> screen = detailScreen(0);
		final int[] redraws = { 0 };
		((ListView) screen.get().findViewById(R.id.listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// The activity is fully destroyed before the clock moves.
		screen.pause().stop().destroy();
		// Three minutes would have given the periodic redraw several chances to run.
		advance(3 * 60 * 1000);
		assertEquals(0, redraws[0]);
	}

	/** Opens the detail of the mission at the given row of the My Area tab, as the missions screen does. */
	private static MissionDetailActivity openDetail(int index) throws Exception {
		// The detail is taken from the intent the missions screen started.
		return next(tapMission(index));
	}

	/** The same detail, driven through its controller (paused, made again, destroyed), once its prices show. */
	private static ActivityController<MissionDetailActivity> detailScreen(int index) throws Exception {
		// The activity is built from the started intent, so the test can pause, recreate and
		// destroy it; setup() runs it through create, start and resume.
		ActivityController<MissionDetailActivity> screen = Robolectric.buildActivity(MissionDetailActivity.class,
				shadowOf(tapMission(index)).getNextStartedActivity()).setup();
		// The wait expects four products, so only a mission with four products may be opened this
		// way.
		waitFor("the mission's prices", () -> products(screen.get()).size() == 4);
		return screen;
	}

	/** The missions screen on its My Area tab, the mission at the given row tapped. */
	private static MissionsActivity tapMission(int index) throws Exception {
		MissionsActivity missions = launch(MissionsActivity.class,
				new Intent(app(), MissionsActivity.class).putExtra("selectedButtonTag", MissionsFragment.BTN_MY_AREA));
		// Three missions must be listed before a tap, or the position would land on nothing.
		waitFor("missions in the area", () -> MissionsTest.titles(missions).size() == 3);
		// The list position is one past the mission index, so index 0 clicks position 1.
		shadowOf(findAll(missions.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(index + 1);
		return missions;
	}

	/** Reserves the mission through the detail's Reserve button and its dialog; the server's reservation. */
	private static Map<String, Object> reserve(MissionDetailActivity detail, User user) throws Exception {
		// Reserving takes two taps: the detail's button opens a dialog that has its own Reserve
		// button.
		detail.findViewById(R.id.btn_reserve).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reserve).performClick();
		// The reservation is done when Submit appears and the products have been loaded again.
		waitFor("the reservation", () -> detail.findViewById(R.id.btn_submit) != null && !products(detail).isEmpty());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_reserve).getVisibility());
		return reservationOf(user);
	}

	/** Opens a product's price picker, validates its regular price, and comes back with Done. */
	private static ProductPricePickerActivity validate(MissionDetailActivity detail, String product) throws Exception {
		row(detail, product).findViewById(R.id.layout_price).performClick();
		ProductPricePickerActivity picker = next(detail);
		// Ticks the regular price to confirm it; idle() lets the tick's work finish before Done.
		picker.findViewById(R.id.price_picker_regular).findViewById(R.id.layout_tick).performClick();
		idle();
		picker.findViewById(R.id.btn_done).performClick();
		back(picker, detail);
		// The finished picker is returned so its screen can still be checked.
		return picker;
	}

	/** Skips a product: from its price picker to the swap screen, then its Skip row. */
	private static void skip(MissionDetailActivity detail, String product) throws Exception {
		row(detail, product).findViewById(R.id.layout_price).performClick();
		ProductPricePickerActivity picker = next(detail);
		picker.findViewById(R.id.btn_swap).performClick();
		Activity swap = next(picker);
		waitFor("the swap list", () -> screen(swap).contains("SKIP"));
		// Every TextView reading SKIP is clicked; the swap screen is expected to finish after
		// this.
		for (TextView button : findAll(swap.findViewById(R.id.listview), TextView.class)) {
			if ("SKIP".equals(button.getText().toString())) button.performClick();
		}
		assertTrue(swap.isFinishing());
		// Results go back in reverse order, swap to picker and then picker to detail.
		back(swap, picker);
		back(picker, detail);
	}

	private static Map<String, Object> reservationOf(User user) {
		Map<String, Object> found = null;
		for (Map<String, Object> r : server.reservations()) {
			// The last match in the server's order wins, so a user with several reservations gets
			// the latest; with none the result is null.
			if (((Number) r.get("userId")).longValue() == user.getId()) found = r;
		}
		return found;
	}

	private static NetworkInfo wifi(boolean connected) {
		// Builds a Wi-Fi network that is either connected or disconnected; the network is marked
		// available either way.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Hands the result of a finished screen back to the one that started it. */
	private static void back(Activity from, Activity to) {
		// The finished screen's own intent serves as the request, since it is the intent the
		// caller started.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	private static String message() {
		// Reads the newest alert dialog; if no alert dialog has been shown, this throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static List<String> products(Activity detail) {
		List<String> names = new ArrayList<String>();
		// Only rows present as views are found, in view-tree order, which is their order on
		// screen.
		for (MissionPriceItemView row : findAll(detail.getWindow().getDecorView(), MissionPriceItemView.class)) {
			names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	private static MissionPriceItemView row(Activity detail, String name) {
		for (MissionPriceItemView row : findAll(detail.getWindow().getDecorView(), MissionPriceItemView.class)) {
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
		}
		// When no row matches, the error lists the names that are present, to help find the cause.
		throw new AssertionError("no row " + name + " in " + products(detail));
	}
}
