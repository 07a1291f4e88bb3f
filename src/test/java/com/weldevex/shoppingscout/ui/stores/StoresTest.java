/*
 * Drives the store screens under Robolectric, checking both what the user sees and what the server
 * and local database hold. Each test signs in a fresh user and opens the stores, either through
 * the main drawer or through StoresActivity directly. It waits for the "N stores selected from M
 * available" line and then acts on the slider, map, switches or search field. Screen state is read
 * from the visible texts and the StoreView rows. Server state comes from the favourites request,
 * and local state from the store table through the ORMLite helper. PlacesGeocoder replaces
 * Geocoder only in locationSearch and records in a static list every name it is asked for.
 */
package com.weldevex.shoppingscout.ui.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.support.v4.widget.CursorAdapter;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldevex.shoppingscout.JobTestSupport;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My Stores (J32-J35): the stores around the map centre, favourites, online stores, location search. */
@Config(qualifiers = "w400dp-h1200dp")
public class StoresTest extends JobTestSupport {

	@Before
	public void clearLookups() {
		// lookups is static, so without this the names looked up by an earlier test would remain
		// and the exact list compared in locationSearch would not match.
		PlacesGeocoder.lookups.clear();
	}

	/** J32: from the drawer, the map and list show the stores within the radius; releasing the slider reloads them. */
	@Test
	public void storesNearby() throws Exception {
		// Each test uses its own address, so each starts with a new user with no saved favourites.
		signInNewUser("nearby@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// Position 1 of the drawer list opens the stores; performItemClick goes through the list's
		// item click listener as a tap would.
		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(1);
		// The server's store set (its 3 nearest stores) comes in as favourites.
		waitFor("stores around", () -> screen(main).contains("3 stores selected from 6 available"));
		assertEquals(Arrays.asList("BigBox Foods", "Corner Market", "FreshMart", "ValueGrocer"), names(main));
		// The map carries six markers, one per available store, while the rows list only four
		// names.
		assertEquals(6, markers(main).size());
		assertTrue(screen(main).contains("Search distance: 6 miles"));

		// Once it moves to one mile, one store falls out: 6 available becomes 5, and BigBox Foods
		// drops from the rows and the map.
		slideToOneMile(main);
		waitFor("stores within a mile", () -> screen(main).contains("3 stores selected from 5 available"));
		assertTrue(screen(main).contains("Search distance: 1 miles"));
		assertEquals(Arrays.asList("Corner Market", "FreshMart", "ValueGrocer"), names(main));
		assertEquals(5, markers(main).size());
	}

	/**
	 * J33: from the trip's edit-stores: an info window, a group header and a store row favourite and
	 * unfavourite stores on the server; offline the switch is refused and goes back.
	 */
	@Test
	public void favouriteAndUnfavourite() throws Exception {
		// The user is kept so that the server's favourites can be read for this account.
		User user = signInNewUser("favourite@example.com");
		StoresActivity stores = launch(StoresActivity.class, new Intent(app(), StoresActivity.class));
		waitFor("stores around", () -> screen(stores).contains("3 stores selected from 6 available"));

		// Tapping the pin and then its info window saves the store. The toast comes at once, while
		// the server is polled with waitFor until it holds exactly Corner Market's id, 5.
		GoogleMap map = findAll(stores.getWindow().getDecorView(), MapView.class).get(0).getMap();
		map.tap(new LatLng(40.7402, -73.9925)); // Corner Market's pin
		map.tapInfoWindow();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		waitFor("Corner Market saved", () -> favourites(user).equals(ids(5)));

		// Switching BigBox Foods on adds id 6. The count goes 3 to 4 with Corner Market and 4 to 5
		// with BigBox Foods.
		switchOf(stores, "BigBox Foods").performClick();
		waitFor("BigBox Foods saved", () -> favourites(user).equals(ids(5, 6)));
		assertTrue(screen(stores).contains("5 stores selected from 6 available"));

		// Clicking the Corner Market row opens it, and idle lets the opened rows lay out. The
		// store under it can then be found by its exact text, the address with two leading spaces.
		row(stores, "Corner Market").performClick();
		idle();
		switchOf(stores, "  20 W 20th St").performClick();
		// Switching that store off leaves only {6} on the server and takes the count from 5 down
		// to 4.
		waitFor("Corner Market removed", () -> favourites(user).equals(ids(6)));
		assertTrue(screen(stores).contains("4 stores selected from 6 available"));
		assertEquals(Activity.RESULT_OK, shadowOf(stores).getResultCode());

		// A null active network is how the connectivity service reports no connection, so the next
		// switch is refused.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		switchOf(stores, "FreshMart").performClick();
		idle();
		assertEquals("You aren't connected to the Internet. Please connect and try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refusal the switch is back on, the count is unchanged at 4, and store 1 is
		// still a favourite in the local table.
		assertTrue(switchOf(stores, "FreshMart").isChecked());
		assertTrue(screen(stores).contains("4 stores selected from 6 available"));
		assertTrue(store(1).isFavorite());
	}

	/** J34: the online tab lists the online stores the sync brought and favourites them. */
	@Test
	public void onlineStores() throws Exception {
		User user = signInNewUser("online@example.com");
		MainActivity main = launch(MainActivity.class, null);
		// The sync runs before the stores are opened, so the online stores it brings are already
		// there when the online tab loads.
		sync();
		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(1);
		idle();
		main.findViewById(R.id.btn_online).performClick();
		idle();
		// Neither online store is a favourite yet, so the count starts at 0 of 2.
		assertTrue(screen(main).containsAll(Arrays.asList("0 stores selected from 2 available", "pantrybox.com", "shopfresh.com")));

		switchOf(main, "pantrybox.com").performClick();
		// pantrybox.com is saved on the server as id 8, and the local row for store 8 is marked
		// favourite as well.
		waitFor("pantrybox.com saved", () -> favourites(user).equals(ids(8)));
		assertTrue(screen(main).contains("1 stores selected from 2 available"));
		assertTrue(store(8).isFavorite());
	}

	/** J35: typed places are geocoded (US only, from 3 letters on); submitting one reloads the stores around it. */
	@Test
	@Config(shadows = PlacesGeocoder.class)
	public void locationSearch() throws Exception {
		// Both places start with "Long Island", but only the first has country code US. The
		// US-only rule must drop the second, leaving one suggestion.
		PlacesGeocoder.places = Arrays.asList(place("Long Island City", "NY", "US", 40.7447, -73.9485),
				place("Long Island", "Nova Scotia", "CA", 44.3, -66.2));
		signInNewUser("search@example.com");
		MainActivity main = launch(MainActivity.class, null);
		shadowOf((ListView) main.findViewById(R.id.sidebar_listview)).performItemClick(1);
		waitFor("stores around", () -> screen(main).contains("3 stores selected from 6 available"));
		slideToOneMile(main);
		waitFor("stores within a mile", () -> screen(main).contains("3 stores selected from 5 available"));

		for (TextView item : findAll(main.getWindow().getDecorView(), TextView.class)) {
			if (item.getText().toString().equals("Search")) item.performClick();
		}
		idle();
		SearchView search = findAll(main.getWindow().getDecorView(), SearchView.class).get(0);
		EditText field = findAll(search, EditText.class).get(0);
		field.setText("Lo");
		idle();
		// Two letters are below the three-letter threshold, so the geocoder is never called.
		assertTrue(PlacesGeocoder.lookups.isEmpty());
		// At eleven letters one lookup runs with the whole text. PlacesGeocoder returns both
		// places, and the app keeps only the US one.
		field.setText("Long Island");
		CursorAdapter suggestions = search.getSuggestionsAdapter();
		waitFor("suggestions", () -> suggestions.getCount() > 0);
		assertEquals(Arrays.asList("Long Island"), PlacesGeocoder.lookups);
		assertEquals(1, suggestions.getCount());
		// The suggestion text is the feature name and the admin area joined by ", ".
		assertEquals("Long Island City, NY", ((TextView) suggestions.getView(0, null, search)).getText().toString());

		// IME_ACTION_SEARCH submits the field as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The store set is remade around the place: its one store within a mile.
		waitFor("stores around the place", () -> screen(main).contains("1 stores selected from 1 available"));
		// BigBox Foods was outside one mile of the earlier centre but is the one store within a
		// mile of the chosen place.
		assertEquals(Arrays.asList("BigBox Foods"), names(main));
	}

	/**
	 * A reload keeps the user's choices: a store of the server's store set that the user switched
	 * off stays off, and a favourite out of the radius stays saved while only nearby stores are listed.
	 */
	@Test
	public void reloadKeepsTheUsersChoices() throws Exception {
		signInNewUser("choices@example.com");
		StoresActivity stores = launch(StoresActivity.class, new Intent(app(), StoresActivity.class));
		waitFor("stores around", () -> screen(stores).contains("3 stores selected from 6 available"));
		// BigBox Foods is switched on and FreshMart off, and idle lets both changes land before
		// the count is read.
		switchOf(stores, "BigBox Foods").performClick();
		switchOf(stores, "FreshMart").performClick();
		idle();
		assertTrue(screen(stores).contains("2 stores selected from 6 available"));

		slideToOneMile(stores);
		// After the one-mile reload, stores 1 and 2 stay off. Store 6, BigBox Foods, stays a
		// favourite, but it is marked not nearby and gets no row.
		waitFor("stores within a mile", () -> screen(stores).contains("1 stores selected from 5 available"));
		assertFalse(store(1).isFavorite());
		assertFalse(store(2).isFavorite());
		assertTrue(store(6).isFavorite());
		assertFalse(store(6).isNearby());
		assertFalse(names(stores).contains("BigBox Foods"));
	}

	/**
	 * Stands in for the platform's geocoding service behind the blocking lookups (Robolectric's
	 * ShadowGeocoder answers only the listener forms, which StoreSearcher doesn't use).
	 */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * The places any name lookup can return; a test sets this before launching the screen.
		 */
		static List<Address> places = new ArrayList<Address>();
		/**
		 * Every name asked for, in call order, so a test can check both when lookups happen and
		 * with what text.
		 */
		static List<String> lookups = new ArrayList<String>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			lookups.add(name);
			List<Address> found = new ArrayList<Address>();
			for (Address place : places) {
				if (place.getFeatureName().toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US)) && found.size() < maxResults) found.add(place);
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return new ArrayList<Address>();
		}
	}

	private static Address place(String name, String area, String country, double lat, double lng) {
		// Fills the feature name that PlacesGeocoder matches on, plus the area, country code and
		// coordinates the app reads from a result.
		Address address = new Address(Locale.US);
		address.setFeatureName(name);
		address.setAdminArea(area);
		address.setCountryCode(country);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	/** Drags the search distance slider to 1 mile and lets it go. */
	private static void slideToOneMile(Activity activity) {
		SeekBar slider = (SeekBar) activity.findViewById(R.id.seekbar);
		// Setting the progress does not reload anything. The reload runs when the slider is
		// released, so the listener's onStopTrackingTouch is called by hand after moving to 0.
		slider.setProgress(0);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	private static List<String> screen(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	/** The names shown on the store rows, in order. */
	private static List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		// Rows are found by type in the view tree, so the order is the tree's order.
		for (StoreView row : findAll(activity.getWindow().getDecorView(), StoreView.class)) {
			names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	private static StoreView row(Activity activity, String name) {
		for (StoreView row : findAll(activity.getWindow().getDecorView(), StoreView.class)) {
			// The name must match the row's text exactly, including any leading spaces.
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
		}
		// The failure message lists the names present, to show which row was missing.
		throw new AssertionError("no row " + name + " in " + names(activity));
	}

	private static CompoundButton switchOf(Activity activity, String name) {
		// The first CompoundButton inside a row is taken as its favourite switch.
		return findAll(row(activity, name), CompoundButton.class).get(0);
	}

	private static List<?> markers(Activity activity) throws Exception {
		GoogleMap map = findAll(activity.getWindow().getDecorView(), MapView.class).get(0).getMap();
		// Reads the map object's field named markers through the field helper.
		return (List<?>) field(map, "markers");
	}

	/** The store ids the server holds as the user's favourites. */
	private static Set<Long> favourites(User user) throws Exception {
		SSRequest request = new SSRequest(String.format("v2/users/%d/stores", user.getId()));
		// The type reference lets the response be read as a list of Store entities, from which
		// only the ids are kept.
		request.setObjectTypeReference(new TypeReference<List<Store>>() {});
		// A TreeSet ignores order and duplicates, so equals against ids(...) compares just which
		// ids are saved.
		Set<Long> ids = new TreeSet<Long>();
		for (Object store : (List<?>) run(request)) ids.add(((Store) store).getId());
		return ids;
	}

	private static Set<Long> ids(long... ids) {
		Set<Long> set = new TreeSet<Long>();
		for (long id : ids) set.add(id);
		return set;
	}

	private static Store store(long id) throws Exception {
		// Every getHelper is paired with releaseHelper in finally, so the helper's use count is
		// returned even if the query throws.
		SSDatabaseHelper helper = OpenHelperManager.getHelper(app(), SSDatabaseHelper.class);
		try {
			return helper.getStoreDao().queryForId(id);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
