/*
 * Shows one price-shopping mission as a grouped, sortable list of store prices and runs its
 * lifecycle: reserve, price updates and swaps, submit, and unreserve. onCreate resolves the
 * mission from a reservation id (saved state or intent) or a mission id. loadItemsAndPrices then
 * chains the shopping-list item loads and a prices load, and each of their callbacks ends in
 * refreshPrices, which rereads Price rows from the local database into groupMap and the counters.
 * MissionDetailAdapter flattens groupMap, collapsedGroups and the loading flag into list rows on
 * every getCount. Child screens for price updates, swaps and results report back through
 * onActivityResult, which replaces or rereads prices and sets this activity's own result code for
 * its caller.
 */
package com.weldevex.shoppingscout.ui.missions;

import static com.weldevex.shoppingscout.utils.MyAlertDialog.MyAlertDialogType.WARNING;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSRequest.SSRequestFinishListener;
import com.weldevex.shoppingscout.SSRequest.SSRequestMethod;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.MissionSubmitResponse;
import com.weldevex.shoppingscout.model.Prices;
import com.weldevex.shoppingscout.model.Prices.LoadPricesRequest;
import com.weldevex.shoppingscout.model.SwapProduct;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.Price.PriceType;
import com.weldevex.shoppingscout.model.entity.Price.PriceUpdateStatus;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.prices.CategoryView;
import com.weldevex.shoppingscout.ui.prices.PriceItemView;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.ui.swap.SwapActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.TopDialog;
import com.weldevex.shoppingscout.utils.TopDialog.ButtonType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections15.map.ListOrderedMap;

/**
 * Implements OnItemClickListener only so that taps on group rows toggle collapsing; price rows and
 * footer buttons install their own click listeners in getView.
 */
public class MissionDetailActivity extends SSActivity implements OnItemClickListener {

	/**
	 * When reservation is set, getShoppingList uses the reservation's user shopping list instead
	 * of the mission's source list. Reserving, submitting and unreserving replace or use these two
	 * fields together.
	 */
	private Mission mission;
	private MissionReservation reservation;
	
	private MissionDetailAdapter adapter = new MissionDetailAdapter();
	private ListView listView;
	private Button btnReserve;
	
	/**
	 * Keys are group names in the order they are first met in the sorted query, and each value
	 * holds its prices in query order. The adapter addresses groups and prices by index into this
	 * map.
	 */
	private ListOrderedMap<String, List<Price>> groupMap = new ListOrderedMap<String, List<Price>>();
	/**
	 * Holds group names, not indexes, so a collapsed group stays collapsed across refreshPrices
	 * and re-sorting as long as a group with the same name still exists.
	 */
	private List<String> collapsedGroups = new ArrayList<String>();
	/**
	 * Flat result of the last refreshPrices query. The submit completeness check, the skipped-item
	 * list and the total count shown in the header and the result screen all read it.
	 */
	private List<Price> prices = new ArrayList<Price>();
	
	/**
	 * True from loadItemsAndPrices until a load callback clears it. While it is true, the adapter
	 * shows only the header and a loading row.
	 */
	private boolean loadingPrices = false;
	/**
	 * Both requests are kept so that a new loadItemsAndPrices can cancel any load still in flight
	 * before it starts another.
	 */
	private LoadPricesRequest pricesRequest = null;
	private SSRequest itemsRequest = null;
	
	/**
	 * Number of prices that are updated or skipped. refreshPrices recomputes it, and the header
	 * and the result screen show it.
	 */
	private int updatedPricesCount = 0;
	private boolean doRefreshTimeInPeriod = false;
	
	/**
	 * Result codes this activity reports to its caller. Only the last setResult before finishing
	 * counts.
	 */
	public static final int RESULT_RESERVED = 1;
	public static final int RESULT_UNRESERVED = 2;
	public static final int RESULT_SUBMITTED = 3;
	public static final int RESULT_PRICEUPDATED = 4;
	
	/**
	 * Request codes for child activities, matched in onActivityResult.
	 */
	private static final int REQUEST_PRODUCT_UPDATE = 1;
	private static final int REQUEST_SWAP = 2;
	private static final int REQUEST_RESULT = 3;
	
	/**
	 * The order must match the item array in SortDialogFragment, because the dialog maps the
	 * tapped position to values()[which].
	 */
	private enum SortType {
		BRAND, 
		PRODUCT_TYPE,
		CATEGORY, 
		SUGGESTED_ORDER
	}

	private SortType sortType = SortType.SUGGESTED_ORDER;
		
	/**
	 * Row kinds built by buildRowList. HEADER is always first, and FOOTER appears only after
	 * loading has finished and the mission is reserved.
	 */
	private enum ItemType {
		HEADER,
		GROUP,
		PRICE,
		LOADING,
		FOOTER
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("The Mission");
		setContentView(R.layout.activity_mission_detail);

