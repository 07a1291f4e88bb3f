/*
 * Keeps a local copy of a server shopping list and brings its items and image up to date with the
 * server. loadItems builds a comma-separated list of favorite nearby store ids, fetches the list's
 * items and, in a background callback, writes them in one transaction and deletes stored items the
 * response left out; a main-thread listener then reports the request result. updateImage uploads a
 * bitmap and stores the URL the server returns, and updateItemCount recounts the stored items with
 * a raw query. The id is assigned rather than generated, so it has to hold the server's id before
 * these calls.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShoppingList {

    /**
     * Assigned, not generated: the server's list id is the key that update and the item foreign
     * keys rely on.
     */
    @DatabaseField(id=true)
    private long id;

    @DatabaseField
    private long userId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String status;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String noteTitle;

    @DatabaseField
    private String notes;

    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private Date lastModification;

  	/**
  	 * Not loaded with the list; loadItems links items through their shoppingList_id column.
  	 */
  	@ForeignCollectionField(eager = false)
  	private Collection<ShoppingListItem> items;

    /**
     * A stored count that updateItemCount recomputes from the item table rather than from the
     * items collection.
     */
    @DatabaseField
    private int itemCount;

    /**
     * Only the job's id is stored in this table. PriceSubmission.updateFromPrice reads that id as
     * its jobId.
     */
    @DatabaseField(foreign = true)
    private JobInstance jobInstance;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * A null name reads as "<noname>", and a null status below reads as an empty string.
     */
    public String getName() {
        return name == null ? "<noname>" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Collection<ShoppingListItem> getItems() {
        return items;
    }

    public void setItems(Collection<ShoppingListItem> items) {
        this.items = items;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        // Negative counts are stored as 0.
        this.itemCount = itemCount < 0 ? 0 : itemCount;
    }

    public Date getLastModification() {
        return lastModification;
    }

    public void setLastModification(Date lastModification) {
        this.lastModification = lastModification;
    }

    public JobInstance getJobInstance() {
        return jobInstance;
    }

    public void setJobInstance(JobInstance jobInstance) {
        this.jobInstance = jobInstance;
    }

    /**
     * The caller's helper is used inside the callback and is not released here, so it has to stay
     * usable until the upload finishes. The listener is called in every outcome without a null
     * check.
     */
    public void updateImage(final SSDatabaseHelper helper, Bitmap image, final SSFinishListener listener) {
        SSRequest uploadRequest = new SSRequest(String.format("v2/imageUploader/shoppingList/%d/image", id), SSRequest.SSRequestMethod.POST);
        uploadRequest.setImage(image);
        uploadRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                if (aRequest.isOk()) {
                    try {
                        Map jsonObject = SSRequest.parseJSON(responseString);
                        // The URL is read from body.url in the response JSON. A missing body, a
                        // wrong type or a failed database update all fall into the catch and
                        // report failure.
                        String imageUrl = (String) ((Map)jsonObject.get("body")).get("url");
                        setImageUrl(imageUrl);
                        helper.getShoppingListDao().update(ShoppingList.this);
                        listener.onFinish(true, "");
                    } catch (Exception e) {
                        Logger.logE("Error saving shopping list", e);
                        listener.onFinish(false, "Error saving shopping list!");
                    }
                } else {
                    listener.onFinish(false, aRequest.getErrorMessage());
                }
            }
        });
        uploadRequest.exec();
    }

    /**
     * Counts the stored items with this list's id and saves the count; for example, three stored
     * items give itemCount 3. An SQL error is only logged, and the old count stays.
     */
    public void updateItemCount(SSDatabaseHelper helper) {
        try {
            GenericRawResults<String[]> results = helper.getShoppingListItemDao()
                .queryRaw("SELECT COUNT(*) FROM ShoppingListItem WHERE shoppingList_id = "
                    +Long.toString(getId()));
            setItemCount(Integer.parseInt(results.getFirstResult()[0]));
            helper.getShoppingListDao().update(this);
        } catch (SQLException se) {
            Logger.logE("Error updating list item count");
        }
    }

    public SSRequest loadItems(final Context context, final SSDatabaseHelper helper, final SSFinishListener listener) {
        // Store ids are joined with commas, for example stores 4 and 9 give "4,9". If the store
        // query fails or finds nothing, the string stays empty and the request is still sent.
        String storeIds = "";
        try {
            List<Store> stores = Store.getFavoriteNearbyStoresBuilder(helper).query();
            for (Store store: stores) {
                if (!storeIds.equals(""))
                    storeIds += ",";
                storeIds += Long.toString(store.getId());
            }
        } catch (Exception e) {
            Logger.logE("Error load stores for items", e);
        }
        SSRequest request = new SSRequest(String.format("v2/shoppingLists/%d/items", id));
        request.addParamString("storeIds", storeIds);
        request.setObjectTypeReference(new TypeReference<List<ShoppingListItem>>(){});
        // The database work runs in this background callback, which gets and releases its own
        // helper.
        request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {

            @Override
            public void onFinish(SSRequest aRequest, String responseString, final Object responseObject) {
                if (aRequest.isOk()) {
                    final SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                    try {
                        // Runs in one transaction, so either all items are saved and stale ones
                        // removed, or nothing changes.
                        TransactionManager.callInTransaction(helper.getConnectionSource(),
                            new Callable<Void>() {
                                public Void call() throws Exception {
                                    List<ShoppingListItem> items = (List<ShoppingListItem>) responseObject;
                                    Dao<ShoppingListItem, Long> itemDao = helper.getShoppingListItemDao();
                                    // add items and get ids
                                    List<Long> itemIds = new ArrayList<Long>();
                                    for (ShoppingListItem item: items) {
                                        // init runs before createOrUpdate, and saveValues runs
                                        // after it, so the item already has its id.
                                        item.init(helper);
                                        item.setShoppingList(ShoppingList.this);
                                        itemDao.createOrUpdate(item);
                                        itemIds.add(item.getId());
                                        item.saveValues(helper);
                                    }
                                    // delete this list's items that were not in the response
                                    DeleteBuilder<ShoppingListItem, Long> itemDB = itemDao.deleteBuilder();
                                    // Removes this list's stored items whose ids are not in the
                                    // response, so the local list matches the server.
                                    itemDB.where().notIn("id", itemIds).and().eq("shoppingList_id", id);
                                    itemDB.delete();
                                    return null;
                                }
                            }
                        );
                    } catch (Exception e) {
                        Logger.logE("saveItems error", e);
                    } finally {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
        // Reports only whether the request succeeded. A failed transaction in the background
        // callback is logged but does not change the result passed here.
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                if (listener != null)
                    listener.onFinish(aRequest.isOk(), aRequest.getErrorMessage());
            }
        });
        request.exec();
        return request;
    }
}
