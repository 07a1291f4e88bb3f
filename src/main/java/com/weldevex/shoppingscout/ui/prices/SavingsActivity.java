/*
 * Shows one shopping list's trip as a swipeable list: priced items grouped by store and then
 * category, items not found, stores removed from the list, and a purchased section, all under a
 * header with totals and savings. refreshPrices reads everything through the ORMLite helper into
 * the activity's lists, storeMap and running totals. SavingsAdapter rebuilds its row table from
 * that shared state on every getCount and maps each list position back to an index in those lists.
 * Swipes and taps flip in-cart flags, collapse sections, remove or restore stores, or start the
 * swap, price update, store editing and summary screens. Their results come back through
 * onActivityResult and usually end in another refreshPrices.
 */
package com.weldevex.shoppingscout.ui.prices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSSocialSharer;
import com.weldevex.shoppingscout.model.Prices;
import com.weldevex.shoppingscout.model.SwapProduct;
import com.weldevex.shoppingscout.model.UpcProduct;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListDeletedStore;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListSelectedStore;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.MainActivity;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.ui.stores.StoresActivity;
import com.weldevex.shoppingscout.ui.swap.SwapActivity;
import com.weldevex.shoppingscout.ui.trip.TripSaraView;
import com.weldevex.shoppingscout.ui.trip.TripSummaryActivity;
import com.weldevex.shoppingscout.ui.user.SignUpActivity;
import com.weldevex.shoppingscout.utils.ListViewAnimator;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.TopDialog;
import com.flurry.android.FlurryAgent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections15.map.ListOrderedMap;

/**
 * Needs a shoppingListId extra in its start intent; without a matching list it finishes in
 * onCreate. A considerAllOnlineStores extra, if present, is passed on unchanged to the swap
 * screen.
 */
public class SavingsActivity extends SSActivity {
    
    /**
     * Result code this screen hands back to its caller after a swap or replacement price has been
     * saved; the screen finishes right after setting it.
     */
    public static final int RESULT_SWAPPED = 10;
    /**
     * Request codes that onActivityResult uses to tell which started screen is answering.
     */
    private static final int REQUEST_EDIT_STORES = 1;
    private static final int REQUEST_PRODUCT_UPDATE = 2;
    private static final int REQUEST_SWAP = 3;
    private static final int REQUEST_TRIP_SUMMARY = 4;
    
    private SwipeListView listView;
    private SavingsAdapter adapter;
    private ListViewAnimator listViewAnimator;

    private ShoppingList shoppingList;
    
    /**
     * Stores that have at least one purchase price not yet in the cart, keyed by store id, in the
     * order refreshPrices first meets them. Because the price query sorts by store short name,
     * that is alphabetical order. Adapter rows address a store by its index in this map. The map
     * stays null until the first refreshPrices, which buildRowList allows for.
     */
    private ListOrderedMap<Long, StoreInfo> storeMap;
    
    /**
     * Prices marked for purchase and not in the cart; pricesInCart holds the ones already in the
     * cart. Both are replaced, not cleared, on each refreshPrices.
     */
    private List<Price> prices = new ArrayList<Price>();
    private List<Price> pricesInCart = new ArrayList<Price>();
    /**
     * List items flagged notFound, split by their own inCart flag the same way as the prices
     * above.
     */
    private List<ShoppingListItem> notFoundItems = new ArrayList<ShoppingListItem>();
    private List<ShoppingListItem> notFoundItemsInCart = new ArrayList<ShoppingListItem>();
    /**
     * Ids of every store that has a purchase price, in or out of the cart. The header, the summary
     * screen and the wording of the delete-store warning all use its size.
     */
    private Set<Long> storeIds = new HashSet<Long>();
    private List<ShoppingListDeletedStore> deletedStores = new ArrayList<ShoppingListDeletedStore>();
    /**
     * Sums over both price lists: lowest price and maximum reference price. Their difference is
     * the savings shown in the header and sent to the summary.
     */
    private float totalLowestPrice = 0;
    private float totalMaxPrice = 0;
    
    /**
     * Collapse state for sections, held by store and category id rather than by row position.
     * refreshPrices never resets it, so it survives reloads while the activity lives.
     */
    private List<Long> collapsedStoreIds = new ArrayList<Long>();
    private List<Long> collapsedCategoryIds = new ArrayList<Long>();
    private boolean notFoundCollapsed = false;
    private boolean deletedStoresCollapsed = false;
    /**
     * The purchased section starts collapsed; the other sections start expanded.
     */
    private boolean cartCollapsed = true;
    
    /**
     * Row waiting to move into or out of the cart. The swipe-open handler sets it, and onClosed
     * uses and clears it once the remove animation ends. The price field is checked first.
     */
    private ShoppingListItem itemToAddInCartAfterSwipeClose = null;
    private Price priceToAddInCartAfterSwipeClose = null;
    
