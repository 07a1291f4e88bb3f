/*
 * Represents a price-collection mission that is both read from JSON and stored as an ORMLite table
 * row, referencing a retail Store, a PriceShopClient and a source ShoppingList. The two static
 * loaders send a GET search, one by store ids and one by location. On success, the finish callback
 * replaces every stored AVAILABLE mission with the returned list inside one transaction, then
 * clears the missionStore flag on stores no longer referenced. The outcome is posted to the
 * caller's listener on the main thread. initAndSave writes the referenced rows before the mission
 * itself, and delete removes them along with it.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class Mission {

    /**
     * isAvailable and isReserved check against these status values. Only AVAILABLE missions are
     * cleared when a new list is saved, so RESERVED ones persist.
     */
    public static String STATUS_AVAILABLE = "AVAILABLE";
    public static String STATUS_RESERVED = "RESERVED";

    /**
     * The primary key comes from the server's id and is not generated by the database, so
     * createOrUpdate replaces the row with the same id.
     */
    @DatabaseField(id = true)
    private long id;
    /**
     * Foreign fields keep only the referenced row's id in this table, and the referenced row is
     * loaded automatically when a Mission is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Store retailStore;
    @DatabaseField
    private String missionTitle;
    @DatabaseField
    private Date collectionEnd;
    @DatabaseField
    private int incentiveLevel;
    @DatabaseField
    private Date collectionStart;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PriceShopClient priceShopClient;
    @DatabaseField
    private String status;
    @DatabaseField
    private String missionDesc;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ShoppingList sourceShoppingList;
    @DatabaseField
    private String incentiveId;
    @DatabaseField
    private int updateIntervalSec;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Store getRetailStore() {
        return retailStore;
    }

    public void setRetailStore(Store retailStore) {
        this.retailStore = retailStore;
    }

    /**
     * A null title reads as "Unknown"; an empty one is returned as is.
     */
    public String getMissionTitle() {
        return missionTitle==null ? "Unknown" : missionTitle;
    }

    public void setMissionTitle(String missionTitle) {
        this.missionTitle = missionTitle;
    }

    public Date getCollectionEnd() {
        return collectionEnd;
    }

    public void setCollectionEnd(Date expirationDate) {
        this.collectionEnd = expirationDate;
    }

    public int getIncentiveLevel() {
        return incentiveLevel;
    }

    public void setIncentiveLevel(int points) {
        this.incentiveLevel = points;
    }

    public Date getCollectionStart() {
        return collectionStart;
    }

    public void setCollectionStart(Date collectionStart) {
        this.collectionStart = collectionStart;
    }

    public PriceShopClient getPriceShopClient() {
        return priceShopClient;
    }

    public void setPriceShopClient(PriceShopClient priceShopClient) {
        this.priceShopClient = priceShopClient;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMissionDesc() {
        return missionDesc;
    }

    public void setMissionDesc(String missionDesc) {
        this.missionDesc = missionDesc;
    }

    public ShoppingList getSourceShoppingList() {
        return sourceShoppingList;
    }

    public void setSourceShoppingList(ShoppingList sourceShoppingList) {
        this.sourceShoppingList = sourceShoppingList;
    }

    public String getIncentiveId() {
        return incentiveId;
    }

    public void setIncentiveId(String incentiveId) {
        this.incentiveId = incentiveId;
    }

    public int getUpdateIntervalSec() {
        return updateIntervalSec;
    }

    public void setUpdateIntervalSec(int updateIntervalSec) {
        this.updateIntervalSec = updateIntervalSec;
    }

    public boolean isReserved() {
        return STATUS_RESERVED.equals(status);
    }

    public boolean isAvailable() {
        return STATUS_AVAILABLE.equals(status);
    }

    /**
     * True when secsBetween from now to collectionEnd is under 3*24*60*60 = 259200 seconds, which
     * is three days; with no end date it is false.
     */
    public boolean isExpiringSoon() {
        return collectionEnd!=null && MyDateUtils.secsBetween(new Date(), collectionEnd)<3*24*60*60;
    }

    /**
     * Saves the referenced rows and then this mission. It returns false after logging any
     * exception, including one from a null store or shopping list reference.
     */
    public boolean initAndSave(SSDatabaseHelper dbHelper) {
        boolean result = true;
        try {
            // A locally stored Store with the same id replaces the deserialized one, so the local
            // row, now flagged as a mission store, is what gets saved.
            Store localRetailStore = dbHelper.getStoreDao().queryForId(retailStore.getId());
            if(localRetailStore!=null)
                retailStore = localRetailStore;
            retailStore.setMissionStore(true);
            dbHelper.getStoreDao().createOrUpdate(retailStore);

            // Does the same reuse of an existing local row for the shopping list before it is
            // saved.
            ShoppingList localShoppingList = dbHelper.getShoppingListDao().queryForId(sourceShoppingList.getId());
            if(localShoppingList!=null)
                sourceShoppingList = localShoppingList;
            dbHelper.getShoppingListDao().createOrUpdate(sourceShoppingList);

            dbHelper.getPriceShopClientDao().createOrUpdate(priceShopClient);

            // Written last, so the store, shopping list and client it refers to already exist.
            dbHelper.getMissionDao().createOrUpdate(this);
        } catch (Exception e) {
            Logger.logE("Error save mission", e);
            result = false;
        }
        return result;
    }

    /**
     * Asks for missions at the favorite nearby stores. If reading those stores fails, the listener
     * is told synchronously and null is returned; otherwise the executing request is returned.
     */
    public static SSRequest loadMyMissions(final Context context, SSDatabaseHelper dbHelper, final SSFinishListener onFinishListener) {
        String retailStoreIds;
        try {
            retailStoreIds = "";
            List<Store> retailStores = Store.getFavoriteNearbyStoresBuilder(dbHelper, false).query();
            // Builds a comma-separated id list, e.g. stores 5 and 12 give "5,12"; with no stores
            // the parameter is an empty string.
            for(Store retailStore : retailStores) {
                if(!retailStoreIds.equals(""))
                    retailStoreIds = retailStoreIds + ",";
                retailStoreIds = retailStoreIds+Long.toString(retailStore.getId());
            }
        } catch (Exception e) {
            onFinishListener.onFinish(false, "Internal error during loading prices!");
            Logger.logE("Error load stores for savings", e);
            return null;
        }

        SSRequest request;
        request = new SSRequest("v2/priceShopMissions/search/byStoreIds", SSRequest.SSRequestMethod.GET);
        request.addParam("storeIds", retailStoreIds);
        request.setObjectTypeReference(new TypeReference<List<Mission>>(){});
        request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                boolean success;
                String message;
                // A failed save reports Internal error, while a failed request passes on the
                // request's own error message.
                if(aRequest.isOk()) {
                    List<Mission> missions = (List<Mission>)responseObject;
                    if(initAndSaveMissions(context, missions)) {
                        success = true;
                        message = "";
                    } else {
                        success = false;
                        message = "Internal error";
                    }
                } else {
                    success = false;
                    message = aRequest.getErrorMessage();
                }
                final boolean resSuccess = success;
                final String resMessage = message;
                // The listener is invoked through a Handler on the main Looper, so UI code can run
                // inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishListener.onFinish(resSuccess, resMessage);
                    }
                });
            }
        });
        request.exec();
        return request;
    }

    /**
     * Follows the same flow as loadMyMissions but searches by latitude, longitude and radiusMi,
     * and it never returns null.
     */
    public static SSRequest loadMissions(final Context context, double lat, double lon, int radiusMi, final SSFinishListener onFinishListener ) {
        SSRequest request;
        request = new SSRequest("v2/priceShopMissions/search/latlon", SSRequest.SSRequestMethod.GET);
        request.addParam("lat", lat);
        request.addParam("lon", lon);
        request.addParam("radiusMi", radiusMi);
        request.setObjectTypeReference(new TypeReference<List<Mission>>(){});
        request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                boolean success;
                String message;
                if(aRequest.isOk()) {
                    List<Mission> missions = (List<Mission>)responseObject;
                    if(initAndSaveMissions(context, missions)) {
                        success = true;
                        message = "";
                    } else {
                        success = false;
                        message = "Internal error";
                    }
                } else {
                    success = false;
                    message = aRequest.getErrorMessage();
                }
                final boolean resSuccess = success;
                final String resMessage = message;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishListener.onFinish(resSuccess, resMessage);
                    }
                });
            }
        });
        request.exec();
        return request;
    }

    /**
     * Removes the shopping list and client before the mission row. Any SQLException reaches the
     * caller, and inside initAndSaveMissions that rolls back the transaction.
     */
    public void delete(SSDatabaseHelper dbHelper) throws SQLException {
        dbHelper.getShoppingListDao().delete(sourceShoppingList);
        dbHelper.getPriceShopClientDao().delete(priceShopClient);
        dbHelper.getMissionDao().delete(this);
    }

    // Replaces the stored available missions with the given ones in one transaction
    private static boolean initAndSaveMissions(final Context context, final List<Mission> missions) {
        // This getHelper is paired with releaseHelper in the finally block, whatever the outcome.
        final SSDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Only AVAILABLE missions are removed, together with their lists and clients;
                    // missions with other statuses stay.
                    List<Mission> missionsToDelete = dbHelper.getMissionDao().queryForEq("status", Mission.STATUS_AVAILABLE);
                    for(Mission mission : missionsToDelete)
                        mission.delete(dbHelper);
                    // A mission that fails initAndSave throws, which rolls back the deletes above
                    // and every save so far, so the database keeps its earlier missions.
                    for(Mission mission : missions)
                        if(!mission.initAndSave(dbHelper))
                            throw new SQLException("Error save mission " + mission.getId());
                    // Runs after saving, so stores that lost every mission have missionStore
                    // cleared within the same transaction.
                    updateStoreMissionFlag(dbHelper);
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            Logger.logE("Save mission reservations error", e);
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Relies on ORMLite's default names: the class name for the table, and the foreign field name
     * plus _id for the column. Stores referenced by any remaining mission keep the flag that
     * initAndSave set to true.
     */
    public static void updateStoreMissionFlag(SSDatabaseHelper dbHelper ) throws SQLException {
        dbHelper.getStoreDao().executeRaw("UPDATE Store SET missionStore = 0 WHERE id NOT IN (SELECT retailStore_id FROM Mission)");
    }

}
