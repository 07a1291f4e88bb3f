/*
 * Seeds data on the test server through SSRequest calls, triggers SSSynchronizer by a login, a
 * resumed MainActivity or the sync() helper, and checks what the sync wrote to the ORMLite
 * database and the preferences. The synchronizer's static fields lastSyncDate, syncing and
 * viewSync are set and read by reflection through setStatic and getStatic. That lets a test skip
 * or force the time check and watch a sync start and end. Each test takes the database helper from
 * OpenHelperManager and releases it in a finally block, one release per get. savedPrice builds the
 * offline-queued price that two of the tests send.
 */
package com.weldevex.shoppingscout;

import static com.weldevex.shoppingscout.ui.lists.ShoppingListsTest.newList;
import static com.weldevex.shoppingscout.ui.user.LoginTest.waitForSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.Submission;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.user.LoginActivity;
import com.weldevex.shoppingscout.ui.user.LoginTest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J11 the sync that follows a login, and the main screen's later ones: every step of SSSynchronizer, written to the DB. */
public class SyncTest extends JobTestSupport {

	@Test
	public void loginSyncsMissionStatsSubmissionsListsAndStoresIntoTheDb() throws Exception {
		// Everything below is put on the server before the login, so each later assertion can only
		// pass if the login's sync brought it down.
		User user = LoginTest.register("lea@example.com");
		// Price info for store 1 and product 101; it is expected back as the single Submission
		// with product id 101.
		Map<String, Object> price = new HashMap<String, Object>();
		price.put("storeId", 1);
		price.put("upcFamilyId", 101);
		price.put("regPrice", 3.49);
		SSRequest submission = new SSRequest("users/" + user.getId() + "/price/info", SSRequestMethod.PUT);
		submission.setParamObject(price);
		run(submission);
		// Adds store 6 to the account; the assertion message below expects it among the favorites.
		run(new SSRequest("v2/users/" + user.getId() + "/store/6", SSRequestMethod.PUT));
		// A mission is reserved so there is an id to submit against; that submission is what the
		// synced mission stats turn into the missionsSubmitted flag checked below.
		Map<String, Object> reservation = PushTest.reserveAMission(user.getId());
		run(new SSRequest("v2/priceShopMissions/submit/" + reservation.get("id")));
		PushTest.unreserve(reservation);
		newList(user.getId(), "Weekly");

		final LoginActivity login = LoginTest.logIn("lea@example.com", "secret1");
		// The sync is only awaited once the login screen is finishing, as the sync follows the
		// login.
		waitFor("the login", () -> login.isFinishing());
		waitForSync();

		// With false as the default, a true here can only come from the preference the sync
		// stored.
		assertTrue(Config.getPreferences(app()).getBoolean("missionsSubmitted", false));
		assertNull("the sync overlay is gone", getStatic(SSSynchronizer.class, "viewSync"));
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			List<Submission> submissions = helper.getSubmissionDao().queryForAll();
			assertEquals(1, submissions.size());
			assertEquals(101, submissions.get(0).getProductId());
			List<ShoppingList> lists = helper.getShoppingListDao().queryForAll();
			assertEquals(1, lists.size());
			assertEquals("Weekly", lists.get(0).getName());
			// A positive id shows the list was stored with a saved job instance attached.
			assertTrue(lists.get(0).getJobInstance().getId() > 0);
			// TreeSets keep the ids sorted, so the toString comparisons below do not depend on the
			// order the DAO returns rows in.
			Set<Long> online = new TreeSet<Long>(), favorite = new TreeSet<Long>(), nearby = new TreeSet<Long>();
			for (Store s : helper.getStoreDao().queryForAll()) {
				if (s.isOnline()) online.add(s.getId());
				if (s.isFavorite()) favorite.add(s.getId());
				if (s.isNearby()) nearby.add(s.getId());
			}
			// Online stores 7 and 8 are neither favorite nor nearby; nearby covers 1 to 6,
			// including the account's store 6.
			assertEquals("[7, 8]", online.toString());
			assertEquals("store 6 from the account, 1-3 the store set around", "[1, 2, 3, 6]", favorite.toString());
			assertEquals("[1, 2, 3, 4, 5, 6]", nearby.toString());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The main screen, resumed later, syncs: a price saved offline is sent, a list deleted elsewhere goes. */
	@Test
	public void mainScreenResumedLaterSendsPendingPricesAndDropsDeletedListsButNotWithinTwoMinutes() throws Exception {
		User user = LoginTest.register("max@example.com");
		long listId = newList(user.getId(), "Old");
		// Deleted on the server right after creation, so the device copy stored below is stale.
		run(new SSRequest("v2/shoppingLists/" + listId, SSRequestMethod.DELETE));
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			// The user is set as logged in and the list stored as ACTIVE by hand, as a device that
			// synced before the deletion would hold them.
			User.setLoggedUser(helper, user);
			ShoppingList known = new ShoppingList();
			known.setId(listId);
			known.setName("Old");
			known.setStatus("ACTIVE");
			known.setUserId(user.getId());
			helper.getShoppingListDao().create(known);

			// Saved and sent as the price picker does, with no network: it stays waiting.
			ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// The current network is kept so it can be put back after the offline send.
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			PriceSubmission pending = savedPrice(user, 2L);
			// With no active network the send returns null and the price is left waiting for
			// submit.
			assertNull(pending.send(app(), null));
			shadowOf(cm).setActiveNetworkInfo(network);

			// One minute since the last sync: starting the main screen must not sync, so syncing
			// stays false.
			setStatic(SSSynchronizer.class, "lastSyncDate", new Date(System.currentTimeMillis() - 60000));
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			assertFalse((Boolean) getStatic(SSSynchronizer.class, "syncing"));

			// 121 seconds is just past two minutes, so the next resume starts a sync; syncing is
			// already true when resume returns, before any waiting.
			setStatic(SSSynchronizer.class, "lastSyncDate", new Date(System.currentTimeMillis() - 121000));
			main.pause().resume();
			assertTrue((Boolean) getStatic(SSSynchronizer.class, "syncing"));
			waitFor("the sync", () -> !(Boolean) getStatic(SSSynchronizer.class, "syncing"));
			// Exactly one submission from this user on the server means the pending price was sent
			// once.
			assertEquals(1, server.submissions().stream().filter(x -> x.get("userId").equals(user.getId())).count());
			// Reloads the row, since the sync updated its own copy of the submission, not this
			// object.
			helper.getPriceSubmissionDao().refresh(pending);
			assertTrue(pending.isSubmitted());
			assertNull("the list deleted on the server is gone", helper.getShoppingListDao().queryForId(listId));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** A later sync keeps the mark on the stores that missions loaded since then are at. */
	@Test
	public void laterSyncKeepsTheStoresOfMissionsMarked() throws Exception {
		signInNewUser("ida@example.com");
		// The first sync runs before any mission is loaded, so the marks checked below come from
		// the second one.
		sync();
		// A one-element array is the mutable holder the callback lambda can write to.
		final boolean[] loaded = { false };
		Mission.loadMissions(app(), LAT, LNG, 25, (result, message) -> loaded[0] = result);
		waitFor("the missions", () -> loaded[0]);
		// Clearing lastSyncDate removes the time check, so this sync runs at once.
		setStatic(SSSynchronizer.class, "lastSyncDate", null);
		sync();
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			Set<Long> missionStores = new TreeSet<Long>();
			for (Store s : helper.getStoreDao().queryForEq("missionStore", true)) missionStores.add(s.getId());
			// Only stores 1, 3 and 6 are expected to carry the missionStore mark after the second
			// sync.
			assertEquals("[1, 3, 6]", missionStores.toString());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** A price the server refuses stays waiting, for a later sync to send again. */
	@Test
	public void aPriceTheServerRefusesStaysPending() throws Exception {
		User user = signInNewUser("ola@example.com");
		PriceSubmission price = savedPrice(user, 99L);
		// answer[0] starts true, so a false proves the callback reported failure; answer[1] only
		// marks that the callback ran.
		final boolean[] answer = { true, false };
		price.send(app(), (ok, message) -> { answer[0] = ok; answer[1] = true; });
		waitFor("the answer", () -> answer[1]);
		assertFalse(answer[0]);
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			// Reloaded from the database, the price is neither submitted nor taken off the queue.
			helper.getPriceSubmissionDao().refresh(price);
			assertFalse(price.isSubmitted());
			assertTrue(price.isWaitingForSubmit());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** A regular price of 2.99 for product 102 at the store, saved waiting to be sent, as the price picker saves it. */
	private static PriceSubmission savedPrice(User user, long storeId) {
		PriceSubmission price = new PriceSubmission();
		// Flagged before the save, so the stored row is queued for a later sync to send.
		price.setWaitingForSubmit(true);
		price.setUserId(user.getId());
		price.setStoreId(storeId);
		price.setUpcFamilyId(102L);
		price.setPriceType(Price.PriceType.REGULAR);
		price.setPriceValue(2.99f);
		price.setQuantity(1);
		price.save(app());
		return price;
	}
}
