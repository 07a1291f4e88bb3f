/*
 * Tests the barcode flows across the scanner screens against the test server. A catalogue code
 * asks whether the product was found in a nearby store, then opens the product screen. A code the
 * catalogue lacks leads to the manual-entry form, and a scan in swap mode hands the product back
 * as a result. The helpers read back what the server holds (list item labels and one user's price
 * submissions), fill in the multi-step product form, and pass a finished activity's result to its
 * caller by hand. Each test signs in a fresh user.
 */
package com.weldevex.shoppingscout.ui.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.ui.lists.ShoppingListsTest;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.lists.ListPickerActivity;
import com.weldevex.shoppingscout.ui.lists.ShoppingListDetailActivity;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.ui.swap.SwapTest;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs J29-J31: scanning a barcode, adding a product by hand, comparing similar products after a scan. */
public class ScannerTest extends JobTestSupport {

	/**
	 * Codes the catalogue has, scanned by the tests below.
	 */
	private static final String MILK = "041000100017";
	private static final String YOGURT = "042000200028";
	private static final String SOURDOUGH = "044000400019";
	// Codes the catalogue lacks, one per test: a product sent in by hand joins the server's catalogue.
	private static final String JAM = "200000000011";
	private static final String OAT_MILK = "200000000028";

	/** A list made through the app's request and stored on the device, as AddListActivity does. */
	private static ShoppingList newList(long userId, String name) throws Exception {
		// Makes the list on the server through ShoppingListsTest.newList, then stores a copy with
		// the returned id on the device so the screens find it locally.
		ShoppingList list = new ShoppingList();
		list.setId(ShoppingListsTest.newList(userId, name));
		list.setStatus("ACTIVE");
		list.setUserId(userId);
		list.setName(name);
		// getHelper is paired with releaseHelper in finally, so the helper is released even if
		// create throws.
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			helper.getShoppingListDao().create(list);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return list;
	}

	/** The labels of the items the server holds for a list. */
	@SuppressWarnings("unchecked")
	private static List<Object> serverItems(long listId) {
		List<Object> labels = new ArrayList<Object>();
		for (Map<String, Object> list : server.lists()) {
			// The parsed ids come back as some Number type, so they are compared as longs.
			if (((Number) list.get("id")).longValue() != listId) continue;
			// Only each item's label is kept, in the server's order; an unknown list id gives an
			// empty list.
			for (Object item : (List<Object>) list.get("_items")) labels.add(((Map<String, Object>) item).get("label"));
		}
		return labels;
	}

