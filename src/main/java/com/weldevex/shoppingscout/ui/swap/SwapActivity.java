/*
 * Lets the user replace one shopping list item with another product. It searches the server for
 * alternatives, lists them sorted, and saves either the chosen product or a changed set of
 * excluded products back to the item with a PUT. onCreate loads the item, its price and any
 * reservation from the local database, builds the header and calls loadSwaps. The search result
 * fills products, which SwapAdapter renders with an optional SKIP row after them, while
 * excludedUpcFamilyIds and excludedChanged track swipe exclusions until close() or a swap saves
 * them. When a search comes back empty, the swap type falls back from TRIP to MY to ALL, and the
 * caller learns the outcome through the result code set before finish().
 */
package com.weldevex.shoppingscout.ui.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.SwapProduct;
import com.weldevex.shoppingscout.model.SwapResult;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.prices.NotFoundItemView;
import com.weldevex.shoppingscout.ui.prices.PriceItemView;
import com.weldevex.shoppingscout.ui.prices.ProductDetailView;
import com.weldevex.shoppingscout.ui.prices.ProductPricePickerActivity;
import com.weldevex.shoppingscout.ui.scanner.ScannerActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyProgressDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SwapActivity extends SSActivity {

	/**
	 * The filter screen's result carries a new swap type, which triggers a fresh search in
	 * onActivityResult.
	 */
	private static final int REQUEST_FILTERS = 1;

	private static final int REQUEST_SCANNER = 2;

	private static final int REQUEST_PRODUCT_UPDATE = 3;

	/**
	 * Custom result codes for the caller. The values 10, 11 and 12 stay clear of the platform's
	 * RESULT_OK (-1) and RESULT_CANCELED (0), which saveProduct also returns.
	 */
	public static final int RESULT_EDIT_STORES = 10;

	public static final int RESULT_SKIP = 11;

	public static final int RESULT_SCANNED = 12;

	/**
	 * Packs every extra that onCreate and the filter button read. onCreate treats a price id with
	 * no row as a not-found item and a reservation id with no row as normal, non-mission mode.
	 */
	public static Intent createStartIntent(Context aContext, long priceId, long shoppingListItemId, long upcFamilyId,
	        long reservationId, boolean showSkipButton, boolean found, boolean considerAllOnlineStores) {
		Intent intent = new Intent(aContext, SwapActivity.class);
		intent.putExtra("priceId", priceId);
		intent.putExtra("shoppingListItemId", shoppingListItemId);
		intent.putExtra("upcFamilyId", upcFamilyId);
		intent.putExtra("reservationId", reservationId);
		intent.putExtra("showSkipButton", showSkipButton);
		intent.putExtra("found", found);
		intent.putExtra("considerAllOnlineStores", considerAllOnlineStores);
		return intent;
	}

	private SwapAdapter adapter = new SwapAdapter();

	/**
	 * Search results shown in the list, minus the selected UPC family. The adapter reads this list
	 * directly, so changes are followed by sortProducts, which notifies it.
	 */
	private List<SwapProduct> products = new ArrayList<SwapProduct>();

	private SwipeListView listView;

	/**
	 * The latest search request, replaced on each loadSwaps and closed in onDestroy.
	 */
	private SSRequest request;

	private SSRequest saveRequest;

	/**
	 * Product whose back view was tapped. It is held until the swipe list reports the row closed,
	 * then moved into the exclusions.
	 */
	private SwapProduct productToRemove = null;

	/**
	 * UPC family ids the user excluded. They are seeded from the item's UPC_FAMILY_ID_EXCLUSION
	 * values or from the saved state, and saveProduct sends all of them.
	 */
	private List<Long> excludedUpcFamilyIds = new ArrayList<Long>();

	/**
	 * Set on any add to or removal from the exclusions. It makes close() save them instead of just
	 * finishing.
	 */
	private boolean excludedChanged = false;

	private Button btnFilter;

	private Button btnSort;

	private LinearLayout layoutScan;

	private ProductDetailView productView;

	private View emptyView;

	private View layoutList;

	private View layoutSwap;

	private boolean showSkipButton;

	private ShoppingListItem shoppingListItem;

	/**
	 * Last swap type whose search returned products. handleProductsSize jumps back to it instead
	 * of stepping further down the fallback chain.
	 */
	private SwapType lastSwapTypeWithProducts = null;

	/**
	 * Decides which stores loadSwaps searches. Its ordinal is passed to the filter screen and kept
	 * in the saved state.
	 */
	private SwapType swapType = SwapType.TRIP;

	private SortType sortType = SortType.SAVINGS_PERC;

	private Price price;

	/**
	 * UPC family the item currently uses. It is highlighted in the list, dropped from search
	 * results and written as the UPC_FAMILY_ID value on save.
	 */
	private long selectedUpcFamilyId;

	/**
	 * Non-null means mission mode: a MISSION_STORE search, no filter button, UPCs shown, and no
	 * favoriting or selecting of stores on swap.
	 */
	private MissionReservation reservation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Select New Product");

		setContentView(R.layout.activity_swap);

		layoutSwap = findViewById(R.id.layout_swap);

		listView = (SwipeListView) findViewById(R.id.listview);

		listView.setAdapter(adapter);
		// The left swipe offset scales with the device: on a 720px-wide screen at density 2, 720 -
		// 200 = 520px.
		listView.setOffsetLeft(MyUtils.getScreenWidth(this) - MyUtils.dpToPx(this, 100));
		listView.setItemsCanFocus(true);

		listView.setSwipeListViewListener(createSwapListener());

		btnFilter = (Button) findViewById(R.id.btn_filter);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logAction("item_filter");
				Intent intent = new Intent(SwapActivity.this, SwapFilterActivity.class);
				// The ordinal comes back in onActivityResult and is turned into a type with
				// SwapType.values(), so the enum's order carries meaning.
				intent.putExtra("selectedSwapType", swapType.ordinal());
				intent.putExtra("shoppingListItemId", shoppingListItem.getId());
				intent.putExtra("considerAllOnlineStores",
				        getIntent().getBooleanExtra("considerAllOnlineStores", false));
				startActivityForResult(intent, REQUEST_FILTERS);
			}
		});

		btnSort = (Button) findViewById(R.id.btn_sort);
		btnSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SortDialogFragment sortDialog = new SortDialogFragment();
				sortDialog.show(getSupportFragmentManager(), "sortDialog");
			}
		});

		showSkipButton = getIntent().getBooleanExtra("showSkipButton", false);

		try {
			// A missing item throws, so the catch below shows a toast and finishes; without the
			// item there is nothing to swap.
			shoppingListItem = getHelper().getShoppingListItemDao().queryForId(
			        getIntent().getLongExtra("shoppingListItemId", 0));
			if (shoppingListItem == null) {
				throw new Exception("Shopping list item not found!");
			} else if (shoppingListItem.getSourceShoppingListItem() != null) {
				// The source item is refreshed so that loadSwaps can read its values in mission
				// mode.
				getHelper().getShoppingListItemDao().refresh(shoppingListItem.getSourceShoppingListItem());
			}

			price = getHelper().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));

			selectedUpcFamilyId = getIntent().getLongExtra("upcFamilyId", 0);

			reservation = getHelper().getMissionReservationDao().queryForId(
			        getIntent().getLongExtra("reservationId", 0));

			// On restore the exclusions come from the bundle rather than from the item's values,
			// because exclusions made before rotation exist only in memory until saved.
			if (savedInstanceState != null) {
				long[] ids = savedInstanceState.getLongArray("excludedUpcFamilyIds");

				for (int i = 0; i < ids.length; i++) {
					excludedUpcFamilyIds.add(ids[i]);
				}
				excludedChanged = savedInstanceState.getBoolean("excludedChanged", false);
				swapType = SwapType.values()[savedInstanceState.getInt("selectedSwapType")];
				// Mission mode keeps the filter hidden after a restore too.
				if (reservation != null) {
					btnFilter.setVisibility(View.GONE);
				}
			} else {

				// On a first start, the exclusions already stored on the item are the starting
				// set.
				for (ShoppingListItemValue value : shoppingListItem.getValues()) {
					if ("UPC_FAMILY_ID_EXCLUSION".equals(value.getFilterType())) {
						excludedUpcFamilyIds.add(value.getIdValue());
					}
				}

				// Mission mode takes precedence over the found flag. Otherwise a found item
				// searches TRIP (stores tied to the shopping list) and a not-found item searches
				// MY (stores with no list given).
				if (reservation != null) {
					swapType = SwapType.MISSION_STORE;
					btnFilter.setVisibility(View.GONE);
				} else if (getIntent().getBooleanExtra("found", true)) {
					swapType = SwapType.TRIP;
				} else {
					swapType = SwapType.MY;
				}
			}

			layoutScan = (LinearLayout) findViewById(R.id.layout_scan);
			layoutScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showScanner();
				}
			});

			final RelativeLayout layoutHeader = (RelativeLayout) findViewById(R.id.layout_header);

			// With a price, the header shows the price and a draggable product detail panel. Every
			// update listener and the HeaderTouchListener are attached only in this branch.
			if (price != null) {
				productView = (ProductDetailView) findViewById(R.id.layout_view);
				productView.setPrice(price);
				productView.setHelper(getHelper());
				productView.setShowUpc(reservation != null);
				productView.configure();
				productView.setUpdateClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProductUpdate();
					}
				});

				PriceItemView priceView = new PriceItemView(this);
				priceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT));
				priceView.setType(PriceItemView.PriceViewType.SWAP_HEADER);
				priceView.setPrice(price);
				priceView.configure();
				priceView.setEnabled(false);
				priceView.setUpdatePriceClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProductUpdate();
					}
				});

				layoutHeader.addView(priceView);

				// A transparent 100dp button laid over the header catches taps and drags for the
				// detail panel. Its "down" tag makes a quick tap open the panel.
				Button btnDetail = new Button(this);
				btnDetail.setBackgroundColor(Color.TRANSPARENT);
				btnDetail.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				        MyUtils.dpToPx(this, 100)));
				layoutHeader.addView(btnDetail);

				HeaderTouchListener touchListener = new HeaderTouchListener();
				View arrowDown = findViewById(R.id.layout_arrow_down);
				arrowDown.setOnTouchListener(touchListener);
				arrowDown.setTag("down");

				btnDetail.setOnTouchListener(touchListener);
				btnDetail.setTag("down");

				// The "up" tag makes a quick tap on this arrow close the panel.
				View arrowUp = findViewById(R.id.layout_arrow_up);
				arrowUp.setOnTouchListener(touchListener);
				arrowUp.setTag("up");

			} else {
				// Without a price the header shows the not-found item view, and scanning is
				// hidden.
				NotFoundItemView itemView = new NotFoundItemView(this);
				itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT));
				itemView.setType(NotFoundItemView.NotFoundItemViewType.SWAP_HEADER);
				itemView.setItem(shoppingListItem);
				itemView.configure();

				layoutHeader.addView(itemView);

				layoutScan.setVisibility(View.GONE);
			}

			layoutList = findViewById(R.id.layout_list);
			emptyView = findViewById(R.id.empty);
			// This runs before the first load, so the empty view is visible while the list is
			// still empty.
			showOrHideEmptyView();

			loadSwaps();
		} catch (Exception e) {
			Logger.logE("Error loading shoppingListItem!", e);
			Toast.makeText(getApplicationContext(), "Error loading swap products!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Reached only when setup succeeded, because the catch returns.
		new SwapTipView(this).showIfEnabled();
	}

	/**
	 * The scanner shows UPCs only in mission mode. Its RESULT_OK is passed on to the caller as
	 * RESULT_SCANNED.
	 */
	private void showScanner() {
		Intent intent = new Intent(this, ScannerActivity.class);
		intent.putExtra("fromSwap", true);
		intent.putExtra("showUpc", reservation != null);

		startActivityForResult(intent, REQUEST_SCANNER);
	}

	/**
	 * Opens the price picker for the header price. It is reachable only when price is non-null.
	 */
	private void showProductUpdate() {
		Intent intent = new Intent(this, ProductPricePickerActivity.class);
		intent.putExtra("priceId", price.getPriceId());

		startActivityForResult(intent, REQUEST_PRODUCT_UPDATE);
	}

	/**
	 * Animates layoutSwap's top margin from its current value to aValue over 300 ms, applying each
	 * frame through setSwapLayoutTopMargin. This margin is what slides the list over or off the
	 * product detail.
	 */
	private void animateSwapLayoutTopMargin(int aValue) {
		ValueAnimator animator = ValueAnimator.ofInt(getSwapLayoutTopMargin(), aValue);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setSwapLayoutTopMargin((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setSwapLayoutTopMargin(int aI) {
		// The params are set back after the change so the view is laid out again.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutSwap.getLayoutParams();
		lp.topMargin = aI;
		layoutSwap.setLayoutParams(lp);
	}

	private int getTotalHeight() {
		return MyUtils.getActivityViewHeight(this);
	}

	private int getArrowUpHeight() {
		return MyUtils.dpToPx(this, 40);
	}

	/**
	 * Example with a 1000px activity height at density 2, where 40dp is 80px. Showing moves the
	 * margin to 920, so only the top 80px of layoutSwap stay visible. Hiding moves it to -80, so
	 * those 80px sit above the view.
	 */
	private void animateProductDetail(boolean aShow) {
		int value = 0;

		if (aShow) {
			value = getTotalHeight() - getArrowUpHeight();
			setTitle("Product Details");
		} else {
			value = -getArrowUpHeight();
			setTitle("Select New Product");
		}

		animateSwapLayoutTopMargin(value);
	}

	/**
	 * Shared by both arrows and the detail button. It drags layoutSwap with the finger and on
	 * release snaps it open or shut, resetting lastY at the end of each gesture.
	 */
	private class HeaderTouchListener implements View.OnTouchListener {

		/**
		 * Raw Y of the previous move event. Zero means no sample yet, so the first move only
		 * records the position.
		 */
		private int lastY = 0;

		/**
		 * Direction of the last move, used on release to choose the snap threshold.
		 */
		private boolean moveDown = true;

		/**
		 * Time of ACTION_DOWN, used on release to tell a tap from a drag.
		 */
		private Date downTime;

		@Override
		public boolean onTouch(View aV, MotionEvent aEvent) {
			int y = (int) aEvent.getRawY();

			if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
				downTime = new Date();
			} else if (aEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if (lastY != 0) {
					int diff = y - lastY;

					int newMargin = getSwapLayoutTopMargin() + diff;

					// The margin is clamped to the same range animateProductDetail uses. With a
					// 1000px height and 80px arrow, that range is -80 to 920.
					if (newMargin < -getArrowUpHeight()) {
						newMargin = -getArrowUpHeight();
					} else if (newMargin > getTotalHeight() - getArrowUpHeight()) {
						newMargin = getTotalHeight() - getArrowUpHeight();
					}

					setSwapLayoutTopMargin(newMargin);
				}

				// Direction comes from the last move only. On the first move lastY is 0, so any
				// positive y counts as downward.
				if (lastY < y)
					moveDown = true;
				else
					moveDown = false;

				lastY = y;

				return true;
			} else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
				Date upTime = new Date();
				boolean show = false;

				// Under 200 ms from down to up counts as a tap, however far the finger moved.
				if (upTime.getTime() - downTime.getTime() < 200) {
					if (aV instanceof Button) {
						// a tap within 60dp of the right edge opens the product update, otherwise the detail
						if (aEvent.getRawX() > (MyUtils.getScreenWidth(SwapActivity.this) - MyUtils.dpToPx(
						        SwapActivity.this, 60))) {
							showProductUpdate();
							return true;
						}
					}
					// A tap opens the panel on views tagged "down" and closes it on any other tag.
					show = aV.getTag() != null && aV.getTag().equals("down");
				} else {
					// A drag snaps by direction: moving down opens the panel once past 20% of the
					// height, and moving up keeps it open only above 80%. With a height of 1000, a
					// downward release at margin 250 opens (250 > 200), and an upward release at
					// 700 closes (700 < 800).
					if (moveDown) {
						if (getSwapLayoutTopMargin() > (int) (getTotalHeight() * 0.2)) {
							show = true;
						} else {
							show = false;
						}
					} else {
						if (getSwapLayoutTopMargin() > (int) (getTotalHeight() * 0.8)) {
							show = true;
						} else {
							show = false;
						}
					}
				}

				animateProductDetail(show);
				// Reset so the next gesture's first move doesn't jump by the distance from where
				// this one ended.
				lastY = 0;
				return true;
			}
			// ACTION_DOWN and other actions return false, so the view's own touch handling still
			// runs.
			return false;
		}
	}

	private int getSwapLayoutTopMargin() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutSwap.getLayoutParams();
		return lp.topMargin;
	}

	/**
	 * Only closing, front and back taps, and swipe-mode queries do anything here; the other
	 * callbacks are empty.
	 */
	private SwipeListViewListener createSwapListener() {
		return new SwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				// onClosed fires whenever a row closes. Only a close started by onClickBackView
				// has productToRemove set, so other closes change nothing.
				if (productToRemove != null) {
					excludedChanged = true;
					excludedUpcFamilyIds.add(productToRemove.getUpcFamilyId());
					productToRemove = null;
					sortProducts();
				}
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
				// Positions past the products belong to the SKIP row, which exists only when
				// showSkipButton is set.
				if (position < products.size()) {
					SwapProduct product = getProduct(position);

					if (product != null) {
						doSwapProduct(product);
					}
				} else {
					skip();
				}
			}

			@Override
			public void onClickBackView(int position) {
				if (position < products.size()) {
					SwapProduct product = getProduct(position);

					if (product != null) {
						// Exclusion waits for the close animation: onClosed adds the id and
						// re-sorts, so the row moves only after it has slid back.
						productToRemove = product;
						listView.closeAnimate(position);
					}
				}
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

			@Override
			public int onChangeSwipeMode(int position) {
				// only products that are not excluded yet can be swiped
				if (position < products.size()) {
					SwapProduct product = getProduct(position);

					if (!excludedUpcFamilyIds.contains(product.getUpcFamilyId())) {
						return SwipeListView.SWIPE_MODE_LEFT;
					}
				}
				// The SKIP row and rows already excluded both land here and cannot be swiped.
				return SwipeListView.SWIPE_MODE_NONE;
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
			}

			@Override
			public void onChoiceEnded() {
			}

			@Override
			public void onChoiceStarted() {
			}

			@Override
			public void onFirstListItem() {
			}

			@Override
			public void onLastListItem() {
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Both requests and the product view are closed here. productView is set only when a price
		// exists, hence its null check.
		super.onDestroy();

		if (request != null) {
			request.close();
		}

		if (saveRequest != null) {
			saveRequest.close();
		}

		if (productView != null) {
			productView.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list is copied in order into a primitive array, for example [101, 205] becomes
		// long[]{101, 205}, and onCreate reads it back in the same order.
		long[] ids = new long[excludedUpcFamilyIds.size()];

		for (int i = 0; i < excludedUpcFamilyIds.size(); i++) {
			ids[i] = excludedUpcFamilyIds.get(i);
		}

		outState.putLongArray("excludedUpcFamilyIds", ids);
		outState.putBoolean("excludedChanged", excludedChanged);
		outState.putInt("selectedSwapType", swapType.ordinal());
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);

		if (aResultCode == RESULT_OK) {
			if (aRequestCode == REQUEST_FILTERS) {
				// If the extra is missing the current type is kept, and the search is run again
				// either way.
				swapType = SwapType.values()[aData.getIntExtra("selectedSwapType", swapType.ordinal())];
				loadSwaps();
			} else if (aRequestCode == REQUEST_SCANNER) {
				// The scanner's data is passed on with the item id and, when there is one, the
				// price id, and this activity then closes.
				aData.putExtra("shoppingListItemId", shoppingListItem.getId());
				if (price != null) {
					aData.putExtra("priceId", price.getPriceId());
				}
				setResult(RESULT_SCANNED, aData);
				finish();
			}
		}
	}

	private void skip() {
		// The price is marked as skipped locally. A database failure is only logged, and the skip
		// result still goes out, without priceId.
		Intent i = new Intent();
		if (price != null) {
			try {
				price.setSkipped(true);
				getHelper().getPriceDao().update(price);
				i.putExtra("priceId", price.getPriceId());
			} catch (Exception e) {
				Logger.logE("Error skipping price!", e);
			}
		}
		setResult(RESULT_SKIP, i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		if (item.getItemId() == android.R.id.home) {
			close();
			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * super is not called, so back only finishes through close(), or through saveProduct's
	 * listener once the save succeeds.
	 */
	public void onBackPressed() {
		close();
	}

	private void close() {
		// With unsaved exclusions, a save with a null product runs first; it finishes with
		// RESULT_CANCELED on success and stays open with a warning on failure.
		if (excludedChanged) {
			saveProduct(null);
		} else {
			finish();
		}
	}

	private void doSwapProduct(SwapProduct aProduct) {
		// Tapping an excluded row restores it instead of swapping, and the re-sort moves it back
		// among the included products.
		if (excludedUpcFamilyIds.contains(aProduct.getUpcFamilyId())) {
			excludedChanged = true;
			excludedUpcFamilyIds.remove(aProduct.getUpcFamilyId());
			sortProducts();
		} else {
			selectedUpcFamilyId = aProduct.getUpcFamilyId();
			// Redraws now so the tapped row turns green while the save runs.
			adapter.notifyDataSetChanged();

			Store store = aProduct.getStore(getHelper());
			// Outside mission mode, the product's store gets a favorite update unless it is
			// already both favorite and nearby. It is also selected for the item's shopping list
			// unless it already is.
			if (swapType != SwapType.MISSION_STORE && store != null) {
				if (!store.isFavorite() || !store.isNearby()) {
					Store.requestUpdateFavorite(store, true, this, getHelper());
				}

				if (!store.isSelected(getHelper(), shoppingListItem.getShoppingList())) {
					store.changeSelected(getHelper(), shoppingListItem.getShoppingList());
				}
			}

			saveProduct(aProduct);
		}
	}

	/**
	 * @param aProduct should be null if this is called during exclude functionality
	 */
	private void saveProduct(final SwapProduct aProduct) {

		if (aProduct != null) {
			MyProgressDialog.show(this, "Swapping Item...");
			logAction("item_swap_selection");
		} else {
			MyProgressDialog.show(this, "Saving...");
		}

		// Sends a PUT to the item's own URL. The body repeats the item's fields plus resetItemsYn,
		// an ACTIVE status and a copyCount of 2.
		SSRequest request = new SSRequest(String.format("v2/shoppingLists/%d/items/%d",
		        shoppingListItem.getShoppingList().getId(), shoppingListItem.getId()), SSRequest.SSRequestMethod.PUT);
		// Kept in the field so onDestroy can close it; this local variable shadows the search
		// request field.
		saveRequest = request;

		request.addParam("id", shoppingListItem.getId());
		request.addParam("label", shoppingListItem.getLabel());
		request.addParam("searchTerm", shoppingListItem.getSearchTerm());
		request.addParam("quantity", shoppingListItem.getQuantity());
		request.addParam("dateCreated", shoppingListItem.getDateCreated());
		request.addParam("shoppingListId", shoppingListItem.getShoppingList().getId());
		request.addParam("resetItemsYn", true);
		request.addParam("status", "ACTIVE");
		request.addParam("copyCount", 2);

		request.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));
		List<Object> values = new ArrayList<Object>();

		// Existing UPC_FAMILY_ID and exclusion values are dropped and rebuilt from the current
		// state, so the body holds at most one UPC_FAMILY_ID value and one exclusion value per
		// list entry.
		for (ShoppingListItemValue value : shoppingListItem.getValues()) {
			if (!"UPC_FAMILY_ID".equals(value.getFilterType()) && !"UPC_FAMILY_ID_EXCLUSION".equals(value
			        .getFilterType())) {
				values.add(value);
			}
		}

		// An excluded family is never sent as the selection. Example: with selection 7 and
		// exclusions [7, 9], only the exclusions for 7 and 9 are sent.
		if (!excludedUpcFamilyIds.contains(selectedUpcFamilyId)) {
			Map<String, Object> valueDict = new HashMap<String, Object>();
			valueDict.put("filterType", "UPC_FAMILY_ID");
			valueDict.put("idValue", selectedUpcFamilyId);
			values.add(valueDict);
		}

		for (long upcFamilyId : excludedUpcFamilyIds) {
			Map<String, Object> valueDict = new HashMap<String, Object>();
			valueDict.put("filterType", "UPC_FAMILY_ID_EXCLUSION");
			valueDict.put("idValue", upcFamilyId);
			values.add(valueDict);
		}

		request.addParam("values", values);

		request.setObjectTypeReference(new TypeReference<ShoppingListItem>() {
		});

		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest aRequest, String aResultString, Object aResultObject) {
				MyProgressDialog.hide();

				// The server's copy replaces the local item. The list and source item are carried
				// over from the old object before it and its values are written to the database.
				if (aRequest.isOk()) {
					try {
						ShoppingList shoppingList = shoppingListItem.getShoppingList();
						ShoppingListItem sourceShoppingListItem = shoppingListItem.getSourceShoppingListItem();

						shoppingListItem = (ShoppingListItem) aResultObject;
						shoppingListItem.init(getHelper());

						shoppingListItem.setShoppingList(shoppingList);
						shoppingListItem.setSourceShoppingListItem(sourceShoppingListItem);

						getHelper().getShoppingListItemDao().update(shoppingListItem);
						shoppingListItem.saveValues(getHelper());

						Intent i = new Intent();

						// An exclusion-only save (null product) is no swap, so it returns
						// RESULT_CANCELED with no extras.
						if (aProduct != null) {

							i.putExtra("shoppingListItemId", shoppingListItem.getId());
							i.putExtra("swapProduct", aProduct.toJson());
							if (price != null) {
								i.putExtra("priceId", price.getPriceId());
							}
							Store store = aProduct.getStore(getHelper());
							if (store != null) {
								i.putExtra("storeId", store.getId());
							} else if (price != null) {
								// Without a store on the swap product, the header price's store is
								// reported instead, if the item had a price.
								i.putExtra("storeId", price.getStore().getId());
							}
						}
						setResult(aProduct != null ? RESULT_OK : RESULT_CANCELED, i);
						finish();
					} catch (SQLException e) {
						Logger.logE("Error saving shopping list item", e);
						MyAlertDialog.showMessage(SwapActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error",
						        "Error during swap product!");
					}
				} else {
					// A failed request leaves the activity open with nothing changed locally.
					MyAlertDialog.showMessage(SwapActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error",
					        aRequest.getErrorMessage());
				}
			}
		});

		request.exec();
	}

	private void loadSwaps() {
		// Offline, no request is made and the current list is just re-sorted, which also refreshes
		// the empty view.
		if (!MyUtils.isNetworkAvailable(this)) {
			sortProducts();
		} else {

			LoadingView.show(this, layoutList, false, "Loading...");

			List<Object> values = new ArrayList<Object>();

			Collection<ShoppingListItemValue> itemValues = null;

			// Mission searches use the source item's values when it has any, and fall back to the
			// item's own values.
			if (swapType == SwapType.MISSION_STORE && shoppingListItem.getSourceShoppingListItem() != null) {
				itemValues = shoppingListItem.getSourceShoppingListItem().getValues();

				if (itemValues == null) {
					itemValues = shoppingListItem.getValues();
				}
			} else {
				itemValues = shoppingListItem.getValues();
			}

			for (ShoppingListItemValue value : itemValues) {
				// Outside mission mode the item's current UPC family filter is left out, so other
				// families can be returned; mission mode keeps it.
				if (swapType != SwapType.MISSION_STORE && "UPC_FAMILY_ID".equals(value.getFilterType())) {
					continue;
				}
				values.add(value);
			}

			request = new SSRequest("v2/products/search", SSRequest.SSRequestMethod.POST);

			request.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));
			request.setObjectTypeReference(new TypeReference<SwapResult>() {
			});

			// Searches by the item label for the first 12 results ordered by savings. The client
			// re-sorts them by sortType afterwards.
			request.addParam("searchTerm", shoppingListItem.getLabel());
			request.addParam("start", Integer.valueOf(0));
			request.addParam("limit", Integer.valueOf(12));
			request.addParam("sortBy", "savings");
			request.addParam("retrievePricesYn", true);
			request.addParam("ignoreBoosts", false);

			// TRIP and MY append store filters to values. ALL and MISSION_STORE instead search
			// around the current address with a radius of 40.
			if (swapType == SwapType.TRIP) {
				Store.addStoresAsFilters(getHelper(), values, getIntent().getBooleanExtra(
				        "considerAllOnlineStores", false), shoppingListItem.getShoppingList());
			} else if (swapType == SwapType.MY) {
				Store.addStoresAsFilters(getHelper(), values, getIntent().getBooleanExtra(
				        "considerAllOnlineStores", false), null);
			} else {
				request.addParam("locationExpr", SSLocationManager.getInstance().getCurrentAddress()
				        .getAddressString());
				request.addParam("radius", Integer.valueOf(40));
			}

			// Added last, after addStoresAsFilters has appended its store filters to the list.
			request.addParam("filters", values);

			// The list, sorting, the empty view and the fallback chain are handled here on the main
			// thread, where the adapter reads the list. The currently selected UPC family is left
			// out so it is never offered as its own swap.
			request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
				@Override
				public void onFinish(SSRequest aRequest, String aResultString, Object aResultObject) {
					LoadingView.hide(layoutList);
					if (aRequest.isOk()) {
						SwapResult swaps = (SwapResult) aResultObject;

						products.clear();
						for (SwapProduct swap : swaps.getResults()) {
							if (swap.getUpcFamilyId() != selectedUpcFamilyId) {
								products.add(swap);
							}
						}
						sortProducts();

						if (swapType != SwapType.MISSION_STORE) {
							// if there were no products found, load the same swaps but change the swap type filter
							handleProductsSize();
						}
					} else {
						MyAlertDialog.showMessage(SwapActivity.this, MyAlertDialog.MyAlertDialogType.WARNING, "Error",
						        aRequest.getErrorMessage());
					}
				}
			});

			request.exec();
		}
	}

	/**
	 * Runs after each non-mission search. Example: ALL returns products, so
	 * lastSwapTypeWithProducts becomes ALL. Later the user filters to TRIP and gets nothing; the
	 * chain would give MY, but the remembered ALL is loaded instead. An empty ALL ends the chain
	 * with a dialog.
	 */
	private void handleProductsSize() {
		if (products.size() == 0) {
			if (swapType == SwapType.ALL) {
				MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.INFO, "Sorry",
				        "There are no additional products found within your preferred stores. Please add some more stores.",
				        "Edit Stores", "Cancel", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface aDialog, int aWhich) {
						        setResult(RESULT_EDIT_STORES);
						        finish();
					        }
				        }, null);
			} else {

				// The type that last had products has none now (new filters), so it no longer
				// wins over the fallback below.
				if (swapType == lastSwapTypeWithProducts) {
					lastSwapTypeWithProducts = null;
				}

				if (swapType == SwapType.TRIP) {
					swapType = SwapType.MY;
				} else {
					swapType = SwapType.ALL;
				}

				if (lastSwapTypeWithProducts != null) {
					swapType = lastSwapTypeWithProducts;
				}

				loadSwaps();
			}
		} else {
			lastSwapTypeWithProducts = swapType;
		}
	}

	/**
	 * The position must be below products.size(). Callers check this first because the SKIP row
	 * sits past the end.
	 */
	private SwapProduct getProduct(int aPosition) {
		return products.get(aPosition);
	}

	private void sortProducts() {
		// Excluded products always sort after included ones, and sortType orders each group.
		// Sorting in place and then notifying is what refreshes the list after every change.
		Collections.sort(products, new Comparator<SwapProduct>() {
			@Override
			public int compare(SwapProduct aLhs, SwapProduct aRhs) {
				int retVal = 0;

				boolean lhsExclude = excludedUpcFamilyIds.contains(aLhs.getUpcFamilyId());
				boolean rhsExclude = excludedUpcFamilyIds.contains(aRhs.getUpcFamilyId());

				if (!lhsExclude && rhsExclude) {
					retVal = -1;
				} else if (lhsExclude && !rhsExclude) {
					retVal = 1;
				} else {
					switch (sortType) {
					case A_Z:
						retVal = aLhs.getProductName().compareTo(aRhs.getProductName());
						break;
					case Z_A:
						retVal = aRhs.getProductName().compareTo(aLhs.getProductName());
						break;
					case PRICE_ASC:
						retVal = Float.valueOf(aLhs.getLowestPrice()).compareTo(Float.valueOf(aRhs.getLowestPrice()));
						break;
					case PRICE_DESC:
						retVal = Float.valueOf(aRhs.getLowestPrice()).compareTo(Float.valueOf(aLhs.getLowestPrice()));
						break;
					case SAVINGS_MONEY:
						// Money savings are the highest reference price minus the lowest price,
						// highest first. For example, 5.00 - 3.50 = 1.50 sorts ahead of 4.00 -
						// 3.00 = 1.00.
						Float lhsSavings = aLhs.getMaxRefPrice() - aLhs.getLowestPrice();
						Float rhsSavings = aRhs.getMaxRefPrice() - aRhs.getLowestPrice();

						retVal = rhsSavings.compareTo(lhsSavings);
						break;
					case SAVINGS_PERC:
						// SAVINGS_PERC, the starting sort, uses the product's own savings value,
						// highest first.
						retVal = Float.valueOf(aRhs.getSavings()).compareTo(Float.valueOf(aLhs.getSavings()));
						break;
					default:
						break;
					}
				}

				return retVal;
			}
		});
		showOrHideEmptyView();
		adapter.notifyDataSetChanged();
	}

	private void showOrHideEmptyView() {
		if (emptyView != null) {
			// Visibility follows products only, so a SKIP row alone does not hide the empty view.
			if (products.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rows are the products in list order, plus one SKIP row at the end when showSkipButton is
	 * set. getItem and getItemId return fixed values; rows are looked up through getProduct
	 * instead.
	 */
	private class SwapAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = products.size();

			if (showSkipButton) {
				count++;
			}

			return count;
		}

		@Override
		public Object getItem(int aPosition) {
			return null;
		}

		@Override
		public long getItemId(int aPosition) {
			return 0;
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			View view;

			if (aPosition < products.size()) {
				view = aConvertView;

				// Convert views are reused only when tagged "product", because a recycled SKIP row
				// is a plain FrameLayout without the product row's views.
				if (view == null || view.getTag() == null || !view.getTag().equals("product")) {
					view = getLayoutInflater().inflate(R.layout.item_swap, null);
					view.setTag("product");
				}

				SwapProduct product = getProduct(aPosition);

				if (product != null) {
					ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
					SSImageLoader.displayImage(product.getImageUrl(), ivIcon);

					TextView tvName = (TextView) view.findViewById(R.id.tv_name);
					tvName.setText(product.getProductDesc());

					TextView tvStore = (TextView) view.findViewById(R.id.tv_store);

					Store store = product.getStore(getHelper());

					if (store != null) {
						tvStore.setText(store.getNameAndAddress());
					} else {
						tvStore.setText("");
					}

					TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
					// A lowest price of zero shows "N/A". Otherwise 3.5 shows as "$3.50", with
					// Locale.US keeping the dot as the decimal sign.
					if (product.getLowestPrice() == 0) {
						tvPrice.setText("N/A");
					} else {
						tvPrice.setText(String.format(Locale.US, "$%.2f", product.getLowestPrice()));
					}

					TextView tvSavings = (TextView) view.findViewById(R.id.tv_savings);
					// %.0f rounds, so 22.6 becomes "save 23%". The percent sign is appended
					// outside the format string.
					tvSavings.setText(String.format(Locale.US, "save %.0f", product.getSavings()) + "%");

					boolean isExcluded = excludedUpcFamilyIds.contains(product.getUpcFamilyId());
					
                    View viewExcludedOverlay = view.findViewById(R.id.excluded_overlay);
					View frontView = view.findViewById(R.id.item_list_front);
					// Excluded rows show the overlay and fade the first child of the overlay's
					// parent to 10% alpha. The else branch restores full alpha because views are
					// reused.
					if (isExcluded) {
						viewExcludedOverlay.setVisibility(View.VISIBLE);
						ViewHelper.setAlpha(((ViewGroup)viewExcludedOverlay.getParent()).getChildAt(0), 0.1f);
					} else {
						viewExcludedOverlay.setVisibility(View.INVISIBLE);
						ViewHelper.setAlpha(((ViewGroup)viewExcludedOverlay.getParent()).getChildAt(0), 1.0f);
					}

					// The current selection is drawn white on light green, unless it has been
					// excluded.
					if (product.getUpcFamilyId() == selectedUpcFamilyId && !isExcluded) {
						tvName.setTextColor(Color.WHITE);
						tvStore.setTextColor(Color.WHITE);
						tvPrice.setTextColor(Color.WHITE);
						tvSavings.setTextColor(Color.WHITE);
						frontView.setBackgroundColor(getResources().getColor(R.color.light_green));
					} else {
						tvName.setTextColor(Color.BLACK);
						tvStore.setTextColor(Color.BLACK);
						tvPrice.setTextColor(Color.BLACK);
						tvSavings.setTextColor(Color.BLACK);
						frontView.setBackgroundColor(Color.WHITE);
					}
				}
			} else {
				// The SKIP row is built fresh on every call. Its button gets the same front id
				// that product rows use, and taps on this position go to skip() through
				// onClickFrontView.
				view = new FrameLayout(SwapActivity.this);
				view.setId(R.id.item_list_back);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				        MyUtils.dpToPx(SwapActivity.this, 40)));

				Button btn = new Button(SwapActivity.this);
				btn.setId(R.id.item_list_front);
				btn.setBackgroundColor(Color.parseColor("#90000000"));
				btn.setText("SKIP");
				btn.setTextColor(Color.WHITE);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				((FrameLayout) view).addView(btn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				        FrameLayout.LayoutParams.MATCH_PARENT));
			}
			return view;
		}
	}

	/**
	 * Casts getActivity(), so it must be hosted by SwapActivity. Choosing an item writes sortType
	 * and re-sorts the list directly.
	 */
	public static class SortDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle aSavedInstanceState) {
			final SwapActivity activity = (SwapActivity) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Sort").setItems(new String[] { "A-Z", "Z-A", "Savings $", "Savings %",
			        "Price (highest - lowest)", "Price (lowest - highest)" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// the index of the selected item matches the SortType ordinal
					activity.sortType = SortType.values()[which];
					activity.sortProducts();
				}
			});
			builder.setNegativeButton("Cancel", null);

			return builder.create();
		}
	}

	/**
	 * The order matches the sort dialog's items, whose index is used as the ordinal.
	 */
	private enum SortType {
		A_Z, Z_A, SAVINGS_MONEY, SAVINGS_PERC, PRICE_DESC, PRICE_ASC
	}

	/**
	 * Ordinals travel in intents and the saved state, so the order of the constants matters. TRIP
	 * and MY filter by stores, while ALL and MISSION_STORE search by location.
	 */
	public enum SwapType {
		TRIP, MY, ALL, MISSION_STORE
	}

}
