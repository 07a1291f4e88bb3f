/*
 * Tests for browsing, creating, deleting and picking shopping lists, each driven end to end
 * through the app's screens under Robolectric against the test server held in the support class.
 * Lists are put on the server with newList, and sync() is called before a screen opens so the
 * device holds them. The helpers find views inside the fragment that holds a screen and read row
 * texts, and serverList reads a list back from the server so each test can check what the UI sent.
 * Several tests keep a started Intent before next() and pass it to receiveResult later, so the
 * starting screen gets its result as the app would.
 */
package com.weldevex.shoppingscout.ui.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.ui.user.LoginActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J14 browse lists, J15 create a list, J18 (delete a list) and J20 pick a list. */
public class ShoppingListsTest extends JobTestSupport {

	/** A list made on the server through the app's request, as AddListActivity sends it. */
	public static long newList(long userId, String name) throws Exception {
		// Posts the same fields the add-list screen sends; the type reference makes run() return
		// the new list's id as a Long.
		SSRequest r = new SSRequest("v2/shoppingLists", SSRequest.SSRequestMethod.POST);
		r.addParam("userId", userId);
		r.addParam("status", "ACTIVE");
		r.addParam("name", name);
		r.setObjectTypeReference(new TypeReference<Long>() {});
		Long id = (Long) run(r);
		// Fails the test with the request's own error message, so a refused create is reported
		// here and not as a null id later.
		assertTrue(r.getErrorMessage(), r.isOk());
		return id;
	}

	/** A finger swiping a row of a SwipeListView to the left, then the row settling open. */
	public static void swipeLeft(ListView list, int position) {
		// getChildAt counts only the rows laid out on screen, so the adapter position is shifted
		// by the first visible one; a row that is scrolled off gives null here.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The touch starts 10 px inside the right edge at the row's vertical middle, so the
		// gesture stays within that one row.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A short first move of 40 px and then a long one to x = 10 make a leftward drag, with
		// times 10 ms apart, before the finger lifts.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y, 0));
		// Moves the clock on so the row's open animation can finish before the caller taps its
		// back view.
		advance(500);
	}

	public static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static View screen(Activity activity) {
		// Main screens hold their fragment in content_frame; any other activity is looked up by
		// fragment id 1, and if no fragment has that id, getView is called on null and the test
		// fails with an exception.
		return ((SherlockFragmentActivity) activity).getSupportFragmentManager().findFragmentById(
				activity instanceof MainActivity ? R.id.content_frame : 1).getView();
	}

	public static ListView listView(Activity activity) {
		return (ListView) screen(activity).findViewById(R.id.listview);
	}

