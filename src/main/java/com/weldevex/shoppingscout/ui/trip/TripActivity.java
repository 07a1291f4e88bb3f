/*
 * Shows a trip plan of stores for one shopping list, loaded by the id in the intent, in a map or
 * list fragment chosen by a saved preference. loadPrices fetches prices over the network when one
 * is available, showing the Sara overlay meanwhile, and then calls refresh. refresh groups the
 * stored prices by store into TripStore rows, totals the selected stores and the savings of the
 * others, sorts the rows and tells the current fragment to redraw. Fragments read the results
 * through getStores and the other getters. Store selection, store editing and returning from the
 * savings screen all lead back to refresh or loadPrices.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.model.Prices;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.prices.SavingsActivity;
import com.weldevex.shoppingscout.ui.stores.StoresActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.SphericalUtil;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TripActivity extends SSActivity {

	private static final int REQUEST_EDIT_STORES = 1;
	private static final int REQUEST_SHOW_SAVINGS = 2;
	/**
	 * One id serves both the "List" and "Map" items; onOptionsItemSelected treats either as a
	 * flip.
	 */
	private static final int MENU_ITEM_FLIP = Menu.FIRST;

	private ShoppingList shoppingList;
	private Prices.LoadPricesRequest request;
	private TripTipView tipView;
	private TripMapTipView tipMapView;

	/**
	 * refresh replaces this reference with a newly built list rather than editing the old one.
	 */
	private List<TripStore> stores = new ArrayList<TripStore>();
	private TripFragment currentFragment = null;
	/**
	 * True from the start of a network load until its callback runs. While set, onResume and the
	 * fragments skip refresh and the menu shows no flip item.
	 */
	private boolean loading = false;
	private boolean hasNonOnlineStore = false;
	
	private int selectedStoresCount = 0;
	/**
	 * Sum of getSavings over the stores that are not selected.
	 */
	private float restSavings = 0f;

	/**
	 * Sum of the lowest-price totals of the selected stores, accumulated in float from TripStore's
	 * doubles.
	 */
	private float selectedTotal = 0;

	private int selectedMatchedItems = 0;
	private boolean considerAllOnlineStores = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);
		
		tipView = new TripTipView(this);
		tipMapView = new TripMapTipView(this);
		
		try {
			// The id defaults to 0 when the extra is missing. Only an SQLException ends the
			// activity here.
			shoppingList = getHelper().getShoppingListDao().queryForId(getIntent().getLongExtra("shoppingListId", 0));
		} catch (SQLException e) {
			Logger.logE("Error loading shopping list: " + e.getMessage());
			finish();
			return;
		}

		final SharedPreferences pr = Config.getPreferences(this);
        // The map is the default until the preference has been saved.
        if (pr.getBoolean("tripMapDefault", true)) {
        	currentFragment = new TripMapFragment();
        } else {
        	currentFragment = new TripListFragment();
        }
        
        
		// The fragment is attached before loading, so refresh and the load callback always have a
		// currentFragment to call.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
		
		if (savedInstanceState != null){
			// Only the online-stores flag survives recreation; prices are loaded again below.
			considerAllOnlineStores = savedInstanceState.getBoolean("considerOnlineStores", false);
		}
		
		loadPrices(false);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("considerOnlineStores", considerAllOnlineStores);
	}

	private boolean showingMap() {
		return currentFragment instanceof TripMapFragment;
	}
	
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cancels any pending request, so its callback does not touch this destroyed activity.
    	if (request != null){
    		request.cancel();	
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloads from the database on return, unless a load is running whose callback will
    	// refresh anyway.
    	if (!loading){
    		refresh();
    	}
    }
	
	public boolean isConsiderOnlineStores() {
		return considerAllOnlineStores;
	}
	
	public void setConsiderOnlineStores(final boolean considerOnlineStores) {
		this.considerAllOnlineStores = considerOnlineStores;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result =  super.onCreateOptionsMenu(menu);

		// No flip item while loading. From the map it offers "List". From the list it offers "Map"
		// only if at least one store is not online.
		if (!loading) {
			MenuItem item;
			if (showingMap()) { 
				item = menu.add(Menu.NONE, MENU_ITEM_FLIP, Menu.NONE, "List");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				result = true;
			} else if (hasNonOnlineStore){
				item = menu.add(Menu.NONE, MENU_ITEM_FLIP, 0, "Map");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				result = true;
			}
		}
		
        return result;
	}	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		if (item.getItemId() == MENU_ITEM_FLIP) {
			result = true;
			flipFragments();
		} else {
			result = super.onOptionsItemSelected(item);	
		}		
		return result;
	}
	
	public void showSavings(final boolean afterSwap) {
		logAction("see_plan");
		FlurryAgent.logEvent("See Savings");
		
		// A savings view that does not follow a swap clears every row of the deleted-store table,
		// not only this list's rows.
		if (!afterSwap){
			try {
				getHelper().getShoppingListDeletedStoreDao().deleteBuilder().delete();
			} catch (SQLException e) {
				Logger.logE("Error deleting all deleted stores", e);
			}
		}
		
		final Intent intent = new Intent(this, SavingsActivity.class);
		intent.putExtra("shoppingListId", shoppingList.getId());
		intent.putExtra("considerAllOnlineStores", considerAllOnlineStores);
		// SavingsActivity's result code is handled in onActivityResult.
		startActivityForResult(intent, REQUEST_SHOW_SAVINGS);
	}
	
	public boolean isLoading() {
		return loading;
	}

	/**
	 * One row per store that is selected or holds a purchase price, with price sums accumulated by
	 * refresh.
	 */
	public class TripStore {
		private Store store;
		private double minPriceSum;
		private double maxPriceSum;
		private int itemsMatched;
		private int itemsTotal;
		private ShoppingList list;
		private boolean selected;
		public Store getStore() {
			return store;
		}
		public void setStore(final Store store) {
			this.store = store;
		}
		public double getMinPriceSum() {
			return minPriceSum;
		}
		public void setMinPriceSum(final double minPriceSum) {
			this.minPriceSum = minPriceSum;
		}
		public double getMaxPriceSum() {
			return maxPriceSum;
		}
		public void setMaxPriceSum(final double maxPriceSum) {
			this.maxPriceSum = maxPriceSum;
		}
		public int getItemsMatched() {
			return itemsMatched;
		}
		public void setItemsMatched(final int itemsMatched) {
			this.itemsMatched = itemsMatched;
		}
		public int getItemsTotal() {
			return itemsTotal;
		}
		public void setItemsTotal(final int itemsTotal) {
			this.itemsTotal = itemsTotal;
		}
		public ShoppingList getList() {
			return list;
		}
		public void setList(final ShoppingList list) {
			this.list = list;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(final boolean selected) {
			this.selected = selected;
		}
		
		/**
		 * Max reference total minus lowest total, floored at zero. For example, max 50 and min 42
		 * give 8.
		 */
		public double getSavings(){
			double result = maxPriceSum - minPriceSum;
			if (result < 0){
				result = 0f;
			}
			return result;
		}
		/**
		 * Share saved against the max total. For example, min 42 and max 50 give 100 - 84 = 16. It
		 * is 0 when max is zero and clamped at 0 when negative.
		 */
		public double getSavingsPerc(){
			double result = 0f;
			if (maxPriceSum != 0.0){
				result = 100.0 - (minPriceSum / maxPriceSum * 100.0);	
			}
			if (result < 0){
				result = 0f;
			}
			return result;
		}
	
		/**
		 * Fraction of the list's items priced at this store, e.g. 3 of 4 gives 0.75. It is 0 for
		 * an empty list.
		 */
		public float getItemsMatchedKoef(){
			float matchedKoef = 0f;
			if (itemsTotal != 0){
				matchedKoef = (float)itemsMatched / itemsTotal;
			}
			
			return matchedKoef;
		}	
		
		public String getAddress(){
			final String address;
			if (store.isOnline()){
				address = "Online Stores";
			} else {
				final double distance = SphericalUtil.computeDistanceBetween(SSLocationManager.getInstance().getCurrentLatLng(), store.getLatLng());
				// distance is in meters, shown in miles
				address =  String.format("%s - %.1f mi", store.getWholeAddress(),  distance * 0.000621371204033494); 
			}
			return address;
		}
		
	}
	
	public void refresh(){
		try {
			hasNonOnlineStore = false;
			final QueryBuilder<Price, Long> builder = getHelper().getPriceDao().queryBuilder();
			final Where<Price, Long> where = builder.where();
			where.eq("shoppingList_id", shoppingList.getId());
			// Ordering by store id puts each store's prices together, which the loop relies on: it
			// starts a new row only when the store id differs from the last row's, so unordered
			// prices would split a store into several rows.
			builder.orderBy("store_id", true);
			final List<Price> prices = builder.query();
			
			List<TripStore> tmpStores = new ArrayList<TripStore>(); 
			TripStore lastStore = null;
			for (Price price : prices){
				final Store store = price.getStore();
				final boolean isSelected = store.isSelected(getHelper(), shoppingList);
				// A price counts only if its store is selected for this list or the price is
				// marked as a purchase; all other prices are skipped.
				if (isSelected || price.isPurchase()){
					if (lastStore == null || store.getId() != lastStore.getStore().getId()){
						lastStore = new TripStore();
						// Reloads the store's fields from the database before the row uses them.
						getHelper().getStoreDao().refresh(store);
						lastStore.setStore(store);
						// Uses the whole list's item count, so getItemsMatchedKoef reflects
						// coverage of the entire list.
						lastStore.setItemsTotal(shoppingList.getItemCount());
						lastStore.setList(shoppingList);
						lastStore.setSelected(isSelected);
						tmpStores.add(lastStore);
						if (!store.isOnline()){
							hasNonOnlineStore = true;
						}
					}
					// Each counted price adds one matched item and adds its lowest and max
					// reference prices to the row's totals.
					lastStore.setItemsMatched(lastStore.getItemsMatched() + 1);
					lastStore.setMinPriceSum(lastStore.getMinPriceSum() + price.getLowestPrice());
					lastStore.setMaxPriceSum(lastStore.getMaxPriceSum() + price.getMaxRefPrice());
				}
			}
			
			// Reset first so repeated refreshes do not add onto earlier totals.
			selectedTotal = 0;
			selectedMatchedItems = 0;
			selectedStoresCount = 0;
			restSavings = 0;
			for (TripStore tripStore : tmpStores) {
				if (tripStore.isSelected()){
					selectedTotal += tripStore.getMinPriceSum();
					selectedMatchedItems += tripStore.getItemsMatched();
					selectedStoresCount++;
				} else {
					restSavings += tripStore.getSavings();
				}
			}
			if (selectedStoresCount > 0){
				// For example, 7 items totalling 41.6 show as "7 items for $42".
				setTitle(String.format("%d items for $%.0f", selectedMatchedItems, selectedTotal));	
			} else {
				setTitle("Choose Store");
			}
			
			// Selected stores come first; within each group, higher savings percentage comes
			// first.
			Collections.sort(tmpStores, new Comparator<TripStore>() {
				@Override
				public int compare(TripStore object1, TripStore object2) {
					final int result;
					if (object1.isSelected() && !object2.isSelected()){
						result = -1;
					} else if (!object1.isSelected() && object2.isSelected()){
						result = 1;
					} else {
						result = Double.compare(object2.getSavingsPerc(), object1.getSavingsPerc());	
					}					
					return result;
				}
			});
			
			stores = tmpStores;
			currentFragment.refresh();
		} catch (SQLException e) {
			Logger.logE("Error loading prices: " + e.getMessage());
		}
	}
	
	public void loadPrices(final boolean loadAfterSwap) {
		// Offline, it skips the request and shows what the database already holds.
		if (!MyUtils.isNetworkAvailable(this)){
			refresh();
		} else {
			loading = true;
			showSara();
			invalidateOptionsMenu();
			// Keeps a single request active; a newer load replaces an older one.
			if (request != null){
				request.cancel();	
			}
			
			request = Prices.loadPrices(getHelper(), this, shoppingList, considerAllOnlineStores, false, new SSFinishListener() {
				@Override
				public void onFinish(final boolean result, final String errorMessage) {
					// The fragment hears about the load before refresh rebuilds stores.
					currentFragment.onLoadPrices();
					
					refresh();
					// Cleared only after refresh, which itself does not check the loading flag.
					loading = false;
					invalidateOptionsMenu();
					if (!result){
						hideSara();
						Toast.makeText(TripActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						// After a successful load, it opens the savings screen when no store
						// qualified or when this load followed a swap. The overlay is then hidden
						// one second later.
						if (stores.size() == 0 || loadAfterSwap){
							showSavings(loadAfterSwap);
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									hideSara();
								}
							}, 1000);
						} else {
							// Otherwise it hides the overlay and shows the tip that matches the
							// current fragment.
							hideSara();
							if (currentFragment instanceof TripListFragment){
								tipView.showIfEnabled();	
							} else {
								tipMapView.showIfEnabled();
							}
						}
					}
				}
			});
		}
	}

	private void showSara() {
		setTitle("");
		// Attaches the overlay to the window's content view. The title is cleared while it shows.
		TripSaraView.show((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content));
	}
	
	private void hideSara() {
		TripSaraView.hide();
	}
	
	/**
	 * Switches between map and list, closing the other view's tip and showing the tip for the new
	 * one.
	 */
	public void flipFragments() {
		if (showingMap()) {
			logAction("list_view");
			FlurryAgent.logEvent("View List");
			currentFragment = new TripListFragment();
			tipMapView.close();
			tipView.showIfEnabled();
		} else {
			currentFragment = new TripMapFragment();
			tipView.close();
			tipMapView.showIfEnabled();
		}
        // Saved after the switch, so the preference records the view now shown.
        Config.savePreference(this, "tripMapDefault", showingMap());
		
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.from_middle, R.anim.to_middle).replace(R.id.container, currentFragment).commit();
        final Handler handler = new Handler();
        // Posted, so the menu is rebuilt after this method returns rather than during it.
        handler.post(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	public List<TripStore> getStores() {
		return stores;
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public boolean hasNonOnlineStore() {
		return hasNonOnlineStore;
	}

	public boolean hasSelectedStore() {
		return selectedStoresCount > 0;
	}

	public int getSelectedStoresCount() {
		return selectedStoresCount;
	}

	public float getRestSavings() {
		return restSavings;
	}

	public float getSelectedTotal() {
		return selectedTotal;
	}

	public int getSelectedMatchedItems() {
		return selectedMatchedItems;
	}

	public void changeSelected(final TripStore tripStore) {
		changeSelected(tripStore, null);
	}
	
	/**
	 * displayedStoresCount lets a caller compare against the stores it actually shows; null means
	 * all stores.
	 */
	public void changeSelected(final TripStore tripStore, final Integer displayedStoresCount) {
		showSara();
		
		final Store store = tripStore.getStore();
		// The logged action is chosen from the state before the toggle below.
		if (store.isSelected(getHelper(), shoppingList)){
			logAction("trip_unselect_store");
		} else if (getSelectedStoresCount() == 0){
			logAction("trip_select_store");
		} else {
			logAction("trip_select_next_store");
		}
		store.changeSelected(getHelper(), shoppingList);

		// Purchase flags are recomputed before refresh, because refresh includes prices by their
		// purchase flag.
		Prices.updatePricesPurchase(getHelper(), shoppingList);
		refresh();
		
		hideSara();
		// When every counted store is selected (e.g. 3 shown and 3 selected), it opens the savings
		// screen.
		final int totalStores = displayedStoresCount == null ? stores.size() : displayedStoresCount;  
		if (totalStores == selectedStoresCount){
			showSavings(false);
		}
	}

	public void editStores() {
		sendEvent("account management", "my stores from trip optimizer", "android");
		FlurryAgent.logEvent("Choose Store");
		final Intent intent = new Intent(this, StoresActivity.class);
		startActivityForResult(intent, REQUEST_EDIT_STORES);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// RESULT_OK from either request reloads prices. RESULT_SWAPPED reloads with afterSwap set,
		// which opens the savings screen again when done. Any other result is ignored.
		if (resultCode == RESULT_OK){
			loadPrices(false);
		} else if (resultCode == SavingsActivity.RESULT_SWAPPED){
			loadPrices(true);
		}
	}

	
}
