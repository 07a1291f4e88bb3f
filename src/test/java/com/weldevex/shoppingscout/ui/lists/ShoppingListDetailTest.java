/*
 * Runs the list detail screen against the test server. openList signs a user in, puts a list and
 * its items on the server, syncs, opens the list from the main screen and waits until the header
 * shows the item count. The checks then compare three views of the same list: the labels on
 * screen, the labels in the server's list and the ShoppingList row on the device. setOnline swaps
 * the shadowed active network to test the offline refusals, and advance and waitFor let animations
 * and server answers finish. The share test opens a Facebook session only inside a try whose
 * finally clears it and the facebook.id property.
 */
package com.weldevex.shoppingscout.ui.lists;

import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.names;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.newList;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.row;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.serverList;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.swipeLeft;
import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J16 list detail, J17 quick-add, J18 (delete an item) and J19 share a list. */
public class ShoppingListDetailTest extends JobTestSupport {

	/**
	 * Set by openList: the main screen the detail was opened from, and the id of the list under
	 * test.
	 */
	private Activity main;
	private long listId;

	/** An item added on the server through the app's quick-add request. */
	private static void serverItem(long listId, String term) throws Exception {
		SSRequest r = new SSRequest(String.format("v2/shoppingLists/%d/quickAdd", listId), SSRequest.SSRequestMethod.POST);
		// This POST sends its parameters in the URI.
		r.setPostParamsToUri(true);
		r.addParamString("term", term);
		run(r);
		// The request's error message becomes the failure text.
		assertTrue(r.getErrorMessage(), r.isOk());
	}

	/** Signs in, makes a list with the given items on the server, syncs, and opens it from the lists screen. */
	private ShoppingListDetailActivity openList(String email, String name, String... items) throws Exception {
		listId = newList(signInNewUser(email).getId(), name);
		for (String item : items) serverItem(listId, item);
		sync();
		main = launch(MainActivity.class, null);
		// Tapping the row's front opens the list's detail screen.
		row(ShoppingListsTest.listView(main), 0).findViewById(R.id.item_list_front).performClick();
		ShoppingListDetailActivity detail = next(main);
		// The plural matches the header: one item reads "1 item", two read "2 items".
		waitFor("items", () -> count(detail).equals(items.length + (items.length == 1 ? " item" : " items")));
		return detail;
	}

	private static ListView list(Activity detail) {
		return (ListView) detail.findViewById(R.id.listview);
	}

	private static View header(Activity detail) {
		// Child 0 of the list view is the header.
		return list(detail).getChildAt(0);
	}

	/** The header's item count; "" while the items load (the list is hidden till then). */
	private static String count(Activity detail) {
		idle();
		// Idles first so the header has had its chance to appear.
		return header(detail) == null ? "" : text(header(detail), R.id.tv_count);
	}

	private static List<String> labels(Activity detail) {
		idle();
		List<String> labels = new ArrayList<String>();
		// The children between the header and the last child, the share footer, are the item rows.
		for (int i = 1; i < list(detail).getChildCount() - 1; i++) labels.add(text(list(detail).getChildAt(i), R.id.tv_name));
		return labels;
	}

	private List<String> serverLabels() {
		List<String> labels = new ArrayList<String>();
		// The server's list holds its items under "_items", each a map with a label.
		for (Object item : (List<?>) serverList(listId).get("_items")) labels.add((String) ((Map<?, ?>) item).get("label"));
		return labels;
	}