	/** The names the rows of the lists screen show, top first. */
	public static List<String> names(Activity activity) {
		// Runs pending main-looper work first, so rows queued by a finished load are already laid
		// out.
		idle();
		ListView list = listView(activity);
		List<String> names = new ArrayList<String>();
		// Reads only laid-out children, so rows scrolled off screen are not in the result.
		for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tv_name));
		return names;
	}

	public static Map<String, Object> serverList(long id) {
		for (Map<String, Object> list : server.lists()) {
			// The id is compared through Number because the parsed map may hold it as any numeric
			// type; with no match the method returns null.
			if (((Number) list.get("id")).longValue() == id) return list;
		}
		return null;
	}

	private static User signInVisitor() throws Exception {
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		// A one-element array lets the callback lambda record the result while the captured
		// variable stays effectively final.
		final boolean[] done = { false };
		User.signInVisitor(app(), helper, (ok, message) -> done[0] = ok);
		waitFor("visitor sign-in", () -> done[0]);
		// The helper is released only after the sign-in callback has run, since the sign-in uses
		// it.
		OpenHelperManager.releaseHelper();
		return User.getLoggedUser();
	}

	/** A reservation's mission list of the user, kept on the device as the missions screens keep it. */
	private static void reservationList(long userId, String name) throws Exception {
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		ShoppingList list = new ShoppingList();
		list.setId(900000);
		list.setUserId(userId);
		list.setName(name);
		list.setStatus("ACTIVE");
		helper.getShoppingListDao().create(list);
		MissionReservation reservation = new MissionReservation();
		reservation.setId(900001);
		reservation.setUserId(userId);
		// Linking the list to a reservation makes it a mission list, which the lists screen is
		// expected to leave out.
		reservation.setUserMissionShoppingList(list);
		helper.getMissionReservationDao().create(reservation);
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void browseListsNewestFirstWithoutMissionLists() throws Exception {
		User visitor = signInVisitor();
		newList(visitor.getId(), "Groceries");
		newList(visitor.getId(), "Party");
		sync();
		reservationList(visitor.getId(), "Mission list");

		Activity main = launch(MainActivity.class, null);
		// Party was created second, so newest first puts it at the top, and the mission list does
		// not show.
		assertEquals(Arrays.asList("Party", "Groceries"), names(main));
		assertEquals("0 items", text(row(listView(main), 0), R.id.tv_count));
		assertFalse(screen(main).findViewById(R.id.empty).isShown());
		// The user is a visitor, so the visitor sign-in banner shows even though the user has
		// lists.
		assertTrue(screen(main).findViewById(R.id.view_visitor_login).isShown());
	}

	@Test
	public void visitorWithNoListsSeesEmptyViewAndSignsIn() throws Exception {
		signInVisitor();
		Activity main = launch(MainActivity.class, null);
		assertTrue(screen(main).findViewById(R.id.empty).isShown());
		// The screen's own sync ends first, as it would before a user reads the empty view.
		sync();

		screen(main).findViewById(R.id.btn_signin).performClick();
		// Tapping sign in logs the visitor out and leaves the lists screen for the login screen.
		assertNull(User.getLoggedUser());
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createListWithImageOpensIt() throws Exception {
		signInNewUser("create@example.com");
		Activity main = launch(MainActivity.class, null);
		assertFalse(screen(main).findViewById(R.id.view_visitor_login).isShown());

		shadowOf(main).clickMenuItem(1000);
		// The started intent is kept before next() takes it, so the add screen's result can be
		// handed back to main later.
		Intent addIntent = shadowOf(main).peekNextStartedActivity();
		AddListActivity add = next(main);
		((EditText) add.findViewById(R.id.edit_name)).setText("Weekend ");
		add.findViewById(R.id.iv_add_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File picture = File.createTempFile("gallery", ".png");
		ImageIO.write(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The started activity is answered with a 600 x 500 PNG in a temp file, as an image
		// chooser would return it.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		shadowOf(add).clickMenuItem(1);
		waitFor("list added", add::isFinishing);
		long id = shadowOf(add).getResultIntent().getLongExtra("shoppingListId", 0);
		assertEquals("List added", ShadowToast.getTextOfLatestToast());
		assertEquals("Weekend", serverList(id).get("name"));
		// The image is expected to be uploaded, so the saved URL points at the test server.
		assertTrue(String.valueOf(serverList(id).get("imageUrl")).startsWith(server.baseUrl()));

		shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(Arrays.asList("Weekend"), names(main));
		ShoppingListDetailActivity detail = next(main);
		// After the result comes back, main opens the new list's detail screen straight away.
		assertEquals("Weekend", text(detail.getWindow().getDecorView(), R.id.edit_name));
	}

	@Test
	public void blankNameGetsTheDatedDefault() throws Exception {
		long userId = signInNewUser("blank@example.com").getId();
		AddListActivity add = launch(AddListActivity.class, null);
		EditText name = (EditText) add.findViewById(R.id.edit_name);
		// A name of only spaces counts as blank and gets the default name.
		name.setText("   ");
		name.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		waitFor("list added", add::isFinishing);
		// Builds the expected default in day/month form, so on 5 March it is "Shopping list on
		// 5/3".
		String expected = "Shopping list on " + new SimpleDateFormat("d/M", Locale.US).format(new Date());
		long id = shadowOf(add).getResultIntent().getLongExtra("shoppingListId", 0);
		assertEquals(expected, serverList(id).get("name"));
		assertEquals(userId, ((Number) serverList(id).get("userId")).longValue());
	}

	/** The drawer's scanner has no list, so adding the scanned product asks for one. */
	@Test
	public void pickListForScannedProduct() throws Exception {
		long userId = signInNewUser("pick@example.com").getId();
		newList(userId, "Groceries");
		long party = newList(userId, "Party");
		sync();
		Activity main = launch(MainActivity.class, null);
		main.findViewById(R.id.btn_scan).performClick();
		ScannerActivity scanner = next(main);
		// A scan from the drawer's scanner has no list to add to yet.
		scanner.scanBarcode("041000100017");
		waitFor("store question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_no) != null);
		// Answering no to the store question leads on to the product screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		Activity product = next(scanner);
		product.findViewById(R.id.btn_add).performClick();
		Intent pickIntent = shadowOf(product).peekNextStartedActivity();
		ListPickerActivity picker = next(product);
		assertEquals("Select List", picker.getTitle().toString());
		// The picker orders rows like the lists screen, so row 0 is Party.
		assertEquals(Arrays.asList("Party", "Groceries"), names(picker));
		assertFalse(screen(picker).findViewById(R.id.view_visitor_login).isShown());

		row(listView(picker), 0).findViewById(R.id.item_list_front).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and data go back under the intent kept before it opened.
		shadowOf(product).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Party got the product because it was the top row tapped.
		waitFor("item added", () -> ((List<?>) serverList(party).get("_items")).size() == 1);
		assertTrue(String.valueOf(((Map<?, ?>) ((List<?>) serverList(party).get("_items")).get(0)).get("label")).startsWith("Meadow Farms"));
	}

	@Test
	public void deleteListAfterConfirmation() throws Exception {
		long userId = signInNewUser("delete@example.com").getId();
		long keep = newList(userId, "Keep");
		long gone = newList(userId, "Gone");
		sync();
		Activity main = launch(MainActivity.class, null);
		ListView list = listView(main);

		// Row 0 is Gone, the newer list; it has to be swiped open before its back view can be
		// tapped.
		swipeLeft(list, 0);
		row(list, 0).findViewById(R.id.item_list_back).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		advance(500);
		// The negative button cancels, so the server still has the list as active.
		assertEquals("ACTIVE", serverList(gone).get("status"));

		// The row stays open after a cancel, so it is tapped again without a second swipe.
		row(list, 0).findViewById(R.id.item_list_back).performClick();
		assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		advance(500);
		waitFor("list deleted", () -> "List deleted".equals(ShadowToast.getTextOfLatestToast()));
		advance(500);
		// The list's status becomes DELETED on the server and the record stays, while the other
		// list is untouched.
		assertEquals("DELETED", serverList(gone).get("status"));
		assertEquals("ACTIVE", serverList(keep).get("status"));
		assertEquals(Arrays.asList("Keep"), names(main));
	}
}