	private static List<Map<String, Object>> submissionsOf(long userId) {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : server.submissions()) {
			// Other users' submissions are left out, so each test counts only its own.
			if (((Number) s.get("userId")).longValue() == userId) mine.add(s);
		}
		return mine;
	}

	private static View findText(View view, String text) {
		// Depth-first: returns the first TextView, in child order, whose whole text equals the
		// given one, or null if there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What a compare row shows: name, store, price and the savings label when shown. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView savings = (TextView) row.findViewById(R.id.tv_savings);
		// The savings label is appended only when visible, e.g. "... | $0.89 | save 10%";
		// otherwise the line ends at the price.
		return ((TextView) row.findViewById(R.id.tv_name)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_store)).getText()
				+ " | " + ((TextView) row.findViewById(R.id.tv_price)).getText() + (savings.getVisibility() == View.VISIBLE ? " | " + savings.getText() : "");
	}

	/** The "Did you find X in Y?" question, once it shows. */
	private static Dialog storeQuestion() throws Exception {
		// The latest dialog may be an older one or not yet showing, so the wait requires it to be
		// showing and to have a yes button, which marks the store question.
		waitFor("the store question", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.btn_yes) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Hands a finished screen's result to the one that started it, as Android does. */
	private static void backTo(Activity caller, Activity finished) {
		// Fails if the finished screen has not called finish, because its result is only set for a
		// finishing screen.
		assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
		// The finished screen's own intent is passed as the request, so the caller gets the result
		// for the screen it started.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	private static Activity scanUnknownThenEnterByHand(ScannerActivity scanner, String code) throws Exception {
		scanner.scanBarcode(code);
		// The lookup answers asynchronously, so the panel must show before Manually can be tapped.
		waitFor("the not-found panel", () -> scanner.findViewById(R.id.layout_notfound).getVisibility() == View.VISIBLE);
		scanner.findViewById(R.id.btn_manually).performClick();
		return next(scanner);
	}

	/** Fills the form as its Next button leads: description, total size, unit; the last Next saves. */
	private static AddProductImageActivity describe(Activity desc, String description, String size, int unit) throws Exception {
		// Lets the form's first step settle before text is typed into it.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		((EditText) desc.findViewById(R.id.edit_description)).setText(description);
		desc.findViewById(R.id.btn_next).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((EditText) desc.findViewById(R.id.edit_number)).setText(size);
		desc.findViewById(R.id.btn_next).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ListView units = (ListView) desc.findViewById(R.id.listview);
		// The unit is chosen by list position; the tests below show position 3 saved as "g" and 12
		// as "gal".
		units.performItemClick(null, unit, unit);
		desc.findViewById(R.id.btn_next).performClick();
		// The third Next saves, and the image screen it opens is returned.
		return next(desc);
	}

	@Test
	public void scanFromDrawerAsksForNearbyStoreThenAddsToPickedList() throws Exception {
		long userId = signInNewUser("scan@example.com").getId();
		ShoppingList list = newList(userId, "Groceries");
		MainActivity main = launch(MainActivity.class, null);
		main.findViewById(R.id.btn_scan).performClick();
		ScannerActivity scanner = next(main);

		// An EAN-13 code: the scanner drops its first digit and looks up the 12-digit UPC.
		scanner.scanBarcode("0" + MILK);
		// The code is in the catalogue and a store is near, so the question names the product and
		// that store.
		Dialog question = storeQuestion();
		assertEquals("Did you find Meadow Farms Milk 1 gal in FreshMart?",
				((TextView) question.findViewById(R.id.tv_title)).getText().toString());
		question.findViewById(R.id.btn_yes).performClick();

		ScannedProductActivity product = next(scanner);
		// The product screen shows the name in capitals.
		assertTrue(visibleTexts(product.getWindow().getDecorView()).contains("MEADOW FARMS MILK 1 GAL"));
		// The price row opens the price picker for the product at the store the user confirmed.
		product.findViewById(R.id.layout_price).performClick();
		Intent picker = shadowOf(product).getNextStartedActivity();
		assertEquals(ProductPricePickerActivity.class.getName(), picker.getComponent().getClassName());
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			// The picker gets a local price row id, whose store must be the confirmed one, id 2.
			Price price = helper.getPriceDao().queryForId(picker.getLongExtra("priceId", 0));
			assertEquals(2L, price.getStore().getId());
		} finally {
			OpenHelperManager.releaseHelper();
		}

		// Scanned from the drawer, so the user picks the list.
		product.findViewById(R.id.btn_add).performClick();
		// Scanned from the drawer with no list known, so adding opens the list picker.
		ListPickerActivity lists = next(product);
		// The text view sits inside the row; walking up the parents reaches the row's front part,
		// which takes the click.
		View row = findText(lists.getWindow().getDecorView(), "Groceries");
		while (row.getId() != R.id.item_list_front) row = (View) row.getParent();
		row.performClick();
		backTo(product, lists);
		// The item is added to the list on the server asynchronously, so the test waits for one
		// item there.
		waitFor("the item on the list", () -> serverItems(list.getId()).size() == 1);
		assertEquals("Meadow Farms Milk 1 gal", serverItems(list.getId()).get(0));
		assertTrue(product.isFinishing());
	}

	@Test
	public void addProductByHandFromList() throws Exception {
		long userId = signInNewUser("byhand@example.com").getId();
		ShoppingList list = newList(userId, "Pantry");
		ShoppingListDetailActivity detail = launch(ShoppingListDetailActivity.class,
				new Intent(app(), ShoppingListDetailActivity.class).putExtra("shoppingListId", list.getId()));
		detail.findViewById(R.id.btn_scan).performClick();
		ScannerActivity scanner = next(detail);
		Activity desc = scanUnknownThenEnterByHand(scanner, JAM);
		AddProductImageActivity image = describe(desc, "Plum Jam", "12", 3);
		assertEquals("Plum Jam", ((TextView) image.findViewById(R.id.tv_name)).getText().toString());

		// The camera writes its photo to the file it was handed.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", MyUtils.getOutputMediaFile("img.jpg"));
		// The photo file is written before the camera result arrives, because the screen reads the
		// file it handed to the camera.
		image.findViewById(R.id.btn_camera).performClick();
		// The started camera intent comes back with RESULT_OK and no data, as from a camera that
		// wrote to the given file.
		shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivity(), Activity.RESULT_OK, null);
		image.findViewById(R.id.btn_done).performClick();

		// Done both sends the submission and adds the item, each asynchronously, so the wait
		// covers both.
		waitFor("the product sent and listed", () -> submissionsOf(userId).size() == 1 && serverItems(list.getId()).size() == 1);
		Map<String, Object> sent = submissionsOf(userId).get(0);
		assertEquals("Plum Jam", sent.get("prodDescription"));
		assertEquals(JAM, sent.get("upc"));
		// The size typed as "12" arrives as 12.0.
		assertEquals(12.0, ((Number) sent.get("totalSize")).doubleValue(), 0);
		assertEquals("g", sent.get("uom"));
		assertTrue(sent.get("imageUrl") != null);
		assertEquals("Plum Jam", serverItems(list.getId()).get(0));

		// The result goes back through the form to the scanner, which closes.
		backTo(desc, image);
		// Results go back one screen at a time, image to form and then form to scanner, and the
		// scanner ends with RESULT_OK.
		backTo(scanner, desc);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
	}

	@Test
	public void swapModeHandsTheProductBackWithoutStoreOrSending() throws Exception {
		long userId = signInNewUser("swapscan@example.com").getId();
		// As SwapActivity.showScanner starts it.
		Intent swap = new Intent(app(), ScannerActivity.class).putExtra("fromSwap", true).putExtra("showUpc", false);

		// In swap mode a catalogue code skips the store question and the product screen: the
		// scanner finishes with the product as JSON and starts nothing.
		ScannerActivity scanner = launch(ScannerActivity.class, swap);
		scanner.scanBarcode(MILK);
		waitFor("the scanner to close", scanner::isFinishing);
		assertNull(shadowOf(scanner).getNextStartedActivity());
		Intent found = shadowOf(scanner).getResultIntent();
		assertEquals(101L, UpcProduct.createFromJson(found.getStringExtra("upcProduct")).getUpcFamilyId());
		// The priceSubId extra is present as 0, not the -1 default, for a catalogue product.
		assertEquals(0L, found.getLongExtra("priceSubId", -1));

		// A product entered by hand comes back as its saved submission only; the swap sends it.
		scanner = launch(ScannerActivity.class, swap);
		Activity desc = scanUnknownThenEnterByHand(scanner, OAT_MILK);
		AddProductImageActivity image = describe(desc, "Oat Milk", "1", 12);
		image.findViewById(R.id.btn_done).performClick();
		backTo(desc, image);
		backTo(scanner, desc);
		Intent entered = shadowOf(scanner).getResultIntent();
		// A hand-entered product has no upcProduct extra; its saved submission is loaded by
		// priceSubId instead.
		assertFalse(entered.hasExtra("upcProduct"));
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			PriceSubmission sub = helper.getPriceSubmissionDao().queryForId(entered.getLongExtra("priceSubId", 0));
			assertEquals("Oat Milk", sub.getProdDescription());
			assertEquals("gal", sub.getUom());
			assertEquals(OAT_MILK, sub.getUpc());
			// The submission is saved on the device and not waiting to be sent.
			assertFalse(sub.isWaitingForSubmit());
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// The idle lets any queued work run first, so an empty list shows that nothing reached the
		// server.
		idle();
		assertTrue(submissionsOf(userId).isEmpty());
	}

	@Test
	public void storeIsOfferedOnlyWhenNearbyAndNotAnIgnoredSavedStore() throws Exception {
		signInNewUser("stores@example.com");
		// "No" opens the product with no store, so its price can't be updated from there.
		ScannerActivity scanner = launch(ScannerActivity.class, new Intent(app(), ScannerActivity.class));
		scanner.scanBarcode(MILK);
		storeQuestion().findViewById(R.id.btn_no).performClick();
		ScannedProductActivity product = next(scanner);
		// Answering No leaves storeId at 0, and tapping the price row then opens nothing.
		assertEquals(0L, product.getIntent().getLongExtra("storeId", -1));
		product.findViewById(R.id.layout_price).performClick();
		assertNull(shadowOf(product).getNextStartedActivity());

		// The one store within 0.3 mi, saved on the device and not a favourite, is not offered.
		Store store = new Store();
		// The same store id the first test confirmed; saved with favorite false, it is not
		// offered, so the product opens without a question.
		store.setId(2);
		store.setFavorite(false);
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			helper.getStoreDao().create(store);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		scanner = launch(ScannerActivity.class, new Intent(app(), ScannerActivity.class));
		scanner.scanBarcode(MILK);
		ScannerActivity s = scanner;
		// No question is awaited: the test waits for the product screen to start and checks that
		// its storeId is 0.
		waitFor("the product", () -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(0L, shadowOf(s).getNextStartedActivity().getLongExtra("storeId", -1));
	}

	/** Left while the store near the device is looked up, the scanner neither asks about it nor opens the product. */
	@Test
	public void leavingDuringTheStoreLookupOpensNothing() throws Exception {
		signInNewUser("leave@example.com");
		ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class,
				new Intent(app(), ScannerActivity.class)).setup();
		ScannerActivity scanner = controller.get();
		scanner.scanBarcode(MILK);
		// The product's answer handled, and nothing after it: the store lookup is under way.
		SSRequest product = (SSRequest) field(scanner, "searchRequest");
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time until the product request ends, and sleeps while
		// the looper is idle so the network answer can arrive. The flow thus stops right at the
		// store lookup.
		while (product.isExecuting()) {
			if (main.isIdle()) Thread.sleep(10);
			else main.runOneTask();
		}
		// The user leaves and the activity is torn down while the lookup is pending; after the
		// answers arrive, nothing may be started.
		scanner.onBackPressed();
		controller.pause().stop().destroy();
		SwapTest.awaitAnswers();
		idle();
		assertNull(shadowOf(scanner).getNextStartedActivity());
		// The latest dialog has no yes button, so the store question never appeared.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
	}

	@Test
	public void withoutNetworkTheScanGoesStraightToManualEntry() throws Exception {
		signInNewUser("offline@example.com");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the scan goes straight to the description form, which receives
		// the scanned code.
		shadowOf(cm).setActiveNetworkInfo(null);
		ScannerActivity scanner = launch(ScannerActivity.class, new Intent(app(), ScannerActivity.class));
		scanner.scanBarcode(MILK);
		idle();
		Intent manual = shadowOf(scanner).getNextStartedActivity();
		assertEquals(AddProductDescActivity.class.getName(), manual.getComponent().getClassName());
		assertEquals(MILK, manual.getStringExtra("barcode"));
	}

	/** From the drawer's scan button, a catalogue code; the store question answered with the button given. */
	private static ScannedProductActivity scanFromDrawer(MainActivity main, String code, int answer) throws Exception {
		// answer is the id of the button pressed in the store question, btn_yes or btn_no.
		main.findViewById(R.id.btn_scan).performClick();
		ScannerActivity scanner = next(main);
		scanner.scanBarcode(code);
		storeQuestion().findViewById(answer).performClick();
		return next(scanner);
	}

	@Test
	public void compareAfterScanPricesThePickedProductAtTheConfirmedStore() throws Exception {
		long userId = signInNewUser("compare@example.com").getId();
		// The sync brings the user's favourite stores, which the compare screen prices against.
		sync();
		MainActivity main = launch(MainActivity.class, null);
		ScannedProductActivity product = scanFromDrawer(main, YOGURT, R.id.btn_yes);

		product.findViewById(R.id.btn_compare).performClick();
		CompareScannedActivity compare = next(product);
		ListView list = (ListView) compare.findViewById(R.id.listview);
		// Similar products load asynchronously, so rows are read only once the adapter has some.
		waitFor("the similar products", () -> list.getAdapter().getCount() > 0);
		// The other yogurts in the three favourite stores the sync brought.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Valley Dairy Yogurt 6 oz | FreshMart, 455 7th Ave, New York, NY | $1.19", row(list, 0));
		assertEquals("Valley Dairy Yogurt 6 oz | ValueGrocer, 600 9th Ave, New York, NY | $0.89 | save 10%", row(list, 3));

		// The product picked at ValueGrocer takes the scanned one's place, still for FreshMart.
		list.performItemClick(null, 3, 0);
		backTo(product, compare);
		assertTrue(product.isFinishing());
		ScannedProductActivity picked = next(product);
		// The new screen carries the picked product, family id 106.
		assertEquals(106L, UpcProduct.createFromJson(picked.getIntent().getStringExtra("upcProduct")).getUpcFamilyId());

		// Its price at FreshMart is the one the user types, not another store's.
		picked.findViewById(R.id.layout_update).performClick();
		ProductPricePickerActivity picker = next(picked);
		// A second of looper time lets the picker load before its regular price row is tapped.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		picker.findViewById(R.id.price_picker_regular).findViewById(R.id.layout_description).performClick();
		Activity form = next(picker);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The form starts at 0.00; the typed 125 is read as 1.25, as the submission below shows.
		assertEquals("0.00", ((EditText) form.findViewById(R.id.edit_price)).getText().toString());
		((EditText) form.findViewById(R.id.edit_price)).setText("125");
		form.findViewById(R.id.btn_confirm).performClick();
		waitFor("the price", () -> submissionsOf(userId).size() == 1);
		Map<String, Object> sent = submissionsOf(userId).get(0);
		assertEquals(106L, ((Number) sent.get("productId")).longValue());
		// Store 2 is the store confirmed at the scan, not the store of the compare row that was
		// picked.
		assertEquals(2L, ((Number) sent.get("storeId")).longValue());
		assertEquals(1.25, ((Number) sent.get("regPrice")).doubleValue(), 0.001);
	}

	@Test
	public void compareWithNothingSimilarCloses() throws Exception {
		signInNewUser("compare2@example.com");
		sync();
		MainActivity main = launch(MainActivity.class, null);
		// The store question is answered No; the compare screen then finds nothing similar for
		// this code.
		ScannedProductActivity product = scanFromDrawer(main, SOURDOUGH, R.id.btn_no);
		product.findViewById(R.id.btn_compare).performClick();
		CompareScannedActivity none = next(product);
		waitFor("the answer", none::isFinishing);
		// The compare screen closes itself with a toast, and handing its result back leaves the
		// product screen open.
		assertEquals("No similiar products found", ShadowToast.getTextOfLatestToast());
		backTo(product, none);
		assertFalse(product.isFinishing());
	}
}
