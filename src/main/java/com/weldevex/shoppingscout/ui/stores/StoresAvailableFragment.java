/*
 * Shows the nearby physical stores on a map and in a list laid over it, and lets the user mark
 * stores, or whole store names, as favorites. Map camera moves and the distance slider update the
 * static camera position and search radius. They then trigger a server reload through
 * StoresAroundLoader. After a load, or a broadcast of ACTION_UPDATE_STORES, refresh() rebuilds the
 * in-distance store set and its markers from the local database, and then the grouped list rows.
 * The map view is built once per fragment in onCreate and must receive every lifecycle call, while
 * the list adapter reads the shared lists and counters that refresh() fills.
 */
package com.weldevex.shoppingscout.ui.stores;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSSynchronizer;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.SphericalUtil;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoresAvailableFragment extends SSFragment {

    /**
     * Static, so the last camera position outlives the fragment instance; it is the centre for
     * distance filtering and for server loads, and stays null until the map first reports a camera
     * change or a caller sets it.
     */
    private static CameraPosition lastCameraPosition = null;

    /**
     * Static search radius in miles, kept in step with the slider as progress + 1, so slider
     * progress 0 means 1 mile.
     */
    private static int searchDistanceInMiles = 6;

    /**
     * Static set of short names whose individual stores are shown under their header row; it
     * survives fragment re-creation, so groups stay expanded.
     */
    private static List<String> expandedNames = new ArrayList<String>();

    private MapView mapView;
    private LinearLayout layoutMapControls;
    private View reloadingMapView;
    private ListView listView;
    private StoresAdapter adapter;
    private TextView tvSearchDistance;
    private Circle mapCircle;

    /**
     * Flat list rows built by refresh(): one header Store per short name, followed by that name's
     * stores only when the name is expanded.
     */
    private List<Store> groupedStores = new ArrayList<Store>();
    /**
     * Keyed by store ID; map marker titles and logo-load callbacks use this map to find the
     * current Store object for an ID.
     */
    private Map<Long, Store> allStores = new HashMap<Long, Store>(); // stores for search distance

    /**
     * The pending server load; it is kept so that a newer load or onDestroy can detach its
     * listener and cancel it.
     */
    private SSSynchronizer.StoresAroundLoader storesAroundLoader = null;

    /**
     * Both counters are reset and recounted on every refresh() and shown in list row 1.
     */
    private int totalStoresCount = 0;
    private int favoriteStoresCount = 0;

    /**
     * Thread returned by the location update started in onResume; it is interrupted before a new
     * one starts and in onDestroy.
     */
    private Thread locationThread = null;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action, such as one sent after favorites are synced
            // elsewhere, rebuilds the list and markers from the database.
            if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_STORES")) {
                refresh();
            }
        }
    };

	public static CameraPosition getLastCameraPosition() {
		return lastCameraPosition;
	}

	public static void setLastCameraPosition(CameraPosition camPos) {
		lastCameraPosition = camPos;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getChildFragmentManager();
        adapter = new StoresAdapter();

        // register update receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_STORES");
        // Registered against the activity and unregistered in onDestroy, so the receiver lives
        // exactly as long as the fragment.
        getSherlockActivity().registerReceiver(refreshReceiver, filter);

        // The map view is created here rather than in onCreateView, so one MapView instance is
        // reused when the fragment's view is rebuilt.
        createMapView(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list on each start so it shows the current database state.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            // MapView needs every host lifecycle call forwarded to it; these overrides pass on
            // onResume, onSaveInstanceState, onPause, onDestroy and onLowMemory.
            mapView.onResume();
            if (mapView.getMap() != null) {
                refreshSearchDistance();
                // A saved camera position is restored as it is; without one the map jumps to the
                // current location at zoom 13 and then asks for a fresh location fix.
                if (lastCameraPosition != null) {
                    mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
                } else {
                    mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13));

                    if (locationThread != null) {
                        locationThread.interrupt();
                    }
                    // When the fix finishes, whatever its result, the camera is zoomed one second
                    // later to fit the search circle around the updated location.
                    locationThread = SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {

                        @Override
                        public void onFinish(boolean result, String errorMessage) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
                                }
                            }, 1000);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getSherlockActivity().unregisterReceiver(refreshReceiver);

        // The listener is cleared before cancelling, so a load that still completes cannot call
        // back into a destroyed fragment.
        if (storesAroundLoader != null) {
            storesAroundLoader.setListener(null);
            storesAroundLoader.cancel();
        }
        if (locationThread != null) {
            locationThread.interrupt();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Rebuilds allStores, groupedStores, the markers and both counters from offline stores flagged
     * nearby, keeping only those within the search radius of lastCameraPosition. While that
     * position is null, no store passes, and the list keeps only its two fixed rows.
     */
    private void refresh() {

        try {
            // query database
            QueryBuilder<Store, Long> builder = getHelper().getStoreDao().queryBuilder();
            // Ordering by shortName keeps stores with the same name next to each other, which the
            // header grouping below relies on.
            builder.where().eq("online", false).and().eq("nearby", true);
            List<Store> stores = builder.orderByRaw("shortName").query();

            totalStoresCount = 0;
            favoriteStoresCount = 0;

            // clean old data
            for (Store store : allStores.values()) {
                Marker marker = store.getMarker();
                if (marker != null) {
                    marker.remove();
                }
            }
            allStores.clear();
            groupedStores.clear();

            Store prevStore = null;
            Store lastStoreHeader = null;
            for (Store store : stores) {
                if (isStoreInDistance(store)) {
                    allStores.put(store.getId(), store);
                    addStoreToMap(store);

                    // A new synthetic header row starts whenever the short name changes. For
                    // example, names A, A, B produce header A, then header B, with the two A
                    // stores inserted after header A only if A is expanded.
                    if (prevStore == null || !prevStore.getShortName().equals(store.getShortName())) {
                        Store storeHeader = new Store();
                        storeHeader.setShortName(store.getShortName());
                        storeHeader.setTag("header");
                        storeHeader.setFavorite(false);
                        groupedStores.add(storeHeader);

                        lastStoreHeader = storeHeader;
                    }
                    if (expandedNames.contains(store.getShortName())) {
                        store.setTag("item");
                        groupedStores.add(store);
                    }
                    prevStore = store;
                    // A header counts as favorite when at least one of its stores is, so its
                    // checkbox shows on if any store in the group is selected.
                    if (store.isFavorite()) {
                        lastStoreHeader.setFavorite(true);
                        favoriteStoresCount++;
                    }
                    totalStoresCount++;
                }
            }
        } catch (SQLException e) {
            Logger.logE("Error query stores", e);
        }

        // notify
        adapter.notifyDataSetChanged();

    }

    /**
     * Marker titles carry store IDs as text; input that cannot be parsed, such as a title that is
     * not a number, yields 0, which is then used as the lookup key.
     */
    private Long storeIdFromString(String id) {
        Long l;
        try {
            l = Long.parseLong(id);
        } catch (Exception e) {
            l = 0L;
        }
        return l;
    }

    /**
     * Does nothing until a user is logged in and the map has reported a camera position; otherwise
     * it shows the loading overlay and replaces any running load with one centred on the camera
     * target.
     */
    private void loadStoresWithLocation() {
        if (User.getLoggedUser() != null && lastCameraPosition != null) {
            showReloadingMapView();

            if (storesAroundLoader != null) {
                storesAroundLoader.setListener(null);
                storesAroundLoader.cancel();
            }
            storesAroundLoader = new SSSynchronizer.StoresAroundLoader(getSherlockActivity(), lastCameraPosition.target, searchDistanceInMiles);
            storesAroundLoader.load(new SSFinishListener() {

                @Override
                public void onFinish(boolean result, String errorMessage) {
                    hideReloadingMapView();

                    // Only a successful load marks the activity result as changed and rebuilds the
                    // list from the now-updated database; the overlay is hidden either way.
                    if (result) {
                        notifyStoresChanged();
                        refresh();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_stores_available, container, false);

        layoutMapControls = (LinearLayout) layout.findViewById(R.id.layout_mapcontrols);
        
        // mapView
        FrameLayout layoutMap = (FrameLayout) layout.findViewById(R.id.layout_map);
        // A view built again for the same fragment finds the map still in the old layout.
        ViewGroup oldParent = (ViewGroup) mapView.getParent();
        // A view built again for the same fragment still holds the MapView in its old layout, so
        // it is detached first; a view can have only one parent.
        if (oldParent != null) {
            oldParent.removeView(mapView);
        }
        layoutMap.addView(mapView);

        reloadingMapView = layout.findViewById(R.id.layout_reloading);
        // INVISIBLE, not GONE, matches the state checks in showReloadingMapView and
        // hideReloadingMapView.
        reloadingMapView.setVisibility(View.INVISIBLE);

        // listView
        listView = new MyListView(getSherlockActivity());
        listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.addView(listView);

        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setItemsCanFocus(true);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(MyUtils.dpToPx(getSherlockActivity(), 1));
        listView.setVerticalFadingEdgeEnabled(false);

        tvSearchDistance = (TextView) layout.findViewById(R.id.tv_search_distance);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
        }
        // Progress is zero-based while the distance starts at 1 mile, hence the offset of one; for
        // 6 miles the thumb sits at progress 5.
        seekBar.setProgress(searchDistanceInMiles - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	sendEvent("account management", "slider adjusted", "android");
            	
            	FlurryAgent.logEvent("Slider");
            	
                // The server reload runs only when the user lets go of the slider, while the
                // circle and label follow every progress step.
                zoomToSearchDistance();
                loadStoresWithLocation();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 9 gives 10 miles, and the circle radius becomes 10 ×
                // 1609.344 = 16093.44 meters.
                searchDistanceInMiles = progress + 1;
                refreshSearchDistance();
            }
        });

        return layout;
    }

    /**
     * A list view that declines touches starting on its transparent first row.
     */
    private class MyListView extends ListView {

        public MyListView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Returning false for ACTION_DOWN on row 0 leaves the gesture unconsumed, so the views
            // layered beneath the list, such as the map, can receive it instead.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && position == 0) {
                return false;
            }
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Row 0 is a transparent spacer, row 1 is the summary line, and row n ≥ 2 shows
     * groupedStores[n - 2].
     */
    public class StoresAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The two fixed rows come before the store rows; with three grouped rows the count is
            // 5 and position 4 maps to groupedStores.get(2).
            return 2 + groupedStores.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the spacer row keeps the list from treating it as a selectable item.
            return position != 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View layout;
            if (position == 0) {
            	// transparent placeholder
                layout = new View(getSherlockActivity());
                // The spacer takes the map controls' height as measured when the row is built;
                // before the controls are laid out that height is 0.
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, layoutMapControls.getHeight()));
                layout.setBackgroundColor(Color.TRANSPARENT);
                layout.setClickable(false);
                layout.setFocusable(false);
                layout.setEnabled(false);
            } else if (position == 1) {
            	// search area text
                layout = getLayoutInflater(null).inflate(R.layout.item_store_header, null);
                TextView tvTotal = (TextView) layout.findViewById(R.id.tv_total);
                // For example, 3 favorites among 12 in-distance stores reads "3 stores selected
                // from 12 available".
                tvTotal.setText(String.format("%d stores selected from %d available", favoriteStoresCount, totalStoresCount));
            } else {
            	// store item
                StoreView view;
                // Only a StoreView can be reused, because the recycler may also hand back the
                // plain spacer or the inflated summary row.
                if (convertView instanceof StoreView) {
                    view = (StoreView) convertView;
                } else {
                    view = new StoreView(getSherlockActivity());
                }

                final Store store = groupedStores.get(position - 2);
                if (store != null) {
                    View.OnClickListener viewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only header rows react to clicks, by toggling whether their name is
                            // expanded and rebuilding the rows; clicks on individual store rows do
                            // nothing here.
                            if (store.getTag().equals("header")) {
                                // Toggle expand
                                if (expandedNames.contains(store.getShortName())) {
                                    expandedNames.remove(store.getShortName());
                                } else {
                                	sendEvent("account management", "view specific stores", "android");
                                	
                                    expandedNames.add(store.getShortName());
                                }
                                refresh();
                            }
                        }
                    };
                    view.setOnClickListener(viewClickListener);

                    CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Without a network, the change is dropped, and redrawing the rows
                            // resets the checkbox to the store's stored favorite state.
                            if (!Config.checkNetworkAvailable(getSherlockActivity())) {
                                // restore old value
                                adapter.notifyDataSetChanged();
                            } else {
                                // set favorite
                                notifyStoresChanged();
                                
                                FlurryAgent.logEvent("On & Off Buttons");
                                
                                if (store.isFavorite()) {
                                	sendEvent("account management", "remove store", "android");
                                } else {
                                	sendEvent("account management", "add store", "android");
                                }

                                
                                // A header applies the new state to every in-distance store
                                // sharing its short name. The new state is the inverse of the
                                // header's current flag, so a group with any favorite store is
                                // switched entirely off.
                                if (store.getTag().equals("header")) {
                                    List<Store> storesToUpdate = new ArrayList<Store>();

                                    for (Store s : allStores.values()) {
                                        if (s.getShortName().equals(store.getShortName())) {
                                            storesToUpdate.add(s);
                                        }
                                    }
                                    Store.requestUpdateFavorite(storesToUpdate, store.isFavorite() ? false : true, getSherlockActivity().getApplicationContext(), getHelper());
                                } else {
                                    // A single store row flips only that store's own favorite
                                    // flag.
                                    Store.requestUpdateFavorite(store, store.isFavorite() ? false : true, getSherlockActivity().getApplicationContext(), getHelper());
                                }

                                // refresh list
                                refresh();
                                notifyStoresChanged();
                            }
                        }
                    };
                    // The StoreView receives the expansion state and the checkbox listener, and it
                    // decides how to present a header versus an item.
                    view.setStore(store, expandedNames.contains(store.getShortName()), checkboxListener);
                }
                layout = view;
            }
            return layout;
        }
    }

    /**
     * Distance filtering needs a camera target; before the map has reported one, every store is
     * treated as out of range.
     */
    private boolean isStoreInDistance(Store store) {
        if (lastCameraPosition != null) {
            return store.isInDistanceMiles(lastCameraPosition.target, searchDistanceInMiles);
        }
        return false;
    }

    /**
     * Redraws the label and replaces the previous circle with one centred on the current camera
     * target, so only one circle is ever drawn by this method.
     */
    private void refreshSearchDistance() {
        // update text
        tvSearchDistance.setText(String.format("Search distance: %d miles", searchDistanceInMiles));
        if (mapCircle != null) {
            mapCircle.remove();
        }
        if (mapView.getMap() != null) {
            CircleOptions options = new CircleOptions();
            options.center(mapView.getMap().getCameraPosition().target);
            // Converts miles to meters: the default 6 miles gives 9656.064 meters.
            options.radius(searchDistanceInMiles * 1609.344f); // meters
            options.strokeWidth(3);
            options.strokeColor(getResources().getColor(R.color.light_green));
            options.fillColor(getResources().getColor(R.color.light_green_transparent));

            mapCircle = mapView.getMap().addCircle(options);
        }
    }

    /**
     * Fits the search circle around wherever the camera currently points, rather than around the
     * device location.
     */
    private void zoomToSearchDistance() {
        if (mapView.getMap() != null) {
            LatLng center = mapView.getMap().getCameraPosition().target;
            zoomToSearchDistance(center);
        }
    }

    public void zoomToSearchDistance(LatLng center) {
        if (mapView.getMap() != null) {
            try {
                float radius = searchDistanceInMiles * 1609.344f;

                // Points at the radius due north, east, south and west of the center span the
                // whole circle, so bounds built from them show the full search area.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(SphericalUtil.computeOffset(center, radius, 0))
                        .include(SphericalUtil.computeOffset(center, radius, 90))
                        .include(SphericalUtil.computeOffset(center, radius, 180))
                        .include(SphericalUtil.computeOffset(center, radius, 270)).build();

                // The bounds update can throw, for instance before the map has been laid out; the
                // catch below logs that failure instead of crashing.
                mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

            } catch (Exception e) {
                Logger.logE("Error animating camera", e);
            }
        }
    }

    /**
     * Marks the host activity's result as OK, so the screen that started it can tell that store
     * data changed.
     */
    private void notifyStoresChanged() {
        getSherlockActivity().setResult(Activity.RESULT_OK);
    }

    private void addStoreToMap(final Store store) {
        if (mapView.getMap() != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(store.getLatitude(), store.getLongitude()));
            // The title holds the store ID so that the info window and click handlers can find the
            // Store in allStores again.
            options.title(Long.toString(store.getId()));

            if (store.isFavorite()) {
                // A green pin marks a favorite store and an orange pin marks any other store.
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.greenpin));
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.orangepin));
            }

            // Create marker
            Marker marker = mapView.getMap().addMarker(options);
            store.setMarker(marker);

            // Logos load asynchronously; the callback looks the ID up in the current allStores. If
            // refresh() replaced the objects meanwhile, the logo goes to the current object for
            // that ID, or is dropped if the store is no longer in distance.
            SSImageLoader.getImageLoader(getSherlockActivity()).loadImage(store.getSmallLogoURL(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Store loadedStore = allStores.get(store.getId());
                    if (loadedStore != null) {
                        loadedStore.setSmallLogo(loadedImage);
                    }
                }
            });
        }
    }

    /**
     * Creates the MapView and wires up all map listeners. When the map cannot be obtained, no
     * listeners are attached, and any exception is only logged.
     */
    private void createMapView(Bundle savedInstanceState) {
        try {
            mapView = new MapView(getSherlockActivity());
            mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mapView.onCreate(savedInstanceState);

            if (mapView.getMap() != null) {
                mapView.getMap().setMyLocationEnabled(true);
                MapsInitializer.initialize(getSherlockActivity());

                // Set camera change listener
                mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition pos) {
                        // Camera changes can arrive while the fragment is detached, when the
                        // activity-based calls below cannot run, so those calls are skipped.
                        if (isAdded()) {
                            LatLng lastLocation = null;
                            if (lastCameraPosition != null) {
                                lastLocation = lastCameraPosition.target;
                            }
                            lastCameraPosition = mapView.getMap().getCameraPosition();
                            refreshSearchDistance();

                            // A server reload happens on the first reported position or after the
                            // target moves more than 300 meters, so small pans only update the
                            // circle.
                            if (lastLocation == null || SphericalUtil.computeDistanceBetween(lastLocation, lastCameraPosition.target) > 300) {
                                loadStoresWithLocation();
                            }
                        }
                    }
                });

                // Set info window adapter
                mapView.getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null here keeps the default window frame, and only the
                        // contents below are supplied.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        Store store = allStores.get(storeIdFromString(marker.getTitle()));

                        LinearLayout layout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.marker_store, null);
                        if (store != null) {
                            ImageView ivImage = (ImageView) layout.findViewById(R.id.iv_image);
                            // The logo row is hidden until the asynchronous logo has arrived, and
                            // also if setting the bitmap fails.
                            if (store.getSmallLogo() == null) {
                                ivImage.setVisibility(View.GONE);
                            } else {
                                try {
                                    ivImage.setVisibility(View.VISIBLE);
                                    ivImage.setImageBitmap(store.getSmallLogo());
                                } catch (Exception e) {
                                    ivImage.setVisibility(View.GONE);
                                }
                            }
                            TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
                            tvName.setText(store.getShortName());
                            TextView tvAddress = (TextView) layout.findViewById(R.id.tv_address);
                            tvAddress.setText(store.getWholeAddress());
                        }
                        return layout;
                    }
                });

                // Click on marker
                mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        // Returning true consumes the click, so only the info window opens and the
                        // default marker-click handling does not run.
                        return true;
                    }
                });

                // Click on info window
                mapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        // Without a network, the adapter is redrawn and nothing is saved.
                        if (!Config.checkNetworkAvailable(getSherlockActivity())) {
                            // reset old value
                            adapter.notifyDataSetChanged();
                        } else {
                            // add store to favorites
                            Store store = allStores.get(storeIdFromString(marker.getTitle()));

                            if (store != null) {
                            	sendEvent("account management", "add store", "android");
                                
                            	logAction("add_store"); 
                            	
                            	FlurryAgent.logEvent("On & Off Buttons");
                            	
                                // Tapping an info window always sets the store as a favorite,
                                // unlike the list checkbox, which toggles.
                                Store.requestUpdateFavorite(store, true, getSherlockActivity().getApplicationContext(), getHelper());

                                Toast.makeText(getSherlockActivity(), "Saved", Toast.LENGTH_SHORT).show();

                                // refresh list
                                refresh();
                            }
                        }
                    }
                });

                mapView.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning true below replaces the default camera move with one that fits
                        // the search circle around the current location.
                        zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            Logger.logE("Error initializing map", e);
        }
    }

    private void showReloadingMapView() {
        // The guard keeps the fade-in from restarting while the overlay is already showing.
        if (reloadingMapView.getVisibility() != View.VISIBLE) {
            reloadingMapView.setVisibility(View.VISIBLE);

            ObjectAnimator anim = ObjectAnimator.ofFloat(reloadingMapView, "alpha", 0f, 1f);
            anim.setDuration(300);
            anim.start();
        }
    }

    private void hideReloadingMapView() {
        // The overlay fades out over 300 ms and becomes INVISIBLE only when the animation ends, so
        // it stays on screen while it fades.
        if (reloadingMapView.getVisibility() != View.INVISIBLE) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(reloadingMapView, "alpha", 1f, 0f);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    reloadingMapView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            anim.setDuration(300);
            anim.start();
        }
    }

}
