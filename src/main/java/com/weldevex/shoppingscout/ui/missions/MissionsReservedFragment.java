/*
 * Shows the user's mission reservations as a list, read from the local database and sorted by
 * updateDue ascending. loadMissions, an override of the parent's hook, either fetches reservations
 * over the network and then re-reads the database, or re-reads it directly. Both paths end in
 * refreshReservations, which replaces the shared reservations list and notifies the adapter. The
 * adapter and the row-click listener both index that same list. A self-rescheduling timer redraws
 * the rows every minute until onDestroy clears its flag and closes any pending request.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class MissionsReservedFragment extends MissionsParentFragment {

    private RelativeLayout rootLayout;
    private ListView listView;
    private View emptyView;
    /**
     * Created with the field so it already exists when onCreateView attaches it to the list.
     */
    private MissionsAdapter adapter = new MissionsAdapter();
    /**
     * Starts empty so getCount is 0 before the first load; each refresh swaps in a new list rather
     * than editing this one.
     */
    private List<MissionReservation> reservations = new ArrayList<MissionReservation>();
    /**
     * Holds the in-flight network load so a newer load or onDestroy can close it.
     */
    private SSRequest request = null;
    /**
     * Keeps the one-minute redraw loop alive; when false, the next tick stops without
     * rescheduling.
     */
    private boolean doRefreshAdapterInPeriod = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag must be true before the first call, since each tick checks it 60 seconds later.
        doRefreshAdapterInPeriod = true;
        refreshAdapterInPeriod();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_missions_reserved, container, false);

        listView = (ListView) rootLayout.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions map straight into reservations because the list has no headers; the
                // parent must be a MissionsFragment or the cast throws.
                MissionReservation reservation = reservations.get(position);
                ((MissionsFragment) getParentFragment()).showDetail(null, reservation);

            }
        });

        emptyView = rootLayout.findViewById(R.id.empty);
        TextView emptyText = (TextView) rootLayout.findViewById(R.id.tv_empty_mission_text);
        emptyText.setText("You haven't reserved any missions");

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a load still running so its callback does not touch a destroyed fragment's views.
        if (request != null)
            request.close();

        doRefreshAdapterInPeriod = false;
    }

    /**
     * emptyView is null until onCreateView has run.
     */
    private void showOrHideEmptyView() {
        if (emptyView != null)
            if (reservations.size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
    }

    /**
     * Each call posts one tick on a Handler for the calling thread's looper; the tick redraws the
     * rows and posts the next one, so each onCreate starts one chain.
     */
    private void refreshAdapterInPeriod() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (doRefreshAdapterInPeriod) {
                    adapter.notifyDataSetChanged();
                    refreshAdapterInPeriod();
                }
            }
        }, 60000);
    }

    @Override
    protected void loadMissions(boolean force) {
        // Only forced loads with a network reach the server; all other calls just show what the
        // database already holds.
        if (force && MyUtils.isNetworkAvailable(getSherlockActivity())) {
            LoadingView.show(getSherlockActivity(), rootLayout, false, "Loading...");

            // Closes an older load before starting a new one, so only the latest request stays
            // tracked.
            if (this.request != null)
                this.request.close();

            this.request = MissionReservation.loadReservations(getSherlockActivity(), new SSFinishListener() {
                @Override
                public void onFinish(boolean success, String errorMessage) {
                    // Re-reads the database even when the load failed, so stored reservations
                    // still show before the warning appears.
                    refreshReservations();

                    LoadingView.hide(rootLayout);

                    if (!success) {
                        MyAlertDialog.showMessage(getSherlockActivity(),
                                MyAlertDialog.MyAlertDialogType.WARNING,
                                "Error", errorMessage);
                    }
                }
            });
        } else {
            refreshReservations();
        }
    }

    private void refreshReservations() {
        try {
            QueryBuilder<MissionReservation, Long> rBuilder = getHelper().getMissionReservationDao().queryBuilder();
            rBuilder.orderBy("updateDue", true);

            // If the query throws, reservations keeps its previous contents.
            this.reservations = rBuilder.query();
        } catch (Exception ex) {
            Logger.logE("Error refresh mission reservations", ex);
        }

        // Runs after a failed query too, so the empty view and rows always match the current list.
        showOrHideEmptyView();

        adapter.notifyDataSetChanged();
    }

    private class MissionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reservations.size();
        }

        /**
         * Rows are looked up in reservations by position, so neither getItem nor getItemId is used
         * for lookups here.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            MissionView missionView;
            // Reuses a recycled row when it is already a MissionView instead of building a new
            // one.
            if (view instanceof MissionView) {
                missionView = (MissionView) view;
            } else {
                missionView = new MissionView(getSherlockActivity());
            }

            MissionReservation reservation = reservations.get(i);
            // A null entry leaves a recycled row showing whatever it held before.
            if (reservation != null) {
                missionView.setMission(reservation.getPriceShopMission());
                missionView.setReservation(reservation);
                missionView.configure();
            }

            return missionView;

        }
    }
}
