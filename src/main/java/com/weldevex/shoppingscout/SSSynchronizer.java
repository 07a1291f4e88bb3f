/*
 * Runs one background sync of the logged-in user's data with the server as a chain of requests.
 * Each request's background finish listener starts the next step: mission stats (10%), submissions
 * (25%), unsubmitted prices (40%), shopping lists (50%), online stores (75%), favorite stores
 * (90%), and finally the stores-around load (100%). All state is static and shared by the steps:
 * the syncing and stopRequested flags, the last sync time, the list of open requests and the
 * progress overlay. stopSync only raises a flag, which the next callback notices before it calls
 * finish. finish is the single place that clears syncing, closes open requests, hides the overlay
 * and records the last sync time.
 */
package com.weldevex.shoppingscout;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldevex.shoppingscout.model.StoreSet;
import com.weldevex.shoppingscout.model.entity.Price;
import com.weldevex.shoppingscout.model.entity.PriceSubmission;
import com.weldevex.shoppingscout.model.entity.ShoppingList;
import com.weldevex.shoppingscout.model.entity.ShoppingListItem;
import com.weldevex.shoppingscout.model.entity.ShoppingListItemValue;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.Submission;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class SSSynchronizer {

    /**
     * Whether the current run may draw the progress overlay; set by each synchronize call and also
     * checked by hideSyncView.
     */
    private static boolean showView;
    /**
     * The overlay view while it is attached to the window manager, null otherwise; it is read and
     * written only inside runnables posted to the main looper.
     */
    private static LinearLayout viewSync = null;
    /**
     * Guards against overlapping runs: synchronize sets it, and only finish clears it.
     */
    private static boolean syncing = false;
    /**
     * Raised by stopSync while a run is active; every step callback checks it and ends the run
     * through finish instead of continuing the chain.
     */
    private static boolean stopRequested = false;
    /**
     * Time the last run ended without a stop, or null after a stop; it throttles synchronize and
     * is also sent as the shopping-list dateEnd.
     */
    private static Date lastSyncDate = null;
    /**
     * Requests of the current run that are still open; cancelRequests closes and empties it at the
     * start and end of a run. The stores-around loader keeps its own request and is cancelled
     * through the loader instead.
     */
    private static List<SSRequest> requests = new ArrayList<>();
    /**
     * Set only during the last step, so stopSync can cancel the stores-around load; the loader's
     * listener sets it back to null.
     */
    private static StoresAroundLoader storesAroundLoader = null;
    /**
     * Store set parsed from the last successful get-or-make response; a failed parse keeps the
     * previous value.
     */
    private static StoreSet currentStoreSet = null;

    /**
     * Starts a run only if at least 120 seconds have passed since the last completed run, no run
     * is active and a user is logged in. Example: last run ended 90 seconds ago, so secsBetween
     * gives 90 < 120 and the call does nothing; after 130 seconds it starts. A null last date,
     * which stopSync causes, always passes the time test.
     */
    public static void synchronize(final Context context, boolean showSyncView) {
        if ((SSSynchronizer.lastSyncDate == null || MyDateUtils.secsBetween(SSSynchronizer.lastSyncDate, new Date()) >= 120)
                && !SSSynchronizer.syncing && User.getLoggedUser() != null) {
            Logger.logD("Synchronizing...");
            SSSynchronizer.syncing = true;
            SSSynchronizer.stopRequested = false;
            SSSynchronizer.showView = showSyncView;
            // Closes requests left over from an earlier run, so their late callbacks do not write
            // into this one.
            SSSynchronizer.cancelRequests();
            SSSynchronizer.loadMissionStats(context);
        }
    }

    /**
     * Closes every tracked request and empties the list; requests added after this call are
     * unaffected.
     */
    private static void cancelRequests() {
        for (SSRequest request : requests) {
            request.close();
        }
        requests.clear();
    }

    public static StoreSet getCurrentStoreSet() {
        return currentStoreSet;
    }

    /**
     * Accepts a response body that is either a JSON array, in which case its first element is
     * used, or a single store-set object. An empty array makes get(0) throw; the catch logs this
     * and currentStoreSet keeps its old value.
     */
    public static void setCurrentStoreSetFromResponse(String responseString) {
        HashMap<String, Object> map = SSRequest.parseJSON(responseString);
        try {
            if (map.get("body") instanceof List) {
                currentStoreSet = ((List<StoreSet>) SSRequest.getMapper().convertValue(map.get("body"), new TypeReference<List<StoreSet>>() {
                })).get(0);
            } else {
                currentStoreSet = SSRequest.getMapper().convertValue(map.get("body"), new TypeReference<StoreSet>() {
                });
            }
        } catch (Exception e) {
            Logger.logE("Cannot convert response to List<StoreSet>", e);
        }
    }

    /**
     * Loads the stores near a location, then the user's store set for that area, then writes both
     * into the local store table before it reports back to the listener. When no location is
     * given, it first waits for a location fix. Each stage checks canceled before it starts, and
     * actualRequest always holds the stage in flight so cancel can close it.
     */
    public static class StoresAroundLoader {
        private SSRequest actualRequest = null;
        private Thread locationThread = null;
        private boolean canceled = false;
        private SSFinishListener listener;
        private LatLng location;
        private int radius;
        private List<Store> storesAround;
        private Context context;

        public StoresAroundLoader(Context context, LatLng location, int radius) {
            this.location = location;
            this.radius = radius;
            this.context = context;
        }

        /**
         * The listener must be set before any stage runs, because cancel and the final main
         * listener both report to it. With a null location, the load continues from the location
         * manager's callback using whatever getCurrentLatLng returns there.
         */
        public void load(SSFinishListener listener) {
            this.listener = listener;
            if (this.location == null) {
                this.locationThread = SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {
                    @Override
                    public void onFinish(boolean result, String errorMessage) {
                        // The thread is done once its callback runs, so it is cleared so that
                        // cancel does not interrupt it.
                        StoresAroundLoader.this.locationThread = null;
                        StoresAroundLoader.this.location = SSLocationManager.getInstance().getCurrentLatLng();
                        loadStoresByLocation();
                    }
                });
            } else {
                loadStoresByLocation();
            }
        }

        private void loadStoresByLocation() {
            if (!canceled) {
                // Asks for at most 16 stores near the user's coordinates; the radius is not sent
                // here and is applied only when the results are saved.
                SSRequest request = new SSRequest(String.format("retailStores/%d/getStoresByUserLocation", User.getLoggedUser().getId()));
                request.addParam("usrLat", location.latitude);
                request.addParam("usrLng", location.longitude);
                request.addParam("limit", 16);
                request.setObjectTypeReference(new TypeReference<List<Store>>() {
                });
                request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                    @Override
                    public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                        // A failed request leaves storesAround null rather than throwing, and the
                        // chain still fetches the store set so the save step can run.
                        if (aRequest.isOk()) {
                            storesAround = (List<Store>) responseObject;
                        } else {
                            storesAround = null;
                        }
                        loadPredefinedStores();
                    }
                });
                request.exec();
                // Storing the request after exec means cancel always closes the stage that is
                // currently running.
                actualRequest = request;
            }
        }

        private void loadPredefinedStores() {
            if (!canceled) {
                SSRequest request = new SSRequest(String.format("v2/users/%d/storesets/get-or-make", User.getLoggedUser().getId()));
                request.addParam("lat", location.latitude);
                request.addParam("lon", location.longitude);
                request.addParam("radius", radius);
                request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                    @Override
                    public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                        // The save runs even when this request fails; it then uses whatever
                        // currentStoreSet already held.
                        if (aRequest.isOk()) {
                            setCurrentStoreSetFromResponse(responseString);
                        }
                        save();
                    }
                });
                // The main listener reports the result only if the load was not cancelled, because
                // cancel has already told the listener "CANCELED" and a second report would run
                // its completion code twice.
                request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                    @Override
                    public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                        if (!canceled) {
                            if (aRequest.isOk()) {
                                if (listener != null) {
                                    listener.onFinish(true, "");
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFinish(false, aRequest.getErrorMessage());
                                }
                            }
                        }
                    }
                });
                request.exec();
                actualRequest = request;
            }
        }

        /**
         * In one transaction, deletes every store that has none of the favorite, online,
         * ignorePredefined and missionStore flags. It then clears nearby on all remaining rows and
         * upserts each fetched store that lies within radius as nearby. A saved row keeps its
         * favorite, ignorePredefined, online and missionStore values, so only the nearby set is
         * rebuilt from the server.
         */
        private void save() {
            if (!canceled) {
                final SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                try {
                    TransactionManager.callInTransaction(helper.getConnectionSource(),
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Dao<Store, Long> dao = helper.getStoreDao();
                                    DeleteBuilder<Store, Long> deleteBuilder = dao.deleteBuilder();
                                    deleteBuilder.where().eq("favorite", false).and().eq("online", false).and().eq("ignorePredefined", false).and().eq("missionStore", false);
                                    deleteBuilder.delete();
                                    UpdateBuilder<Store, Long> updateBuilder = dao.updateBuilder();
                                    updateBuilder.updateColumnValue("nearby", false);
                                    updateBuilder.update();
                                    // Returning early here still commits, because the callable
                                    // ends normally, so the delete and the nearby reset already
                                    // done stay in the database.
                                    if (!canceled) {
                                        Set<Long> predefinedFavorites = null;
                                        if (currentStoreSet != null) {
                                            predefinedFavorites = currentStoreSet.getStoreIds();
                                        }
                                        if (storesAround != null) {
                                            for (Store store : storesAround) {
                                                if (!canceled) {
                                                    // Fetched stores outside the radius are skipped;
                                                    // with the radius of 6 passed from
                                                    // loadFavoriteStores, a store 7 miles away gets no
                                                    // row here.
                                                    if (store.isInDistanceMiles(location, radius)) {
                                                        // Favorite starts false so that a store new to the
                                                        // device is not a favorite unless the store-set rule
                                                        // below makes it one.
                                                        store.setFavorite(false);
                                                        store.setNearby(true);
                                                        Store savedStore = dao.queryForId(store.getId());
                                                        if (savedStore != null) {
                                                            store.setFavorite(savedStore.isFavorite());
                                                            store.setIgnorePredefined(savedStore.isIgnorePredefined());
                                                            store.setOnline(savedStore.isOnline());
                                                            store.setMissionStore(savedStore.isMissionStore());
                                                        }
                                                        // A store in the predefined set becomes a favorite
                                                        // unless the user opted out of predefined stores.
                                                        // Example: the set holds ids {5, 9} and store 9 is
                                                        // saved as not favorite. With ignorePredefined false
                                                        // it is saved as favorite; with ignorePredefined
                                                        // true it stays non-favorite.
                                                        if (!store.isFavorite() && predefinedFavorites != null && predefinedFavorites.contains(store.getId()) && !store.isIgnorePredefined()) {
                                                            store.setFavorite(true);
                                                        }
                                                        dao.createOrUpdate(store);
                                                    }
                                                } else {
                                                    // A cancel in the middle of the loop commits the
                                                    // stores upserted so far and skips Store.cleanUp.
                                                    return null;
                                                }
                                            }
                                        }
                                        Store.cleanUp(helper);
                                    }
                                    return null;
                                }
                            });
                } catch (Exception e) {
                    Logger.logE("Error savings stores around", e);
                } finally {
                    // Pairs with getHelper above; it runs even when the transaction throws.
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        /**
         * Interrupts a pending location fix, closes the request in flight and marks the loader
         * cancelled, so stages that have not started yet do nothing. It then reports false with
         * "CANCELED" to the listener, which is the only report the listener gets after a cancel.
         */
        public void cancel() {
            if (this.locationThread != null) {
                this.locationThread.interrupt();
            }
            if (this.actualRequest != null) {
                this.actualRequest.close();
            }
            this.canceled = true;
            if (this.listener != null) {
                this.listener.onFinish(false, "CANCELED");
            }
        }

        public SSFinishListener getListener() {
            return listener;
        }

        public void setListener(SSFinishListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Deletes every row from each table in the order listed, without a transaction. An
     * SQLException is logged and stops the sequence, so tables later in the list keep their rows.
     */
    public static void deleteAll(final SSDatabaseHelper helper) {
        try {
            helper.getMissionDao().deleteBuilder().delete();
            helper.getMissionReservationDao().deleteBuilder().delete();
            helper.getPriceShopClientDao().deleteBuilder().delete();
            helper.getJobInstanceDao().deleteBuilder().delete();
            helper.getPriceSubmissionOfferValueDao().deleteBuilder().delete();
            helper.getPriceSubmissionDao().deleteBuilder().delete();
            helper.getShoppingListDeletedStoreDao().deleteBuilder().delete();
            helper.getShoppingListSelectedStoreDao().deleteBuilder().delete();
            helper.getPriceDao().deleteBuilder().delete();
            helper.getShoppingListItemValueDao().deleteBuilder().delete();
            helper.getShoppingListItemDao().deleteBuilder().delete();
            helper.getShoppingListDao().deleteBuilder().delete();
            helper.getStoreDao().deleteBuilder().delete();
            helper.getCategoryDao().deleteBuilder().delete();
            helper.getSubmissionDao().deleteBuilder().delete();
        } catch (SQLException e) {
            Logger.logE("deleteAll() error", e);
        }
    }

    /**
     * First step of the chain. Each step checks the logged user again because the user can log out
     * during a run; in that case the run is stopped and closed at once. The preference becomes
     * true when the returned stats map has at least one entry. A failed request skips the
     * preference but still moves on to submissions.
     */
    private static void loadMissionStats(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 10, "Loading mission stats...");
            SSRequest request = new SSRequest(String.format("v2/priceShopMissions/user/%d/stats", User.getLoggedUser().getId()));
            request.setObjectTypeReference(new TypeReference<HashMap<String, Integer>>() {
            });
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    if (stopRequested) {
                        finish(context);
                    } else {
                        if (aRequest.isOk()) {
                            HashMap<String, Integer> stats = (HashMap<String, Integer>) responseObject;
                            Config.savePreference(context, "missionsSubmitted", stats.size() > 0);
                        }
                        loadSubmissions(context);
                    }
                }
            });
            request.exec();
            requests.add(request);
        }
    }

    /**
     * Replaces the local submissions with the server's list and then sends unsubmitted prices. A
     * failed request ends the run through finish with no stop raised, so lastSyncDate is set to
     * now and the next synchronize waits the full 120 seconds.
     */
    private static void loadSubmissions(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 25, "Loading submissions...");
            SSRequest request = new SSRequest(String.format("users/%d/price/info", User.getLoggedUser().getId()));
            request.setObjectTypeReference(new TypeReference<List<Submission>>() {
            });
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    if (stopRequested) {
                        finish(context);
                    } else if (aRequest.isOk()) {
                        List<Submission> submissions = (List<Submission>) responseObject;
                        saveSubmissions(context, submissions);
                        sendUnsubmittedPrices(context);
                    } else {
                        finish(context);
                    }
                }
            });
            request.exec();
            requests.add(request);
        }
    }

    /**
     * Fetches shopping lists, sending the previous run's end date as dateEnd in yyyyMMdd form with
     * US digits, or "00000000" before any completed run. lastSyncDate still holds the previous
     * run's time here, because finish updates it only at the end of this run.
     */
    private static void loadShoppingLists(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 50, "Loading shopping lists...");
            SSRequest request = new SSRequest(String.format("v2/users/%d/shoppingLists", User.getLoggedUser().getId()));
            if (SSSynchronizer.lastSyncDate != null) {
                request.addParamString("dateEnd", MyDateUtils.formatDateTime(SSSynchronizer.lastSyncDate, "yyyyMMdd", Locale.US));
            } else {
                request.addParamString("dateEnd", "00000000");
            }
            request.setObjectTypeReference(new TypeReference<List<ShoppingList>>() {
            });
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    if (stopRequested) {
                        finish(context);
                    } else if (aRequest.isOk()) {
                        List<ShoppingList> shoppingLists = (List<ShoppingList>) responseObject;
                        saveShoppingLists(context, shoppingLists);
                        loadOnlineStores(context);
                    } else {
                        finish(context);
                    }
                }
            });
            request.exec();
            requests.add(request);
        }
    }

    /**
     * Fetches the online stores for the user, who is passed as a string userId parameter rather
     * than in the path; on success, saving them leads to the favorite-stores step.
     */
    private static void loadOnlineStores(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 75, "Loading online stores...");
            SSRequest request = new SSRequest("retailStores/online");
            request.addParamString("userId", Long.toString(User.getLoggedUser().getId()));
            request.setObjectTypeReference(new TypeReference<List<Store>>() {
            });
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    if (stopRequested) {
                        finish(context);
                    } else if (aRequest.isOk()) {
                        List<Store> stores = (List<Store>) responseObject;
                        saveOnlineStores(context, stores);
                        loadFavoriteStores(context);
                    } else {
                        finish(context);
                    }
                }
            });
            request.exec();
            requests.add(request);
        }
    }

    /**
     * In one transaction, upserts each online store with online forced true and then deletes
     * online rows whose ids were not returned. Example: local online ids {1, 2, 3} and a response
     * of {2, 4}: 2 is updated, 4 is inserted, and 1 and 3 are deleted. The broadcast is sent after
     * a successful commit, including when a stop made the callable return early.
     */
    private static void saveOnlineStores(final Context context, final List<Store> stores) {
        final SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Dao<Store, Long> dao = helper.getStoreDao();
                            List<Long> ids = new ArrayList<Long>();
                            for (Store store : stores) {
                                if (stopRequested) {
                                    finish(context);
                                    return null;
                                }
                                Store savedStore = dao.queryForId(store.getId());
                                if (savedStore != null) {
                                    // The favorite and mission flags are carried over from the
                                    // stored row; online is forced true.
                                    store.setFavorite(savedStore.isFavorite());
                                    store.setMissionStore(savedStore.isMissionStore());
                                }
                                store.setOnline(true);
                                dao.createOrUpdate(store);
                                ids.add(store.getId());
                            }
                            DeleteBuilder<Store, Long> deleteBuilder = dao.deleteBuilder();
                            deleteBuilder.where().notIn("id", ids).and().eq("online", true);
                            deleteBuilder.delete();
                            Store.cleanUp(helper);
                            return null;
                        }
                    });
            context.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_STORES"));
        } catch (Exception e) {
            Logger.logE("saveOnlineStores error", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A failed favorites request still moves on to the stores-around load. That load gets a null
     * location, so it waits for a fresh fix, and a radius of 6. Its listener ends the run whether
     * the load succeeded, failed or was cancelled.
     */
    private static void loadFavoriteStores(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 90, "Loading favorite stores...");
            SSRequest request = new SSRequest(String.format("v2/users/%d/stores", User.getLoggedUser().getId()));
            request.setObjectTypeReference(new TypeReference<List<Store>>() {
            });
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                    if (stopRequested) {
                        finish(context);
                    } else {
                        if (aRequest.isOk()) {
                            List<Store> stores = (List<Store>) responseObject;
                            saveFavoriteStores(context, stores);
                        }
                        // The loader is kept in the static field so stopSync can cancel it while
                        // the location fix or its requests are pending.
                        storesAroundLoader = new StoresAroundLoader(context, null, 6);
                        storesAroundLoader.load(new SSFinishListener() {
                            @Override
                            public void onFinish(boolean result, String errorMessage) {
                                storesAroundLoader = null;
                                showSyncView(context, 100, "Saved");
                                finish(context);
                            }
                        });
                    }
                }
            });
            request.exec();
            requests.add(request);
        }
    }

    /**
     * Upserts each returned store as a favorite and then deletes favorites the server no longer
     * lists. Such a row survives only when it is also nearby or a mission store, and it then keeps
     * favorite true. Example: local favorites {1, 2} with 2 nearby and a response of {3}: 3 is
     * saved, 1 is deleted, and 2 stays.
     */
    private static void saveFavoriteStores(final Context context, final List<Store> stores) {
        final SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Dao<Store, Long> dao = helper.getStoreDao();
                            List<Long> ids = new ArrayList<Long>();
                            for (Store store : stores) {
                                if (stopRequested) {
                                    finish(context);
                                    return null;
                                }
                                Store savedStore = dao.queryForId(store.getId());
                                if (savedStore != null) {
                                    // Keep the locally known online, nearby and mission flags; the
                                    // favorite flag always comes from this response.
                                    store.setOnline(savedStore.isOnline());
                                    store.setNearby(savedStore.isNearby());
                                    store.setMissionStore(savedStore.isMissionStore());
                                }
                                store.setFavorite(true);
                                dao.createOrUpdate(store);
                                ids.add(store.getId());
                            }
                            DeleteBuilder<Store, Long> deleteBuilder = dao.deleteBuilder();
                            deleteBuilder.where().notIn("id", ids).and().eq("favorite", true).and().eq("nearby", false).and().eq("missionStore", false);
                            deleteBuilder.delete();
                            Store.cleanUp(helper);
                            return null;
                        }
                    });
            context.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_STORES"));
        } catch (Exception e) {
            Logger.logE("saveFavoriteStores error", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Empties the submission table and inserts the server's list in one transaction. A stop breaks
     * out of the loop and commits only the submissions inserted so far, leaving the table partly
     * filled.
     */
    private static void saveSubmissions(final Context context, final List<Submission> submissions) {
        SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Dao<Submission, Long> dao = helper.getSubmissionDao();
                            dao.deleteBuilder().delete();
                            for (Submission submission : submissions) {
                                if (stopRequested) {
                                    finish(context);
                                    break;
                                }
                                dao.createOrUpdate(submission);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            Logger.logE("saveSubmissions error", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Lists whose status is ACTIVE are upserted. Each keeps the local lastModification if it was
     * already stored, or gets the current time if new, and its job instance is linked back to the
     * list and saved first. A non-active list is deleted only if it exists locally; unknown
     * non-active lists are ignored.
     */
    private static void saveShoppingLists(final Context context, final List<ShoppingList> lists) {
        final SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Dao<ShoppingList, Long> listDao = helper.getShoppingListDao();
                            List<Long> deletedIds = new ArrayList<Long>();
                            for (ShoppingList list : lists) {
                                if (stopRequested) {
                                    finish(context);
                                    return null;
                                }
                                ShoppingList savedList = listDao.queryForId(list.getId());
                                if (list.getStatus().equals("ACTIVE")) {
                                    if (savedList == null) list.setLastModification(new Date());
                                    else list.setLastModification(savedList.getLastModification());
                                    if (list.getJobInstance() != null) {
                                        list.getJobInstance().setShoppingList(list);
                                        helper.getJobInstanceDao().createOrUpdate(list.getJobInstance());
                                    }
                                    listDao.createOrUpdate(list);
                                } else {
                                    if (savedList != null) deletedIds.add(list.getId());
                                }
                            }
                            // Removes the rows that point at deleted lists by shoppingList_id:
                            // item values, then prices, then items, and finally the list rows
                            // themselves.
                            if (deletedIds.size() > 0) {
                                DeleteBuilder<ShoppingListItemValue, Long> valueDB = helper.getShoppingListItemValueDao().deleteBuilder();
                                valueDB.where().in("shoppingList_id", deletedIds);
                                valueDB.delete();
                                DeleteBuilder<Price, Long> priceDB = helper.getPriceDao().deleteBuilder();
                                priceDB.where().in("shoppingList_id", deletedIds);
                                priceDB.delete();
                                DeleteBuilder<ShoppingListItem, Long> itemDB = helper.getShoppingListItemDao().deleteBuilder();
                                itemDB.where().in("shoppingList_id", deletedIds);
                                itemDB.delete();
                                DeleteBuilder<ShoppingList, Long> listDB = listDao.deleteBuilder();
                                listDB.where().in("id", deletedIds);
                                listDB.delete();
                            }
                            return null;
                        }
                    });
            // Sent only after the transaction returns, so receivers see the committed lists.
            context.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_LISTS"));
        } catch (Exception e) {
            Logger.logE("saveShoppingLists error", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Sends locally stored prices that were not yet submitted, then continues with shopping lists.
     * A null result from sendUnsubmitted means no request was started, so the chain moves on at
     * once instead of waiting for a callback.
     */
    public static void sendUnsubmittedPrices(final Context context) {
        if (User.getLoggedUser() == null) {
            stopSync(context);
            finish(context);
        } else {
            showSyncView(context, 40, "Sending unsubmitted prices...");
            SSRequest request = PriceSubmission.sendUnsubmitted(context, 0, new SSFinishListener() {
                @Override
                public void onFinish(boolean result, String errorMessage) {
                    if (stopRequested) {
                        finish(context);
                    } else {
                        loadShoppingLists(context);
                    }
                }
            });
            if (request == null) {
                loadShoppingLists(context);
            } else {
                requests.add(request);
            }
        }
    }

    /**
     * Every path that ends a run comes here. After a stop, lastSyncDate is null, so the next
     * synchronize is not throttled; otherwise it is now, which blocks runs for the next 120
     * seconds. Open requests are closed before syncing is cleared, so no new run can be hit by
     * their callbacks.
     */
    private static void finish(Context context) {
        if (SSSynchronizer.stopRequested) {
            SSSynchronizer.lastSyncDate = null;
        } else {
            SSSynchronizer.lastSyncDate = new Date();
        }
        SSSynchronizer.cancelRequests();
        SSSynchronizer.hideSyncView(context);
        SSSynchronizer.syncing = false;
        Logger.logD("Synchronizing finished.");
    }

    /**
     * Stops the whole run when the app is not in the foreground rather than drawing over other
     * apps. The view is touched only in a runnable posted to the main looper, as Android requires
     * for views. The overlay is inflated and added once per run; later calls only update its text
     * and its progress (10 to 100).
     */
    private static void showSyncView(final Context context, final int progress, final String text) {
        if (!MyUtils.isAppInFront(context)) {
            stopSync(context);
        } else {
            if (!SSSynchronizer.stopRequested && SSSynchronizer.showView) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewSync == null) {
                            viewSync = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_sync, null);
                            // Overlay strip along the bottom edge of the screen
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.height = MyUtils.dpToPx(context, 30);
                            params.width = MyUtils.getScreenWidth(context);
                            params.x = 0;
                            // Gravity is TOP, so the strip reaches the bottom edge by offsetting
                            // y. Example: a 1920 px tall screen and a 30 dp height of 90 px at
                            // density 3 give y = 1830.
                            params.y = MyUtils.getScreenHeight(context) - params.height;
                            // A system alert window stays above other windows; Android shows it
                            // only when the app holds the draw-over-other-apps permission.
                            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            // Touches pass through to the screen below and the strip never takes
                            // focus, so it cannot block input.
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                            params.format = PixelFormat.TRANSLUCENT;
                            params.windowAnimations = android.R.style.Animation_Toast;
                            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            windowManager.addView(viewSync, params);
                        }
                        TextView tvSync = (TextView) viewSync.findViewById(R.id.tv_sync_text);
                        tvSync.setText(text);
                        ProgressBar progressBar = (ProgressBar) viewSync.findViewById(R.id.sync_progressbar);
                        progressBar.setProgress(progress);
                    }
                });
            }
        }
    }

    /**
     * Removal is posted to the main looper just like creation. viewSync is cleared so the next run
     * inflates and adds a new view. Nothing happens when the run was started without showing the
     * view.
     */
    private static void hideSyncView(final Context context) {
        if (SSSynchronizer.showView) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewSync != null) {
                        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        windowManager.removeView(viewSync);
                        viewSync = null;
                    }
                }
            });
        }
    }

    /**
     * Clears lastSyncDate even when no run is active, so the next synchronize starts without the
     * 120-second wait. During a run it only raises stopRequested and hides the overlay; the next
     * step callback calls finish. A stores-around load is cancelled directly, and its listener
     * then calls finish.
     */
    public static void stopSync(Context context) {
        Logger.logD("Synchronizing stopped.");
        lastSyncDate = null;
        if (syncing) {
            stopRequested = true;
            hideSyncView(context);
            if (storesAroundLoader != null) {
                storesAroundLoader.cancel();
            }
        }
    }
}