	private ShoppingList deviceList() throws Exception {
		// The helper is taken and released per call; the row is read before the finally releases
		// it.
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			return helper.getShoppingListDao().queryForId(listId);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means no active network; online puts back a connected Wi-Fi network.
		if (!online) shadowOf(cm).setActiveNetworkInfo(null);
		else shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	private static void rename(Activity detail, String name) {
		// Menu item 1 switches editing on; after the name is typed, the same item saves it.
		shadowOf(detail).clickMenuItem(1);
		((EditText) header(detail).findViewById(R.id.edit_name)).setText(name);
		shadowOf(detail).clickMenuItem(1);
	}

	private static void pressEnter(View view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void listDetailLoadsItemsRenamesAndChangesImage() throws Exception {
		ShoppingListDetailActivity detail = openList("detail@example.com", "Weekly", "Bananas", "Gala Apples");
		assertEquals("Build List", detail.getTitle().toString());
		assertEquals(2, deviceList().getItems().size());
		assertEquals(2, labels(detail).size());
		assertTrue(labels(detail).containsAll(Arrays.asList("Bananas", "Gala Apples")));

		rename(detail, "Weekly shop");
		// The server takes the new name first; after idling, the device row and the lists screen
		// show it.
		waitFor("renamed", () -> "Weekly shop".equals(serverList(listId).get("name")));
		idle();
		assertEquals("Weekly shop", deviceList().getName());
		// The name field is locked again once the name is saved.
		assertFalse(header(detail).findViewById(R.id.edit_name).isEnabled());
		assertEquals(Arrays.asList("Weekly shop"), names(main));

		View icon = header(detail).findViewById(R.id.iv_icon);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later make a tap on the list's icon.
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("Change image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Item 0 starts the camera; the test writes an 800 by 600 JPEG to the output media file
		// before returning RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(detail).getNextStartedActivity();
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", MyUtils.getOutputMediaFile("img.jpg"));
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		// The upload is done once the device row has an image URL, which must equal the server's.
		waitFor("image uploaded", () -> deviceList().getImageUrl() != null);
		assertEquals(serverList(listId).get("imageUrl"), deviceList().getImageUrl());
	}

	@Test
	public void renameRefusesBlankNameAndNoNetwork() throws Exception {
		ShoppingListDetailActivity detail = openList("rename@example.com", "Weekly");
		// Spaces only count as no name, and editing stays on.
		rename(detail, "   ");
		assertEquals("You have to set a name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(header(detail).findViewById(R.id.edit_name).isEnabled());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		setOnline(false);
		((EditText) header(detail).findViewById(R.id.edit_name)).setText("Monthly");
		// Saving while offline shows the error dialog.
		shadowOf(detail).clickMenuItem(1);
		assertEquals("Uh Oh!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		setOnline(true);
		idle();
		// Back online, both names are still the old one, so the failed rename was not kept for
		// later.
		assertEquals("Weekly", serverList(listId).get("name"));
		assertEquals("Weekly", deviceList().getName());
	}

	@Test
	public void quickAddWithSuggestions() throws Exception {
		ShoppingListDetailActivity detail = openList("quickadd@example.com", "Weekly");
		header(detail).findViewById(R.id.btn_add_item).performClick();
		// The clock is moved 400 ms before the search field is checked as shown.
		advance(400);
		EditText search = (EditText) header(detail).findViewById(R.id.edit_search);
		assertTrue(search.isShown());

		search.setText("yog");
		// Suggestions are awaited only after the clock is moved 600 ms past the typing.
		advance(600);
		ListView suggestions = (ListView) detail.findViewById(R.id.listview_search);
		waitFor("suggestions", () -> suggestions.getAdapter().getCount() > 0);
		assertEquals("Yogurt", suggestions.getAdapter().getItem(0));
		idle();
		// Picking a suggestion shows a toast with its label, clears the field and adds the item.
		shadowOf(suggestions).performItemClick(0);
		assertEquals("Yogurt", text(ShadowToast.getLatestToast().getView(), R.id.tv_name));
		assertEquals("", search.getText().toString());
		waitFor("item added", () -> count(detail).equals("1 item"));

		search.setText("Bananas");
		pressEnter(search);
		waitFor("second item", () -> count(detail).equals("2 items"));
		// The screen lists newest first, the server oldest first.
		assertEquals(Arrays.asList("Bananas", "Yogurt"), labels(detail));
		assertEquals(Arrays.asList("Yogurt", "Bananas"), serverLabels());
		assertEquals(2, deviceList().getItemCount());
	}

	/** An item added just before the list's screen is left is still stored when the server's answer comes. */
	@Test
	public void quickAddAnsweredAfterTheScreenIsGoneStoresTheItem() throws Exception {
		// The screen is built straight from a list id extra, with no main screen behind it.
		listId = newList(signInNewUser("leftadd@example.com").getId(), "Weekly");
		sync();
		ActivityController<ShoppingListDetailActivity> screen = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent().putExtra("shoppingListId", listId)).setup();
		header(screen.get()).findViewById(R.id.btn_add_item).performClick();
		EditText search = (EditText) header(screen.get()).findViewById(R.id.edit_search);
		search.setText("Bananas");
		pressEnter(search);
		// The screen is torn down right after Enter, before the server answers; the item must
		// still reach the device row.
		screen.pause().stop().destroy();
		waitFor("the item stored", () -> deviceList().getItemCount() == 1);
		assertEquals(Arrays.asList("Bananas"), serverLabels());
	}

	@Test
	public void quickAddIgnoresBlankTextAndNeedsNetwork() throws Exception {
		ShoppingListDetailActivity detail = openList("blankadd@example.com", "Weekly");
		header(detail).findViewById(R.id.btn_add_item).performClick();
		advance(400);
		EditText search = (EditText) header(detail).findViewById(R.id.edit_search);
		ListView suggestions = (ListView) detail.findViewById(R.id.listview_search);
		search.setText("yog");
		advance(600);
		waitFor("suggestions", () -> suggestions.getAdapter().getCount() > 0);
		// Blank text clears the suggestions at once; Enter on it adds nothing, so no toast
		// appears.
		search.setText("   ");
		assertEquals(0, suggestions.getAdapter().getCount());
		advance(600);
		pressEnter(search);
		idle();
		assertEquals(0, suggestions.getAdapter().getCount());
		assertNull(ShadowToast.getLatestToast());

		setOnline(false);
		search.setText("Milk");
		pressEnter(search);
		// Offline, Enter shows the error dialog, and the item is added on neither side later.
		assertEquals("Uh Oh!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		setOnline(true);
		idle();
		assertEquals(0, serverLabels().size());
		assertEquals("0 items", count(detail));
	}

	@Test
	public void deleteItemEachWay() throws Exception {
		ShoppingListDetailActivity detail = openList("delitem@example.com", "Weekly", "Bananas", "Gala Apples", "Yogurt");

		// Row 1 is the newest item, Yogurt; swiping reveals the back, whose tap deletes it and
		// leaves Bananas and Gala Apples.
		swipeLeft(list(detail), 1);
		row(list(detail), 1).findViewById(R.id.item_list_back).performClick();
		advance(500);
		waitFor("swiped item deleted", () -> count(detail).equals("2 items"));
		assertEquals("Item deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Bananas", "Gala Apples"), serverLabels());

		// In edit mode row 1 is now Gala Apples: its delete icon reveals the back, and tapping the
		// back deletes it.
		shadowOf(detail).clickMenuItem(1);
		idle();
		row(list(detail), 1).findViewById(R.id.iv_delete).performClick();
		advance(500);
		row(list(detail), 1).findViewById(R.id.item_list_back).performClick();
		advance(500);
		waitFor("edit-mode item deleted", () -> count(detail).equals("1 item"));
		assertEquals(Arrays.asList("Bananas"), serverLabels());

		// A long press opens a menu whose first entry is Delete Item.
		row(list(detail), 1).performLongClick();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Item", ((android.view.MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		waitFor("long-pressed item deleted", () -> count(detail).equals("0 items"));
		assertEquals(0, serverLabels().size());
		assertEquals(0, deviceList().getItems().size());
	}

	@Test
	public void shareList() throws Exception {
		ShoppingListDetailActivity detail = openList("share@example.com", "Weekly", "Bananas", "Gala Apples");
		// Child 3 comes after the header and the two items: the share footer.
		View share = list(detail).getChildAt(3);
		String url = "http://www.grocery-share.example/html/shareList.htm?shareList=" + listId;

		share.findViewById(R.id.layout_facebook).performClick();
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + url, shadowOf(detail).getNextStartedActivity().getDataString());
		// Signed in with Facebook, the feed dialog posts instead.
		System.setProperty("facebook.id", "4242");
		try {
			Session session = new Session.Builder(detail).build();
			Session.setActiveSession(session);
			session.openForRead(new Session.OpenRequest(detail));
			idle();
			share.findViewById(R.id.layout_facebook).performClick();
			assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
			assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(url));
			assertNull(shadowOf(detail).getNextStartedActivity());
		} finally {
			Session.setActiveSession(null);
			System.clearProperty("facebook.id");
		}

		share.findViewById(R.id.layout_twitter).performClick();
		Intent twitter = shadowOf(detail).getNextStartedActivity();
		// The Twitter intent carries the list URL as its url parameter.
		assertEquals("twitter.com", twitter.getData().getHost());
		assertEquals(url, twitter.getData().getQueryParameter("url"));

		share.findViewById(R.id.layout_pinterest).performClick();
		Intent pin = shadowOf(detail).getNextStartedActivity();
		assertEquals(url, pin.getData().getQueryParameter("url"));
		assertEquals("http://grocery-share.example/public/images/app_logo_beta.png", pin.getData().getQueryParameter("media"));

		share.findViewById(R.id.layout_mail).performClick();
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body holds the URL, a blank line, "Shopping list:" and then one label per line.
		assertTrue(body, body.contains(url + "\n\nShopping list:\n") && body.contains("Bananas\n") && body.contains("Gala Apples\n"));

		share.findViewById(R.id.layout_sms).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:", sms.getDataString());
		// The SMS reuses the mail body exactly.
		assertEquals(body, sms.getStringExtra("sms_body"));
	}
}
