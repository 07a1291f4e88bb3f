/*
 * Holds a user's reservation of a price-shop mission, mapped both from server JSON and to a local
 * ORMLite table. loadReservations sends a GET request for the logged-in user. On success its
 * background listener keeps only the still-active reservations, saving each through initAndSave,
 * which stores the shopping list and mission before the reservation row itself, then deletes every
 * stored reservation not kept, all in one transaction. The main listener then reports the outcome
 * to the caller. Countdown helpers turn updateDue, which extendDue pushes forward, into text, and
 * the fix-list methods track shopping list items whose prices still need fixing.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyDateUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * JSON properties with no matching field here are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable public class MissionReservation {

    /**
     * These QA status values are compared against qaStatus in isSubmitted and in the
     * active-reservation filter of loadReservations.
     */
    public static final String QA_STATUS_ASSIGNED = "ASSIGNED";
    public static final String QA_STATUS_PASS = "PASS";
    public static final String QA_STATUS_REVOKED = "REVOKED";
    public static final String QA_STATUS_MAX_SUBMIT_CANCELLED = "MAX_SUBMIT_CANCELLED";

    /**
     * The id is a primary key supplied by the server, not generated locally, so createOrUpdate
     * matches rows on it.
     */
    @DatabaseField(id = true) private long id;
    @DatabaseField private long userId;
    /**
     * Only the mission's id is stored in this row; foreignAutoRefresh loads the full mission when
     * a reservation is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true) private Mission priceShopMission;
    @DatabaseField private Date assignedDate;
    @DatabaseField private Date beginDate;
    @DatabaseField private Date completedDate;
    @DatabaseField private String qaStatus;
    @DatabaseField private String qaMessage;
    @DatabaseField private boolean paidYn;
    @DatabaseField(foreign = true, foreignAutoRefresh = true) private ShoppingList userMissionShoppingList;
    /**
     * Stored as a serialized blob; a null array means there are no items to fix.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) private Long[] shoppingListIdsToFix;
    /**
     * Reservations with a submit count of 5 or more are not kept by loadReservations.
     */
    @DatabaseField private int submitCount;
    /**
     * Deadline used for the countdown; loadReservations keeps a reservation only while this lies
     * in the future.
     */
    @DatabaseField private Date updateDue;
    @DatabaseField private float percentComplete;
    @DatabaseField private boolean priceUpdated;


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


    public Mission getPriceShopMission() {
        return priceShopMission;
    }

    public void setPriceShopMission(Mission priceShopMission) {
        this.priceShopMission = priceShopMission;
    }

    public Date getAssignedDate() {
        return assignedDate;
    }

    public void setAssignedDate(Date assignedDate) {
        this.assignedDate = assignedDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public String getQaStatus() {
        return qaStatus;
    }

    public void setQaStatus(String qaStatus) {
        this.qaStatus = qaStatus;
    }

    public String getQaMessage() {
        return qaMessage;
    }

    public void setQaMessage(String qaMessage) {
        this.qaMessage = qaMessage;
    }

    public boolean isPaidYn() {
        return paidYn;
    }

    public void setPaidYn(boolean paidYn) {
        this.paidYn = paidYn;
    }

    public ShoppingList getUserMissionShoppingList() {
        return userMissionShoppingList;
    }

    public void setUserMissionShoppingList(ShoppingList userMissionShoppingList) {
        this.userMissionShoppingList = userMissionShoppingList;
    }

    public Long[] getShoppingListIdsToFix() {
        return shoppingListIdsToFix;
    }

    public void setShoppingListIdsToFix(Long[] shoppingListIdsToFix) {
        this.shoppingListIdsToFix = shoppingListIdsToFix;
    }

    public int getSubmitCount() {
        return submitCount;
    }

    public void setSubmitCount(int submitCount) {
        this.submitCount = submitCount;
    }

    public Date getUpdateDue() {
        return updateDue;
    }

    public void setUpdateDue(Date updateDue) {
        this.updateDue = updateDue;
    }

    public float getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(float percentComplete) {
        this.percentComplete = percentComplete;
    }

    /**
     * Example: 1530 becomes "1 day : 1 hour : 30 min", because 1530 gives 1 day with 90 left over,
     * and 90 gives 1 hour with 30 left over. Zero or a negative value gives "0 min".
     */
    private String minutesToString(int min) {
        String str = "0 min";
        if (min > 0) {
            str = "";
            // The comparison is strict, so exactly 1440 minutes skips days and becomes "24 hours",
            // and exactly 60 minutes stays "60 min".
            if (min > 24 * 60) {
                int days = (int)(min / (float)(24 * 60));
                str = Integer.toString(days) + " day";
                if (days > 1) {
                    str += "s";
                }
                min %= (24 * 60);
            }
            if (min > 60) {
                int hours = (int)(min / 60f);
                if (str.length() > 0) {
                    str += " : ";
                }
                str += Integer.toString(hours) + " hour";
                if (hours > 1) {
                    str += "s";
                }
                min %= 60;
            }
            if (min > 0) {
                if (str.length() > 0) {
                    str += " : ";
                }
                str += Integer.toString(min) + " min";
            }
        }
        return str;
    }

    /**
     * Converts the seconds from now until updateDue into whole minutes, truncating. It returns 0
     * when no deadline is set.
     */
    public int getStartStopMinutes() {
        int min = 0;
        Date now = new Date();
        if (updateDue != null) {
            min = (int)(MyDateUtils.secsBetween(now, updateDue) / 60f);
        }
        return min;
    }

    /**
     * The countdown is the same in both cases; only the suffix changes, "to Start" when updated is
     * false and "to Complete" when it is true.
     */
    public String getStartStopTimeString(boolean updated) {
        String str;
        if (!updated) {
            str = minutesToString(getStartStopMinutes()) + " to Start";
        } else {
            str = minutesToString(getStartStopMinutes()) + " to Complete";
        }
        return str;
    }

    public boolean isPriceUpdated() {
        return priceUpdated;
    }

    public void setPriceUpdated(boolean priceUpdated) {
        this.priceUpdated = priceUpdated;
    }

    /**
     * Resets the deadline to now plus the mission's update interval. A zero or negative interval
     * falls back to 12 hours, which is 43200 seconds.
     */
    public void extendDue() {
        int secs = getPriceShopMission().getUpdateIntervalSec();
        if (secs <= 0) {
            secs = 12 * 60 * 60;
        }
        setUpdateDue(MyDateUtils.addSecsToDate(new Date(), secs));
    }

    /**
     * Any status other than ASSIGNED or REVOKED counts as submitted, including a null status.
     */
    public boolean isSubmitted() {
        return !QA_STATUS_ASSIGNED.equals(qaStatus) && !QA_STATUS_REVOKED.equals(qaStatus);
    }

    /**
     * Returns true when the id of the price's shopping list item appears in shoppingListIdsToFix.
     * It returns false if the array, the price or its item is null.
     */
    public boolean priceNeedsFix(Price p) {
        boolean needsFix = false;
        if (shoppingListIdsToFix != null && p != null && p.getShoppingListItem() != null) {
            for (Long shoppingListItemId : shoppingListIdsToFix) {
                if (p.getShoppingListItem().getId() == shoppingListItemId) {
                    needsFix = true;
                    break;
                }
            }
        }
        return needsFix;
    }

    /**
     * Rebuilds the array without every entry equal to the given id, so duplicates are removed too;
     * a null array is left unchanged.
     */
    public void removeNeedFixItemId(Long shoppingListItemId) {
        if (shoppingListIdsToFix != null) {
            List<Long> list = new ArrayList<>();
            for (Long id : shoppingListIdsToFix) {
                if (!id.equals(shoppingListItemId)) {
                    list.add(id);
                }
            }
            // A presized array is passed to toArray so the result is typed Long[] rather than
            // Object[].
            shoppingListIdsToFix = new Long[list.size()];
            shoppingListIdsToFix = list.toArray(shoppingListIdsToFix);
        }
    }

    /**
     * Returns false and logs instead of throwing, so a caller's transaction is not rolled back by
     * one failed reservation.
     */
    public boolean initAndSave(final SSDatabaseHelper mDbHelper) {
        boolean ret = true;
        try {
            // A submitted reservation is always marked as price-updated; otherwise the flag is
            // carried over from the row already stored under this id, so re-saving a fresh copy
            // does not clear it.
            this.priceUpdated = isSubmitted();
            if (!this.priceUpdated) {
                MissionReservation tmp = mDbHelper.getMissionReservationDao().queryForId(this.id);
                if (tmp!=null) {
                    this.priceUpdated = tmp.isPriceUpdated();
                }
            }
            // If the shopping list is already stored, the stored copy replaces the incoming one
            // before saving. The list and mission are saved before this row, which refers to them
            // by foreign id.
            ShoppingList tmp = mDbHelper.getShoppingListDao().queryForId(this.userMissionShoppingList.getId());
            if (tmp != null) {
                this.userMissionShoppingList = tmp;
            }
            mDbHelper.getShoppingListDao().createOrUpdate(this.userMissionShoppingList);
            priceShopMission.initAndSave(mDbHelper);
            mDbHelper.getMissionReservationDao().createOrUpdate(this);
        } catch (Exception ex) {
            Logger.logE("Error save reservation", ex);
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes the shopping list, then the mission through its own delete, then this row; null
     * references are skipped. A SQLException is passed to the caller.
     */
    public void delete(SSDatabaseHelper mDbHelper) throws SQLException {
        if (this.userMissionShoppingList != null) {
            mDbHelper.getShoppingListDao().delete(this.userMissionShoppingList);
        }
        if (this.priceShopMission != null) {
            this.priceShopMission.delete(mDbHelper);
        }
        mDbHelper.getMissionReservationDao().delete(this);
    }

    /**
     * The returned request has already been executed.
     */
    public static SSRequest loadReservations(final Context context, final SSFinishListener listener) {
        SSRequest request = new SSRequest(String.format("v2/priceShopMissions/user/%d", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.GET);
        request.addParam("userId", User.getLoggedUser().getId());
        request.setObjectTypeReference(new TypeReference<List<MissionReservation>>(){});
        // Database work runs in this background listener and only when the request succeeded.
        request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            public void onFinish(SSRequest request, String response, Object responseObject) {
                if (request.isOk()) {
                    // Every getHelper is paired with the releaseHelper in the finally block.
                    SSDatabaseHelper mDbHelper = OpenHelperManager.getHelper(context, SSDatabaseHelper.class);
                    try {
                        // If anything in the transaction throws, all saves and deletions in it are
                        // rolled back and the error is only logged.
                        TransactionManager.callInTransaction(mDbHelper.getConnectionSource(), new Callable<Void>() {
                            @SuppressWarnings("unchecked") @Override
                            public Void call() throws Exception {
                                List<MissionReservation> tmpr = (List<MissionReservation>)responseObject;
                                List<Long> ids = new ArrayList<>();
                                Date now = new Date();
                                for (MissionReservation reservation : tmpr) {
                                    // A reservation is kept only if its mission is reserved, its
                                    // deadline is still ahead, it has fewer than 5 submits, and
                                    // its status is not PASS, REVOKED or MAX_SUBMIT_CANCELLED. For
                                    // example, one with submitCount 5 is dropped and later
                                    // deleted.
                                    if (reservation.getPriceShopMission().isReserved() &&
                                            reservation.getUpdateDue().getTime() > now.getTime() &&
                                            reservation.getSubmitCount() < 5 &&
                                            !QA_STATUS_PASS.equals(reservation.getQaStatus()) &&
                                            !QA_STATUS_REVOKED.equals(reservation.getQaStatus()) &&
                                            !QA_STATUS_MAX_SUBMIT_CANCELLED.equals(reservation.getQaStatus())) {
                                        reservation.initAndSave(mDbHelper);
                                        // The id is recorded even when initAndSave returned false,
                                        // so an existing stored row for it is not deleted below.
                                        ids.add(reservation.getId());
                                    }
                                }
                                // Drop stored reservations that are no longer active
                                for (MissionReservation reservation : mDbHelper.getMissionReservationDao().queryBuilder().where().notIn("id", ids).query()) {
                                    reservation.delete(mDbHelper);
                                }
                                // Runs after all saves and deletions, so it sees the final set of
                                // rows.
                                Mission.updateStoreMissionFlag(mDbHelper);
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        Logger.logE("Save mission reservations error", e);
                    } finally {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
        // This listener runs for both success and failure, passing isOk and the error message; a
        // null listener is skipped.
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            public void onFinish(SSRequest request, String response, Object responseObject) {
                if (listener != null) {
                    listener.onFinish(request.isOk(), request.getErrorMessage());
                }
            }
        });
        request.exec();
        return request;
    }
}
