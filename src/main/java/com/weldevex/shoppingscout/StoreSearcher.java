/*
 * Gives the action bar a place search: text of three or more characters is geocoded on a
 * background thread, US results with a non-empty label become suggestions, and picking one sends
 * its coordinates to a listener. The constructor installs a SearchView as the menu item's
 * collapsible action view and registers this object for both query and suggestion events.
 * searchResults is the shared state: the worker thread posts its results to the main looper, where
 * the list is replaced and the adapter gets a new cursor whose rows are indices into it. cancel
 * stops the running search and detaches the listener.
 */
package com.weldevex.shoppingscout;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreSearcher implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    private SherlockFragmentActivity activity;
    private StoreSearcherListener listener;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private SuggestionsAdapter mSuggestionsAdapter;
    /**
     * The latest search thread; starting a new search interrupts the previous one.
     */
    private SearchThread thread;
    /**
     * Changed only inside the runnable posted to the main looper, where the adapter and the click
     * handler also read it.
     */
    private List<Address> searchResults = new ArrayList<Address>();

    public StoreSearcher(SherlockFragmentActivity activity, MenuItem searchMenuItem, StoreSearcherListener listener) {
        this.activity = activity;
        this.listener = listener;
        searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        // At construction searchResults is empty, so the adapter starts with a cursor of zero
        // rows.
        if (mSuggestionsAdapter == null) {
            mSuggestionsAdapter = new SuggestionsAdapter(activity.getSupportActionBar().getThemedContext(),
                    createCursorFromSearchResults());
        }
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        // COLLAPSE_ACTION_VIEW lets the SearchView fold back into an icon, which moveToSuggestion
        // triggers after a pick.
        this.searchMenuItem = searchMenuItem;
        (this.searchMenuItem).
                setActionView(searchView).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    // Each row holds only the index of the matching entry in searchResults
    private Cursor createCursorFromSearchResults() {
        // A single _ID column satisfies CursorAdapter, which needs that column to exist.
        MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });

        for(int i =0; i < searchResults.size(); ++i) {
            cursor.addRow(new Integer[] { i });
        }

        return cursor;
    }

    private class SuggestionsAdapter extends CursorAdapter {

        public SuggestionsAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView tv = (TextView) view;
            // The text is cleared first because rows are recycled; an index outside searchResults
            // leaves the row blank.
            tv.setText("");
            int i = cursor.getInt(0);
            if(i >= 0 && i < searchResults.size()) {
                Address address = searchResults.get(i);
                tv.setText(getAddressString(address));
            }
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves highlighting to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        moveToSuggestion(position);
        return true;
    }

    private void moveToSuggestion(int position) {
        // getItem returns the cursor moved to that row, and column 0 holds the index, so position
        // 2 reads searchResults entry 2.
        Cursor c = (Cursor)mSuggestionsAdapter.getItem(position);
        int i = c.getInt(0);
        Address address = searchResults.get(i);
        // After cancel the listener is null, and a click only closes the search view.
        if(listener != null) {
            listener.onSelectLocation(new LatLng(address.getLatitude(), address.getLongitude()));
        }
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        searchMenuItem.collapseActionView();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting takes the first suggestion if one exists and otherwise only hides the
        // keyboard; returning true marks the submit as handled.
        if(mSuggestionsAdapter.getCount() > 0) {
            moveToSuggestion(0);
        } else {
            MyUtils.hideKeyboard(activity);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Shorter text starts no search and leaves the previous suggestions shown.
        if(newText.length() > 2) {
            searchLocations(newText);
        }
        return false;
    }

    private void searchLocations(String query) {
        // An interrupted thread that has not yet reached its isInterrupted check drops its
        // results, so an older, slower lookup does not overwrite newer suggestions.
        if(thread != null) {
            thread.interrupt();
        }

        thread = new SearchThread(query);
        thread.start();
    }

    public void cancel() {
        if(thread != null) {
            thread.interrupt();
        }
        // A result posted before this can still refresh the suggestions, but a later click no
        // longer reaches the listener.
        listener = null;
    }

    private class SearchThread extends Thread {
        private String searchQuery;

        public SearchThread(String query) {
            this.searchQuery = query;
        }

        @Override
        public void run() {
            try {
                // Asks the Geocoder for at most 50 matches, with a US locale.
                Geocoder gcd = new Geocoder(activity, Locale.US);
                final List<Address> results = gcd.getFromLocationName(
                        searchQuery, 50);
                if (!isInterrupted()) {
                    // The list and the adapter are touched only on the main thread, never on this
                    // worker.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            searchResults.clear();
                            if (results != null) {
                                for (Address address : results) {
                                    // Addresses whose label is empty, meaning non-US or without
                                    // feature name and admin area, are left out of the
                                    // suggestions.
                                    if (getAddressString(address).length() > 0) {
                                        searchResults.add(address);
                                    }
                                }
                            }
                            // The new cursor has one row per kept address, and changeCursor closes
                            // the old one.
                            mSuggestionsAdapter.changeCursor(createCursorFromSearchResults());
                        }

                    });
                }
            } catch(Exception e) {
                // A failed lookup is only logged, and the earlier suggestions stay shown.
                Logger.logD("Error durinig searching stores: " + e.getMessage());
            }
        }
    }

    // Only US addresses produce a label; others yield an empty string
    private String getAddressString(Address address) {
        // A feature name "Springfield" and admin area "IL" give "Springfield, IL"; with only the
        // admin area the label is "IL".
        String addressStr = "";
        if(address.getCountryCode() != null &&  address.getCountryCode().equals("US")) {
            if(address.getFeatureName() != null && address.getFeatureName().length() > 0) {
                addressStr += address.getFeatureName();
            }

            if(address.getAdminArea() != null && address.getAdminArea().length() > 0) {
                if(addressStr.length() > 0){
                    addressStr += ", ";
                }
                addressStr += address.getAdminArea();
            }
        }

        return addressStr;
    }

    /**
     * Receives the latitude and longitude of the chosen address; it is called on the main thread
     * from a suggestion click or submit.
     */
    public static interface StoreSearcherListener {
        public abstract void onSelectLocation(LatLng pos);
    }
}