		try {
			// An id of 0 means no reservation was passed.
			long reservationId = getIntent().getLongExtra("reservationId", 0);
			
			// A saved id wins over the intent, so a mission reserved on this screen reopens with
			// its reservation after being recreated, even though it was launched with a mission
			// id.
			if (savedInstanceState != null)
				reservationId = savedInstanceState.getLong("reservationId");
			
			// Without a reservation the mission is looked up by missionId. If lookups fail or
			// throw, mission stays null and the branch below shows an error and finishes.
			if (reservationId > 0) {
				reservation = getHelper().getMissionReservationDao().queryForId(reservationId);
				mission = reservation.getPriceShopMission();
			} else {
				mission = getHelper().getMissionDao().queryForId(getIntent().getLongExtra("missionId", 0));
			}
		} catch (Exception e) {
			Logger.logE("Mission/reservation load error", e);
		}
		
		if (mission == null) {
			MyUtils.showInternalErrorToast();
			finish();
		} else {
			listView = (ListView) findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setOnItemClickListener(this);
			
			btnReserve = (Button) findViewById(R.id.btn_reserve);
			btnReserve.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showReserveDialog();
				}
			});
			
			// Reserve button and Sort menu item both depend on mission.isReserved(), so both are
			// set up here and again after reserving or unreserving.
			showOrHideReserveButton();
			adapter.notifyDataSetChanged();
			
			invalidateOptionsMenu();
			
			// Starts the one-minute redraw loop. It stops only when this flag is false, which
			// onDestroy sets.
			doRefreshTimeInPeriod = true;
			refreshTimeInPeriod();
			
			loadItemsAndPrices();
			
			MissionDetailTipView tipView = new MissionDetailTipView(this);
			tipView.showIfEnabled();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A tick already posted still runs once, but it sees the false flag and neither redraws
		// nor posts again.
		doRefreshTimeInPeriod = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keep the reservation so the activity can be restored with it.
		if (reservation != null)
			outState.putLong("reservationId", reservation.getId());
	}

	/**
	 * The SWAP and PRODUCT_UPDATE branches can both start a scanned or swapped replacement. The
	 * RESULT branch either closes the screen or asks to cancel. Every path that does not return
	 * ends with a reread of prices.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_SWAP) {
			if (resultCode == RESULT_OK) {
				// Returns early because handleScannedOrSwappedData already refreshes prices.
				// RESULT_SCANNED falls through and refreshes a second time.
				handleScannedOrSwappedData(data);
				return;
			} else if (resultCode == SwapActivity.RESULT_SCANNED) {
				handleScannedOrSwappedData(data);
			}
		} else if (requestCode == REQUEST_PRODUCT_UPDATE) {
			if (resultCode == RESULT_OK) {
				// Report the price update, but only for a reserved mission.
				if (data.getBooleanExtra("priceUpdated", false) && reservation != null)
					setResult(RESULT_PRICEUPDATED);
			} else if (resultCode == ProductPricePickerActivity.RESULT_SWAPPED) {
				handleScannedOrSwappedData(data);
				return;
			} else if (resultCode == SwapActivity.RESULT_SCANNED) {
				handleScannedOrSwappedData(data);
			}
		} else if (requestCode == REQUEST_RESULT) {
			// Result screen: 1 closes this screen, 2 asks to cancel the reservation.
			if (resultCode == MissionResultActivity.RESULT_BACK_TO_MISSIONS) {
				finish();
				return;
			} else if (resultCode == MissionResultActivity.RESULT_CANCEL_MISSION) {
				unreserve();
			}
		}
		
		// If mission is reserved, prices might be updated or skipped.
		// Need to refresh.
		refreshPrices();
	}
		
	/**
	 * Replaces every Price row for the returned shopping list item at the reservation's store in
	 * the current list with one new replacement price. It needs a non-null reservation and a
	 * shoppingListItemId extra. Any exception, such as a missing item or submission, shows an
	 * error toast instead.
	 */
	private void handleScannedOrSwappedData(Intent data) {
		try {
			ShoppingListItem item = getHelper().getShoppingListItemDao()
					.queryForId(data.getLongExtra("shoppingListItemId", 0));
			boolean showProductUpdate = false;
			
			// Build the replacement price from the upcProduct, swapProduct or priceSubmission Id.
			Price price = new Price();
			price.setUpcFamilyId(item.getUpcFamilyId());
			
			// Exactly one source is used, checked in this order: upcProduct JSON, then swapProduct
			// JSON, then a stored PriceSubmission found by priceSubId. Only the UPC and submission
			// paths go on to open the price picker.
			if (data.hasExtra("upcProduct")) {
				String upcProductJson = data.getStringExtra("upcProduct");
				UpcProduct upcProduct = UpcProduct.createFromJson(upcProductJson);
				
				price.updateFromUpcProduct(upcProduct);
				showProductUpdate = true;
			} else if (data.hasExtra("swapProduct")) {
				String swapProductJson = data.getStringExtra("swapProduct");
				SwapProduct swapProduct = SwapProduct.createFromJson(swapProductJson);
				price.updateFromSwapProduct(swapProduct);
			} else {
				PriceSubmission priceSub = getHelper().getPriceSubmissionDao()
						.queryForId(data.getLongExtra("priceSubId", 0));
				
				price.setPreparedPriceSubmission(priceSub);
				price.setProductName(priceSub.getProdDescription());
				price.setUpc(priceSub.getUpc());
				showProductUpdate = true;
			}
			
			price.setStore(reservation.getPriceShopMission().getRetailStore());
			price.setShoppingListItem(item);
			// purchase must be true for refreshPrices to include the row, because its query
			// filters on purchase.
			price.setInStock(false);
			price.setShoppingList(getShoppingList());
			price.setPurchase(true);
			price.setReplacement(true);
			
			// Matches old prices on store, item and shopping list, so prices for the same item in
			// other lists or stores are left alone.
			QueryBuilder<Price, Long> qb = getHelper().getPriceDao().queryBuilder();
			qb.where().eq("store_id", price.getStore().getId())
				.and()
				.eq("shoppingListItem_id", item.getId())
				.and()
				.eq("shoppingList_id", getShoppingList().getId());
			List<Price> oldPrices = qb.query();
			Category oldCategory = null;
			
			// If several old prices exist, all are deleted and the category of the last one
			// iterated is the one kept.
			for (Price oldPrice : oldPrices) {
				oldCategory = oldPrice.getCategory();
				getHelper().getPriceDao().delete(oldPrice);
			}
			
			// Assign category of the old price.
			if (price.getCategory() == null)
				price.setCategory(oldCategory);
			else {
				// Create category if it doesn't exist.
				Category category = getHelper().getCategoryDao().queryForId(price.getCategory().getCategoryId());
				
				// Creates the category only when it is missing, so an existing category row is not
				// overwritten. refreshPrices inner-joins on category, so a price without one would
				// not be listed.
				if (category == null)
					getHelper().getCategoryDao().createOrUpdate(price.getCategory());		
			}
			
			// The new price is stored before refreshPrices runs, so the reread list already
			// contains it.
			getHelper().getPriceDao().createOrUpdate(price);
			
			// Refresh the prices immediately.
			refreshPrices();
			
			// The replacement price is opened in the picker with isReplacement true. Its result
			// comes back as REQUEST_PRODUCT_UPDATE.
			if (showProductUpdate)
				showProductUpdate(price, true);
		} catch (Exception e) {
			MyUtils.showInternalErrorToast();
			Logger.logE("Error show price update from replacement", e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu ) {
		super.onCreateOptionsMenu(menu);
				
		// "Sort" menu item is only shown when the mission is reserved.
		if (mission != null && mission.isReserved()) 
			menu.add(0, 1, 0, "Sort").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean result = true;
		
		if (item.getItemId() == 1) {
			SortDialogFragment dialog = new SortDialogFragment();
			dialog.show(getSupportFragmentManager(), "sortDialog");
		} else {
			result = super.onOptionsItemSelected(item);
		}
		

		return result;
	}
	
	@SuppressLint("ValidFragment")
	public static class SortDialogFragment extends DialogFragment {
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final MissionDetailActivity activity = (MissionDetailActivity) getActivity();
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       
	        builder.setTitle("Sort")
	                .setItems(new String[] {"Brand", "Product Type", "Category", "Suggested Order"}, 
	                		new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// which is the tapped index in the item array and picks the enum
	                    	// constant by ordinal. For example, tapping "Category" at index 2
	                    	// gives CATEGORY, and refreshPrices then re-sorts and regroups.
	                    	activity.sortType = SortType.values()[which];
	                    	activity.refreshPrices();
	                   }
	                });
	        
	        builder.setNegativeButton("Cancel", null);
	             
	        return builder.create();
	    }
	}
	
	/**
	 * Rows are a flattened view of groupMap. Each ListRow stores indexes rather than objects, so
	 * prices are looked up from groupMap at the moment a row is drawn.
	 */
	private class MissionDetailAdapter extends BaseAdapter {
		
		private List<ListRow> rowList = new ArrayList<ListRow>();
		
		/**
		 * Example: two groups, the first collapsed with 3 prices and the second open with 2, on a
		 * reserved mission, give HEADER, GROUP(0), GROUP(1), PRICE(1,0), PRICE(1,1), FOOTER, which
		 * is 6 rows.
		 */
		private void buildRowList() {
			rowList.clear();
			
			rowList.add(new ListRow(ItemType.HEADER, null, null));
			
			if (loadingPrices) { 
				rowList.add(new ListRow(ItemType.LOADING, null, null));
			} else {
				for (int index = 0; index < groupMap.size(); index++) {
					rowList.add(new ListRow(ItemType.GROUP, index, null));
					
					// With an int argument this calls ListOrderedMap.get(int), which returns the
					// key at that position, so the key is the group name checked against
					// collapsedGroups.
					if (!collapsedGroups.contains(groupMap.get(index)))
						for (int priceIndex = 0; priceIndex < groupMap.getValue(index).size(); priceIndex++)
							rowList.add(new ListRow(ItemType.PRICE, index, priceIndex));
				}	
				
				// Show mission footer only if mission is reserved.
				if (mission.isReserved())
					rowList.add(new ListRow(ItemType.FOOTER, null, null));
			}
		}
		
		/**
		 * groupIndex and priceIndex stay null for row kinds that do not use them.
		 */
		public class ListRow {
			public ItemType itemType;
			public Integer groupIndex;
			public Integer priceIndex;
			
			public ListRow(ItemType itemType, Integer groupIndex, Integer priceIndex) {
				this.itemType = itemType;
				this.groupIndex = groupIndex;
				this.priceIndex = priceIndex;
			}
		}
		
		private ItemType getItemType(int position) {
			return rowList.get(position).itemType;
		}
		
		/**
		 * Use only for GROUP or PRICE rows. Other rows hold null, and unboxing null to int throws.
		 */
		private int getGroupIndex(int position) {
			return rowList.get(position).groupIndex;
		}
		
		private int getPriceIndex(int position) {
			return rowList.get(position).priceIndex;
		}
		
		private Price getPriceByPosition(int position) {
			int groupIndex = getGroupIndex(position);
			
			return groupMap.getValue(groupIndex).get(getPriceIndex(position));
		}
		
		private String getGroupByPosition(int position) {
			return groupMap.get(getGroupIndex(position));
		}
		
		/**
		 * Rebuilding here means every notifyDataSetChanged produces rows from the current loading
		 * state, groups and collapsed set. getView and onItemClick rely on the rowList from the
		 * latest getCount.
		 */
		@Override
		public int getCount() {
			buildRowList();
			return rowList.size();
		}

		/**
		 * Returns no item object. Callers resolve rows through the index helpers instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// GROUP and PRICE rows reuse convertView when it has a matching class. LOADING, HEADER
			// and FOOTER rows are always built new.
			View view = null;
			ItemType itemType = getItemType(position);

			switch (itemType) {
				case GROUP:
					CategoryView categoryView;
					
					if (convertView instanceof CategoryView)
						categoryView =  (CategoryView) convertView;
					else
						categoryView = new CategoryView(MissionDetailActivity.this);
					
					String groupKey = getGroupByPosition(position);
					
					categoryView.setTitle(groupKey);
					categoryView.setCollapsed(collapsedGroups.contains(groupKey));
					
					view = categoryView;
					
					break;
					
				case PRICE:
					MissionPriceItemView priceItemView;
					
					if (convertView instanceof PriceItemView)
						priceItemView = (MissionPriceItemView)convertView;
					else
						priceItemView = new MissionPriceItemView(MissionDetailActivity.this);
					
					final Price price = getPriceByPosition(position);
					
					// When the mission is reserved, rows become editable and show submitted,
					// needs-fix and skipped states from reservation. Otherwise they are disabled
					// with no update listener.
					if (price != null) {
						priceItemView.setPrice(price);
						
						// Set disabled state when mission is not reserved...
						if (mission.isReserved()) {
							priceItemView.setDisabled(false);
							priceItemView.setMissionSubmitted(reservation.isSubmitted());
							// Mark prices that need to be fixed.
							priceItemView.setNeedsFix(reservation.priceNeedsFix(price));
							priceItemView.setSkipped(price.isSkipped());
							
							priceItemView.setUpdatePriceClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showProductUpdate(price, false);
								}
							});
						} else {
							priceItemView.setDisabled(true);
							priceItemView.setUpdatePriceClickListener(null);
						}

						// Configure the price after all disabled/enabled settings are set.
						priceItemView.configure();
						
						// Set on both branches, but the reserved check runs at tap time, so a row
						// drawn before unreserving cannot open swaps afterwards.
						priceItemView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only show swaps when mission is reserved.
								if (mission.isReserved())
									showSwaps(price);
							}
						});
					}
					
					view = priceItemView;
					
					break;
				
				case LOADING:
					// Fixed height of 100 dp, converted to pixels for this device.
					LoadingView loadingView = new LoadingView(MissionDetailActivity.this, false, "Loading...");
					loadingView.setLayoutParams(
							new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT, 
									MyUtils.dpToPx(MissionDetailActivity.this, 100)));
					
					view = loadingView;
					
					break;
					
				case HEADER:
					// Built new on each call with current counts and loading state, so each
					// notifyDataSetChanged, including the one-minute loop, redraws it.
					MissionHeaderView headerView = new MissionHeaderView(MissionDetailActivity.this);
					headerView.setMission(mission);
					headerView.setReservation(reservation);
					headerView.setItemsCheckedCount(updatedPricesCount);
					headerView.setItemsTotalCount(prices.size());
					headerView.setInProgress(loadingPrices);
					headerView.configure();
					
					view = headerView;
					
					break;
					
				case FOOTER:
					view = getLayoutInflater().inflate(R.layout.item_mission_footer, null);
					
					Button btnUnreserve = (Button) view.findViewById(R.id.btn_unreserve);
					// ORs the underline flag into the existing paint flags so the other flags are
					// kept.
					btnUnreserve.setPaintFlags(btnUnreserve.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					btnUnreserve.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							unreserve();
						}
					});
					
					Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
					btnSubmit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							submit();
						}
					});
					
					break;
			}
	
			return view;
		}
	}
	
	private void showOrHideReserveButton() {
		if (mission.isReserved())
			btnReserve.setVisibility(View.GONE);
		else
			btnReserve.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Order: network check, progress dialog, refresh of the local reservations, local limit check,
	 * then the reserve request. The progress dialog is hidden on each path that ends the flow.
	 */
	private void reserve() {
		if (Config.checkNetworkAvailable(this, 
				"You must connect to the internet in order to reserve your mission.")) {
			
			MyProgressDialog.show(MissionDetailActivity.this, "Reserving...");
			
			// Load reservations prior to reserving this mission
			// and check is user have too much reserved missions.
			MissionReservation.loadReservations(this, new SSFinishListener() {
				@Override
				public void onFinish(boolean result, String errorMessage) {
					try {
						QueryBuilder<MissionReservation, Long> qb = getHelper()
								.getMissionReservationDao().queryBuilder();
						
						// Counts reservations with submitCount under 5 and qaStatus not REVOKED.
						// With 10 such rows, for example, reserving is refused. The count runs
						// even when loadReservations reports failure. If counting throws, the
						// error is only logged and the request still goes out.
						qb.where().lt("submitCount", 5).and().not().eq("qaStatus", "REVOKED");
						
						if (qb.countOf() >= 10) {
							MyProgressDialog.hide();
							MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING,
									"Uh Oh!", "You have too much reserved missions. Please finish some mission before reserving another.");

							return;
						}
					} catch (Exception e) {
						Logger.logE("Error reserving mission", e);
					}
				
					// Parameters go on the URI even though the method is POST.
					SSRequest req = new SSRequest("/v2/priceShopMissions/reserve", SSRequestMethod.POST);
					
					req.setPostParamsToUri(true);
					req.addParam("userId", User.getLoggedUser().getId());
					req.addParam("missionId", mission.getId());
					req.setObjectTypeReference(new TypeReference<MissionReservation>() {});
					req.setFinishMainListener(new SSRequestFinishListener() {
						@Override
						public void onFinish(SSRequest req, String responseString, Object responseObject) {
							MyProgressDialog.hide();
							
							if (req.isOk()) {
								reservation = (MissionReservation)responseObject;
								// Save the reservation locally.
								reservation.initAndSave(getHelper());
								
								// The mission is taken from the reservation so that isReserved()
								// reflects the new state for the button, menu and rows.
								mission = reservation.getPriceShopMission();
								
								setResult(RESULT_RESERVED);
								
								// Reloads because getShoppingList now returns the reservation's
								// user list.
								loadItemsAndPrices();
								
								invalidateOptionsMenu();
								showOrHideReserveButton();
							} else {
								MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, "Error", 
										req.getErrorMessage());
							}
						}
					});
					
					req.exec();
				}
			});
		}
	}
	
	private void showReserveDialog() {
		if (!Config.checkNetworkAvailable(this, "You must connect to the internet in order to reserve your mission."))
			return;
		
		// A plain Dialog with a custom layout. Close only dismisses it, and the reserve button
		// dismisses it before reserve runs its own network check.
		final Dialog dialog = new Dialog(MissionDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mission_reserve);

        dialog.setCancelable(true);
        
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        // This local button shadows the activity's btnReserve field and belongs to the dialog
        // layout.
        Button btnReserve = (Button) dialog.findViewById(R.id.btn_reserve);
        btnReserve.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				reserve();
			}
		});

        dialog.show();
	}

	/**
	 * Asks a user to unreserve the mission.
	 */
	private void unreserve() {
		// Only "Yes" continues to doUnreserve. "No" passes a null listener and just closes.
		MyAlertDialog.showDialog(this, WARNING, "Cancel", 
				"Are you sure you want to cancel this mission? Anyone will be able to reserve it.",
				"Yes", "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doUnreserve();
					}
			}, null);
	}
	
	/**
	 * Unreserves the mission and finishes with RESULT_UNRESERVED.
	 */
	private void doUnreserve() {
		// Uses checkNetwork, so the wifi-only upload preference applies here, unlike reserve.
		if (checkNetwork("You must connect to the internet in order to cancel reservation.")) {
			MyProgressDialog.show(MissionDetailActivity.this, "Cancelling reservation...");
			
			SSRequest req = new SSRequest("/v2/priceShopMissions/unreserve", SSRequestMethod.POST);
			
			req.setPostParamsToUri(true);
			req.addParam("priceShopUserMissionId", reservation.getId());
			req.setFinishMainListener(new SSRequestFinishListener() {
				@Override
				public void onFinish(SSRequest req, String responseString, Object responseObject) {
					MyProgressDialog.hide();
					
					if (req.isOk()) {
						// Runs before finish, so the button and menu match the unreserved state
						// only if the activity is still visible.
						showOrHideReserveButton();
						invalidateOptionsMenu();
					
						setResult(RESULT_UNRESERVED);
						finish();
					} else {
						MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, "Error", 
								req.getErrorMessage());
					}
				}
			});
			
			req.exec();
		}
	}
	
	/**
	 * Submits mission prices at the backend.
	 */
	private void submit() {
		// There is still some prices waiting to be updated or skipped,
		// warn the user.
		boolean completed = true;
		
		// Any price that is neither updated nor skipped blocks submitting. An empty list counts as
		// complete.
		for (Price price : prices) {
			if (!price.isUpdated() && !price.isSkipped()) {
				completed = false;
				break;
			}
		}
		
		if (!completed) {
			MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, 
					"Complete Your Mission", "Tap the price to update each product before submitting.");
		} else if (reservation.getSubmitCount() >= 5) {
			showFailDialog();
		} else {
			if (checkNetwork("You must connect to the internet in order to submit your mission.")) {
				MyProgressDialog.show(MissionDetailActivity.this, "Submitting...");
				
				// The listener ignores the upload result, so the mission submit goes out even when
				// the price upload fails. A null return means nothing was queued, so the submit is
				// sent directly.
				SSRequest priceSubmitReq = PriceSubmission.sendUnsubmitted(getApplicationContext(), 
						reservation.getId(), new SSFinishListener() {
					@Override
					public void onFinish(boolean result, String errorMessage) {
						sendMissionSubmitRequest();
					}
				});
				
				// If there are no prices to be sent, just issue mission/submit request.
				if (priceSubmitReq == null)
					sendMissionSubmitRequest();
			}
		}
	}
	
	/**
	 * Sends mission/submit request to the backend.
	 */
	private void sendMissionSubmitRequest() {
		// The reservation id goes both in the path and as a parameter.
		SSRequest req = new SSRequest(String.format("/v2/priceShopMissions/submit/%d", reservation.getId()), 
				SSRequestMethod.GET);
		
		req.setPostParamsToUri(true);
		req.addParam("priceShopUserMissionId", reservation.getId());
		
		// Comma-separated shopping list item ids of skipped prices. For example, items 12 and 40
		// skipped give "12,40". The parameter is omitted when nothing is skipped.
		String skippedString = "";
		
		for (Price price : prices) {
			if (price.isSkipped()) {
				if (skippedString.length() > 0)
					skippedString += ",";
				
				skippedString += Long.toString(price.getShoppingListItem().getId());
			}
		}
		
		if (skippedString.length() > 0)
			req.addParam("shoppingListIdsToSkip", skippedString);
		
		req.setObjectTypeReference(new TypeReference<MissionSubmitResponse>() {});
		
		// When the call succeeds, reset the update status of prices that need a fix.
		req.setFinishBackgroundListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest req, String responseString, Object responseObject) {
				if (req.isOk()) {
					SSDatabaseHelper helper = OpenHelperManager.getHelper(
							MissionDetailActivity.this, SSDatabaseHelper.class);
					
					try {
						MissionSubmitResponse response = (MissionSubmitResponse) responseObject;
						
						for (Price price : prices) {
							if (response.getPriceShopUserMission().priceNeedsFix(price)) {
								// All three price types are reset so the row no longer carries an
								// earlier update status for any of them.
								price.setUpdateStatus(PriceType.REGULAR, PriceUpdateStatus.NONE);
								price.setUpdateStatus(PriceType.LOYALTY, PriceUpdateStatus.NONE);
								price.setUpdateStatus(PriceType.PROMO, PriceUpdateStatus.NONE);
								
								helper.getPriceDao().update(price);
							}
						}
					} catch (Exception e) {
						Logger.logE("Error update prices status after mission submit", e);
					} finally {
						OpenHelperManager.releaseHelper();
					}
				}
			}
		});
		
		req.setFinishMainListener(new SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest req, String responseString, Object responseObject) {
				MyProgressDialog.hide();
				
				if (req.isOk()) {
					MissionSubmitResponse response = (MissionSubmitResponse) responseObject;
					
					// The returned reservation is saved locally and replaces both fields, so the
					// rows pick up the new submitted and needs-fix states on the next draw.
					reservation = response.getPriceShopUserMission();
					reservation.initAndSave(getHelper());
					
					mission = reservation.getPriceShopMission();
					
					setResult(RESULT_SUBMITTED);
					adapter.notifyDataSetChanged();
					
					// When the mission passes, log the action and remember
					// that the user has submitted a mission.
					if ("PASS".equals(reservation.getQaStatus())) {
						logAction(reservation.getPriceShopMission().getIncentiveId());
						
						Config.savePreference(MissionDetailActivity.this, "missionsSubmitted", true);
					}
					
					// Show result.
					showResult(response.getCredibilityScore());
				} else {
					MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, "Error", 
							req.getErrorMessage());
				}
			}
		});
		
		req.setLogEnabled(true);
		req.exec();
	}
	
	/**
	 * Returns true only when uploading may proceed. With wifi-only uploads on, it requires wifi
	 * and otherwise shows its own message. With it off, it defers to Config.checkNetworkAvailable
	 * with the given message.
	 */
	private boolean checkNetwork(String errorMessage) {
		boolean result = false;
		
		// Check is WIFI-only database upload is enabled,
		// and if set, show an Internet connection error if it is not connected.
		if (Config.getPreferences(this).getBoolean("wifiOnlyUploads", false)) {
			if (!MyUtils.isWifiAvailable(this))
				MyAlertDialog.showMessage(this, WARNING,
						"Uh Oh!", "You aren't connected to the Internet. Turn off WIFI Only Mode at the top of this screen or connect to wi-fi");
			else 
				result = true;
		} else {
			result = Config.checkNetworkAvailable(this, errorMessage);
		}
		
		return result;
	}
	
	/**
	 * The only button finishes the activity, so the user leaves the mission after the attempt
	 * limit is reached.
	 */
	private void showFailDialog() {
		TopDialog topDialog = new TopDialog(this);
		
		topDialog.setTitle("Submission Failed");
		topDialog.setText("Thanks for your efforts. Unfortunately, your submission was not approved and you've exceeded the number of attempts. If you think this is in error, please contact support@mail.example.");
		topDialog.addButton("OK", ButtonType.DEFAULT, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		topDialog.show();
	}
	
	/**
	 * Shows mission result.
	 */
	private void showResult(float credibilityScore) {
		Intent intent = new Intent(this, MissionResultActivity.class);
		intent.putExtra("reservationId", reservation.getId());
		intent.putExtra("updatedPricesCount", updatedPricesCount);
		intent.putExtra("totalPricesCount", prices.size());
		intent.putExtra("credibilityScore", credibilityScore);

		startActivityForResult(intent, REQUEST_RESULT);
	}
	
	/**
	 * Offline, only local data is shown. Online, it shows the loading row first, cancels loads
	 * still in flight, then starts the chain: source items, reservation items if reserved, then
	 * prices.
	 */
	private void loadItemsAndPrices() {
		if (!MyUtils.isNetworkAvailable(this)) { 
			refreshPrices();
			return;
		}
		
		loadingPrices = true;
		adapter.notifyDataSetChanged();
		
		if (itemsRequest != null)
			itemsRequest.cancel();
		
		if (pricesRequest != null)
			pricesRequest.cancel();
		
		// Get items and download from backend if needed.
		loadSourceItems();
	}

	/**
	 * Load items from the source shopping list.
	 */
	private void loadSourceItems() {
		// Source items load first in every online chain. On failure, loading ends, local data is
		// shown and the error message is displayed.
		itemsRequest = mission.getSourceShoppingList()
				.loadItems(this, getHelper(), new SSFinishListener() {
					@Override
					public void onFinish(boolean result, String errorMessage) {
						if (!result) {
							loadingPrices = false;
							refreshPrices();
							
							MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, 
									"Error", errorMessage);	
						} else {
							// If there is a reservation for this mission,
							// we need to build reservation items.
							if (reservation != null)
								loadReservationItems();
							else
								loadPrices();
						}
					}
				});
	}
	
	/**
	 * Load items from the reservation shopping list.
	 */
	private void loadReservationItems() {
		// Runs only after the source list loaded and only when a reservation exists. Failure
		// handling matches loadSourceItems.
		itemsRequest = reservation.getUserMissionShoppingList()
				.loadItems(this, getHelper(), new SSFinishListener() {
					@Override
					public void onFinish(boolean result, String errorMessage) {
						if (!result) {
							loadingPrices = false;
							refreshPrices();
							
							MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, 
									"Error", errorMessage);	
						} else {
							loadPrices();
						}
					}
				});
	}
	
	/**
	 * Performs a loadPrices request.
	 */
	private void loadPrices() {
		// Loads prices for getShoppingList at the mission's store, so a reserved mission uses its
		// user list.
		pricesRequest = Prices.loadPrices(getHelper(), this, getShoppingList(), 
				mission.getRetailStore(), true, new SSFinishListener() {
			@Override
			public void onFinish(boolean result, String errorMessage) {
				loadingPrices = false;
				
				if (!result) {
					MyAlertDialog.showMessage(MissionDetailActivity.this, WARNING, 
							"Error", errorMessage);
				}
				
				// Always refresh, even when loading failed.
				refreshPrices();
			}
		});
	}
	
	/**
	 * A reservation's user list takes precedence over the mission's source list.
	 */
	private ShoppingList getShoppingList() {
		return reservation != null ? reservation.getUserMissionShoppingList() : 
			mission.getSourceShoppingList();
	}
	
	/**
	 * Refresh prices from the database & rebuild the groups.
	 */
	private void refreshPrices() {
		try {
			QueryBuilder<Price, Long> pb = getHelper().getPriceDao().queryBuilder();
			pb.where().eq("shoppingList_id", getShoppingList().getId())
				.and().eq("purchase", true);
		
			QueryBuilder<Category, Long> cb = getHelper().getCategoryDao().queryBuilder();
			pb.join(cb); // Inner join between price and category. 
			
			// Null brand, type or category names are replaced by 'zzz' in the sort, which places
			// them after most names. Ties are broken by product name.
			switch (sortType) {
				case BRAND:
					pb.orderByRaw("IFNULL(price.primaryBrand, 'zzz'), price.productName");
					break;
				case PRODUCT_TYPE:
					pb.orderByRaw("IFNULL(price.productType, 'zzz'), price.productName");
					break;
				case CATEGORY:
					pb.orderByRaw("IFNULL(category.categoryName, 'zzz'), price.productName");
					break;
				case SUGGESTED_ORDER:
				default:
					// Suggested order sorts by display order, then category id, then product name.
					pb.orderByRaw("price.displayOrder, category.categoryId, price.productName");
					break;
			}
			
			prices = pb.query(); 
		
			groupMap.clear();
			updatedPricesCount = 0;
			
			for (Price price : prices) {
				// Refreshes the foreign category, item and store objects so fields beyond their
				// ids, such as the category name used as a key below, are filled in.
				getHelper().getCategoryDao().refresh(price.getCategory());
				getHelper().getShoppingListItemDao().refresh(price.getShoppingListItem());
				getHelper().getStoreDao().refresh(price.getStore());
				
				String key = null;
				
				// The group key follows the sort. CATEGORY and SUGGESTED_ORDER both group by
				// category name, so under suggested order non-adjacent prices share a group. For
				// example, rows A (Dairy), B (Bakery), C (Dairy) give groups Dairy [A, C] and
				// Bakery [B].
				switch (sortType) {
					case BRAND:
						key = price.getPrimaryBrand();
						break;
					case PRODUCT_TYPE:
						key = price.getProductType();
						break;
					case CATEGORY:
						key = price.getCategory().getCategoryName();
						break;
					case SUGGESTED_ORDER:
					default:
						key = price.getCategory().getCategoryName();
						break;
				}
				
				// Prices with no key are grouped together under an empty name.
				if (key == null)
					key = "";
				
				List<Price> groupPrices = groupMap.get(key);
				
				if (groupPrices == null) {
					groupPrices = new ArrayList<Price>();
					groupMap.put(key, groupPrices);
				}
				
				groupPrices.add(price);
				
				// Skipped prices count as checked, the same rule submit uses for completeness.
				if (price.isUpdated() || price.isSkipped())
					updatedPricesCount++;
			}
		} catch (Exception e) {
			Logger.logE("Error refresh prices", e);
		}
		
		// Notifies even after an error, so the list at least leaves its loading state.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only group rows react here, by toggling their name in collapsedGroups. The next getCount
		// then hides or shows their price rows.
		switch (adapter.getItemType(position)) {
			case GROUP:
				String groupName = adapter.getGroupByPosition(position);
				
				if (collapsedGroups.contains(groupName))
					collapsedGroups.remove(groupName);
				else
					collapsedGroups.add(groupName);
				
				adapter.notifyDataSetChanged();
				
				break;
		}
	}
	
	/**
	 * Starts product update picker activity.
	 * @param isReplacement When true, the product update is 
	 * 		for a replacement price.
	 */
	private void showProductUpdate(Price price, boolean isReplacement) {
		Intent intent = new Intent(this, ProductPricePickerActivity.class);
		intent.putExtra("priceId", price.getPriceId());
		intent.putExtra("reservationId", reservation.getId());
		intent.putExtra("isReplacement", isReplacement);
		startActivityForResult(intent, REQUEST_PRODUCT_UPDATE);
	}
	
	// Show swaps for some product.
	private void showSwaps(Price price) {
		// Passes the price, item, UPC family and reservation ids. The result comes back as
		// REQUEST_SWAP and is handled by handleScannedOrSwappedData.
		Intent intent = SwapActivity.createStartIntent(this, price.getPriceId(), price.getShoppingListItem().getId(), 
				price.getUpcFamilyId(), reservation.getId(), false, true, false);
		
		startActivityForResult(intent, REQUEST_SWAP);
	}
	
	/**
	 * Each call posts one runnable 60,000 ms later, and the runnable calls this method again. This
	 * keeps one pending tick per loop until the flag turns false. onCreate starts the loop once.
	 */
	private void refreshTimeInPeriod() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (doRefreshTimeInPeriod) {
					adapter.notifyDataSetChanged();
					refreshTimeInPeriod();
				}
			}
		}, 1000 * 60);
	}
}