    /**
     * Row views of price and not-found rows, keyed by list position, so onMove can reach the view
     * being dragged. refreshPrices clears it because positions shift whenever rows are rebuilt.
     */
    private SparseArray<View> priceAndItemViews = new SparseArray<View>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_savings);
        setTitle("Trip");
        
        listView = (SwipeListView)findViewById(R.id.listview);
        
        // The adapter is attached before any data is loaded. Its first getCount builds only the
        // header and done rows, because storeMap is still null and the lists start empty.
        adapter = new SavingsAdapter();
        listView.setAdapter(adapter);
        
        listViewAnimator = new ListViewAnimator(listView);
        
        // Swipe and tap handling. Every branch decides what to do by asking the adapter for the
        // row type at the given position.
        listView.setSwipeListViewListener(new SwipeListViewListener() {
            
            @Override
            public void onStartOpen(int paramInt1, int paramInt2, boolean paramBoolean) {
                // Close other opened items before opening a new one
                listView.closeOpenedItems();
            }
            
            @Override
            public void onStartClose(int paramInt, boolean paramBoolean) {}
            
            @Override
            public void onOpened(int position, boolean paramBoolean) {
                // Swiping a priced row fully open starts the move into the cart. addPriceToCart
                // records the price and animates the row closed, and onClosed finishes the move.
                if (adapter.getItemType(position)==ItemType.PRICE) {
                    addPriceToCart(position);       
                } else if (adapter.getItemType(position)==ItemType.NOTFOUND_ITEM) {
                    // For a not-found row the priceIndex of the row indexes notFoundItems. Closing
                    // the row 200 ms later fires onClosed, which then moves the stored item into
                    // the cart.
                    ShoppingListItem item = notFoundItems.get(adapter.getPriceIndex(position));
                    itemToAddInCartAfterSwipeClose = item;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            listView.closeOpenedItems();
                        }
                    }, 200);
                }
            }
            
            @Override
            public void onMove(int position, float offset) {
                // While a priced or not-found row is dragged, its tick is kept centered in the
                // revealed area using the current offset.
                if (adapter.getItemType(position)==ItemType.PRICE
                        || adapter.getItemType(position)==ItemType.NOTFOUND_ITEM) {
                    centerPurchaseTick(position, offset);
                }
            }
            
            @Override
            public void onListChanged() {}
            
            @Override
            public void onLastListItem() {}
            
            @Override
            public void onFirstListItem() {}
            
            @Override
            public void onDismiss(int[] paramArrayOfInt) {}
            
            @Override
            public void onClosed(final int position, boolean paramBoolean) {
                // Runs after any row closes. It only acts when a swipe open stored a pending price
                // or item. Removal is animated first, and the list is rebuilt in the animation-end
                // callback, so the row is not rebuilt mid-animation.
                if (priceToAddInCartAfterSwipeClose!=null) {
                    listViewAnimator.animateRemove(position, new ListViewAnimator.ListViewAnimatorListener() {
                        public void onAnimationEnd() {
                            updatePriceInCart(priceToAddInCartAfterSwipeClose);
                            priceToAddInCartAfterSwipeClose = null;
                        };
                    });
                } else if (itemToAddInCartAfterSwipeClose!=null) {
                    listViewAnimator.animateRemove(position, new ListViewAnimator.ListViewAnimatorListener() {
                        public void onAnimationEnd() {
                            updateItemInCart(itemToAddInCartAfterSwipeClose);
                            itemToAddInCartAfterSwipeClose = null;
                        };
                    });
                }
            }
            
            @Override
            public void onClickFrontView(final int position) {
                // A tap on a priced row opens swaps for that price. A not-found row opens swaps
                // with price id 0 and found set to false.
                if (adapter.getItemType(position)==ItemType.PRICE) {
                    Price price = adapter.getPriceByPosition(position);
                    showSwaps(price.getPriceId(), price.getShoppingListItem().getId(), price.getUpcFamilyId(), true);
                } else if (adapter.getItemType(position)==ItemType.NOTFOUND_ITEM) {
                    ShoppingListItem item = notFoundItems.get(adapter.getPriceIndex(position));
                    showSwaps(0l, item.getId(), item.getUpcFamilyId(), false);
                } else if (adapter.getItemType(position)==ItemType.STORE) {
                    // Open swipes are closed before the toggle because rebuilding the rows changes
                    // what each position means.
                    listView.closeOpenedItems();
                    long storeId = storeMap.getValue(adapter.getStoreIndex(position)).store.getId();
                    if (collapsedStoreIds.contains(storeId)) {
                        // storeId is a primitive long, so it is boxed to Long and
                        // List.remove(Object) is chosen rather than remove(int index).
                        collapsedStoreIds.remove(storeId);
                    } else {
                        collapsedStoreIds.add(storeId);
                    }
                    adapter.notifyDataSetChanged();
                } else if (adapter.getItemType(position)==ItemType.CATEGORY) {
                    listView.closeOpenedItems();
                    // The category id comes from the first price in the tapped category group.
                    long categoryId = adapter.getCategoryByPosition(position).getCategoryId();
                    if (collapsedCategoryIds.contains(categoryId)) {
                        collapsedCategoryIds.remove(categoryId);
                    } else {
                        collapsedCategoryIds.add(categoryId);
                    }
                    adapter.notifyDataSetChanged();
                } else if (adapter.getItemType(position)==ItemType.CART_PRICE) {
                    // Direct call after animate, same as onClosed for swiper
                    listViewAnimator.animateRemove(position, new ListViewAnimator.ListViewAnimatorListener() {
                        public void onAnimationEnd() {
                            Price price = pricesInCart.get(adapter.getPriceIndex(position));
                            updatePriceInCart(price);
                        };
                    });
                } else if (adapter.getItemType(position)==ItemType.NOTFOUND_HEADER) {
                    listView.closeOpenedItems();
                    // Flips the collapsed state of the not-found section; the rows are rebuilt on
                    // the next getCount.
                    notFoundCollapsed = notFoundCollapsed == true ? false : true;
                    adapter.notifyDataSetChanged();
                } else if (adapter.getItemType(position)==ItemType.CART_NOTFOUND_ITEM) {
                    // Direct call after animate, same as onClosed for swiper
                    listViewAnimator.animateRemove(position, new ListViewAnimator.ListViewAnimatorListener() {
                        public void onAnimationEnd() {
                            // The index is read inside the callback, from the row table as it
                            // stands when the animation ends.
                            ShoppingListItem item = notFoundItemsInCart.get(adapter.getPriceIndex(position));
                            updateItemInCart(item);
                        };
                    });
                } else if (adapter.getItemType(position)==ItemType.DELETED_STORES_HEADER) {
                    listView.closeOpenedItems();
                    deletedStoresCollapsed = deletedStoresCollapsed == true ? false : true;
                    adapter.notifyDataSetChanged();
                } else if (adapter.getItemType(position)==ItemType.DELETED_STORES_ITEM) {
                    // Tapping a deleted store restores it. It makes the same changeSelected and
                    // updatePricesPurchase calls as deleteStore, then removes the deleted-store
                    // record. The overlay covers this database work, which runs on the UI thread.
                    listView.closeOpenedItems();
                    showSara();
                    ShoppingListDeletedStore deletedStore = deletedStores.get(adapter.getStoreIndex(position));
                    deletedStore.getStore().changeSelected(getHelper(), shoppingList);
                    Prices.updatePricesPurchase(getHelper(), shoppingList);
                    try {
                        getHelper().getShoppingListDeletedStoreDao().delete(deletedStore);
                    } catch (SQLException e) {
                        // A failed delete is only logged; the list is still refreshed, so the
                        // restored store can show both as a store section and as deleted.
                        Logger.logE("Error delete deleted stores", e);
                    }
                    refreshPrices();                
                    hideSara();
                } else if (adapter.getItemType(position)==ItemType.CART_HEADER) {
                    listView.closeOpenedItems();
                    // Flips the collapsed state of the purchased section; it starts collapsed.
                    cartCollapsed = cartCollapsed == true ? false : true;
                    adapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onClickBackView(int paramInt) {}
            
            @Override
            public void onChoiceStarted() {}
            
            @Override
            public void onChoiceEnded() {}
            
            @Override
            public void onChoiceChanged(int paramInt, boolean paramBoolean) {}
            
            @Override
            public int onChangeSwipeMode(int position) {
                // Only rows that can be added to the cart can be swiped, and only to the left.
                // Headers, categories, cart rows and the done button ignore swipes.
                if (adapter.getItemType(position)==ItemType.PRICE
                    || adapter.getItemType(position)==ItemType.NOTFOUND_ITEM) {
                    return SwipeListView.SWIPE_MODE_LEFT;
                } else {
                    return SwipeListView.SWIPE_MODE_NONE;
                }
            }
            
        });

        // Prices are loaded only when the list was found; otherwise the activity is already
        // finishing.
        if (refreshShoppingList()) {
            refreshPrices();
        }
        
        // Savings tip
        SavingsTipView savingsTipView = new SavingsTipView(this);
        // The tip view decides for itself whether it shows.
        savingsTipView.showIfEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Store edits that return OK end this screen with OK as well, so the caller reloads; any
        // other result leaves the trip as it is.
        if (requestCode==REQUEST_EDIT_STORES) {
            if (resultCode==RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode==REQUEST_SWAP) {
            // A confirmed swap saves the new price and closes this screen with RESULT_SWAPPED. A
            // scan result saves the price but keeps the screen open. An edit-stores result goes on
            // to the store editor.
            if (resultCode==RESULT_OK) {
                handleScannedOrSwappedData(data);
                setResult(RESULT_SWAPPED);
                finish();
            } else if (resultCode==SwapActivity.RESULT_EDIT_STORES) {
                editStores();
            } else if (resultCode==SwapActivity.RESULT_SCANNED) {
                handleScannedOrSwappedData(data);
            }
        } else if (requestCode==REQUEST_TRIP_SUMMARY) {
            if (resultCode==RESULT_OK) {
                // After the summary screen returns OK, a notice about checking prices against the
                // receipt is shown over this screen.
                TopDialog message = new TopDialog(this);
                message.setTitle("Total doesn't match?");
                message.setText("Did you know you're charged incorrectly at the register every 20 trips? Compare you captured prices on the list to your store receipt to ensure you're not cheated.");
                message.addButton("OK", TopDialog.ButtonType.PRIMARY, null);
                message.show();
            }
        } else if (requestCode==REQUEST_PRODUCT_UPDATE) {
            // A plain OK from the price picker only reloads prices. Its RESULT_SWAPPED carries
            // replacement data and closes this screen after saving it.
            if (resultCode==RESULT_OK) {
                refreshPrices();
            } else if (resultCode==ProductPricePickerActivity.RESULT_SWAPPED) {
                handleScannedOrSwappedData(data);
                setResult(RESULT_SWAPPED);
                finish();
            }
        }
    }

    /**
     * Saves the price picked on the swap or price screen as a new purchase price for the list item
     * in the intent. Where the store comes from depends on the extras: upcProduct and price
     * submissions reuse the store of the old price given by priceId, and swapProduct uses the
     * storeId extra. Old prices for the same store, item and list are deleted, the new one is
     * stored, and the list reloads. Any failure, including a null row from queryForId, ends in a
     * toast and a log entry.
     */
    private void handleScannedOrSwappedData(Intent data) {
        try {
            // A missing extra falls back to id 0; queryForId returns null when no row matches, and
            // the first use then throws into the catch below.
            ShoppingListItem shoppingListItem = getHelper().getShoppingListItemDao().queryForId(data.getLongExtra("shoppingListItemId", 0l));
            
            Price newPrice = new Price();
            newPrice.setUpcFamilyId(shoppingListItem.getUpcFamilyId());
            
            boolean priceReplacement = false;
            // Branch order matters: upcProduct is checked before swapProduct, and anything else is
            // treated as a price submission.
            if (data.hasExtra("upcProduct")) {
                Price oldPrice = getHelper().getPriceDao().queryForId(data.getLongExtra("priceId", 0l));
                String upcProductJson = data.getStringExtra("upcProduct");
                UpcProduct upcProduct = UpcProduct.createFromJson(upcProductJson);
                newPrice.updateFromUpcProduct(upcProduct);
                newPrice.setStore(oldPrice.getStore());
                // Only the upcProduct and price-submission paths count as replacements, so only
                // they go on to the price update screen at the end.
                priceReplacement = true;
            } else if (data.hasExtra("swapProduct")) {
                String swapProductJson = data.getStringExtra("swapProduct");
                SwapProduct swapProduct = SwapProduct.createFromJson(swapProductJson);
                
                newPrice.updateFromSwapProduct(swapProduct);
                // The swap product's price goes to the store named by the storeId extra; initStore
                // is called so getStore below returns a store object.
                newPrice.setStoreId(data.getLongExtra("storeId", 0l));
                newPrice.initStore(getHelper());
            } else {
                Price oldPrice = getHelper().getPriceDao().queryForId(data.getLongExtra("priceId", 0l));
                PriceSubmission priceSub = getHelper().getPriceSubmissionDao().queryForId(
                        data.getLongExtra("priceSubId", 0l));
                newPrice.setPreparedPriceSubmission(priceSub);
                newPrice.setProductName(priceSub.getProdDescription());
                newPrice.setUpc(priceSub.getUpc());
                newPrice.setStore(oldPrice.getStore());
                priceReplacement = true;
            }
            // Marked for purchase and as a replacement but not in stock. The new price is attached
            // to this screen's list, not to a list read from the intent.
            newPrice.setShoppingListItem(shoppingListItem);
            newPrice.setInStock(false);
            newPrice.setShoppingList(shoppingList);
            newPrice.setPurchase(true);
            newPrice.setReplacement(true);
            
            // Remove previous prices for the same store and item in this list
            QueryBuilder<Price, Long> pDB = getHelper().getPriceDao().queryBuilder();
            // The filter uses the new price's store, so a swap to another store leaves the old
            // store's price for this item in place.
            pDB.where().eq("store_id", newPrice.getStore().getId()).and().
                eq("shoppingListItem_id", shoppingListItem.getId()).and().
                eq("shoppingList_id", shoppingList.getId());
            List<Price> oldPrices = pDB.query();
            Category oldCategory = null;
            // With several old prices, the category of the last one deleted is the one kept.
            for (Price oldPrice : oldPrices) {
                oldCategory = oldPrice.getCategory();
                getHelper().getPriceDao().delete(oldPrice);
            }
            
            // Keep the old category if none is provided, otherwise make sure the provided one is stored
            if (newPrice.getCategory()==null) {
                newPrice.setCategory(oldCategory);
            } else {
                // A category sent with the product is created only when no row with its id exists,
                // so an existing category row is never overwritten here.
                if (getHelper().getCategoryDao().queryForId(newPrice.getCategory().getCategoryId())==null) {
                    getHelper().getCategoryDao().createOrUpdate(newPrice.getCategory());
                }
            }
            
            getHelper().getPriceDao().createOrUpdate(newPrice);
            refreshPrices();
            
            // Replacements continue straight to the price update screen for the new price, so the
            // user can confirm it.
            if (priceReplacement) {
                showProductUpdate(newPrice, true);
            }           
        } catch (Exception e) {
            MyUtils.showInternalErrorToast();
            Logger.logE("Error show price update from replacement", e);
        }
    }
    
    /**
     * Uses the view cached for the position in getView. If the position has no cached view, or
     * refreshPrices has just cleared the cache, nothing happens.
     */
    private void centerPurchaseTick(int position, float offset) {
        View view = priceAndItemViews.get(position);
        if (view instanceof PriceItemView) {
            PriceItemView priceItemView = (PriceItemView)view;
            priceItemView.centerPurchaseTick(offset);
        } else if (view instanceof NotFoundItemView) {
            NotFoundItemView notFoundItemView = (NotFoundItemView)view;
            notFoundItemView.centerPurchaseTick(offset);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // The share item uses menu id 1, which onOptionsItemSelected checks for.
        MenuItem shareMenuItem = menu.add(0, 1, 0, "Share");
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        if (item.getItemId()==1) {
            ShareDialogFragment shareDialog = new ShareDialogFragment();
            shareDialog.show(getSupportFragmentManager(), "shareDialog");
            handled = true;
        }
        
        // Any other item, such as the home button, goes to the base activity.
        if (handled==false) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * priceId is 0 for not-found items, which have no price. The swap screen reports back through
     * REQUEST_SWAP.
     */
    private void showSwaps(Long priceId, Long shoppingListItemId, Long upcFamilyId, Boolean found) {
        logAction("item_swap");
        FlurryAgent.logEvent("Swap");
        
        Intent i = SwapActivity.createStartIntent(this, priceId, shoppingListItemId, upcFamilyId, 0l,
            false, found, getIntent().getBooleanExtra("considerAllOnlineStores", false));
        startActivityForResult(i, REQUEST_SWAP);
    }
    
    private void showSara() {
        // The overlay is attached to the activity's content view. showSara and hideSara wrap the
        // synchronous database work of deleting and restoring a store.
        TripSaraView.show((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content));
    }
    
    private void hideSara() {
        TripSaraView.hide();
    }
    
    /**
     * Returns false and finishes when no shopping list matches the id in the intent or it cannot
     * be loaded. onCreate then skips loading prices.
     */
    private boolean refreshShoppingList() {
        try {
            shoppingList = getHelper().getShoppingListDao().queryForId(getIntent().getLongExtra("shoppingListId", 0l));
            if (shoppingList==null) {
                finish();
                return false;
            }
        } catch (SQLException e) {
            Logger.logE("Error loading shopping list and items from db", e);
            finish();
            return false;
        }
        return true;        
    }
    
    /**
     * Rebuilds all of the activity's list data and totals from the database, then notifies the
     * adapter. A SQLException is only logged and leaves the earlier data in place. Because the
     * previous fields are replaced only as each step succeeds, a failure part way through can
     * leave new lists next to old totals.
     */
    private void refreshPrices() {
        try {
            // Load purchased items ordered by store
            QueryBuilder<Price, Long> priceQb = getHelper().getPriceDao().queryBuilder();
            QueryBuilder<Store, Long> storeQb = getHelper().getStoreDao().queryBuilder();

            // The join keeps only prices whose store is selected for this shopping list, so stores
            // removed from the list drop out of the priced sections.
            QueryBuilder<ShoppingListSelectedStore, Long> selectedStoreQb = getHelper().getShoppingListSelectedStoreDao().queryBuilder();
            selectedStoreQb.where().eq("shoppingList_id", shoppingList.getId());
            storeQb.join(selectedStoreQb);
            
            QueryBuilder<Category, Long> categoryQb = getHelper().getCategoryDao().queryBuilder();
            
            priceQb.join(storeQb).join(categoryQb);
            // The raw ordering uses the joined table names. Prices come back grouped by store name
            // and then category name, which fixes the order of stores and categories in storeMap.
            priceQb.orderByRaw("store.shortName, category.categoryName");
            priceQb.where().eq("shoppingList_id", shoppingList.getId()).and().eq("purchase", true).and().eq("inCart", false);
            prices = priceQb.query();
            // The same builder, with its joins and ordering, is queried again for prices already
            // in the cart.
            priceQb.where().eq("shoppingList_id", shoppingList.getId()).and().eq("purchase", true).and().eq("inCart", true);
            pricesInCart = priceQb.query();
            
            storeMap = new ListOrderedMap<Long, StoreInfo>();
            storeIds.clear();
            totalLowestPrice = 0;
            totalMaxPrice = 0;
            for (Price price : prices) {
                totalLowestPrice+=price.getLowestPrice();
                totalMaxPrice+=price.getMaxRefPrice();
                
                // The store and category on each price are refreshed so that names, addresses and
                // category ids are filled in before grouping and display.
                getHelper().getStoreDao().refresh(price.getStore());
                getHelper().getCategoryDao().refresh(price.getCategory());
                
                // Builds one StoreInfo per store the first time a store id appears. Each category
                // list is created the same way, so every stored entry always holds at least one
                // category with at least one price.
                StoreInfo storeInfo = storeMap.get(price.getStore().getId());
                if (storeInfo==null) {
                    storeInfo = new StoreInfo();
                    storeMap.put(price.getStore().getId(), storeInfo);
                }
                storeIds.add(price.getStore().getId());
                storeInfo.store = price.getStore();
                storeInfo.totalItems++;
                storeInfo.totalLowest+=price.getLowestPrice();
                
                List<Price> subMap = storeInfo.categories.get(price.getCategory().getCategoryId());
                if (subMap==null) {
                    subMap = new ArrayList<Price>();
                    storeInfo.categories.put(price.getCategory().getCategoryId(), subMap);
                }
                subMap.add(price);
            }
            
            // Cart prices add to the totals and storeIds. They raise a store's item count and
            // total only if that store already has a non-cart price, so a store whose prices are
            // all in the cart gets no store section but still counts in storeIds.
            for (Price price : pricesInCart) {
                totalLowestPrice+=price.getLowestPrice();
                totalMaxPrice+=price.getMaxRefPrice();
                
                StoreInfo storeInfo = storeMap.get(price.getStore().getId());
                if (storeInfo!=null) {
                    storeInfo.totalItems++;
                    storeInfo.totalLowest+=price.getLowestPrice();
                }
                storeIds.add(price.getStore().getId());
            }
            
            // Load not found items
            QueryBuilder<ShoppingListItem, Long> notFoundQb = getHelper().getShoppingListItemDao().queryBuilder();
            notFoundQb.where().eq("shoppingList_id", shoppingList.getId()).and().eq("notFound", true).and().eq("inCart", false);
            notFoundItems = notFoundQb.query();
            // The builder is reset so the second query filters only on inCart true, not on both
            // filters at once.
            notFoundQb.reset();
            notFoundQb.where().eq("shoppingList_id", shoppingList.getId()).and().eq("notFound", true).and().eq("inCart", true);
            notFoundItemsInCart = notFoundQb.query();
            
            deletedStores = getHelper().getShoppingListDeletedStoreDao().queryForEq("shoppingList_id", shoppingList.getId());
            
            // Cached row views are dropped because their positions no longer match the rebuilt
            // rows.
            priceAndItemViews.clear();
            
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            Logger.logE("Error loading prices from db", e);
        }
    }
    
    /**
     * Flips the in-cart flag in memory before the update. If the update throws, the error is only
     * logged, and the object keeps the flipped flag while the list is not reloaded.
     */
    private void updatePriceInCart(Price price) {
        price.setInCart(!price.isInCart());
        try {
            getHelper().getPriceDao().update(price);
            refreshPrices();
        } catch (Exception e) {
            Logger.logE("Error update price in cart flag", e);
        }
    }
    
    private void updateItemInCart(ShoppingListItem item) {
        // The purchase event is sent only when the item goes into the cart, not when it is taken
        // back out.
        if (item.isInCart()==false){
            sendEvent("list management", "purchase", "android");
        }
        
        item.setInCart(!item.isInCart());
        try {
            getHelper().getShoppingListItemDao().update(item);
            refreshPrices();
        } catch (Exception e) {
            Logger.logE("Error update price in cart flag", e);
        }
    }
    
    private void editStores() {
        sendEvent("account management", "my stores from see savings", "android");
        FlurryAgent.logEvent("Edit My Stores");
        
        Intent i = new Intent(this, StoresActivity.class);
        // The result comes back as REQUEST_EDIT_STORES, where OK closes this screen.
        startActivityForResult(i, REQUEST_EDIT_STORES);
    }

    private void showProductUpdate(Price price, boolean isReplacement) {
        
        // Visitors get an invitation instead of the price screen. Choosing OK logs them out and
        // starts sign-up as a new task, clearing the back stack.
        if (User.isVisitorLogged()) {  // Show login for visitors
            MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.INFO, "Want to contribute?",
                "Join our community to share and receive the latest deals.", "OK", "Cancel",
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.doLogout(SavingsActivity.this, getHelper());
                        Intent i = new Intent(SavingsActivity.this, SignUpActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }, null);
        } else {      
            sendEvent("list management", "intend to update price from see savings", "android");
            logAction("item_update");
            FlurryAgent.logEvent("Update");
            // Open swipes are closed before leaving, so the row is not left half open on return.
            listView.closeOpenedItems();
            Intent i = new Intent(this, ProductPricePickerActivity.class);
            // The picker answers under REQUEST_PRODUCT_UPDATE: OK only reloads prices, and its
            // RESULT_SWAPPED saves replacement data and closes this screen.
            i.putExtra("priceId", price.getPriceId());
            i.putExtra("isReplacement", isReplacement);
            startActivityForResult(i, REQUEST_PRODUCT_UPDATE);
        }
    }
    
    private void addPriceToCart(int position) {
        // A null price leaves the row open with nothing pending.
        Price price = adapter.getPriceByPosition(position);
        if (price!=null) {
            sendEvent("list management", "purchase", "android");
            logAction("item_purchased");
            FlurryAgent.logEvent("Purchase");

            priceToAddInCartAfterSwipeClose = price;
            // Animating the row closed triggers onClosed, which finds the pending price and moves
            // it into the cart.
            listView.closeAnimate(position);
        }
    }

    private void deleteStore(final Store store) {
        // Without a network nothing is shown and the store stays.
        if (Config.checkNetworkAvailable(this)) {
            String message = "Items will try to match new deals in the other stores on this list.";
            // With a single store in the trip, deleting it leaves none, so the warning says a new
            // store will be asked for.
            if (storeIds.size()==1) {
                message = "You will be asked to choose a new store or two to shop in.";
            }
            MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.WARNING, "Are you sure?", message, "Ok", "Cancel",
                new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSara();
                    sendEvent("account management", "remove store from see savings", "android");
                    logAction("remove_store");
                    listView.closeOpenedItems();
                    // Same changeSelected and updatePricesPurchase pair as a restore, followed by
                    // a deleted-store record, so the store appears in the deleted section after
                    // refreshPrices.
                    store.changeSelected(getHelper(), shoppingList);
                    Prices.updatePricesPurchase(getHelper(), shoppingList);
                    ShoppingListDeletedStore deletedStore = new ShoppingListDeletedStore();
                    deletedStore.setShoppingList(shoppingList);
                    deletedStore.setStore(store);
                    try {
                        getHelper().getShoppingListDeletedStoreDao().create(deletedStore);
                    } catch (SQLException e) {
                        Logger.logE("Error adding deleted store", e);
                    }
                    refreshPrices();                
                    hideSara();
                    // Only prices outside the cart are counted, so the screen closes once no store
                    // has anything left to buy, even if purchased items remain.
                    if (prices.size()==0) {
                        finish();
                    }
                }
            }, null);
        }
    }
    
    /**
     * Passes the trip figures to the summary screen. For example, 3 prices outside the cart and 2
     * in it give itemsCount 5. A maximum total of 50.00 and a lowest total of 42.50 give savings
     * 7.50 and total 42.50. Savings here is the raw difference and is not clamped at zero as it is
     * in the header.
     */
    private void showSummary() {
        FlurryAgent.logEvent("Done");
        
        Intent i = new Intent(this, TripSummaryActivity.class);
        i.putExtra("shoppingListId", shoppingList.getId());
        i.putExtra("itemsCount", prices.size() + pricesInCart.size());
        i.putExtra("storesCount", storeIds.size());
        i.putExtra("savings", totalMaxPrice - totalLowestPrice);
        i.putExtra("total", totalLowestPrice);
        startActivityForResult(i, REQUEST_TRIP_SUMMARY);
    }
    
    /**
     * Each share method sends its own analytics event and then hands this list to the shared
     * sharer with one share type.
     */
    private void shareFacebook() {
        sendEvent("list management", "share facebook see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.FB, shoppingList);
    }
    
    private void shareTwitter() {
        sendEvent("list management", "share twitter see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.TWITTER, shoppingList);
    }
    
    private void sharePinterest() {
        sendEvent("list management", "share pintrest see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.PINTEREST, shoppingList);
    }
    
    private void shareEmail() {
        sendEvent("list management", "share email see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.MAIL, shoppingList);
    }
    
    private void shareSMS() {
        sendEvent("list management", "share sms see savings", "android");
        SSSocialSharer.shareList(this, SSSocialSharer.ShareType.SMS, shoppingList);
    }
    
    /**
     * Kinds of rows in the list. The adapter stores one per row, and the swipe handlers use it to
     * choose an action.
     */
    private enum ItemType {
        HEADER, STORE, STORE_ITEMS, CATEGORY, PRICE, NOTFOUND_HEADER, NOTFOUND_ITEM, CART_HEADER, CART_PRICE,
        CART_NOTFOUND_ITEM, DELETED_STORES_HEADER, DELETED_STORES_ITEM, DONE_BUTTON,
    }   
    
    /**
     * Running figures for one store section. totalItems and totalLowest include that store's cart
     * prices, while categories holds only prices outside the cart, grouped by category id in query
     * order.
     */
    private class StoreInfo {
        Store store;
        float totalLowest = 0;
        int totalItems = 0;
        ListOrderedMap<Long, List<Price>> categories = new ListOrderedMap<Long, List<Price>>();
    }
    
    /**
     * Turns the activity's lists into a flat row table and renders each row. Positions given to
     * the swipe handlers are indexes into that table.
     */
    private class SavingsAdapter extends BaseAdapter {

        private List<ListRow> rowList = new ArrayList<ListRow>();
        
        /**
         * Indexes that locate a row's data. For store sections they are indexes into storeMap,
         * into the store's categories and into the category's prices. For not-found and cart rows
         * only priceIndex is set, and it indexes the matching list. Deleted-store rows use
         * storeIndex into deletedStores.
         */
        public class ListRow {
            public ItemType itemType;
            public Integer storeIndex;
            public Integer categoryIndex;
            public Integer priceIndex;
                    
            public ListRow(ItemType itemType, Integer storeIndex, Integer categoryIndex, Integer priceIndex) {
                super();
                this.itemType = itemType;
                this.storeIndex = storeIndex;
                this.categoryIndex = categoryIndex;
                this.priceIndex = priceIndex;
            }               
        }
        
        /**
         * Rows appear in a fixed order: header, then each store with its summary row, categories
         * and prices, then the not-found section, deleted stores, the purchased section, and
         * always the done button last. A section's header row is added only when the section has
         * entries, and its children only when it is expanded.
         */
        private void buildRowList() {
            rowList.clear();
            
            rowList.add(new ListRow(ItemType.HEADER, null, null, null));
            if (storeMap!=null) {
                for (int i=0;i<storeMap.size();i++) {
                    rowList.add(new ListRow(ItemType.STORE, i, null, null));
                    if (!collapsedStoreIds.contains(storeMap.get(i))) {
                        rowList.add(new ListRow(ItemType.STORE_ITEMS, i, null, null));
                        for (int j=0;j<storeMap.getValue(i).categories.size();j++) {
                            rowList.add(new ListRow(ItemType.CATEGORY, i, j, null));
                            if (!collapsedCategoryIds.contains(storeMap.getValue(i).categories.get(j))) {
                                for (int k=0;k<storeMap.getValue(i).categories.getValue(j).size();k++) {
                                    rowList.add(new ListRow(ItemType.PRICE, i, j, k));                  
                                }
                            }
                        }
                    }
                }
            }
            // Items already in the cart do not make this header appear even though its title
            // counts them.
            if (notFoundItems.size()>0) {
                rowList.add(new ListRow(ItemType.NOTFOUND_HEADER, null, null, null));
                if (!notFoundCollapsed) {
                    for (int i=0;i<notFoundItems.size();i++) {
                        rowList.add(new ListRow(ItemType.NOTFOUND_ITEM, null, null, i));                    
                    }
                }
            }
            if (deletedStores.size()>0) {
                rowList.add(new ListRow(ItemType.DELETED_STORES_HEADER, null, null, null));
                if (!deletedStoresCollapsed) {
                    for (int i=0;i<deletedStores.size();i++) {
                        rowList.add(new ListRow(ItemType.DELETED_STORES_ITEM, i, null, null));                    
                    }
                }           
            }
            // The purchased header appears when either cart list has entries. Cart prices are
            // listed before cart not-found items, and each uses priceIndex into its own list.
            if (pricesInCart.size() + notFoundItemsInCart.size()>0) {
                rowList.add(new ListRow(ItemType.CART_HEADER, null, null, null));
                if (!cartCollapsed) {
                    for (int i=0;i<pricesInCart.size();i++) {
                        rowList.add(new ListRow(ItemType.CART_PRICE, null, null, i));
                    }
                    for (int i=0;i<notFoundItemsInCart.size();i++) {
                        rowList.add(new ListRow(ItemType.CART_NOTFOUND_ITEM, null, null, i));
                    }
                }
            }
            rowList.add(new ListRow(ItemType.DONE_BUTTON, null, null, null));
        }
        
        /**
         * Reads the table built by the last getCount, so positions are valid only until the next
         * rebuild.
         */
        public ItemType getItemType(int position) {
            return rowList.get(position).itemType;
        }
        
        private int getStoreIndex(int position) {
            // Unboxes the stored Integer; calling it for a row where this index is null throws a
            // NullPointerException. The same holds for the category and price index getters.
            return rowList.get(position).storeIndex;
        }

        private int getCategoryIndex(int position) {
            return rowList.get(position).categoryIndex;
        }
        
        private int getPriceIndex(int position) {
            return rowList.get(position).priceIndex;
        }
        
        /**
         * Only valid for PRICE rows, the only rows that set all three indexes.
         */
        private Price getPriceByPosition(int position) {
            int storeIndex = getStoreIndex(position);
            return storeMap.getValue(storeIndex).categories.getValue(getCategoryIndex(position)).get(getPriceIndex(position));     
        }
        
        private Category getCategoryByPosition(int position) {
            int storeIndex = getStoreIndex(position);
            // A category group's category is read from its first price, which always exists
            // because groups are created with their first price.
            return storeMap.getValue(storeIndex).categories.getValue(getCategoryIndex(position)).get(0).getCategory();     
        }

        @Override
        public int getCount() {
            // Rebuilds the row table on every call, so collapse toggles and reloads take effect
            // after notifyDataSetChanged without any other bookkeeping.
            buildRowList();
            return rowList.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are looked up through the index getters, so no item object or stable id is
            // provided.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Builds or refreshes the view for one row. Store, store summary, category, price,
         * not-found and deleted-store rows reuse convertView when its type and tag match. Header,
         * section header and done rows are always created new. Every view is tagged with its row
         * type, and the reuse checks compare against that tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = null;
            if (getItemType(position)==ItemType.HEADER) {
                view = (LinearLayout)getLayoutInflater().inflate(R.layout.item_price_header, null);
                ImageView ivIcon = (ImageView)view.findViewById(R.id.iv_icon);
                SSImageLoader.displayImage(shoppingList.getImageUrl(), ivIcon, R.drawable.item_default);
                TextView tvName = (TextView)view.findViewById(R.id.tv_name);
                tvName.setText(shoppingList.getName());
                // Example: 3 prices outside the cart, 1 in the cart, 2 not-found items and 2
                // stores give "4/6 Items in 2 Stores".
                int itemsFoundCount = prices.size() + pricesInCart.size();
                int itemsTotalCount = notFoundItems.size() + itemsFoundCount + notFoundItemsInCart.size();
                TextView tvItems = (TextView)view.findViewById(R.id.tv_items);
                String itemsText = String.format("%d/%d <b>%s</b> in %d <b>%s</b>", itemsFoundCount,
                    itemsTotalCount, itemsTotalCount==1 ? "Item" : "Items", storeIds.size(), storeIds.size()==1 ? 
                    "Store" : "Stores");
                tvItems.setText(Html.fromHtml(itemsText));
                TextView tvRegularTotal = (TextView)view.findViewById(R.id.tv_regular_total);
                tvRegularTotal.setText(String.format(Locale.US, "$%.2f", totalMaxPrice));
                TextView tvTotal = (TextView)view.findViewById(R.id.tv_total);
                tvTotal.setText(String.format(Locale.US, "$%.2f", totalLowestPrice));
                TextView tvSavingsTitle = (TextView)view.findViewById(R.id.tv_savings_title);
                MyUtils.setViewBackgroundDrawable(tvSavingsTitle, MyUtils.getRoundedBackground(SavingsActivity.this,
                    getResources().getColor(R.color.light_green), 3, 3, 3, 3));
                TextView tvSavings = (TextView)view.findViewById(R.id.tv_savings);
                // Example: a maximum total of 50.00 and a lowest total of 40.00 give savings 10.00
                // and 100 - 80 = 20 percent, shown as "$10.00 (20%)". Both values are clamped at
                // zero, and the percentage stays 0 when the maximum total is 0.
                float savings = totalMaxPrice - totalLowestPrice;
                if (savings<0) savings = 0;
                float savingsPerc = 0;
                if (totalMaxPrice!=0) {
                    savingsPerc = 100 - ((totalLowestPrice / totalMaxPrice) * 100);
                }
                if (savingsPerc<0) savingsPerc = 0;
                tvSavings.setText(String.format(Locale.US, "$%.2f (%.0f%%)", savings, savingsPerc));
                view.setTag(ItemType.HEADER);
            } else if (getItemType(position)==ItemType.CART_HEADER) {
                PriceStoreView priceStoreView = new PriceStoreView(SavingsActivity.this);
                priceStoreView.setType(PriceStoreView.PriceStoreViewType.CART_HEADER);
                priceStoreView.setCollapsed(cartCollapsed);
                // The count covers both cart prices and cart not-found items.
                priceStoreView.setNameText(String.format("Purchased (%d)", pricesInCart.size() + notFoundItemsInCart.size()));
                priceStoreView.configure();
                view = priceStoreView;
                view.setTag(ItemType.CART_HEADER);
            } else if (getItemType(position)==ItemType.STORE) {
                int storeIndex = getStoreIndex(position);
                final StoreInfo storeInfo = storeMap.getValue(storeIndex);
                final Store store = storeInfo.store;
                PriceStoreView priceStoreView = null;
                if (convertView instanceof PriceStoreView && convertView.getTag().equals(ItemType.STORE)) {
                    priceStoreView = (PriceStoreView)convertView;
                } else {
                    priceStoreView = new PriceStoreView(SavingsActivity.this);
                }
                priceStoreView.setType(PriceStoreView.PriceStoreViewType.STORE);
                priceStoreView.setCollapsed(collapsedStoreIds.contains(store.getId()));
                // A new delete listener is attached on every bind, so a reused view always deletes
                // the store it now shows.
                priceStoreView.setDeleteClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteStore(store);
                    }
                });
                priceStoreView.setNameText(store.getShortName().toUpperCase());
                priceStoreView.setAddressText(store.getAddress());
                // The affiliate mark comes from the first price of the store's first category.
                // That price always exists, because storeMap entries are only created with a price
                // in them.
                if (storeInfo.categories.getValue(0).get(0).getAffiliateLink() != null) {
                    priceStoreView.setAffiliate(true);
                } else {
                    priceStoreView.setAffiliate(false);
                }
                priceStoreView.configure();
                view = priceStoreView;
                view.setTag(ItemType.STORE);
            } else if (getItemType(position)==ItemType.STORE_ITEMS) {
                int storeIndex = getStoreIndex(position);
                if (convertView instanceof LinearLayout && convertView.getTag().equals(ItemType.STORE_ITEMS)) {
                    view = (LinearLayout)convertView;
                } else {
                    view = (LinearLayout)getLayoutInflater().inflate(R.layout.item_price_store_items, null);
                }
                StoreInfo storeInfo = storeMap.getValue(storeIndex);
                TextView tvStoreItems = (TextView)view.findViewById(R.id.tv_store_items);
                tvStoreItems.setText(String.format(Locale.US, "$%.2f for %d %s", storeInfo.totalLowest,
                    storeInfo.totalItems, storeInfo.totalItems==1 ? "Item" : "Items"));
                // Coverage is the store's item count over every item in the trip, found or not, in
                // or out of the cart. Example: a store with 3 items in a trip of 4 priced, 1
                // purchased and 1 not-found item shows 3 / 6 = "Coverage 50%".
                float percent = ((float)storeInfo.totalItems / (prices.size() + pricesInCart.size()
                    + notFoundItems.size() + notFoundItemsInCart.size())) * 100;
                if (percent<0) {
                    percent = 0;
                }
                TextView tvStorePercent = (TextView)view.findViewById(R.id.tv_store_percent);
                tvStorePercent.setText(String.format(Locale.US, "Coverage %.0f%%", percent));
                
                final Price firstPrice = storeInfo.categories.getValue(0).get(0);
                
                TextView tvAffiliate = (TextView)view.findViewById(R.id.tv_affiliate);
                // When the first price has an affiliate link, the summary row offers a button that
                // opens that link in whatever app handles the URL, and uses the marketing colors.
                // Otherwise the button is hidden and the default colors are restored, which
                // matters when a view is reused.
                if (firstPrice.getAffiliateLink() != null ){
                    tvAffiliate.setVisibility(View.VISIBLE);
                    tvAffiliate.setText("BUY NOW FROM " + storeInfo.store.getShortName().toUpperCase());
                    tvAffiliate.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(firstPrice.getAffiliateLink()));
                            SavingsActivity.this.startActivity(i);                            
                        }
                    });
                    
                    // Set marketing call to action colors
                    tvStoreItems.setBackgroundColor(Color.parseColor("#46c2ff"));
                    tvStorePercent.setBackgroundColor(Color.parseColor("#2cadee"));
                } else {
                    tvAffiliate.setVisibility(View.GONE);
                    
                    // Default colors
                    tvStoreItems.setBackgroundResource(R.color.dark_green);
                    tvStorePercent.setBackgroundResource(R.color.light_green);
                }                
                view.setTag(ItemType.STORE_ITEMS);
            } else if (getItemType(position)==ItemType.CATEGORY) {
                CategoryView categoryView;
                if (convertView instanceof CategoryView) {
                    categoryView = (CategoryView)convertView;
                } else {
                    categoryView = new CategoryView(SavingsActivity.this);
                }
                // A category that cannot be read shows as UNKNOWN with id 0, and id 0 takes part
                // in the collapse check like any other id.
                Category category = getCategoryByPosition(position);
                String categoryName = "UNKNOWN"; 
                long categoryId = 0;
                if (category!=null) {
                    categoryName = category.getCategoryName().toUpperCase();
                    categoryId = category.getCategoryId();
                }
                categoryView.setTitle(categoryName);
                categoryView.setCollapsed(collapsedCategoryIds.contains(categoryId));
                view = categoryView;
                view.setTag(ItemType.CATEGORY);
            } else if (getItemType(position)==ItemType.PRICE || getItemType(position)==ItemType.CART_PRICE) {
                PriceItemView priceItemView = null;
                // Cart price rows are tagged PRICE as well, so a view from either kind can be
                // reused for the other; setType below switches its appearance.
                if (convertView instanceof PriceItemView && convertView.getTag().equals(ItemType.PRICE)) {
                    priceItemView = (PriceItemView)convertView;
                } else {
                    priceItemView = new PriceItemView(SavingsActivity.this);
                }
                Price price;
                if (getItemType(position)==ItemType.PRICE) {
                    price = getPriceByPosition(position);
                    priceItemView.setType(PriceItemView.PriceViewType.PRICE);
                } else {
                    price = pricesInCart.get(getPriceIndex(position));
                    priceItemView.setType(PriceItemView.PriceViewType.PRICE_IN_CART);
                }
                priceItemView.setPrice(price);
                // The update button opens the price screen for this row's price as a normal update
                // rather than a replacement.
                priceItemView.setUpdatePriceClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProductUpdate(price, false);
                    }
                });
                priceItemView.configure();
                view = priceItemView;
                view.setTag(ItemType.PRICE);
                // Cached so onMove can reach this view by position while it is being swiped.
                priceAndItemViews.put(position, view);
            } else if (getItemType(position)==ItemType.NOTFOUND_HEADER) {
                PriceStoreView priceStoreView = new PriceStoreView(SavingsActivity.this);
                priceStoreView.setType(PriceStoreView.PriceStoreViewType.NOT_FOUND_HEADER);
                priceStoreView.setCollapsed(notFoundCollapsed);
                // The count includes not-found items already in the cart, though only the ones
                // outside the cart are listed under this header.
                priceStoreView.setNameText(String.format("Not found in your stores (%d)", notFoundItems.size() 
                    + notFoundItemsInCart.size()));
                priceStoreView.configure();
                view = priceStoreView;
                view.setTag(ItemType.NOTFOUND_HEADER);
            } else if (getItemType(position)==ItemType.NOTFOUND_ITEM || getItemType(position)==ItemType.CART_NOTFOUND_ITEM) {
                NotFoundItemView notFoundItemView = null;
                if (convertView instanceof FrameLayout && convertView.getTag().equals(ItemType.NOTFOUND_ITEM)) {
                    notFoundItemView = (NotFoundItemView)convertView;
                } else {
                    notFoundItemView = new NotFoundItemView(SavingsActivity.this);
                }
                ShoppingListItem item;
                // Not-found rows and cart not-found rows share this view class; setType picks the
                // layout, and both share the NOTFOUND_ITEM tag.
                if (getItemType(position)==ItemType.NOTFOUND_ITEM) {
                    item = notFoundItems.get(getPriceIndex(position));
                    notFoundItemView.setType(NotFoundItemView.NotFoundItemViewType.NOT_FOUND);
                } else {
                    item = notFoundItemsInCart.get(getPriceIndex(position));
                    notFoundItemView.setType(NotFoundItemView.NotFoundItemViewType.NOT_FOUND_IN_CART);
                }
                notFoundItemView.setItem(item);
                notFoundItemView.configure();
                view = notFoundItemView;
                view.setTag(ItemType.NOTFOUND_ITEM);
                priceAndItemViews.put(position, view);
            } else if (getItemType(position)==ItemType.DELETED_STORES_HEADER) {
                PriceStoreView priceStoreView = new PriceStoreView(SavingsActivity.this);
                priceStoreView.setType(PriceStoreView.PriceStoreViewType.DELETED_STORES_HEADER);
                priceStoreView.setCollapsed(deletedStoresCollapsed);
                priceStoreView.setNameText(String.format("Deleted Stores (%d)", deletedStores.size()));
                priceStoreView.configure();
                view = priceStoreView;
                view.setTag(ItemType.DELETED_STORES_HEADER);
            } else if (getItemType(position)==ItemType.DELETED_STORES_ITEM) {
                int storeIndex = getStoreIndex(position);
                // storeIndex here indexes deletedStores, not storeMap.
                final Store store = deletedStores.get(storeIndex).getStore();
                PriceStoreView priceStoreView = null;
                if (convertView instanceof PriceStoreView && convertView.getTag().equals(ItemType.DELETED_STORES_ITEM)) {
                    priceStoreView = (PriceStoreView)convertView;
                } else {
                    priceStoreView = new PriceStoreView(SavingsActivity.this);
                }
                priceStoreView.setType(PriceStoreView.PriceStoreViewType.DELETED_STORES_ITEM);
                priceStoreView.setNameText(store.getShortName().toUpperCase());
                priceStoreView.setAddressText(store.getAddress());
                priceStoreView.configure();
                view = priceStoreView;
                view.setTag(ItemType.DELETED_STORES_ITEM);
            } else if (getItemType(position)==ItemType.DONE_BUTTON) {
                view = (LinearLayout)getLayoutInflater().inflate(R.layout.item_price_done, null);
                view.setTag(ItemType.DONE_BUTTON);
                Button btn = (Button)view.findViewById(R.id.btn_done);
                // The done button opens the trip summary, which reports back under
                // REQUEST_TRIP_SUMMARY.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSummary();
                    }
                });
            }
            return view;
        }
    }
    
    /**
     * Share picker shown from the menu. It casts its host to SavingsActivity, so it only works
     * when attached to that activity.
     */
    public static class ShareDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SavingsActivity activity = (SavingsActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Share list with...").setItems(new String[] { "Facebook", "Twitter", "Pinterest",
                "Email", "SMS" }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The position of each choice in the item array chooses the share method; the
                    // cases must stay in the same order as the labels.
                    switch (which) {
                        case 0:
                            activity.shareFacebook();
                            break;
                        case 1:
                            activity.shareTwitter();
                            break;
                        case 2:
                            activity.sharePinterest();
                            break;
                        case 3:
                            activity.shareEmail();
                            break;
                        case 4:
                            activity.shareSMS();
                            break;
                    }
                }
            });
            return builder.create();
        }
    }
}
