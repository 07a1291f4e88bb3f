/*
 * Three-tab mission browser with reserved, my stores and my area tabs. The selected tab is held as
 * a tag string, restored from saved state or from the launching intent's extra, and defaults to my
 * stores. changeSelectedButton restyles the buttons, creates a new child fragment for the selected
 * tab, swaps it into layout_content and rebuilds the menu; onStart runs it on every start.
 * reloadCurrentFragmentOnStart is a one-shot flag handed to the next child fragment and then
 * cleared; it is set on creation, on tab taps and on some detail-screen results. The menu offers
 * store search on the my-area tab and help on the others.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.StoreSearcher;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.MissionReservation;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.google.android.gms.maps.model.LatLng;

public class MissionsFragment extends SSFragment {
	/**
	 * These strings serve both as button tags and as values of the "selectedButtonTag" extra and
	 * saved state.
	 */
	public static String BTN_RESERVED = "reserved";
	public static String BTN_MY_STORES = "myStores";
	public static String BTN_MY_AREA = "myArea";
	
	/**
	 * Request code that onActivityResult checks to recognise results from the detail screen.
	 */
	private static int REQUEST_DETAIL = 100;
	
	private View rootLayout;
	
	private String selectedButtonTag;
	private MissionsParentFragment currentFragment;
	
	private Button btnReserved, btnMyStores, btnMyArea;
	
	private StoreSearcher searcher;
	
	/**
	 * Consumed by changeSelectedButton, which passes it to the new child fragment and resets it to
	 * false.
	 */
	boolean reloadCurrentFragmentOnStart;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first child fragment after creation is told to reload.
		reloadCurrentFragmentOnStart = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_missions, container, false);
		
		getSherlockActivity().setTitle("Select Missions");
		
		//region buttons init, onClick and selecting
		View.OnClickListener selectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is one of the three constants assigned to the buttons below.
				selectedButtonTag = v.getTag().toString();
				reloadCurrentFragmentOnStart= true;
				changeSelectedButton();
			}
		};
		
		btnReserved = (Button) rootLayout.findViewById(R.id.btn_reserved);
		btnReserved.setTag(BTN_RESERVED);
		btnReserved.setOnClickListener(selectListener);
		
		btnMyStores = (Button) rootLayout.findViewById(R.id.btn_my_stores);
		btnMyStores.setTag(BTN_MY_STORES);
		btnMyStores.setOnClickListener(selectListener);
		
		btnMyArea = (Button) rootLayout.findViewById(R.id.btn_my_area);
		btnMyArea.setTag(BTN_MY_AREA);
		btnMyArea.setOnClickListener(selectListener);
		
		setHasOptionsMenu(true);
		
		//endregion
		
		if (savedInstanceState != null) {
			// Saved state takes precedence over the intent, so a tab the user chose survives
			// recreation.
			selectedButtonTag = savedInstanceState.getString("selectedButtonTag");
		} else {
			//set selected button from param
			selectedButtonTag = getSherlockActivity().getIntent().getStringExtra("selectedButtonTag");
		}
		
		// This happens when neither the saved state nor the intent provides a tag.
		if (selectedButtonTag == null) {
			selectedButtonTag = BTN_MY_STORES;
		}
		
		return rootLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Each start rebuilds the tab with a fresh child fragment, so changes made in
		// onActivityResult take effect here.
		changeSelectedButton();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedButtonTag", selectedButtonTag);
	}
	
	public void showMyStores() {
		selectedButtonTag = BTN_MY_STORES;
		changeSelectedButton();
	}
	
	public void showDetail(Mission mission, MissionReservation reservation) {
		Intent intent = new Intent(getSherlockActivity(), MissionDetailActivity.class);
		
		// Each id is added only when its object is present.
		if (mission != null) {
			intent.putExtra("missionId", mission.getId());
		}
		
		if (reservation != null) {
			intent.putExtra("reservationId", reservation.getId());
		}
		
		startActivityForResult(intent, REQUEST_DETAIL);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The detail screen's four result codes mark the tab for reload, and RESULT_RESERVED also
		// switches to the reserved tab. The result arrives before onStart, which rebuilds the tab;
		// any other code rebuilds it without forcing a reload.
		if (requestCode == REQUEST_DETAIL && (resultCode == MissionDetailActivity.RESULT_RESERVED || resultCode==MissionDetailActivity.RESULT_UNRESERVED || resultCode==MissionDetailActivity.RESULT_SUBMITTED || resultCode==MissionDetailActivity.RESULT_PRICEUPDATED)) {
			reloadCurrentFragmentOnStart = true;
			
			if (resultCode==MissionDetailActivity.RESULT_RESERVED) {
				selectedButtonTag = BTN_RESERVED;
			}
		}
	}
	
	private void changeSelectedButton() {
		btnReserved.setSelected(false);
		btnMyStores.setSelected(false);
		btnMyArea.setSelected(false);
		
		// An unknown tag finds no button and falls back to my stores, as does the default.
		Button buttonToSelect = (Button) rootLayout.findViewWithTag(selectedButtonTag);
		if (buttonToSelect == null) {
			buttonToSelect = btnMyStores;
		}
		
		buttonToSelect.setSelected(true);
		
		//region select backgrounds and text color for selection
		int greenColor = getResources().getColor(R.color.light_green);
		int grayColor = getResources().getColor(R.color.light_gray);
		
		btnReserved.setBackgroundColor(grayColor);
		btnReserved.setTextColor(greenColor);
		
		btnMyStores.setBackgroundColor(grayColor);
		btnMyStores.setTextColor(greenColor);
		
		btnMyArea.setBackgroundColor(grayColor);
		btnMyArea.setTextColor(greenColor);
		
	    buttonToSelect.setBackgroundColor(greenColor);
	    buttonToSelect.setTextColor(Color.WHITE);
		//endregion
	    
	    if (btnReserved.isSelected()) {
	    	// The selection flags set above decide which tab's child fragment is created.
	    	currentFragment = new MissionsReservedFragment();
		} else if (btnMyStores.isSelected()) {
			currentFragment = new MissionsMyStoresFragment();
		} else {
			currentFragment = new MissionsMyAreaFragment();
		}
	    
	    // For example, returning from the detail screen without one of its result codes leaves the
	    // flag false, so the rebuilt child is not forced to reload.
	    currentFragment.setReloadOnStart(reloadCurrentFragmentOnStart);
	    reloadCurrentFragmentOnStart = false;
	    
	    FragmentManager fragmentManager = getChildFragmentManager();
	    // The child fragment manager is used because the tab content is nested inside this
	    // fragment.
	    fragmentManager.beginTransaction().replace(R.id.layout_content, currentFragment).commit();
	    
	    // Makes onCreateOptionsMenu run again, so the menu matches the new tab.
	    getSherlockActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		if (currentFragment instanceof MissionsMyAreaFragment) {
			MenuItem searchMenuItem = menu.add(0, 1, 0, "Search");
			// The menu is rebuilt on every tab change, so the old searcher is cancelled before a
			// new one is attached to the new item.
			if (searcher != null) {
				searcher.cancel();
			}
			searcher = new StoreSearcher(getSherlockActivity(), searchMenuItem, new StoreSearcher.StoreSearcherListener() {
				@Override
				public void onSelectLocation(LatLng location) {
					// The tab may have changed since the searcher was created, so the type is
					// checked again before zooming.
					if (currentFragment instanceof MissionsMyAreaFragment) {
						((MissionsMyAreaFragment) currentFragment).zoomToSearchDistance(location);
					}
				}
			});
		} else {
			menu.add(0, 1000, 0, "Help").setIcon(R.drawable.mission_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only Help (id 1000) is handled here; the search item's id 1 goes to the superclass.
		if (item.getItemId() == 1000) {
			showHelp();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	private void showHelp() {
		Intent intent = new Intent(getSherlockActivity(), MissionsHelpActivity.class);
		startActivity(intent);
	}
}
