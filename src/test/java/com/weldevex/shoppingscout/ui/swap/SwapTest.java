/*
 * Runs the swap and swap-filter screens end to end under Robolectric. swapFromSavings builds the
 * path every test starts from: a server list with one quick-added item, a sync, the list, its trip
 * with store 1 picked, the savings screen, and a tap on the item's row. It keeps the savings
 * activity and the intent that started SwapActivity in fields. Tests then drive SwapActivity,
 * SwapFilterActivity and SwapFilterAttributesActivity, hand each child's result back to its parent
 * with receiveResult and the saved start intent, and check the outcome three ways. These are the
 * screen, the server list's JSON through serverValues, and the local item values through
 * deviceValues. awaitAnswers waits on AsyncTask's pool, so a test can look at a screen after
 * background answers arrive but before their main-thread posts run.
 */
package com.weldevex.shoppingscout.ui.swap;

import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.newList;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.row;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.serverList;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.swipeLeft;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.lists.ShoppingListsTest;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.ui.prices.SavingsActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.ui.stores.StoresActivity;
import com.weldevex.shoppingscout.ui.trip.TripActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs J21 swap a product and J22 swap filters, reached from a list's savings. */
public class SwapTest extends JobTestSupport {

	/**
	 * Set by swapFromSavings and read by serverValues, so serverValues is only valid after that
	 * call.
	 */
	private long listId;
	private Activity savings;
	/**
	 * The intent savings used to start the swap; receiveResult needs it to hand the swap's result
	 * back to savings.
	 */
	private Intent swapIntent;
	/**
	 * Set by openFilters and read by saveFilters, so saveFilters must follow openFilters on the
	 * same swap.
	 */
	private Intent filterIntent;

