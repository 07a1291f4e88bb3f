/*
 * Fetches store prices for a shopping list from the server, writes them to the local database and
 * then decides which price to buy for each item. loadPrices waits for a location update, builds
 * the list of store ids and sends the request. Its background listener stores the prices in one
 * transaction, and its main listener then reports to the caller. updatePricesPurchase sets each
 * price's purchase flag and each item's notFound flag. Response JSON is bound into this class, and
 * its maps are keyed by the list item id as text.
 */
package com.weldevex.shoppingscout.model;

import android.content.Context;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.model.entity.Category;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.Submission;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Prices {

    /**
     * Prices returned by the server; when replacements are requested, the not-found options are
     * appended to this same list before saving.
     */
    private List<Price> prices;

    private List<ShoppingListItem> notFoundItems;                   //Not found items
    /**
     * Read by replacePrice while storing prices with replacements on.
     */
    private Map<String, Replacement> userReplacements;              //List item id -> Replacement
    /**
     * Each option becomes an extra Price for that item when replacements are requested.
     */
    private Map<String, SwapProduct> notFoundOptions;               //List item id -> SwapProduct

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public List<ShoppingListItem> getNotFoundItems() {
        return notFoundItems;
    }

    public void setNotFoundItems(List<ShoppingListItem> notFoundItems) {
        this.notFoundItems = notFoundItems;
    }

    public Map<String, Replacement> getUserReplacements() {
        return userReplacements;
    }

    public void setUserReplacements(Map<String, Replacement> userReplacements) {
        this.userReplacements = userReplacements;
    }

    public Map<String, SwapProduct> getNotFoundOptions() {
        return notFoundOptions;
    }

    public void setNotFoundOptions(Map<String, SwapProduct> notFoundOptions) {
        this.notFoundOptions = notFoundOptions;
    }

    /**
     * Loads prices for one given store; purchase flags are not recalculated afterwards.
     */
    public static LoadPricesRequest loadPrices(final SSDatabaseHelper helper, final Context context, final ShoppingList list, final Store store, final boolean replacements, final SSFinishListener listener) {
        return loadPrices(helper, context, list, false, store, false, replacements, listener);
    }

    /**
     * Loads prices for the user's favorite nearby stores, optionally including online ones, and
     * then recomputes purchase flags.
     */
    public static LoadPricesRequest loadPrices(final SSDatabaseHelper helper, final Context context, final ShoppingList list, final boolean considerOnlineStores, final boolean replacements, final SSFinishListener listener) {
        return loadPrices(helper, context, list, considerOnlineStores, null, true, replacements, listener);
    }

    /**
     * A null list is reported through the listener at once and null is returned, so callers must
     * handle a null result. Otherwise the request is built and sent from the location-update
     * callback. The returned handle lets the caller cancel either the location step or the network
     * call.
     */
    private static LoadPricesRequest loadPrices(final SSDatabaseHelper helper, final Context context, final ShoppingList list, final boolean considerOnlineStores, final Store store, final boolean updatePurchase, final boolean replacements, final SSFinishListener listener) {
        if(list == null) {
            Logger.logE("Prices.loadPrices(): list is null!");
            listener.onFinish(false, "Internal error");
            return null;
        }

        // Created up front so the returned handle can close it; its parameters are added only once
        // the location step has finished.
        final SSRequest request = new SSRequest("store-options/prices");

        Thread addressThread = SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {
            @Override
            public void onFinish(boolean ok, String errorMessage) {
                // This runs whatever the ok flag says, and it uses whatever address the location
                // manager holds at this point.
                String locationExpr = SSLocationManager.getInstance().getCurrentAddress().getAddressString();

                //Calculate the stores
                String storeIds = "";
                // A given store skips the favorites query.
                if(store != null) {
                    storeIds = Long.toString(store.getId());
                } else {
                    try {
                        List<Store> stores = Store.getFavoriteNearbyStoresBuilder(helper, considerOnlineStores).query();
                        // The loop variable shadows the store parameter, which is null in this
                        // branch. Ids are joined with commas, so stores 3, 8 and 12 give "3,8,12".
                        for(Store store:stores) {
                            if(!storeIds.equals("")) storeIds += ",";
                            storeIds += Long.toString(store.getId());
                        }
                    } catch (Exception e) {
                        listener.onFinish(false, "Internal error during loading prices!");
                        Logger.logE("Error load stores for savings", e);
                        return;
                    }
                }
                // With no stores, no request is sent and the caller only gets the error.
                if(storeIds.length() == 0) {
                    listener.onFinish(false, "Cannot load prices because of no stores!");
                    return;
                }

                request.addParam("shoppingListId", list.getId());
                request.addParam("upc", true);
                request.addParam("storeLimit", -1);
                request.addParam("storeIds", storeIds);
                request.addParam("locationExpr", locationExpr);
                request.addParam("wReplacements", replacements);
                // The same flag asks for both user replacements and not-found options.
                request.addParam("wNotFoundOptions", replacements);

                request.setObjectTypeReference(new TypeReference<Prices>() {});
                // Runs off the main thread, before the main listener. A failure while saving is
                // only logged, so the main listener still reports the request's outcome.
                request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                    @Override
                    public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {

                        if(aRequest.isOk()) {

                            // Gets its own helper for this thread and releases it in the finally
                            // block; this local shadows the helper parameter.
                            SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                            try {
                                // All inserts, deletes and updates below commit together or roll
                                // back together.
                                TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {

                                        Prices prices = (Prices)responseObject;
                                        List<Price> priceList = prices.getPrices();

                                        Dao<Price, Long> priceDao = helper.getPriceDao();
                                        Dao<ShoppingListItem, Long> itemDao = helper.getShoppingListItemDao();
                                        Dao<Category, Long> categoryDao = helper.getCategoryDao();

                                        List<Long> priceIds = new ArrayList<>();

                                        //Create price to each found replacement
                                        if (replacements && prices.getNotFoundOptions() != null && prices.getNotFoundOptions().keySet() != null) {
                                            // Keys that do not give a positive id, and entries
                                            // with no product, are skipped.
                                            for (String itemIdStr : prices.getNotFoundOptions().keySet()) {
                                                long itemId = MyUtils.strToLong(itemIdStr, 0l);
                                                SwapProduct swapProduct = prices.getNotFoundOptions().get(itemIdStr);
                                                if (itemId > 0 && swapProduct != null) {
                                                    Price price = new Price();
                                                    price.updateFromSwapProduct(swapProduct);
                                                    // store here is the parameter, which is null when
                                                    // prices were loaded for favorite stores; the
                                                    // storing loop resolves the store again through
                                                    // initStore.
                                                    price.setStore(store);
                                                    price.setShoppingListItemId(itemId);

                                                    priceList.add(price);
                                                }
                                            }
                                        }

                                        for (Price price : priceList) {

                                            // Prices without a positive UPC family id, or whose
                                            // item or store cannot be found, are dropped, and any
                                            // existing row for them is then removed by the cleanup
                                            // delete.
                                            if (price.getUpcFamilyId() > 0) {
                                                ShoppingListItem item = itemDao.queryForId(price.getShoppingListItemId());
                                                price.initStore(helper);
                                                Store store = price.getStore();

                                                if (item != null && store != null) {
                                                    // At most one price is kept per store, item and
                                                    // list. An existing row is left unchanged and only
                                                    // its id is recorded.
                                                    Price storedPrice = priceDao.queryBuilder()
                                                            .where().eq("store_id", store.getId()).and()
                                                            .eq("shoppingListItem_id", item.getId()).and()
                                                            .eq("shoppingList_id", list.getId()).queryForFirst();
                                                    if (storedPrice == null) {

                                                        price.setShoppingList(list);
                                                        price.setShoppingListItem(item);
                                                        price.setPurchase(true);

                                                        // With replacements on, a user replacement may put a
                                                        // new Price object in place of this one. Otherwise
                                                        // the price is overlaid with the user's own
                                                        // submission for this store and UPC family.
                                                        if (replacements) {
                                                            Price newPrice = prices.replacePrice(price);
                                                            if(newPrice != null) price = newPrice;
                                                        } else {
                                                            Submission submission = Submission.getSubmissionByIds(helper, store.getId(), price.getUpcFamilyId());
                                                            price.updateFromSubmission(submission);
                                                        }

                                                        // The category row is created when it is missing,
                                                        // and its name is refreshed from the price every
                                                        // time.
                                                        Category category = categoryDao.queryForId(price.getCategoryId());
                                                        if (category == null) {
                                                            category = new Category();
                                                            category.setCategoryId(price.getCategoryId());
                                                        }
                                                        category.setCategoryName(price.getCategoryName());
                                                        categoryDao.createOrUpdate(category);
                                                        price.setCategory(category);

                                                        priceDao.createOrUpdate(price);
                                                        // The collected ids mark which rows the delete below
                                                        // keeps.
                                                        priceIds.add(price.getPriceId());

                                                    } else {
                                                        priceIds.add(storedPrice.getPriceId());
                                                    }
                                                }
                                            }
                                        }

                                        //Delete old records
                                        DeleteBuilder<Price, Long> priceDB = priceDao.deleteBuilder();
                                        // Removes every price of this list that this response
                                        // neither created nor matched, such as prices of stores
                                        // that were not requested this time.
                                        priceDB.where().eq("shoppingList_id", list.getId()).and().notIn("priceId", priceIds);
                                        priceDB.delete();

                                        //Set last modification
                                        list.setLastModification(new Date());
                                        // The list's modification time is updated inside the same
                                        // transaction as the prices.
                                        helper.getShoppingListDao().update(list);

                                        //Update purchase flags
                                        if (updatePurchase) {
                                            // Only the favorite-stores variant recalculates flags;
                                            // the single-store variant leaves every newly stored
                                            // price with purchase set.
                                            updatePricesPurchase(helper, list);
                                        }

                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                Logger.logE("Error saving prices", e);
                            } finally {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                });
                request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                    @Override
                    public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                        // Reports the network outcome; isOk reflects the request, not the database
                        // save.
                        listener.onFinish(aRequest.isOk(), aRequest.getErrorMessage());
                    }
                });
                request.exec();
            }
        });

        // addressThread is whatever the location manager returned, and cancel checks it for null.
        return new LoadPricesRequest(addressThread, request);
    }

    /**
     * Builds a replacement Price from the user's replacement for this item, looked up by the item
     * id as text, so the price's shopping list item must already be set. Identity fields are
     * copied from the original, and then the product info and the user submission are applied in
     * that order. Returns null when there is no replacement or both of its parts are null, and the
     * caller then keeps the original.
     */
    private Price replacePrice(Price price) {
        if(userReplacements != null) {
            Replacement replacement = userReplacements.get(Long.toString(price.getShoppingListItem().getId()));
            if(replacement != null && (replacement.getProductInfo() != null || replacement.getUserSubmission() != null)) {
                Price price1 = new Price();
                price1.setReplacement(true);
                price1.setProductName(price.getProductName());
                price1.setCategoryId(price.getCategoryId());
                price1.setCategoryName(price.getCategoryName());
                price1.setUpc(price.getUpc());
                price1.setPrimaryBrand(price.getPrimaryBrand());
                price1.setProductType(price.getProductType());
                price1.updateFromSwapProduct(replacement.getProductInfo());
                price1.updateFromSubmission(replacement.getUserSubmission());
                price1.setStore(price.getStore());
                price1.setShoppingListItem(price.getShoppingListItem());
                price1.setShoppingList(price.getShoppingList());
                price1.setPurchase(true);
                return price1;
            }
        }
        return null;
    }

    //The main algorithm to set "purchase" flag in prices and "notFound" flag in shopping list items
    public static void updatePricesPurchase(SSDatabaseHelper helper, ShoppingList list) {

        // Every stored price of the list must have its store and item set, because the sort and
        // the loop below dereference both. The flags are worked out in memory and then written
        // back with bulk updates.
        try {

            //Set purchase = true for all prices
            UpdateBuilder<Price, Long> updateBuilder = helper.getPriceDao().updateBuilder();
            // Resetting every row to true first means only the prices rejected below end up false.
            updateBuilder.where().eq("shoppingList_id", list.getId());
            updateBuilder.updateColumnValue("purchase", true);
            updateBuilder.update();

            //Get all prices
            List<Price> prices = helper.getPriceDao().queryForEq("shoppingList_id", list.getId());

            //Get selected stores
            final Set<Long> selectedStores = new HashSet<>();
            for(Price price:prices) {
                // Whether a store counts as selected is decided per list by Store.isSelected.
                if(price.getStore().isSelected(helper, list)) {
                    selectedStores.add(price.getStore().getId());
                }
            }

            //Sort the prices
            Collections.sort(prices, new Comparator<Price>() {
                @Override
                public int compare(Price lhs, Price rhs) {
                    // Selected-store prices come first, then prices are ordered by store id and
                    // item id, so every best-savings candidate is known before any unselected
                    // price is checked.
                    boolean a = selectedStores.contains(lhs.getStore().getId());
                    boolean b = selectedStores.contains(rhs.getStore().getId());
                    int arg = 0;
                    if(a && b ||
                            !a && !b) {
                        arg = Long.valueOf(lhs.getStore().getId()).compareTo(
                                rhs.getStore().getId()
                        );
                        if (arg == 0) {
                            arg = Long.valueOf(lhs.getShoppingListItem().getId()).compareTo(rhs.getShoppingListItem().getId());
                        }
                    } else if(a) {
                        arg = -1;
                    } else {
                        arg = 1;
                    }
                    return arg;
                }
            });

            //Calculate the flags
            Map<Long, Price> bestSavings = new HashMap<>();
            Set<Long> foundIds = new HashSet<>();
            // Example for one item: selected stores 1 at 10% and 2 at 15%, and unselected store 3
            // at 12%. Store 1 becomes best, store 2 beats it and turns store 1 off, and store 3 is
            // turned off because 15 > 12. Had store 3 offered 20%, it would have kept purchase on.
            for(Price price:prices) {
                price.setPurchase(true);

                Price currentBest = bestSavings.get(price.getShoppingListItem().getId());

                if(selectedStores.contains(price.getStore().getId())) {
                    if (currentBest == null) {
                        bestSavings.put(price.getShoppingListItem().getId(), price);
                    } else if (currentBest.getSavingsPerc() < price.getSavingsPerc()) {
                        currentBest.setPurchase(false);
                        bestSavings.put(price.getShoppingListItem().getId(), price);
                    } else {
                        price.setPurchase(false);
                    }
                    // An item counts as found once any selected store has a price for it.
                    foundIds.add(price.getShoppingListItem().getId());
                } else {
                    // Only selected-store prices are ever recorded as best, so an unselected price
                    // is turned off only when a selected store saves strictly more. With no
                    // selected price for the item, it stays on.
                    if(currentBest != null && currentBest.getSavingsPerc() > price.getSavingsPerc())
                        price.setPurchase(false);
                }
            }

            //Set purchase = false
            Set<Long> notPurchasedIds = new HashSet<>();
            // Only false flags are written back, because all rows were already set to true.
            for(Price price:prices) {
                if(!price.isPurchase())
                    notPurchasedIds.add(price.getPriceId());
            }
            UpdateBuilder<Price, Long> updateBuilder1 = helper.getPriceDao().updateBuilder();
            updateBuilder1.where().in("priceId", notPurchasedIds);
            updateBuilder1.updateColumnValue("purchase", false);
            updateBuilder1.update();

            //Update shopping list items notFound flags
            UpdateBuilder<ShoppingListItem, Long> itemUpdateBuilder = helper.getShoppingListItemDao().updateBuilder();
            itemUpdateBuilder.where().eq("shoppingList_id", list.getId());
            // Every item of the list starts as not found, and then the items priced at a selected
            // store are cleared.
            itemUpdateBuilder.updateColumnValue("notFound", true);
            itemUpdateBuilder.update();

            itemUpdateBuilder = helper.getShoppingListItemDao().updateBuilder();
            itemUpdateBuilder.where().eq("shoppingList_id", list.getId()).and().in("id", foundIds);
            itemUpdateBuilder.updateColumnValue("notFound", false);
            itemUpdateBuilder.update();

        } catch (SQLException e) {
            // SQL errors are logged and not rethrown, so callers never see them.
            Logger.logE("Error updating prices purchase flag" , e);
        }
    }

    //Helper class, which can be used to cancel the request
    public static class LoadPricesRequest {
        private Thread thread;
        private SSRequest request;

        public LoadPricesRequest(Thread thread, SSRequest request) {
            this.thread = thread;
            this.request = request;
        }

        /**
         * Interrupts the location thread and closes the request, skipping whichever is null, so it
         * works at either stage.
         */
        public void cancel() {
            if(thread != null)
                this.thread.interrupt();
            if(request != null)
                this.request.close();
        }
    }
}
