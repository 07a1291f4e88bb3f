/*
 * Shows a two-button tab bar that puts either a nearby-stores or an online-stores child fragment
 * into the content frame, and adds a search menu item whose chosen location is passed to the
 * nearby tab. Button clicks and view creation both go through selectTab, which records the choice
 * in a static field so a new instance reopens the same tab.
 */
package com.weldevex.shoppingscout.ui.stores;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.StoreSearcher;
import com.weldevex.shoppingscout.StoreSearcher.StoreSearcherListener;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;

public class StoresFragment extends SSFragment {
	/**
	 * Static, so it outlives this fragment instance; 0 selects the nearby tab and any other value
	 * selects the online tab.
	 */
	private static int lastCheckedId = 0;
	
	private SSFragment currentFragment;
	private Button btnNearby;
	private Button btnOnline;
	
	private StoreSearcher searcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_stores, null);
		
		btnNearby = (Button) layout.findViewById(R.id.btn_nearby);
        btnNearby.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			sendEvent("account management", "switch to bnm", "android");
    			FlurryAgent.logEvent("Nearby button");
    			selectTab(0);
    		}
    	});
		
		btnOnline = (Button) layout.findViewById(R.id.btn_online);
        btnOnline.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			sendEvent("account management", "switch to online", "android");
    			FlurryAgent.logEvent("Online button");
    			selectTab(1);
    		}
    	});
        
        setHasOptionsMenu(true);
        
        // Both buttons must be assigned before this call, since selectTab sets their selected
        // state.
        selectTab(lastCheckedId);
        
		return layout;
	}
	
	/**
	 * Builds a fresh child fragment on every call and replaces the content frame through the child
	 * fragment manager, so the tab content is nested inside this fragment; e.g. selectTab(1) marks
	 * only the online button selected and stores 1 for the next instance.
	 */
	private void selectTab(int id) {
		if (id == 0) {
			currentFragment = new StoresAvailableFragment();
			btnNearby.setSelected(true);
			btnOnline.setSelected(false);
		} else {
			currentFragment =new StoresOnlineFragment(); 
			btnNearby.setSelected(false);
			btnOnline.setSelected(true);
		}
		
		FragmentManager fragmentManager = getChildFragmentManager();
		fragmentManager.beginTransaction()
			.replace(R.id.content_frame, currentFragment)
			.commit();
		
		lastCheckedId = id;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem searchMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, "Search");
		// The menu can be built more than once, so the earlier searcher is cancelled before its
		// reference is overwritten.
		if (searcher != null) searcher.cancel();
		searcher = new StoreSearcher(getSherlockActivity(), searchMenuItem, new StoreSearcherListener() {
			@Override
			public void onSelectLocation(LatLng location) {
				// Only the nearby tab can zoom to a location; while the online tab is showing, the
				// selection is ignored.
				if (currentFragment instanceof StoresAvailableFragment) {
					((StoresAvailableFragment) currentFragment).zoomToSearchDistance(location);
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (searcher != null) searcher.cancel();
	}
	
}