	/**
	 * Signs in, makes a list of one item, syncs (which makes the nearest stores favourites),
	 * picks store 1 for the trip and opens the savings; then taps the item's row there and
	 * follows to the swap screen.
	 */
	private SwapActivity swapFromSavings(String email, String term, String rowText) throws Exception {
		listId = newList(signInNewUser(email).getId(), "Weekly");
		// quickAdd is a POST that takes its term on the URI, hence setPostParamsToUri.
		SSRequest add = new SSRequest(String.format("v2/shoppingLists/%d/quickAdd", listId), SSRequest.SSRequestMethod.POST);
		add.setPostParamsToUri(true);
		add.addParamString("term", term);
		run(add);
		sync();
		Activity main = launch(MainActivity.class, null);
		// The list's front view is clicked, as a tap on the visible part of the row would be.
		row(ShoppingListsTest.listView(main), 0).findViewById(R.id.item_list_front).performClick();
		Activity detail = next(main);
		// The savings button's layout appears once the items have loaded; clicking earlier could
		// miss it.
		waitFor("items", () -> detail.findViewById(R.id.layout_btn_savings).isShown());
		detail.findViewById(R.id.btn_savings).performClick();
		TripActivity trip = next(detail);
		waitFor("trip", () -> !trip.isLoading());
		// The loop walks a copy, so changeSelected can alter the trip's own list without
		// disturbing the iteration.
		for (TripActivity.TripStore store : new ArrayList<TripActivity.TripStore>(trip.getStores())) {
			if (store.getStore().getId() == 1) trip.changeSelected(store);
		}
		trip.findViewById(R.id.tv_see_savings).performClick();
		savings = next(trip);
		idle();
		ListView rows = (ListView) savings.findViewById(R.id.listview);
		// Only rows laid out as children are searched, and every one whose visible texts include
		// rowText is clicked.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (visibleTexts(rows.getChildAt(i)).contains(rowText)) rows.getChildAt(i).findViewById(R.id.item_list_front).performClick();
		}
		// peek leaves the started intent in place for next(savings) while keeping it for the later
		// receiveResult calls.
		swapIntent = shadowOf(savings).peekNextStartedActivity();
		SwapActivity swap = next(savings);
		// Loading is done when the list shows with rows, or with none and the Sorry dialog up, as
		// happens for the banana.
		waitFor("swaps", () -> list(swap).isShown() && (list(swap).getChildCount() > 0 || sorryShown()));
		return swap;
	}

	private static ListView list(Activity swap) {
		// idle first lets posted list updates land before the list is read.
		idle();
		return (ListView) swap.findViewById(R.id.listview);
	}

	/** The prices the rows show, top first. */
	private static List<String> prices(Activity swap) {
		List<String> prices = new ArrayList<String>();
		ListView list = list(swap);
		for (int i = 0; i < list.getChildCount(); i++) prices.add(text(list.getChildAt(i), R.id.tv_price));
		return prices;
	}

	/** The item's values on the server, as "TYPE=id" or "TYPE=name". */
	private List<String> serverValues() {
		List<String> values = new ArrayList<String>();
		// Only the first of the list's _items is read, which is the single item the quick add
		// made.
		Map<?, ?> item = (Map<?, ?>) ((List<?>) serverList(listId).get("_items")).get(0);
		for (Object o : (List<?>) item.get("values")) {
			Map<?, ?> v = (Map<?, ?>) o;
			// On the server idValue wins whenever it is present, so id filters print their id and
			// name filters their name.
			values.add(v.get("filterType") + "=" + (v.get("idValue") != null ? v.get("idValue") : v.get("nameValue")));
		}
		return values;
	}

	private static List<String> deviceValues(long itemId) throws Exception {
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			List<String> values = new ArrayList<String>();
			for (ShoppingListItemValue v : helper.getShoppingListItemDao().queryForId(itemId).getValues()) {
				// Locally the type decides: types starting with UPC print the id and all others
				// the name. For example UPC_FAMILY_ID_EXCLUSION=101 and BRAND=Meadow Farms.
				values.add(v.getFilterType() + "=" + (v.getFilterType().startsWith("UPC") ? v.getIdValue() : v.getNameValue()));
			}
			return values;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private static void tap(View view, float x) {
		// A down and an up 20 ms apart at (x, 5) make a tap at a chosen x, for views that act on
		// where they are touched.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 5, 0));
		// Moving the clock 500 ms lets the click posted by the touch run before the caller checks.
		advance(500);
	}

	@Test
	public void swapProductFromSavings() throws Exception {
		SwapActivity swap = swapFromSavings("swap@example.com", "Milk", "Valley Dairy Whole Milk");
		assertEquals("Select New Product", swap.getTitle().toString());
		// Store 1's other milks, best savings first (Valley Dairy at $3.49 is the one on the list).
		assertEquals(Arrays.asList("$3.59", "$3.79"), prices(swap));

		swap.findViewById(R.id.btn_sort).performClick();
		idle();
		// Item 4 of the sort dialog reverses the default order here, putting $3.79 above $3.59.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(Arrays.asList("$3.79", "$3.59"), prices(swap));

		// Swiping the top row and clicking its back view excludes $3.79. It moves to the bottom
		// with the excluded overlay, and clicking its front there takes the exclusion back,
		// returning it to the top.
		swipeLeft(list(swap), 0);
		row(list(swap), 0).findViewById(R.id.item_list_back).performClick();
		advance(500);
		assertEquals(Arrays.asList("$3.59", "$3.79"), prices(swap));
		assertTrue(row(list(swap), 1).findViewById(R.id.excluded_overlay).isShown());
		row(list(swap), 1).findViewById(R.id.item_list_front).performClick();
		assertEquals(Arrays.asList("$3.79", "$3.59"), prices(swap));
		assertFalse(row(list(swap), 0).findViewById(R.id.excluded_overlay).isShown());

		// Excluding $3.79 again and then choosing the new top, $3.59, finishes the swap.
		swipeLeft(list(swap), 0);
		row(list(swap), 0).findViewById(R.id.item_list_back).performClick();
		advance(500);
		row(list(swap), 0).findViewById(R.id.item_list_front).performClick();
		waitFor("swapped", swap::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(swap).getResultCode());
		Intent result = shadowOf(swap).getResultIntent();
		assertEquals(1, result.getLongExtra("storeId", 0));
		// The chosen family is 102 and the excluded one 101, and the item's MPH_NODE_ID=1 is kept
		// on the server.
		assertTrue(serverValues().containsAll(Arrays.asList("UPC_FAMILY_ID=102", "UPC_FAMILY_ID_EXCLUSION=101", "MPH_NODE_ID=1")));
		assertTrue(deviceValues(result.getLongExtra("shoppingListItemId", 0)).containsAll(Arrays.asList("UPC_FAMILY_ID=102", "UPC_FAMILY_ID_EXCLUSION=101")));

		// Given the swap's OK result, savings sets RESULT_SWAPPED and finishes.
		shadowOf(savings).receiveResult(swapIntent, shadowOf(swap).getResultCode(), result);
		assertEquals(SavingsActivity.RESULT_SWAPPED, shadowOf(savings).getResultCode());
		assertTrue(savings.isFinishing());
	}

	/** Excluding without choosing saves the exclusion, and the savings screen takes it for no swap. */
	@Test
	public void exclusionOnlyIsNoSwap() throws Exception {
		SwapActivity swap = swapFromSavings("exclude@example.com", "Milk", "Valley Dairy Whole Milk");
		// With the default order, the top row, $3.59 (family 102), is excluded. Going back without
		// choosing leaves the item on family 103.
		swipeLeft(list(swap), 0);
		row(list(swap), 0).findViewById(R.id.item_list_back).performClick();
		advance(500);
		swap.onBackPressed();
		waitFor("saved", swap::isFinishing);
		assertTrue(serverValues().containsAll(Arrays.asList("UPC_FAMILY_ID=103", "UPC_FAMILY_ID_EXCLUSION=102")));

		shadowOf(savings).receiveResult(swapIntent, shadowOf(swap).getResultCode(), shadowOf(swap).getResultIntent());
		// Savings stays open, since an exclusion alone is not a swap.
		assertFalse(savings.isFinishing());
	}

	/** TRIP, then MY, then ALL come back empty for the only banana, so the swap offers to edit stores. */
	@Test
	public void emptyScopesFallBackUntilEditStores() throws Exception {
		SwapActivity swap = swapFromSavings("fallback@example.com", "Bananas", "Bananas");
		waitFor("sorry", SwapTest::sorryShown);
		assertTrue(swap.findViewById(R.id.empty).isShown());
		// The Sorry dialog's positive button sets RESULT_EDIT_STORES. Handed that result with no
		// intent, savings starts StoresActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(SwapActivity.RESULT_EDIT_STORES, shadowOf(swap).getResultCode());
		shadowOf(savings).receiveResult(swapIntent, shadowOf(swap).getResultCode(), null);
		assertEquals(StoresActivity.class.getName(), shadowOf(savings).getNextStartedActivity().getComponent().getClassName());
	}

	/** The swap screen's other ways out: product details, a price update, scanning instead, skipping. */
	@Test
	public void detailsScanAndSkip() throws Exception {
		SwapActivity swap = swapFromSavings("exits@example.com", "Milk", "Valley Dairy Whole Milk");
		// The header's second child answers by tap position. Near its left edge it opens details
		// inside the swap screen; 5 pixels from its right edge it starts
		// ProductPricePickerActivity.
		View detailButton = ((android.view.ViewGroup) swap.findViewById(R.id.layout_header)).getChildAt(1);
		tap(detailButton, 10);
		assertEquals("Product Details", swap.getTitle().toString());
		tap(swap.findViewById(R.id.layout_arrow_up), 10);
		assertEquals("Select New Product", swap.getTitle().toString());
		tap(detailButton, detailButton.getWidth() - 5);
		assertEquals(ProductPricePickerActivity.class.getName(), shadowOf(swap).getNextStartedActivity().getComponent().getClassName());

		swap.findViewById(R.id.layout_scan).performClick();
		Intent scanIntent = shadowOf(swap).peekNextStartedActivity();
		ScannerActivity scanner = next(swap);
		// The scanner's result, handed back to the swap, makes it finish with RESULT_SCANNED, the
		// code inside upcProduct and a priceId.
		scanner.scanBarcode("041000100024");
		waitFor("scanned", scanner::isFinishing);
		shadowOf(swap).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(SwapActivity.RESULT_SCANNED, shadowOf(swap).getResultCode());
		assertTrue(shadowOf(swap).getResultIntent().getStringExtra("upcProduct").contains("041000100024"));
		long priceId = shadowOf(swap).getResultIntent().getLongExtra("priceId", 0);

		// A fresh swap for the same item and the scanned price is started with these arguments and
		// lists three rows, the third being SKIP.
		Intent skipIntent = SwapActivity.createStartIntent(app(), priceId, swapIntent.getLongExtra("shoppingListItemId", 0),
				103, 0, true, true, false);
		SwapActivity skipping = launch(SwapActivity.class, skipIntent);
		waitFor("swaps", () -> list(skipping).getChildCount() == 3);
		assertEquals("SKIP", ((android.widget.TextView) list(skipping).getChildAt(2).findViewById(R.id.item_list_front)).getText().toString());
		// Choosing SKIP sets RESULT_SKIP and marks that price skipped in the local database.
		list(skipping).getChildAt(2).findViewById(R.id.item_list_front).performClick();
		assertEquals(SwapActivity.RESULT_SKIP, shadowOf(skipping).getResultCode());
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		Price price = helper.getPriceDao().queryForId(priceId);
		OpenHelperManager.releaseHelper();
		assertTrue(price.isSkipped());
	}

	/** The swaps and the filters found reach their lists on the main thread, as the lists are told of them. */
	@Test
	public void answersReachTheListsOnTheMainThread() throws Exception {
		SwapActivity first = swapFromSavings("answers@example.com", "Milk", "Valley Dairy Whole Milk");
		// This second SwapActivity is only created, not resumed, so its answers stay in the pool
		// and the main queue until the test lets them run.
		ListView swaps = (ListView) Robolectric.buildActivity(SwapActivity.class, swapIntent).create().get().findViewById(R.id.listview);
		awaitAnswers();
		// Between the pool going quiet and idle(), the list's own count must still equal its
		// adapter's. A background thread changing the adapter would break that.
		assertEquals(swaps.getCount(), swaps.getAdapter().getCount());
		idle();
		assertEquals(2, swaps.getCount());

		first.findViewById(R.id.btn_filter).performClick();
		Intent toFilters = shadowOf(first).getNextStartedActivity();
		// The same check for the filter screen, which holds more than the five fixed rows once
		// idle runs.
		ListView filters = (ListView) Robolectric.buildActivity(SwapFilterActivity.class, toFilters).create().get().findViewById(R.id.listview);
		awaitAnswers();
		assertEquals(filters.getCount(), filters.getAdapter().getCount());
		idle();
		assertTrue(filters.getCount() > 5);
	}

	/** The sort dialog comes back when the screen is made again (a rotation), and still sorts. */
	@Test
	public void sortDialogSurvivesRotation() throws Exception {
		swapFromSavings("rotate@example.com", "Milk", "Valley Dairy Whole Milk");
		ActivityController<SwapActivity> controller = Robolectric.buildActivity(SwapActivity.class, swapIntent).setup();
		controller.get().findViewById(R.id.btn_sort).performClick();
		idle();
		// recreate stands in for a rotation. The dialog found afterwards must be the sort dialog
		// shown again, and item 4 must still reverse the prices.
		SwapActivity again = controller.recreate().get();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		waitFor("sorted swaps", () -> prices(again).equals(Arrays.asList("$3.79", "$3.59")));
	}

	/** A header row's view, reused for a store or a category row, shows that row's text in black again. */
	@Test
	public void recycledHeaderRowShowsBlackText() throws Exception {
		SwapFilterActivity filters = openFilters(swapFromSavings("rows@example.com", "Milk", "Valley Dairy Whole Milk"));
		ListView rows = (ListView) filters.findViewById(R.id.listview);
		// Row 0 is a header. Passing its view as the recycled view for position 5 checks that the
		// text colour is set back to black.
		View header = rows.getAdapter().getView(0, null, rows);
		TextView name = (TextView) rows.getAdapter().getView(5, header, rows).findViewById(R.id.tv_name);
		assertEquals(Color.BLACK, name.getCurrentTextColor());
	}

	/** The filter screen, gone (made again) while its filters are saved, is left alone by the answer. */
	@Test
	public void filterSaveAnswerLeavesTheGoneScreenAlone() throws Exception {
		SwapActivity swap = swapFromSavings("gone@example.com", "Milk", "Valley Dairy Whole Milk");
		swap.findViewById(R.id.btn_filter).performClick();
		// Built with its own controller from the started intent, so the test can destroy it at
		// will.
		ActivityController<SwapFilterActivity> controller = Robolectric.buildActivity(SwapFilterActivity.class,
				shadowOf(swap).getNextStartedActivity()).setup();
		SwapFilterActivity filters = controller.get();
		ListView rows = (ListView) filters.findViewById(R.id.listview);
		waitFor("filters", () -> rows.isShown() && rows.getAdapter().getCount() > 5);
		idle();
		chooseBrand(filters, "MEAD");
		filters.findViewById(R.id.btn_filter).performClick();
		// The screen is destroyed right after the save click. awaitAnswers and idle then deliver
		// the answer to a gone screen, which must not be finished.
		controller.pause().stop().destroy();
		awaitAnswers();
		idle();
		assertFalse(filters.isFinishing());
	}

	/** Waits until the app's requests are answered (twice running, none is queued or running), running nothing they post to the main thread. */
	public static void awaitAnswers() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Sleeps 50 ms per turn. quiet counts turns in a row with no active task and an empty
		// queue, and resets to 0 on any work, so it ends after two quiet checks running. For
		// example, busy, quiet, busy, quiet, quiet exits after the fifth sleep.
		for (int quiet = 0; quiet < 2; quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0) Thread.sleep(50);
	}

	@Test
	public void filtersScopeAndAttributes() throws Exception {
		SwapActivity swap = swapFromSavings("filters@example.com", "Milk", "Valley Dairy Whole Milk");
		SwapFilterActivity filters = openFilters(swap);
		assertEquals("Filters", filters.getTitle().toString());
		ListView rows = (ListView) filters.findViewById(R.id.listview);
		// Rows 0 and 4 are headers and rows 1 to 3 are the scopes, so attribute rows start at
		// position 5.
		assertEquals(Arrays.asList("Stores", "This Trip", "Nearby Stores", "All Stores", "Matching Categories"), rowTexts(rows).subList(0, 5));
		// The arrow marks the chosen scope, which is This Trip on arrival.
		assertTrue(rows.getChildAt(1).findViewById(R.id.iv_arrow).isShown());

		// Clicking Nearby Stores moves the arrow from row 1 to row 2.
		shadowOf(rows).performItemClick(2);
		waitFor("nearby filters", () -> rows.isShown());
		idle();
		assertTrue(rows.getChildAt(2).findViewById(R.id.iv_arrow).isShown());
		assertFalse(rows.getChildAt(1).findViewById(R.id.iv_arrow).isShown());

		assertEquals("BRAND", chooseBrand(filters, "MEAD").getTitle().toString());
		saveFilters(swap, filters);
		assertTrue(serverValues().contains("BRAND=Meadow Farms"));
		assertTrue(deviceValues(swapIntent.getLongExtra("shoppingListItemId", 0)).contains("BRAND=Meadow Farms"));
		// The Nearby Stores scope chosen above comes back as SwapType.MY.
		assertEquals(SwapActivity.SwapType.MY.ordinal(), shadowOf(filters).getResultIntent().getIntExtra("selectedSwapType", -1));
		// With the Meadow Farms brand filter and the MY scope, the list shows $3.49 and $3.59.
		waitFor("filtered swaps", () -> prices(swap).equals(Arrays.asList("$3.49", "$3.59")));
	}

	/** A filter that leaves no other product in any scope ends at the "Sorry" dialog, not in endless reloads. */
	@Test
	public void filterLeavingNothingEndsTheFallback() throws Exception {
		SwapActivity swap = swapFromSavings("nothing@example.com", "Milk", "Valley Dairy Whole Milk");
		SwapFilterActivity filters = openFilters(swap);
		// The brand starting "valley", the listed product's own, is chosen, so no other product
		// remains.
		chooseBrand(filters, "valley");
		saveFilters(swap, filters);
		waitFor("sorry", SwapTest::sorryShown);
	}

	private SwapFilterActivity openFilters(SwapActivity swap) throws Exception {
		swap.findViewById(R.id.btn_filter).performClick();
		filterIntent = shadowOf(swap).peekNextStartedActivity();
		SwapFilterActivity filters = next(swap);
		ListView rows = (ListView) filters.findViewById(R.id.listview);
		// More than five rows means the attribute rows after the fixed ones have loaded.
		waitFor("filters", () -> rows.isShown() && rows.getAdapter().getCount() > 5);
		idle();
		return filters;
	}

	/** Opens the brands, narrows them by the search to one, ticks it and goes back. */
	private static SwapFilterAttributesActivity chooseBrand(SwapFilterActivity filters, String search) throws Exception {
		ListView rows = (ListView) filters.findViewById(R.id.listview);
		// The brand row's position is its index among the rows after the fixed five, plus 5.
		shadowOf(rows).performItemClick(5 + rowTexts(rows).subList(5, rows.getChildCount()).indexOf("BRAND (2)"));
		Intent attributesIntent = shadowOf(filters).peekNextStartedActivity();
		SwapFilterAttributesActivity attributes = next(filters);
		ListView values = (ListView) attributes.findViewById(R.id.listview);
		((EditText) attributes.findViewById(R.id.edit_search)).setText(search);
		idle();
		// The search must narrow the values to exactly one, whose name starts with the search text
		// in any case.
		assertEquals(1, values.getChildCount());
		assertTrue(text(values.getChildAt(0), R.id.tv_name).toLowerCase().startsWith(search.toLowerCase()));
		shadowOf(values).performItemClick(0);
		attributes.onBackPressed();
		// The attributes result is handed to the filter screen by hand, with the intent peeked
		// before next(filters).
		shadowOf(filters).receiveResult(attributesIntent, shadowOf(attributes).getResultCode(), shadowOf(attributes).getResultIntent());
		return attributes;
	}

	private void saveFilters(SwapActivity swap, SwapFilterActivity filters) throws Exception {
		// Saving posts the filters and finishes the screen. Its result then goes to the swap with
		// filterIntent, so openFilters must have run first.
		filters.findViewById(R.id.btn_filter).performClick();
		waitFor("filters saved", filters::isFinishing);
		shadowOf(swap).receiveResult(filterIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
	}

	private static boolean sorryShown() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// isShowing rules out a latest dialog that has already been dismissed, and the title must
		// be exactly "Sorry".
		return dialog != null && dialog.isShowing() && "Sorry".equals(shadowOf(dialog).getTitle());
	}

	private static List<String> rowTexts(ListView rows) {
		List<String> texts = new ArrayList<String>();
		// Only laid-out children are read, so rows scrolled out of view are not included.
		for (int i = 0; i < rows.getChildCount(); i++) texts.add(text(rows.getChildAt(i), R.id.tv_name));
		return texts;
	}
}
