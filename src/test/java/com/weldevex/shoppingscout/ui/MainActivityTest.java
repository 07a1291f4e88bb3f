/*
 * Drives MainActivity's side drawer by building each row's view from the adapter and clicking it.
 * After each click it checks the title, the fragment in content_frame, the started activities and
 * the preferences. The first test walks lists, stores, missions, settings, the scan button and the
 * logout dialog, and ends with the user gone from memory and the database. The second checks when
 * MissionsHelpActivity is started: not for a member once missionsSubmitted is set, and on every
 * missions tap for a visitor. tap() idles after each click so fragment changes are applied before
 * the next check.
 */
package com.weldevex.shoppingscout.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.lists.ShoppingListsFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsDashboardFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsFragment;
import com.weldevex.shoppingscout.ui.missions.MissionsHelpActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.ui.stores.StoresFragment;
import com.weldevex.shoppingscout.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10 the drawer: its header, every item, the scan button and logout. */
public class MainActivityTest extends JobTestSupport {

	// Row positions with rewards on: lists, stores, missions, rewards, settings.
	private static final int LISTS = 0, STORES = 1, MISSIONS = 2, SETTINGS = 4;

	@Test
	public void drawerHeaderItemsScanAndLogout() throws Exception {
		signInNewUser("ida@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// The header shows the test user's names in capitals.
		assertEquals("TEST", text(main, R.id.tv_first_name));
		assertEquals("USER", text(main, R.id.tv_last_name));
		assertEquals("My Lists", main.getTitle().toString());
		assertTrue(content(main) instanceof ShoppingListsFragment);

		tap(main, STORES);
		assertEquals("My Stores", main.getTitle().toString());
		assertTrue(content(main) instanceof StoresFragment);
		// The chosen drawer row is saved to preferences; with -1 as the default, a 1 here can only
		// come from that save.
		assertEquals(1, Config.getPreferences(app()).getInt("mainActivitySelectedItem", -1));

		tap(main, MISSIONS);
		// The first missions tap starts the help screen for a result; the title changes only once
		// RESULT_OK comes back.
		IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MissionsHelpActivity.class.getName(), help.intent.getComponent().getClassName());
		assertEquals("My Stores", main.getTitle().toString());
		shadowOf(main).receiveResult(help.intent, Activity.RESULT_OK, null);
		assertEquals("My Missions", main.getTitle().toString());
		// Lets the fragment transaction run before the content is checked.
		idle();
		assertTrue(content(main) instanceof MissionsFragment);

		tap(main, SETTINGS);
		assertEquals("Settings", main.getTitle().toString());
		assertTrue(content(main) instanceof SettingsFragment);
		tap(main, MISSIONS);
		// Once the help has returned OK, a later missions tap starts nothing.
		assertNull("help shows once", shadowOf(main).getNextStartedActivityForResult());
		tap(main, LISTS);
		assertTrue(content(main) instanceof ShoppingListsFragment);

		main.findViewById(R.id.btn_scan).performClick();
		assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		sync();
		main.findViewById(R.id.btn_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to logout?", shadowOf(confirm).getMessage().toString());
		// Confirming finishes the screen, opens LoginActivity and clears both the logged user and
		// every User row.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertTrue(next(main) instanceof LoginActivity);
		assertNull(User.getLoggedUser());
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			assertEquals(0, helper.getUserDao().countOf());
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// With nobody logged in, a newly launched main screen finishes at once.
		assertTrue(launch(MainActivity.class, null).isFinishing());
	}

	@Test
	public void missionsHelpIsForVisitorsEveryTimeAndNeverForMembersWhoSubmitted() throws Exception {
		signInNewUser("jo@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// After the sync the main screen starts, which takes the flag from the server's mission stats.
		sync();
		// Set only after the sync, which stores the server's value for this flag.
		Config.savePreference(app(), "missionsSubmitted", true);
		tap(main, MISSIONS);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(content(main) instanceof MissionsDashboardFragment);

		User.getLoggedUser().setVisitor(true);
		tap(main, LISTS);
		// Two rounds show the help is started again on every tap, not once.
		for (int i = 0; i < 2; i++) {
			tap(main, MISSIONS);
			assertEquals(MissionsHelpActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
			// The content stays on the lists, since the help is started instead of the missions
			// screen.
			assertTrue(content(main) instanceof ShoppingListsFragment);
		}
	}

	private static void tap(MainActivity main, int position) {
		ListView rows = (ListView) main.findViewById(R.id.sidebar_listview);
		// performItemClick needs a row view, so one is built from the adapter for the position.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
		idle();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
