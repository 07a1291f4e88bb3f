/*
 * Drives the price picker, the price form and the product detail through the UI, then checks what
 * reached the server. Each test first opens a picker in one of two ways. missionPicker reserves
 * the first nearby mission as a new user and records missionStore. planPicker goes through a
 * trip's plan and its savings screen. Assertions read back the signed-in user's submissions and
 * reservations from server, the stored Price through priceOf, and the incentive log lines through
 * jobsCompleted; moveDeviceTo is called where the in-store path is needed.
 */
package com.weldevex.shoppingscout.ui.prices;

import static com.weldevex.shoppingscout.ui.prices.SavingsTest.assertShows;
import static com.weldevex.shoppingscout.ui.prices.SavingsTest.row;
import static com.weldevex.shoppingscout.ui.trip.TripTest.click;
import static com.weldevex.shoppingscout.ui.trip.TripTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.PricePrediction;
import com.weldevex.shoppingscout.model.Prices;
import com.weldevex.shoppingscout.model.ProductDetails;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.missions.MissionDetailActivity;
import com.weldevex.shoppingscout.ui.trip.TripActivity;
import com.weldevex.shoppingscout.ui.trip.TripTest;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The price jobs (J26 picker, J27 price form, J28 product detail) from a mission's price and from
 * the trip's plan, against the backend stand-in, then the form's checks. A tall screen, so that
 * every row of the plan and of the mission is laid out.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class PriceUpdateTest extends JobTestSupport {

	/**
	 * Set only by missionPicker, so it is only valid in a test that has already called
	 * missionPicker; its coordinates are where moveDeviceTo places the device.
	 */
	private Store missionStore;

	/**
	 * The regular price validated three ways: cancelled away from the store, sent out of stock
	 * from inside it, then undone; a zero loyalty price is refused along the way.
	 */
	@Test
	public void pricePicker() throws Exception {
		ProductPricePickerActivity picker = missionPicker();
		// The stored Price behind the picker is the expected value for both the label and the sent
		// regPrice.
		Price price = priceOf(picker);
		View regular = picker.findViewById(R.id.price_picker_regular);
		// The label is formatted in US locale to two decimals, so a lowest price of 3.5 reads
		// "Price: 1 for 3.50".
		assertShows(regular, "Regular Price", String.format(Locale.US, "Price: 1 for %.2f", price.getLowestPrice()));

		// Away from the mission's store (every mission's store is over 500 m from the device),
		// validating asks first; cancelled, nothing is validated.
		regular.findViewById(R.id.layout_tick).performClick();
		// The tick raises a confirmation dialog, taken as the latest dialog shown.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("In the right store?", shadowOf(question).getTitle());
		// Cancelling with the negative button must leave the row unvalidated, which the check
		// after the advance confirms.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		advance(500);
		assertFalse(visibleTexts(regular).contains("Regular Price now Validated"));

		// In the store: out of stock, then validated without a question.
		moveDeviceTo(missionStore.getLatitude(), missionStore.getLongitude());
		// performClick toggles the in-stock switch, which is why the sent price carries inStock
		// false.
		find(picker.findViewById(R.id.layout_in_stock), CompoundButton.class).performClick();
		regular.findViewById(R.id.layout_tick).performClick();
		advance(500);
		assertShows(regular, "Regular Price now Validated");
		assertTrue(picker.findViewById(R.id.btn_done).isShown());
		// submissions() keeps only this user's prices, so the count reflects this test alone.
		waitFor("the price", () -> submissions().size() == 1);
		List<Map<String, Object>> sent = submissions();
		// Compared with a 0.001 tolerance since the amount comes back as a Double.
		assertEquals(price.getLowestPrice(), (Double) sent.get(0).get("regPrice"), 0.001);
		assertEquals(false, sent.get(0).get("inStock"));
		assertEquals(missionStore.getId(), ((Number) sent.get(0).get("storeId")).longValue());
		// A reservation id on the price ties it to the mission reserved in missionPicker.
		assertTrue(sent.get(0).get("priceShopUserMissionId") != null);
		Intent result = shadowOf(picker).getResultIntent();
		// The result extra tells the picker's caller that a price changed.
		assertTrue(result.getBooleanExtra("priceUpdated", false));

		// No loyalty price: $0 is refused.
		picker.findViewById(R.id.price_picker_loyalty).findViewById(R.id.layout_tick).performClick();
		// The loyalty row has no price, so its tick shows this warning instead of sending $0.
		assertEquals("$0 doesn't seem right. Please submit the latest price.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		// Undo: tapping the overlay takes the validation back.
		regular.findViewById(R.id.tv_overlay).performClick();
		advance(500);
		assertFalse(visibleTexts(regular).contains("Regular Price now Validated"));
		assertFalse(picker.findViewById(R.id.btn_done).isShown());
		// Undoing sends nothing new: the user's submissions stay at one.
		assertEquals(1, submissions().size());
	}

	/**
	 * From the trip's plan, the regular price is confirmed and then a promo is entered with
	 * quantity, price, expiry and a photographed offer; the test checks the promo sent, the job
	 * count and the stored in-stock flag.
	 */
	@Test
	public void enterPrice() throws Exception {
		final ProductPricePickerActivity picker = planPicker("Meadow Farms Whole Milk");
		// The shelf's regular price confirmed, out of stock: the list's one item is priced, so its job is complete.
		find(picker.findViewById(R.id.layout_in_stock), CompoundButton.class).performClick();
		picker.findViewById(R.id.price_picker_regular).findViewById(R.id.layout_tick).performClick();
		// Pricing the list's one item completes its job, seen as one logged incentive action.
		waitFor("the regular price", () -> submissions().size() == 1);
		waitFor("the job", () -> jobsCompleted() == 1);

		picker.findViewById(R.id.price_picker_promo).findViewById(R.id.layout_description).performClick();
		// The form's intent is kept so that the form's result can be handed back to the picker
		// later, paired with it.
		Intent toForm = shadowOf(picker).peekNextStartedActivity();
		ProductUpdateActivity form = next(picker);
		advance(1000);
		assertEquals("Update Promo Price", form.getTitle().toString());
		((EditText) form.findViewById(R.id.edit_quantity)).setText("2");
		((EditText) form.findViewById(R.id.edit_price)).setText("549");
		// The typed digits are read as cents: 549 shows as 5.49.
		assertEquals("5.49", ((EditText) form.findViewById(R.id.edit_price)).getText().toString());

		// The expiry, 10 days on, then the special offer "Other" with a photo of it.
		form.findViewById(R.id.layout_expires).performClick();
		advance(500);
		// Ten days from now; only the day of year is compared later, so the time of day does not
		// matter.
		Calendar expires = Calendar.getInstance();
		expires.add(Calendar.DAY_OF_MONTH, 10);
		((DatePicker) form.findViewById(R.id.datepicker)).updateDate(expires.get(Calendar.YEAR), expires.get(Calendar.MONTH),
				expires.get(Calendar.DAY_OF_MONTH));
		form.findViewById(R.id.btn_next).performClick();
		advance(500);
		ListView offers = (ListView) form.findViewById(R.id.listview);
		// The fifth offer row, index 4, is Other; its view, position and id are all passed as 4.
		assertEquals("Other", visibleTexts(offers).get(4));
		offers.performItemClick(offers.getChildAt(4), 4, 4);
		form.findViewById(R.id.btn_next).performClick();
		advance(500);
		// Take starts a chooser that wraps the camera intent, read from EXTRA_INTENT.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_take).performClick();
		Intent chooser = shadowOf(form).getNextStartedActivity();
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes a 640x480 JPEG to the camera's output path itself before returning
		// RESULT_OK, so the form finds a file there.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
		advance(500);
		assertShows(form.findViewById(android.R.id.content), "Other");

		form.findViewById(R.id.btn_confirm).performClick();
		waitFor("the promo price", () -> submissions().size() == 2);
		Map<String, Object> promo = submissions().get(1);
		// The sale price is 5.49 as typed, and the multiple 2 comes from the quantity field.
		assertEquals(5.49, (Double) promo.get("salePrice"), 0.001);
		assertEquals(2, ((Number) promo.get("salePriceMultiple")).intValue());
		Calendar sentExpiry = Calendar.getInstance();
		sentExpiry.setTimeInMillis(((Number) promo.get("promoExpireDate")).longValue());
		// Only the day of year is compared, since the sent value is epoch milliseconds whose time
		// of day can differ.
		assertEquals(expires.get(Calendar.DAY_OF_YEAR), sentExpiry.get(Calendar.DAY_OF_YEAR));
		assertTrue(promo.get("offerImageUrl") != null);
		assertTrue(form.isFinishing());

		// The picker shows the promo price updated; the list's job is verified and its incentive logged.
		shadowOf(picker).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		advance(500);
		assertShows(picker.findViewById(R.id.price_picker_promo), "Promo Price now Updated");
		// Completing the promo logs a second incentive action for the same list; the count is
		// cumulative.
		waitFor("the job", () -> jobsCompleted() == 2);

		// The next prices the list loads have the product out of stock at that store.
		Price price = priceOf(picker);
		// A one-element array lets the callback lambda set a flag that the waiting lambda reads.
		boolean[] loaded = { false };
		// The helper is released in finally, so a failed assertion still balances this getHelper.
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			Prices.loadPrices(helper, app(), price.getShoppingList(), false, false, (ok, message) -> loaded[0] = ok);
			waitFor("the prices", () -> loaded[0]);
			// The reload must leave the stored price for this product family at this store marked
			// out of stock.
			assertFalse(helper.getPriceDao().queryBuilder().where().eq("upcFamilyId", price.getUpcFamilyId()).and()
					.eq("store_id", price.getStore().getId()).queryForFirst().isInStock());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** How often a list's job was answered complete: each time, its incentive action is logged. */
	private static int jobsCompleted() {
		// Counts the SessionM log lines whose message is exactly "logAction: price_list_job", over
		// all the logs so far.
		int completed = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionM")) {
			if ("logAction: price_list_job".equals(item.msg)) completed++;
		}
		return completed;
	}

	/**
	 * The product detail opened from the picker's header shows the backend's details and forecast,
	 * and its price opens the picker again.
	 */
	@Test
	public void productDetail() throws Exception {
		ProductPricePickerActivity picker = missionPicker();
		Price price = priceOf(picker);
		picker.findViewById(R.id.layout_header).performClick();
		final Activity detail = next(picker);
		// Waits for the forecast to show and the progress bar to go, so that the values checked
		// below have loaded.
		waitFor("the forecast", () -> detail.findViewById(R.id.layout_prediction).isShown() && !detail.findViewById(R.id.progressBar).isShown());

		// What the backend says of the product and of its price family at the mission's store.
		SSRequest details = new SSRequest(String.format("v2/products/%d/details", price.getUpcFamilyId()));
		// The product details and the price-family forecast at the mission's store are fetched
		// directly with run, giving the expected text.
		details.setObjectTypeReference(new TypeReference<ProductDetails>() {});
		SSRequest asked = new SSRequest("v2/price/forecast/priceFamily");
		asked.addParam("priceFamilyId", price.getPriceFamilyId());
		asked.addParam("storeId", missionStore.getId());
		asked.setObjectTypeReference(new TypeReference<PricePrediction>() {});
		PricePrediction forecast = (PricePrediction) run(asked);
		// The price is split into dollars and cents by MyUtils; with a min of 2.5 and a max of 3,
		// the range line reads "Estimated Range\n$2.50 - $3.00".
		assertShows(detail.findViewById(android.R.id.content), price.getProductName().toUpperCase(), MyUtils.getDollarsFromPrice(price.getLowestPrice()),
				MyUtils.getCentsFromPrice(price.getLowestPrice()), price.getExtendedSize(), "UPC: ", price.getUpc(),
				((ProductDetails) run(details)).getProductDetails(),
				String.format(Locale.US, "Estimated Range\n$%.2f - $%.2f", forecast.getEstimatedPriceMin(), forecast.getEstimatedPriceMax()),
				String.format(Locale.US, "Local Average\n$%.2f", forecast.getRegional().getEstimatedRegionalPrice()));

		// The price leads to the price picker again.
		detail.findViewById(R.id.layout_price).performClick();
		Intent again = shadowOf(detail).getNextStartedActivity();
		assertEquals(ProductPricePickerActivity.class.getName(), again.getComponent().getClassName());
		// The picker is restarted for the same price; 0 would be the default if the extra were
		// absent.
		assertEquals(price.getPriceId(), again.getLongExtra("priceId", 0));
	}

	@Test
	public void priceFormChecks() throws Exception {
		ProductPricePickerActivity picker = missionPicker();
		moveDeviceTo(missionStore.getLatitude(), missionStore.getLongitude());
		picker.findViewById(R.id.price_picker_promo).findViewById(R.id.layout_description).performClick();
		ProductUpdateActivity form = next(picker);
		advance(1000);
		EditText quantity = (EditText) form.findViewById(R.id.edit_quantity);
		EditText price = (EditText) form.findViewById(R.id.edit_price);

		// Each field is made invalid in turn; confirm returns the warning shown, or null.
		quantity.setText("0");
		assertEquals("Please fill a quantity.", confirm(form));
		quantity.setText("3");
		price.setText("0");
		assertEquals("$0 doesn't seem right. Please submit the latest price.", confirm(form));
		// 600 reads as $6.00, the salePrice expected in the submission.
		price.setText("600");

		// Buy # Get #, with a percentage off the items got.
		form.findViewById(R.id.layout_special_offer).performClick();
		advance(500);
		// Buy # Get # requires a buy count and then a get count before it confirms.
		pick(form, "Buy # Get #");
		assertEquals("Please pick buy count.", confirm(form));
		((EditText) form.findViewById(R.id.edit_sp_buy)).setText("2");
		assertEquals("Please pick get count.", confirm(form));
		((EditText) form.findViewById(R.id.edit_sp_get)).setText("1");
		form.findViewById(R.id.layout_sp_items).performClick();
		advance(500);
		pick(form, "% Off");
		assertEquals("Please pick percentage off.", confirm(form));
		((EditText) form.findViewById(R.id.edit_sp_items)).setText("50");
		// null means that no new warning appeared, so the form went on to submit.
		assertEquals(null, confirm(form));

		waitFor("the promo price", () -> submissions().size() == 1);
		Map<String, Object> sent = submissions().get(0);
		assertEquals(6.0, (Double) sent.get("salePrice"), 0.001);
		// The multiple is the quantity of 3 set earlier.
		assertEquals(3, ((Number) sent.get("salePriceMultiple")).intValue());
		// The offer parameters are compared by their string form: buy, get, then percentage, each
		// with a double value.
		assertEquals("[{type=BUY_QTY, label=Buy, value=2.0}, {type=GET_QTY, label=GET, value=1.0}, {type=DISCOUNT_PCT, label=% Off, value=50.0}]",
				String.valueOf(sent.get("offerParameters")));
	}

	/** Ends the editing (the menu's "Close") and confirms; the warning given, if any. */
	private static String confirm(ProductUpdateActivity form) {
		// The dialog already showing is remembered so that it is not taken for a new warning.
		Dialog before = ShadowDialog.getLatestDialog();
		// clickMenuItem must report the item as handled, or the test fails here.
		assertTrue(shadowOf(form).clickMenuItem(1));
		advance(500);
		form.findViewById(R.id.btn_confirm).performClick();
		advance(500);
		Dialog after = ShadowDialog.getLatestDialog();
		// An older dialog may still be the latest one, or may already be closed; either means no
		// warning.
		if (after == before || !after.isShowing()) return null;
		// Dismissed so that the next call starts with no warning open.
		after.dismiss();
		return shadowOf((AlertDialog) after).getMessage().toString();
	}

	private static void pick(ProductUpdateActivity form, String choice) {
		ListView list = (ListView) form.findViewById(R.id.listview);
		// The chosen row is found by its shown text, taking the text's index as the child
		// position.
		int position = visibleTexts(list).indexOf(choice);
		list.performItemClick(list.getChildAt(position), position, position);
		advance(500);
	}

	/** The price picker of a list item, opened from the trip's plan at FreshMart Midtown. */
	private static ProductPricePickerActivity planPicker(String item) throws Exception {
		// A new list holding only the item is opened as a trip, and its plan is shown.
		final TripActivity trip = TripTest.openTrip(TripTest.listWithItems(item));
		trip.findViewById(R.id.tv_show_list).performClick();
		advance(1000);
		// The store row is matched by its full shown text, address and distance together.
		click(trip.findViewById(R.id.layout_content), "455 7th Ave, New York, NY - 0.2 mi");
		trip.findViewById(R.id.btn_see_savings).performClick();
		SavingsActivity savings = next(trip);
		advance(2000);
		// The item's row in the savings list opens its price picker.
		row((ListView) savings.findViewById(R.id.listview), item).findViewById(R.id.layout_price).performClick();
		ProductPricePickerActivity picker = next(savings);
		advance(1000);
		return picker;
	}

	/**
	 * The price picker of the first item of the first mission near the device (another test may
	 * hold one of the missions), reserved by a new user from the mission's screen.
	 */
	private ProductPricePickerActivity missionPicker() throws Exception {
		// nanoTime in the address makes each call sign in a new user, so earlier reservations do
		// not count as this user's.
		signInNewUser("mission" + System.nanoTime() + "@example.com");
		final boolean[] loaded = { false };
		// Missions near LAT, LNG are loaded into the local database; the callback's ok flag ends
		// the wait.
		Mission.loadMissions(app(), LAT, LNG, 10, (ok, message) -> loaded[0] = ok);
		waitFor("the missions", () -> loaded[0]);
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		Mission first;
		try {
			// Ordering by id makes each call pick the same first mission; its store is read again
			// by id for the coordinates.
			first = helper.getMissionDao().queryBuilder().orderBy("id", true).queryForFirst();
			missionStore = helper.getStoreDao().queryForId(first.getRetailStore().getId());
		} finally {
			OpenHelperManager.releaseHelper();
		}
		MissionDetailActivity mission = launch(MissionDetailActivity.class, new Intent().putExtra("missionId", first.getId()));
		// Reserve on the mission screen, then the dialog's own Reserve button confirms it.
		click(mission.findViewById(android.R.id.content), "Reserve");
		advance(500);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reserve).performClick();
		// reservation() becomes non-null once this user has an ASSIGNED reservation on the server.
		waitFor("the reservation", () -> reservation() != null);
		final ListView rows = (ListView) mission.findViewById(R.id.listview);
		// Submit appearing marks that the mission's rows have loaded.
		waitFor("the mission's prices", () -> visibleTexts(rows).contains("Submit"));
		advance(1000);
		// Rows are tried in order, and the loop stops at the first click that starts an activity;
		// rows without a price layout are skipped.
		for (int i = 0; i < rows.getChildCount() && shadowOf(mission).peekNextStartedActivity() == null; i++) {
			View update = rows.getChildAt(i).findViewById(R.id.layout_price);
			if (update != null) update.performClick();
		}
		ProductPricePickerActivity picker = next(mission);
		advance(1000);
		return picker;
	}

	/** The price a picker shows, as the app stored it. */
	private static Price priceOf(Activity picker) throws Exception {
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			// The picker's priceId extra selects the row, with 0 if the extra is absent.
			return helper.getPriceDao().queryForId(picker.getIntent().getLongExtra("priceId", 0));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The device moves; the app's location service takes the new fix. */
	private void moveDeviceTo(final double latitude, double longitude) throws Exception {
		placeDeviceAt(latitude, longitude);
		// Passing null asks the location manager to read the new fix; the wait compares the
		// latitude only.
		SSLocationManager.getInstance().updateCurrentLocation(null);
		waitFor("the new location", () -> SSLocationManager.getInstance().getCurrentLatLng().latitude == latitude);
	}

	/** The prices the signed-in user has sent, oldest first. */
	private static List<Map<String, Object>> submissions() {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : server.submissions()) {
			// Only prices whose userId is the logged user's are kept, in the server's order.
			if (((Number) s.get("userId")).longValue() == User.getLoggedUser().getId()) mine.add(s);
		}
		return mine;
	}

	private static Map<String, Object> reservation() {
		for (Map<String, Object> r : server.reservations()) {
			// The first reservation of the logged user with qaStatus ASSIGNED; null while there is
			// none.
			if (((Number) r.get("userId")).longValue() == User.getLoggedUser().getId() && "ASSIGNED".equals(r.get("qaStatus"))) return r;
		}
		return null;
	}
}
