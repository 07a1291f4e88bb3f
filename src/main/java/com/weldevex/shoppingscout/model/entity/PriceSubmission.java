/*
 * Stores one price observation for a product at a store as a local database row and sends it to
 * the server, either on its own or in a batch with other pending rows. A new row starts with
 * submitted false and waitingForSubmit true, which marks it as pending. updateFromPrice copies
 * product, store, list item and job ids from a Price, and save writes the row, its offer values
 * and any linked reservation. send PUTs one row, while sendUnsubmitted POSTs every pending row
 * (optionally only those for one reservation); on success either path sets the two flags to true
 * and false. Both paths build their payload with createRequestParams, so a change to the
 * field-to-key mapping affects both.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.ui.SSActivity;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DatabaseTable
public class PriceSubmission {

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Together with waitingForSubmit this marks a pending row: sendUnsubmitted selects rows with
     * submitted false and waitingForSubmit true, and a successful send flips them to true and
     * false.
     */
    @DatabaseField
    private boolean submitted = false;

    @DatabaseField
    private boolean waitingForSubmit = true;

    @DatabaseField
    private Date created = new Date();

    @DatabaseField
    private long shoppingListItemId;

    @DatabaseField
    private String prodDescription;

    @DatabaseField
    private String upc;

    @DatabaseField
    private Long upcFamilyId;

    @DatabaseField
    private Long storeId;

    /**
     * The server key for this value depends on priceType; for example a LOYALTY price goes out as
     * loyaltyPrice and its quantity as loyaltyPriceMultiple.
     */
    @DatabaseField
    private Float priceValue;

    @DatabaseField
    private boolean inStock;

    @DatabaseField
    private Price.PriceType priceType;

    @DatabaseField
    private Date expireDate;

    @DatabaseField
    private Integer quantity;

    @DatabaseField
    private String offerImg;

    @DatabaseField
    private Long userId;

    /**
     * Loaded together with the row. save deletes the stored values and re-creates them from this
     * collection, so the table ends up matching it.
     */
    @ForeignCollectionField(eager = true)
    private Collection<PriceSubmissionOfferValue> offerParameters;

    /**
     * 0 means no reservation. save and createRequestParams use it only when it is above 0, and
     * sendUnsubmitted drops the reservation filter when it is 0.
     */
    @DatabaseField
    private long reservationId;

    /**
     * submitJob does nothing while this is 0 or below. updateFromPrice sets it only when the
     * price's shopping list has a job instance.
     */
    @DatabaseField
    private long jobId;

    /**
     * Sent only when above 0, so 0 acts as "no size given".
     */
    @DatabaseField
    private float totalSize;

    @DatabaseField
    private String uom;

    /**
     * Base64 text; displayImage decodes it for display, and createRequestParams sends it unchanged
     * as img.
     */
    @DatabaseField
    private String image;

    @DatabaseField
    private boolean isReplacement;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(Long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getProdDescription() {
        return prodDescription;
    }

    public void setProdDescription(String prodDescription) {
        this.prodDescription = prodDescription;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public Collection<PriceSubmissionOfferValue> getOfferParameters() {
        return offerParameters;
    }

    public void setOfferParameters(Collection<PriceSubmissionOfferValue> offerParameters) {
        this.offerParameters = offerParameters;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Float getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(Float priceValue) {
        this.priceValue = priceValue;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Price.PriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(Price.PriceType priceType) {
        this.priceType = priceType;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getOfferImg() {
        return offerImg;
    }

    public void setOfferImg(String offerImg) {
        this.offerImg = offerImg;
    }

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    public long getShoppingListItemId() {
        return shoppingListItemId;
    }

    public void setShoppingListItemId(long shoppingListItemId) {
        this.shoppingListItemId = shoppingListItemId;
    }

    public boolean isReplacement() {
        return isReplacement;
    }

    public void setReplacement(boolean isReplacement) {
        this.isReplacement = isReplacement;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public float getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(float totalSize) {
        this.totalSize = totalSize;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getImage() {
        return image;
    }

    /**
     * Decodes the Base64 image into a bitmap. With no image, the default item drawable is shown,
     * unless onlyIfNotNull is true; in that case the view keeps whatever it showed before.
     */
    public void displayImage(ImageView iv, boolean onlyIfNotNull) {
        if (image != null) {
            byte[] data = Base64.decode(image, Base64.DEFAULT);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        } else if (!onlyIfNotNull)
            iv.setImageResource(R.drawable.item_default);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isWaitingForSubmit() {
        return waitingForSubmit;
    }

    public void setWaitingForSubmit(boolean waitingForSubmit) {
        this.waitingForSubmit = waitingForSubmit;
    }

    /**
     * upcFamilyId, description, upc and inStock are always overwritten. Store, list item and job
     * ids are copied only when the related object is present; otherwise they keep their earlier
     * values.
     */
    public void updateFromPrice(Price price) {
        setUpcFamilyId(price.getUpcFamilyId());
        setProdDescription(price.getProductName());
        setUpc(price.getUpc());
        if (price.getStore() != null)
            setStoreId(price.getStore().getId());
        if (price.getShoppingListItem() != null)
            setShoppingListItemId(price.getShoppingListItem().getId());
        if (price.getShoppingList() != null && price.getShoppingList().getJobInstance() != null)
            setJobId(price.getShoppingList().getJobInstance().getId());
        setInStock(price.isInStock());
    }

    /**
     * Gets a helper here and releases it in finally. Any failure is only logged, so callers cannot
     * tell whether the write took place.
     */
    public void save(Context context) {
        SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            Dao<PriceSubmission, Long> priceSubmissionDao = helper.getPriceSubmissionDao();
            Dao<PriceSubmissionOfferValue, Long> priceSubmissionOfferValueDao = helper.getPriceSubmissionOfferValueDao();
            // On the first save this assigns the generated id. The delete below needs that id to
            // find this row's old offer values.
            priceSubmissionDao.createOrUpdate(this);
            // Old offer values are removed before the current ones are inserted. When
            // offerParameters is null, the old values are only removed.
            DeleteBuilder<PriceSubmissionOfferValue, Long> db = priceSubmissionOfferValueDao.deleteBuilder();
            db.where().eq("priceSubmission_id", getId());
            db.delete();
            if (offerParameters != null)
                for (PriceSubmissionOfferValue pv : offerParameters) {
                    // Pointing each value back at this submission fills its foreign key column.
                    pv.setPriceSubmission(this);
                    priceSubmissionOfferValueDao.create(pv);
                }
            // The list item is cleared from the reservation's need-fix ids. The due date is
            // extended only when priceUpdated is still false; it is then set to true, so later
            // saves for the same reservation do not extend it again.
            if (reservationId > 0) {
                MissionReservation reservation = helper.getMissionReservationDao().queryForId(reservationId);
                reservation.removeNeedFixItemId(shoppingListItemId);
                if (!reservation.isPriceUpdated())
                    reservation.extendDue();
                reservation.setPriceUpdated(true);
                helper.getMissionReservationDao().update(reservation);
            }
        } catch (Exception e) {
            Logger.logE("Error during saving price submission", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Reads the logged-in user and the current location, so both have to be available when this is
     * called. Optional fields are left out rather than sent as null.
     */
    public Map<String,Object> createRequestParams() {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("userId", User.getLoggedUser().getId());
        // upcFamilyId is added only when positive, while storeId is always added, even when it is
        // null.
        if (upcFamilyId != null && upcFamilyId > 0)
            params.put("upcFamilyId", upcFamilyId);
        params.put("storeId", storeId);
        params.put("latitude",SSLocationManager.getInstance().getCurrentLatLng().latitude);
        params.put("longitude",SSLocationManager.getInstance().getCurrentLatLng().longitude);
        params.put("shoppingListItemId", shoppingListItemId);
        params.put("prodDescription", prodDescription);
        if (upc != null)
            params.put("upc", upc);
        if (reservationId > 0)
            params.put("priceShopUserMissionId", reservationId);
        params.put("isReplacement", isReplacement);
        // The price type selects the key family: REGULAR uses regPrice, LOYALTY uses loyaltyPrice
        // with loyaltyExpireDate, and any other type uses salePrice with promoExpireDate. Without
        // a priceType no price keys are sent. For example, LOYALTY 2.99 with quantity 2 gives
        // loyaltyPrice 2.99 and loyaltyPriceMultiple 2.
        if (priceType != null) {
            if (priceType == Price.PriceType.REGULAR) {
                params.put("regPrice", priceValue);
                params.put("regPriceMultiple", quantity);
            } else if (priceType == Price.PriceType.LOYALTY) {
                params.put("loyaltyPrice", priceValue);
                params.put("loyaltyPriceMultiple", quantity);
                if (expireDate != null)
                    params.put("loyaltyExpireDate", expireDate);
            } else {
                params.put("salePrice", priceValue);
                params.put("salePriceMultiple", quantity);
                if (expireDate != null)
                    params.put("promoExpireDate", expireDate);
            }
        }
        if (totalSize > 0)
            params.put("totalSize", totalSize);
        if (uom != null)
            params.put("uom", uom);
        // The image is always sent under the fixed file name "image".
        if (image != null) {
            params.put("img", image);
            params.put("imgFileName", "image");
        }
        if (offerParameters != null)
            params.put("offerParameters", offerParameters);
        if (offerImg != null)
            params.put("offerImg", offerImg);
        params.put("inStock", inStock);
        return params;
    }

    /**
     * Returns null without a network and leaves the row pending, so sendUnsubmitted picks it up
     * later. Otherwise it PUTs the payload for the logged-in user and returns the request that is
     * already running.
     */
    public SSRequest send(final Context context, final SSFinishListener listener) {
        SSRequest request = null;
        if (!Config.isCustomNetworkAvailable(context))
            return request;
        request = new SSRequest(String.format("users/%d/price/info", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.PUT);
        Map<String,Object> params = createRequestParams();
        request.setParamObject(params);
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

            @Override
            public void onFinish(SSRequest aRequest,
                                 String responseString, Object responseObject) {
                // Only an accepted price marks the row submitted and no longer waiting; otherwise
                // it stays pending and the next sync sends it again.
                if (aRequest.isOk()) {
                    SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                    try {
                        setSubmitted(true);
                        setWaitingForSubmit(false);
                        // update writes the whole in-memory object, so field changes made since
                        // the last save are stored here too.
                        helper.getPriceSubmissionDao().update(PriceSubmission.this);
                    } catch (Exception e) {
                        Logger.logE("Error updating price submission as submitted", e);
                    } finally {
                        OpenHelperManager.releaseHelper();
                    }
                }
                if (aRequest.isOk()) {
                    SSActivity.sendEvent(context, "list management", "price - regular", "android");
                }
                // The listener is called on success and on failure, after any database update.
                if (listener != null) {
                    listener.onFinish(aRequest.isOk(), aRequest.getErrorMessage());
                }
            }
        });
        request.setLogEnabled(true);
        request.exec();
        return request;
    }

    /**
     * Returns null without a network or when jobId is 0 or below. Otherwise the request is
     * executed here and also returned.
     */
    public SSRequest submitJob(final Context context) {
        SSRequest request = null;
        if (!Config.isCustomNetworkAvailable(context) || (jobId <= 0))
            return request;
        // Asks the server to verify that the job is complete. Only a JobInstance response leads to
        // action, which is logging its incentive; no listener reports the outcome to the caller.
        request = new SSRequest("v2/jobQueue/verifyComplete", SSRequest.SSRequestMethod.GET);
        request.addParam("jobQueueId", jobId);
        request.setObjectTypeReference(new TypeReference<JobInstance>() {});
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

            @Override
            public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
                // The instanceof check also rejects a null responseObject.
                if (aRequest.isOk() && (responseObject instanceof JobInstance)) {
                    JobInstance newJob = (JobInstance) responseObject;
                    SSActivity.logAction(context, newJob.getIncentive());
                }
            }
        });
        request.exec();
        return request;
    }

    /**
     * Returns null, and never calls the listener, when offline, when the query fails or when no
     * row is pending.
     */
    public static SSRequest sendUnsubmitted(final Context context, long reservationId, final SSFinishListener listener) {
        SSRequest request = null;
        if (!Config.isCustomNetworkAvailable(context))
            return request;
        List<PriceSubmission> unsubmittedList = null;
        SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
        try {
            QueryBuilder<PriceSubmission, Long> qb = helper.getPriceSubmissionDao().queryBuilder();
            // With a reservation id above 0, only that reservation's pending rows are sent;
            // otherwise pending rows for all reservations are sent.
            if (reservationId > 0)
                qb.where().eq("submitted", false).and().eq("waitingForSubmit", true).and().eq("reservationId", reservationId);
            else qb.where().eq("submitted", false).and().eq("waitingForSubmit", true);
            unsubmittedList = qb.query();
        } catch (Exception e) {
            Logger.logE("Error submit unsubmitted prices before mission submit!", e);
            MyUtils.showInternalErrorToast();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        if (unsubmittedList != null && unsubmittedList.size() > 0) {
            List<Map<String,Object>> paramsList = new ArrayList<Map<String,Object>>();
            for (PriceSubmission sub: unsubmittedList)
                paramsList.add(sub.createRequestParams());
            // A final copy so the callback can use the queried list.
            final List<PriceSubmission> unsubmittedListFinal = unsubmittedList;
            request = new SSRequest(String.format("/v2/users/%d/priceSubmissions", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.POST);
            // All pending rows go in one POST as priceInfoList, each built by createRequestParams.
            // A failed request therefore leaves every one of them pending.
            request.addParam("priceInfoList", paramsList);
            request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

                @Override
                public void onFinish(SSRequest aRequest,
                                     String responseString, Object responseObject) {
                    if (aRequest.isOk()) {
                        Set<Long> ids = new HashSet<Long>();
                        SSDatabaseHelper helper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                        try {
                            // The ids come from the list queried before sending, so rows added
                            // while the request ran stay pending for the next call.
                            for (PriceSubmission sub: unsubmittedListFinal)
                                ids.add(sub.getId());
                            // A single update sets both flags on all sent rows.
                            UpdateBuilder<PriceSubmission, Long> ub = helper.getPriceSubmissionDao().updateBuilder();
                            ub.where().in("id", ids);
                            ub.updateColumnValue("submitted", true);
                            ub.updateColumnValue("waitingForSubmit", false);
                            ub.update();
                        } catch (Exception e) {
                            Logger.logE("Error update price submissions as submitted!", e);
                            MyUtils.showInternalErrorToast();
                        } finally {
                            OpenHelperManager.releaseHelper();
                        }
                        SSActivity.sendEvent(context, "list management", "price - regular", "android");
                    }
                    if (listener != null) {
                        listener.onFinish(aRequest.isOk(), aRequest.getErrorMessage());
                    }
                }
            });
            request.setLogEnabled(true);
            request.exec();
        }
        return request;
    }
}
