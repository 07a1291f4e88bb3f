/*
 * Lists available missions whose store appears in the favourite nearby store query, highest
 * incentive first. A forced load with a network covers the layout with a loading overlay, fetches
 * the user's missions, then reads the local database; otherwise it reads the database directly.
 * refreshMissions refills the list, shows or hides the empty view and notifies the adapter.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.os.Bundle;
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
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class MissionsMyStoresFragment extends MissionsParentFragment {

	private MissionsAdapter adapter = new MissionsAdapter();
	private RelativeLayout rootLayout; 
	private ListView listView;
	private View emptyView;
	
	private List<Mission> missions = new ArrayList<Mission>();
	
	private SSRequest request = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_missions_my_stores, container, false);
		
		listView = (ListView)rootLayout.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				// Positions map straight to mission indexes because this list has no header row.
				Mission mission = missions.get(position);
				((MissionsFragment)getParentFragment()).showDetail(mission, null);
			}
		});
		
		emptyView = rootLayout.findViewById(R.id.empty);
		TextView tvEmptyText = (TextView)rootLayout.findViewById(R.id.tv_empty_mission_text);
		tvEmptyText.setText("All missions have been completed. Check again soon!");
		
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(request != null) {
			request.close();
		}	
	}
	
	private void showOrHideEmptyView() {
		if(emptyView != null) {
			if(missions.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
			else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void loadMissions(boolean force) {
		if(force && MyUtils.isNetworkAvailable(getSherlockActivity())) {
			LoadingView.show(getSherlockActivity(), rootLayout, false, "Loading...");
			
			if(request != null) {
				request.close();
			}	
			// Only the latest request is kept. The callback hides the overlay and reads the
			// database even when the request fails, so stored missions still show.
			request = Mission.loadMyMissions(getSherlockActivity(), getHelper(), new SSFinishListener() {
				@Override
				public void onFinish(boolean success, String message) {
					LoadingView.hide(rootLayout);
					if(!success) {
						MyAlertDialog.showMessage(getSherlockActivity(), MyAlertDialog.MyAlertDialogType.WARNING, "Error", message);
					}
					refreshMissions();
				}
			});
		}
		else {
			refreshMissions();
		}
	}
	
	private void refreshMissions() {
		// DB
		try {
			QueryBuilder<Mission, Long> builder = this.getHelper().getMissionDao().queryBuilder();
			builder.where().eq("status", Mission.STATUS_AVAILABLE);
			QueryBuilder<Store, Long> storeBuilder = Store.getFavoriteNearbyStoresBuilder(getHelper());
			// The join limits missions to those whose store is returned by the favourite nearby
			// store query.
			builder.join(storeBuilder);
			// Passing false to orderBy sorts by incentive level in descending order.
			List<Mission> tmpMissions = builder.orderBy("incentiveLevel", false).query();
		
			// Refill list
			missions.clear();
			for(Mission mission : tmpMissions) {
				missions.add(mission);	
			}	
			
			// The empty view changes only on a successful query; after an exception, it keeps its
			// previous state.
			this.showOrHideEmptyView();
		}
		catch(Exception e) {
			Logger.logE("Error refresh missions", e);
		}
		this.adapter.notifyDataSetChanged();
	}
	
	private class MissionsAdapter extends BaseAdapter {
		
		public MissionsAdapter() {
		}
		
		@Override
		public int getCount() {
			return missions.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			MissionView missionView;
			if(convertView instanceof MissionView) {
				missionView = (MissionView)convertView;
			}
			else {
				missionView = new MissionView(getSherlockActivity());
			}
			Mission mission = missions.get(position);
			if(mission != null) {
				missionView.setMission(mission);
				missionView.configure();
			}
			
			return missionView;
		}
	}
}
