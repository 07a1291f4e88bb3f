/*
 * Checks achievements through the main screen. A new signed-in user scans a code the catalogue
 * lacks and opens manual entry, which earns an achievement card shown as a window over the app.
 * Claiming or skipping the card is checked against the drawer's rewards badge and the rewards
 * page. The private helpers turn the drawer, rewards page and settings list into strings or views
 * by asking each adapter for fresh row views, so rows need not be on screen. Other cases cover the
 * settings switch turning rewards off and on, and the rewards-changed broadcast reaching a main
 * screen that is created but not yet started.
 */
package com.weldevex.shoppingscout.ui.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job J41: an achievement earned by a scan, claimed or skipped, seen on the drawer's rewards row and page. */
public class RewardsTest extends JobTestSupport {

	/** The drawer's rows: title and the badge's text ("" without a badge). */
	private static Map<String, String> drawer(MainActivity main) {
		// LinkedHashMap keeps the adapter's order, which tapDrawerRow relies on to turn a title
		// back into a position.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		ListView list = (ListView) main.findViewById(R.id.sidebar_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A new view from the adapter rather than a child of the list, so rows below the
			// visible area are included too.
			View row = list.getAdapter().getView(i, null, list);
			TextView badge = (TextView) row.findViewById(R.id.tv_badge);
			// A hidden badge is stored as "", so a badge reading "0" and no badge differ. A
			// repeated title keeps its first position but the last badge.
			rows.put(((TextView) row.findViewById(R.id.tv_item)).getText().toString(),
					badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
		}
		return rows;
	}

	private static void tapDrawerRow(MainActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.sidebar_listview);
		// The title's index in the drawer order is used as the adapter position; indexOf gives the
		// first match.
		int position = new java.util.ArrayList<String>(drawer(main).keySet()).indexOf(title);
		// The click goes through the list's item-click listener with a freshly made row; idle lets
		// the page switch finish.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	/** The rewards page: its balance, then a "name | points" line per achievement. */
	private static List<String> rewardsPage(MainActivity main) {
		View page = main.findViewById(R.id.content_frame);
		List<String> shown = new ArrayList<String>();
		// The balance comes first, so a page with no achievements gives a one-element list such as
		// [0 mPoints].
		shown.add(((TextView) page.findViewById(R.id.tv_points)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// For the first scan achievement this yields "First Scan | 50 mPoints".
			shown.add(((TextView) row.findViewById(R.id.tv_description)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_name)).getText());
		}
		return shown;
	}

	/** The achievement card showing over the app, or null. */
	private static RewardsView shownAchievement() {
		// The card is added to the window manager rather than to an activity layout, so the shadow
		// window manager's views are searched.
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view instanceof RewardsView) return (RewardsView) view;
		}
		return null;
	}

	/** The switch of the Settings row with the given title. */
	private static CompoundButton settingsSwitch(MainActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows without a front part give null and are skipped.
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list).findViewById(R.id.item_list_front);
			if (row != null && title.equals(((TextView) row.getChildAt(0)).getText().toString())) {
				// The row's first child is taken as its title and its last child as its switch.
				return (CompoundButton) row.getChildAt(row.getChildCount() - 1);
			}
		}
		return null;
	}

	/** From the drawer's scan button: a code the catalogue lacks, then "Manually" (the form logs the scan). */
	private static void scanAndEnterByHand(MainActivity main) throws Exception {
		main.findViewById(R.id.btn_scan).performClick();
		ScannerActivity scanner = next(main);
		// A code the catalogue lacks, so the scanner shows its not-found panel, which offers
		// manual entry.
		scanner.scanBarcode("200000000035");
		waitFor("the not-found panel", () -> scanner.findViewById(R.id.layout_notfound).getVisibility() == View.VISIBLE);
		scanner.findViewById(R.id.btn_manually).performClick();
		// Opening the manual form is enough here, since the form logs the scan that earns the
		// achievement.
		next(scanner);
	}

	@Test
	public void achievementAfterScanIsClaimedAndTheRewardsPageShowsThePoints() throws Exception {
		signInNewUser("rewards@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// A new user's rewards row shows a badge of 0.
		assertEquals("0", drawer(main).get("MY REWARDS"));
		tapDrawerRow(main, "MY REWARDS");
		assertEquals("My Rewards", main.getTitle().toString());
		assertEquals("[0 mPoints]", rewardsPage(main).toString());

		scanAndEnterByHand(main);
		waitFor("the achievement", () -> shownAchievement() != null);
		RewardsView card = shownAchievement();
		// Texts in layout order: title, description, points, then the Skip and Claim buttons.
		assertEquals("[First Scan, You scanned your first product., +50, Skip, Claim]", visibleTexts(card).toString());
		card.findViewById(R.id.btn_claim).performClick();
		idle();

		assertNull(shownAchievement());
		// Claiming adds 50 to a balance of 0, and the page lists the achievement with its 50
		// points.
		assertEquals("[50 mPoints, First Scan | 50 mPoints]", rewardsPage(main).toString());
		assertEquals("50", drawer(main).get("MY REWARDS"));
	}

	/** The main screen made on the rewards page gets a rewards change before it starts, then shows the page. */
	@Test
	public void rewardsChangeBeforeThePageIsBuilt() throws Exception {
		signInNewUser("early@example.com");
		// Saved selection 3 makes the main screen open on the rewards page when it is created.
		com.weldevex.shoppingscout.Config.savePreference(app(), "mainActivitySelectedItem", 3);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		idle();
		// The broadcast arrives after create but before start; the page must still show the
		// balance once the rest of the lifecycle runs.
		app().sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_REWARDS_USER_CHANGED"));
		idle();
		controller.start().postCreate(null).resume().visible();
		idle();
		assertEquals("[0 mPoints]", rewardsPage(controller.get()).toString());
	}

	@Test
	public void rewardsOffHidesTheRowAndEarnsNothingAndSkipAddsNoPoints() throws Exception {
		signInNewUser("norewards@example.com");
		MainActivity main = launch(MainActivity.class, null);
		tapDrawerRow(main, "SETTINGS");
		CompoundButton rewards = settingsSwitch(main, "Rewards");
		assertTrue(rewards.isChecked());
		// Turning the switch off removes the rewards row from the drawer.
		rewards.performClick();
		idle();
		assertFalse(drawer(main).containsKey("MY REWARDS"));

		scanAndEnterByHand(main);
		idle();
		// While rewards are off, the scan brings up no card.
		assertNull(shownAchievement());

		rewards.performClick();
		idle();
		assertEquals("0", drawer(main).get("MY REWARDS"));
		tapDrawerRow(main, "MY REWARDS");
		assertEquals("nothing was earned while off", "[0 mPoints]", rewardsPage(main).toString());
		scanAndEnterByHand(main);
		waitFor("the achievement", () -> shownAchievement() != null);
		shownAchievement().findViewById(R.id.btn_skip).performClick();
		idle();
		assertNull(shownAchievement());
		// Skipping lists the achievement with its 50 points but leaves the balance and the drawer
		// badge at 0.
		assertEquals("[0 mPoints, First Scan | 50 mPoints]", rewardsPage(main).toString());
		assertEquals("0", drawer(main).get("MY REWARDS"));
	}
}
