package com.weldevex.shoppingscout.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.lists.ShoppingListDetailActivity;
import com.weldevex.shoppingscout.ui.prices.SavingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trip jobs (J23 optimizer, J25 summary) from a list's savings button, against the backend
 * stand-in. A tall screen, so that every row of the trip's lists is laid out. The static helpers
 * are shared with the plan's and the price screens' tests.
 */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h2000dp")
public class TripTest extends JobTestSupport {

	@Test
	public void tripOptimizer() throws Exception {
		ShoppingList list = listWithItems("Meadow Farms Whole Milk", "Bananas", "Hearty Oats Rolled Oats");
		final TripActivity trip = openTrip(list);
		assertEquals("Choose Store", trip.getTitle().toString());

		// The list view: the favourite stores near the device, with what each covers.
		trip.findViewById(R.id.tv_show_list).performClick();
		advance(1000);
		View content = trip.findViewById(R.id.layout_content);
		List<String> shown = visibleTexts(content);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("455 7th Ave, New York, NY - 0.2 mi", "140 W 23rd St, New York, NY - 0.5 mi",
				"600 9th Ave, New York, NY - 0.7 mi", "3 / 3 product matches", "Valued at $10 | Total at $9")));
		assertFalse(shown.contains("Online Stores"));

		// Consider all online stores: the online stores that sell some item join.
		find(content, CompoundButton.class).performClick();
		waitFor("the prices", () -> !trip.isLoading());
		shown = visibleTexts(content);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("SHOPFRESH.COM", "PANTRYBOX.COM", "Online Stores")));

		// Edit stores: a store made a favourite on the stores map joins the trip.
		click(content, "Edit Stores");
		Intent toStores = shadowOf(trip).peekNextStartedActivity();
		final Activity stores = next(trip);
		final GoogleMap storesMap = find(stores.findViewById(android.R.id.content), MapView.class).getMap();
		waitFor("ValueGrocer Murray Hill made a favourite", () -> {
			// Its marker is there once the stores around are loaded: tapped, then its bubble.
			storesMap.tap(new LatLng(40.7395, -73.9833));
			storesMap.tapInfoWindow();
			return favourite(4);
		});
		shadowOf(trip).receiveResult(toStores, shadowOf(stores).getResultCode(), null);
		waitFor("the prices", () -> !trip.isLoading());
		assertTrue(visibleTexts(content).contains("300 3rd Ave, New York, NY - 0.9 mi"));

		// Back on the map, a store's marker shows its detail, then chooses it.
		assertTrue(shadowOf(trip).clickMenuItem(Menu.FIRST));
		advance(1000);
		GoogleMap map = find(trip.findViewById(R.id.container), MapView.class).getMap();
		map.tap(new LatLng(40.7601, -73.9918));
		assertEquals("Choose Store", trip.getTitle().toString());
		map.tap(new LatLng(40.7601, -73.9918));
		advance(2000);
		assertEquals("3 items for $9", trip.getTitle().toString());
		trip.findViewById(R.id.tv_see_savings).performClick();
		Intent savings = shadowOf(trip).getNextStartedActivity();
		assertEquals(SavingsActivity.class.getName(), savings.getComponent().getClassName());
		assertEquals(list.getId(), savings.getLongExtra("shoppingListId", 0));
		assertTrue(savings.getBooleanExtra("considerAllOnlineStores", false));
	}

	@Test
	public void tripSummary() throws Exception {
		ShoppingList list = listWithItems("Meadow Farms Whole Milk", "Bananas");
		SavingsActivity savings = openPlan(list);
		ListView rows = (ListView) savings.findViewById(R.id.listview);
		click(rows, "Done");
		Intent toSummary = shadowOf(savings).peekNextStartedActivity();
		TripSummaryActivity summary = next(savings);
		// 2 items at ValueGrocer: $3.49 + $0.62 against the highest shelf prices $4.29 + $0.89.
		List<String> shown = visibleTexts(summary.findViewById(android.R.id.content));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("My Shopping List", "2 Items in 1 Stores", "$1.07", "$4.11")));

		assertTrue(shadowOf(summary).clickMenuItem(1));
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		Intent sms = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.contains("shareList=" + list.getId() + "\n\nShopping list:\n") && body.contains("\nBananas\n")
				&& body.contains("\nMeadow Farms Whole Milk\n"));

		// "Total doesn't match?" goes back to the plan, which says what to compare.
		summary.findViewById(R.id.layout_match).performClick();
		shadowOf(savings).receiveResult(toSummary, shadowOf(summary).getResultCode(), null);
		assertEquals("Total doesn't match?", visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

		// Checkout: back to the start.
		click(rows, "Done");
		summary = next(savings);
		summary.findViewById(R.id.btn_checkout).performClick();
		Intent start = shadowOf(summary).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, start.getFlags());
	}

	/** The share dialog comes back when the summary is made again (a rotation), and still shares. */
	@Test
	public void shareDialogSurvivesRotation() throws Exception {
		ShoppingList list = listWithItems("Bananas");
		ActivityController<TripSummaryActivity> controller = Robolectric.buildActivity(TripSummaryActivity.class,
				new Intent(app(), TripSummaryActivity.class).putExtra("shoppingListId", list.getId())).setup();
		assertTrue(shadowOf(controller.get()).clickMenuItem(1));
		idle();
		TripSummaryActivity again = controller.recreate().get();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		Intent sms = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sms.getStringExtra("sms_body").contains("shareList=" + list.getId()));
	}

	@Test
	public void tripWithoutStores() throws Exception {
		ShoppingList list = listWithItems("Bananas");
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			Store.requestUpdateFavorite(helper.getStoreDao().queryForAll(), false, app(), helper);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		TripActivity trip = openTrip(list);
		assertEquals("Cannot load prices because of no stores!", ShadowToast.getTextOfLatestToast());
		assertEquals("Choose Store", trip.getTitle().toString());
		assertTrue(trip.getStores().isEmpty());
		assertEquals(null, shadowOf(trip).getNextStartedActivity());
	}

	/** From the list's screen, its savings button, as the user goes; the trip once it has its prices. */
	public static TripActivity openTrip(ShoppingList list) throws Exception {
		ShoppingListDetailActivity detail = launch(ShoppingListDetailActivity.class, new Intent().putExtra("shoppingListId", list.getId()));
		detail.findViewById(R.id.btn_savings).performClick();
		final TripActivity trip = next(detail);
		waitFor("the prices", () -> !trip.isLoading());
		advance(2000);
		return trip;
	}

	/** The trip's stores shown, the one with the best deals chosen: it leaves no other worth a visit, so the plan opens. */
	public static SavingsActivity openPlan(ShoppingList list) throws Exception {
		TripActivity trip = openTrip(list);
		trip.findViewById(R.id.tv_show_list).performClick();
		advance(1000);
		click(trip.findViewById(R.id.layout_content), "600 9th Ave, New York, NY - 0.7 mi");
		SavingsActivity savings = next(trip);
		advance(2000);
		return savings;
	}

	private static boolean favourite(long storeId) throws Exception {
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			Store store = helper.getStoreDao().queryForId(storeId);
			return store != null && store.isFavorite();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Clicks the innermost clickable view that shows the text. */
	public static void click(View root, String text) {
		View target = null;
		for (View v : root.getTouchables()) {
			if (visibleTexts(v).contains(text)) target = v;
		}
		if (target == null) throw new AssertionError("nothing to click shows " + text);
		target.performClick();
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * A new user signed in with a list of these items (added through the list's quick add), after
	 * the sync that brings the online stores and the favourite stores near the device.
	 */
	public static ShoppingList listWithItems(final String... items) throws Exception {
		signInNewUser("trip" + System.nanoTime() + "@example.com");
		final SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			final boolean[] added = { false };
			User.addDefaultList(app(), helper, (ok, message) -> added[0] = ok);
			waitFor("the list", () -> added[0]);
			ShoppingList list = helper.getShoppingListDao().queryForId(Config.getPreferences(app()).getLong("listIdAfterLogin", 0));
			for (String item : items) ShoppingListItem.quickAddItem(app(), item, list);
			waitFor("the items", () -> helper.getShoppingListItemDao().countOf() == items.length);
			sync();
			helper.getShoppingListDao().refresh(list);
			return list;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
