/*
 * Dashboard that shows a header row for the logged-in user, followed by a list of mission leaders
 * fetched for the current location. onCreateView wires up the list and starts loadStats. When the
 * response arrives it replaces the leaders list and notifies the adapter, which reads that field
 * directly and always adds one extra row for the header. A single request is kept in a field, so
 * starting a new load cancels the previous one, and onDestroy cancels any request still pending.
 * The button opens MissionsActivity on its reserved tab, the menu opens help and the header's
 * settings icon opens the settings screen.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.entity.MissionLeader;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

public class MissionsDashboardFragment extends SSFragment {

	private View rootView;
	private ListView listView;
	
	/**
	 * The adapter reads the leaders field at each call, so reassigning the list in the request
	 * callback takes effect after notifyDataSetChanged.
	 */
	private MissionsDashboardAdapter adapter = new MissionsDashboardAdapter();

	private SSRequest request = null;

	/**
	 * Starts empty, so until a load succeeds the list shows only the header.
	 */
	private List<MissionLeader> leaders = new ArrayList<MissionLeader>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		getSherlockActivity().setTitle("Dashboard");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_missions_dashboard, null);
		
		listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		
		Button btnMissions = (Button) rootView.findViewById(R.id.btn_missions);
		btnMissions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMissions();
			}
		});

		loadStats();
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The Help item's id 1000 is the one onOptionsItemSelected matches.
		menu.add(0, 1000, 0, "Help").setIcon(R.drawable.mission_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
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
	
	private void showMissions() {
		Intent intent = new Intent(getSherlockActivity(), MissionsActivity.class);
		// This tag is read by MissionsFragment to preselect the reserved tab instead of its
		// default.
		intent.putExtra("selectedButtonTag", MissionsFragment.BTN_RESERVED);
		startActivity(intent);
	}
	
	private void loadStats() {
    	// Without a network nothing is requested and the current rows stay in place.
    	if (MyUtils.isNetworkAvailable(getSherlockActivity())) {
    		LoadingView.show(getSherlockActivity(), listView, false, "Loading...");
    		
    		if (request != null) {
        		request.cancel();
        	}
    		
    		request = new SSRequest("v2/priceShopMissions/stats/latlon", SSRequest.SSRequestMethod.GET);
    		request.addParam("lat", SSLocationManager.getInstance().getCurrentLatLng().latitude);
    		request.addParam("lon", SSLocationManager.getInstance().getCurrentLatLng().longitude);
    		// Asks for leaders within 100 miles of the current position.
    		request.addParam("radiusMi", 100);
    		// Tells the request to parse the response into a list of MissionLeader, which the
    		// callback then casts.
    		request.setObjectTypeReference(new TypeReference<List<MissionLeader>>(){});
			request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
				@Override
				public void onFinish(SSRequest aRequest, String responseString, Object responseObject) {
					// The spinner is hidden on success and failure alike.
					LoadingView.hide(listView);
					
					// A failed request keeps the previous leaders but still refreshes the list.
					if (aRequest.isOk()) {
						leaders = (List<MissionLeader>) responseObject;
					}
					adapter.notifyDataSetChanged();
				}

			});
			request.exec();
    	}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (request != null) {
    		request.cancel();
    	}
	}
	
	private void showSettings() {
		Intent intent = new Intent(getSherlockActivity(), MissionSettingsActivity.class);
		startActivity(intent);
	}

	private class MissionsDashboardAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// One row more than the leaders, for the header: with 3 leaders there are 4 rows,
			// where position 0 is the header and positions 1 to 3 map to leaders 0 to 2.
			return leaders.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved by position in getView, so no item or id is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				 // The header is built anew for each request and never recycled, which also
				 // refreshes the user's name and points.
				 MissionsDashboardHeaderView missionsDashboardHeaderView = new MissionsDashboardHeaderView(getSherlockActivity());
				 missionsDashboardHeaderView.setSettingsClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 showSettings();
					 }
				 });
				 missionsDashboardHeaderView.configure();
				 
				 return missionsDashboardHeaderView;
			} else {
				MissionLeaderView missionLeaderView;
				// A recycled view might be a header, so only a MissionLeaderView is reused.
				if (convertView instanceof MissionLeaderView) {
					missionLeaderView = (MissionLeaderView) convertView;
				} else {
					missionLeaderView = new MissionLeaderView(getSherlockActivity());
				}
				
				missionLeaderView.setNumber(position); //because header is 0
				missionLeaderView.setLeader(leaders.get(position-1));
				missionLeaderView.configure();
				return missionLeaderView;
			}
		}
		
	}
}
