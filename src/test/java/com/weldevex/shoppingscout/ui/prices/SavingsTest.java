/*
 * Drives the trip's savings plan end to end with Robolectric. A five-item list is opened as a trip
 * and two stores are chosen, then the plan screen is checked for its totals, store sections, the
 * purchased cart, removing and restoring a store, the buy link, email sharing and a swap for the
 * missing item. Assertions read rows through visibleTexts and the static helpers at the end, which
 * only see rows the ListView has laid out as children. Fixed time advances after each tap let
 * animations and posted work settle. Separate tests cover removing the only store and the share
 * dialog surviving recreation.
 */
package com.weldevex.shoppingscout.ui.prices;

import static com.weldevex.shoppingscout.ui.trip.TripTest.click;
import static com.weldevex.shoppingscout.ui.trip.TripTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.ui.trip.TripActivity;
import com.weldevex.shoppingscout.ui.trip.TripTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trip's plan (J24) from a list's savings button, against the backend stand-in. A tall screen,
 * so that every row of the plan is laid out.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class SavingsTest extends JobTestSupport {

	@Test
	public void savings() throws Exception {
		// Five items: the plan finds four of them across the two chosen stores and the sourdough
		// in neither.
		ShoppingList list = TripTest.listWithItems("Meadow Farms Whole Milk", "Bananas", "Valley Dairy Blueberry Yogurt",
				"Baker's Best Sourdough Bread", "Hearty Oats Rolled Oats");
		final TripActivity trip = TripTest.openTrip(list);
		// Opens the trip's store list; the 1000 ms advance lets it lay out before a switch in it
		// is tapped.
		trip.findViewById(R.id.tv_show_list).performClick();
		advance(1000);
		View stores = trip.findViewById(R.id.layout_content);
		// Toggling the switch found by TripTest.find makes the trip reload prices, so the test
		// waits until loading ends.
		find(stores, CompoundButton.class).performClick();
		waitFor("the prices", () -> !trip.isLoading());
		// These two taps pick the stores the plan is built from: a nearby grocery and the online
		// store.
		click(stores, "455 7th Ave, New York, NY - 0.2 mi");
		click(stores, "PANTRYBOX.COM");
		trip.findViewById(R.id.btn_see_savings).performClick();
		// Kept so the plan's result can later be handed back to the trip through receiveResult.
		Intent toSavings = shadowOf(trip).peekNextStartedActivity();
		SavingsActivity savings = next(trip);
		advance(2000);
		// In the expected texts below, the savings is the difference of the two totals, 11.66 -
		// 11.22 = 0.44, about 3.8% of 11.66, shown rounded as 4%. Each coverage is a store's item
		// count over the list's five: 3/5 = 60% and 1/5 = 20%.
		SwipeListView rows = (SwipeListView) savings.findViewById(R.id.listview);

		// Each item at the cheapest chosen store; the sourdough is sold in neither.
		assertShows(rows, "4/5 Items in 2 Stores", "$11.66", "$11.22", "$0.44 (4%)", "FRESHMART", "$5.93 for 3 Items",
				"Coverage 60%", "PANTRYBOX.COM", "$5.29 for 1 Item", "Coverage 20%", "Not found in your stores (1)");

		// A store's section collapses and opens again.
		front(rows, "FRESHMART").performClick();
		advance(100);
		// When collapsed, the section's item rows are no longer children of the list, so the
		// milk's name is not among the visible texts.
		assertFalse(visibleTexts(rows).contains("Meadow Farms Whole Milk"));
		// A second tap on the same header opens the section again.
		front(rows, "FRESHMART").performClick();
		advance(100);
		assertShows(rows, "Meadow Farms Whole Milk");

		// Swiped away, the bananas go to the (collapsed) cart; tapped there, they come back.
		rows.openAnimate(position(rows, "Bananas"));
		// The swipe needs about a second before the row is moved to the purchased section.
		advance(1000);
		assertShows(rows, "Purchased (1)");
		assertFalse(visibleTexts(rows).contains("Bananas"));
		// The purchased section starts collapsed, so it is opened first to reach the bananas' row.
		front(rows, "Purchased (1)").performClick();
		advance(100);
		front(rows, "Bananas").performClick();
		advance(1000);
		// With its only item back, the purchased header disappears and the store's count is three
		// items again.
		assertFalse(visibleTexts(rows).contains("Purchased (1)"));
		assertShows(rows, "Bananas", "$5.93 for 3 Items");

		// A store removed from the plan, then put back.
		row(rows, "FRESHMART").findViewById(R.id.iv_delete).performClick();
		// The confirmation message differs from the one shown when the removed store is the plan's
		// only store, see removingTheOnlyStoreClosesThePlan.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Items will try to match new deals in the other stores on this list.", shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(2000);
		// With the store gone, its three items plus the sourdough are not found (3 + 1 = 4), and
		// only the online store's one item remains.
		assertShows(rows, "1/5 Items in 1 Store", "Not found in your stores (4)", "Deleted Stores (1)");
		// Tapping the store's row in the deleted section restores it and gives back the same plan.
		front(rows, "FRESHMART").performClick();
		advance(2000);
		assertShows(rows, "4/5 Items in 2 Stores", "$5.93 for 3 Items");
		assertFalse(visibleTexts(rows).contains("Deleted Stores (1)"));

		// Buy now: the online store's page for the product.
		click(rows, "BUY NOW FROM PANTRYBOX.COM");
		// The buy link carries the store id and the product family id as query parameters on the
		// server's base URL.
		assertEquals(server.baseUrl() + "/buy?storeId=8&upcFamilyId=501", shadowOf(savings).getNextStartedActivity().getDataString());

		// Share by email: the list's link and its items.
		assertTrue(shadowOf(savings).clickMenuItem(1));
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		// The started activity is a chooser, so the email intent itself is wrapped in its
		// EXTRA_INTENT.
		Intent mail = shadowOf(savings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must hold the list's share link and the unfound item on a line of its own.
		assertTrue(text, text.contains("shareList=" + list.getId()) && text.contains("\nBaker's Best Sourdough Bread\n"));

		// The item not found is replaced by a bread from the swaps; the trip reloads and shows the plan again.
		front(rows, "Baker's Best Sourdough Bread").performClick();
		Intent toSwap = shadowOf(savings).peekNextStartedActivity();
		final Activity swap = next(savings);
		final ListView swaps = (ListView) swap.findViewById(R.id.listview);
		waitFor("the swaps", () -> visibleTexts(swaps).contains("Golden Crust White Bread 20 oz"));
		front(swaps, "Golden Crust White Bread 20 oz").performClick();
		waitFor("the swap", () -> swap.isFinishing());
		// Results are passed by hand, swap to plan and then plan to trip. The plan finishes once
		// it gets the swap's result.
		shadowOf(savings).receiveResult(toSwap, shadowOf(swap).getResultCode(), shadowOf(swap).getResultIntent());
		assertTrue(savings.isFinishing());
		shadowOf(trip).receiveResult(toSavings, shadowOf(savings).getResultCode(), null);
		// After the swap the trip reloads prices, then starts a new plan screen.
		waitFor("the prices", () -> !trip.isLoading());
		SavingsActivity again = next(trip);
		advance(2000);
		ListView plan = (ListView) again.findViewById(R.id.listview);
		// With the swapped bread, all five items are now found.
		assertShows(plan, "5/5 Items in 2 Stores", "VALUEGROCER", "BAKERY", "Golden Crust White Bread 20 oz");
		assertFalse(visibleTexts(plan).contains("Not found in your stores (1)"));
	}

	@Test
	public void removingTheOnlyStoreClosesThePlan() throws Exception {
		// A two-item list planned at one store, so deleting that store leaves the plan with none.
		SavingsActivity savings = TripTest.openPlan(TripTest.listWithItems("Meadow Farms Whole Milk", "Bananas"));
		ListView rows = (ListView) savings.findViewById(R.id.listview);
		row(rows, "VALUEGROCER").findViewById(R.id.iv_delete).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// With no other store left, the dialog asks for a new store, and confirming closes the
		// plan screen.
		assertEquals("You will be asked to choose a new store or two to shop in.", shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(2000);
		assertTrue(savings.isFinishing());
	}

	/** The share dialog comes back when the plan is made again (a rotation), and still shares. */
	@Test
	public void shareDialogSurvivesRotation() throws Exception {
		ShoppingList list = TripTest.listWithItems("Bananas");
		// Built directly with the list id extra rather than through a trip; setup takes the
		// activity to resumed.
		ActivityController<SavingsActivity> controller = Robolectric.buildActivity(SavingsActivity.class,
				new Intent(app(), SavingsActivity.class).putExtra("shoppingListId", list.getId())).setup();
		assertTrue(shadowOf(controller.get()).clickMenuItem(1));
		idle();
		// recreate destroys and rebuilds the activity as a configuration change does. The dialog
		// tapped next must still share, and the email intent is read from the new instance.
		SavingsActivity again = controller.recreate().get();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		Intent mail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("shareList=" + list.getId()));
	}

	/**
	 * Passes when every given text is among those shown, in any order; on failure the message
	 * lists all shown texts.
	 */
	static void assertShows(View view, String... texts) {
		List<String> shown = visibleTexts(view);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
	}

	static View row(ListView rows, String text) {
		// getChildAt takes an index among laid-out children, so the adapter position is turned
		// back into one. For example, position 7 with first visible position 3 is child 4.
		return rows.getChildAt(position(rows, text) - rows.getFirstVisiblePosition());
	}

	/** The part of a row that the swipe list reports taps and swipes of. */
	static View front(ListView rows, String text) {
		return row(rows, text).findViewById(R.id.item_list_front);
	}

	/**
	 * Only laid-out children are searched, so a row off screen or in a collapsed section fails the
	 * test with the visible texts listed. The first row showing the exact text wins.
	 */
	static int position(ListView rows, String text) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (visibleTexts(rows.getChildAt(i)).contains(text)) return rows.getFirstVisiblePosition() + i;
		}
		throw new AssertionError("no row shows " + text + ": " + visibleTexts(rows));
	}
}
