/*
 * Shows available missions both on a map and in a list laid over it, keeping only missions whose
 * store lies within a search radius of the map's camera centre. The map view is built once in
 * onCreate and attached again to each new layout. Each camera move stores the position in a static
 * field and redraws the radius circle. On the first move, or on a move of more than 1000 metres,
 * it also reloads missions. loadMissions may fetch from the server first; refreshMissions then
 * reads available missions from the local database, keeps those in range, places one marker per
 * mission and notifies the adapter. The list's first row is a transparent spacer as tall as the
 * map controls, so each list position is one more than its mission's index.
 */
package com.weldevex.shoppingscout.ui.missions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.components.LoadingView;
import com.weldevex.shoppingscout.model.entity.Mission;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.SphericalUtil;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissionsMyAreaFragment extends MissionsParentFragment  {
	
	private static CameraPosition lastCameraPosition = null;	// static so the last camera position survives recreating the fragment
	/**
	 * Slider progress p means p + 1 miles, so progress 0 is 1 mile; being static, the chosen
	 * distance carries over to a new instance.
	 */
	private static int searchDistanceInMiles = 25;

	private MapView mapView;
	private Circle mapCircle;
	private LinearLayout layoutMapControls;
	private TextView tvSearchDistance;
	private ListView listView;
	private MissionsAdapter adapter = new MissionsAdapter();
	private List<Mission> missions = new ArrayList<Mission>();
	/**
	 * Keyed by mission id: marker titles hold that id as text, and both the info window and the
	 * logo callback find their mission here.
	 */
	private Map<Long, Mission> mapMissions = new HashMap<Long, Mission>();
	/**
	 * While true, the adapter shows a single loading row instead of missions.
	 */
	private boolean loading = false;
	
	/**
	 * Only the latest request is kept; it is closed before a new one starts and in onDestroy.
	 */
	private SSRequest request = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map view is created here, not in onCreateView, so one MapView and its forwarded
		// state serve every view built for this fragment.
		createMapView(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_missions_my_area, container, false);
		
		layoutMapControls = (LinearLayout)rootView.findViewById(R.id.layout_mapcontrols);
		
		// map
		FrameLayout layoutMap = (FrameLayout)rootView.findViewById(R.id.layout_map);
		// A view built again for the same fragment finds the map still in the old layout.
		ViewGroup oldParent = (ViewGroup)mapView.getParent();
		if(oldParent != null) {
			oldParent.removeView(mapView);
		}
		layoutMap.addView(mapView);
		
		// content
		RelativeLayout layoutContent = (RelativeLayout)rootView.findViewById(R.id.layout_content);
		// MyListView declines a press that starts on the spacer row, so such a touch is not
		// consumed by the list.
		listView = new MyListView(getSherlockActivity());
		listView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutContent.addView(listView);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		listView.setItemsCanFocus(true);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				// getMission subtracts one for the spacer row, so the spacer, loading or empty row
				// yields null, and that null is what reaches showDetail.
				Mission mission = getMission(position);
				((MissionsFragment)getParentFragment()).showDetail(mission, null);
			}
		});
		
		// searchDistance
		tvSearchDistance = (TextView)rootView.findViewById(R.id.tv_search_distance);
		
		// slider
		SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.seekbar);
		// On Honeycomb and older, the seek bar's progress drawable is replaced with one from
		// resources.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
		}
		// Progress is miles minus one, so 25 miles sets progress 24.
		seekBar.setProgress(searchDistanceInMiles - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, only the label and circle change; no request is sent.
				searchDistanceInMiles = progress + 1;
				refreshSearchDistance();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The camera moves and missions reload only when the finger lifts, so a drag
				// across many steps sends a single request.
				zoomToSearchDistance();
				loadMissions(true);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mapView != null) {
			mapView.onResume();
			if(mapView.getMap() != null) {
				refreshSearchDistance();
				// A saved position is restored as is. Otherwise the map centres on the current
				// location at zoom 13, and one second later animates to fit the radius. A bounds
				// camera update needs the map to have been laid out, and zoomToSearchDistance
				// catches the exception thrown when it has not.
				if(lastCameraPosition != null) {
					mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));	
				}
				else {
					mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13.0f));
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
						}
					}, 1000);
				}
			}	
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView != null) {
			// Forwarded so the map view saves its own state into the same bundle.
			mapView.onSaveInstanceState(outState);	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mapView != null) {
			mapView.onPause();	
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView != null) {
			mapView.onLowMemory();	
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mapView != null) {
			mapView.onDestroy();
		}
		if(request != null) {
			// Closing the pending request here keeps its finish callback from being run against a
			// destroyed fragment.
			request.close();
		}	
	}
	
	@Override
	protected void loadMissions(boolean force) {
		// Nothing happens until the camera has reported a position, because both the request and
		// the distance filter use its target. The first camera change calls this again with force
		// true.
		if(lastCameraPosition != null) {
			// Without force, or without a network, only the local database is read again.
			if(force && MyUtils.isNetworkAvailable(getSherlockActivity())) {
				loading = true;
				// Notifying the adapter here swaps the list to the loading row right away.
				adapter.notifyDataSetChanged();
				
				if(request != null) {
					request.close();
				}	
				// The request is centred on the camera target, with the radius in miles. The
				// finish callback refreshes from the database even on failure, so missions already
				// stored still show after an error.
				request = Mission.loadMissions(getSherlockActivity(), lastCameraPosition.target.latitude, lastCameraPosition.target.longitude, searchDistanceInMiles, new SSFinishListener() {
					@Override
					public void onFinish(boolean success, String message) {
						loading = false;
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
	}
	
	private void refreshMissions() {
		// DB
		try {
			QueryBuilder<Mission, Long> builder = this.getHelper().getMissionDao().queryBuilder();
			// Only available missions are read, highest incentive first, then by title
			// alphabetically.
			builder.where().eq("status", Mission.STATUS_AVAILABLE);
			List<Mission> tmpMissions = builder.orderByRaw("incentiveLevel DESC, missionTitle ASC").query();
		
			// Clear map
			for(Mission mission : mapMissions.values()) {
				Marker marker = mission.getRetailStore().getMarker();
				if(marker != null) {
					marker.remove();
				}
			}
			missions.clear();
			mapMissions.clear();
			for(Mission mission : tmpMissions) {
				// The distance filter uses the camera target, not the device location, so panning
				// the map changes which stored missions appear.
				if(mission.getRetailStore().isInDistanceMiles(lastCameraPosition.target, searchDistanceInMiles)) {
					missions.add(mission);	
					mapMissions.put(mission.getId(), mission);
					addMissionToMap(mission);
				}
			}	
		}
		catch(Exception e) {
			Logger.logE("Error refresh missions", e);
		}
		
		// This runs even after an exception, so the loading row is replaced once a load finishes.
		this.adapter.notifyDataSetChanged();
	}

	/************ Map initialization ******/
	
	private void createMapView(Bundle savedInstanceState) {
		try {
			mapView = new MapView(getSherlockActivity());
			mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
			// MapView needs onCreate forwarded before use. All listener setup is skipped when
			// getMap returns null, leaving a blank map with no listeners.
			mapView.onCreate(savedInstanceState);
			if(mapView.getMap() != null) {
				mapView.getMap().setMyLocationEnabled(true);
				
				MapsInitializer.initialize(getSherlockActivity());
				
				mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition newCameraPosition) {
						// isAdded stops camera callbacks that arrive after the fragment has
						// detached, because refreshSearchDistance and loadMissions need resources
						// and an activity.
						if(isAdded()) {
							LatLng lastLocation = null;
							if(lastCameraPosition != null) {
								lastLocation = lastCameraPosition.target;
							}
							lastCameraPosition = mapView.getMap().getCameraPosition();
							refreshSearchDistance();
							// computeDistanceBetween returns metres. A pan of 800 m only redraws
							// the circle, while a pan of 1500 m, or the very first position,
							// triggers a forced reload.
							if(lastLocation == null || SphericalUtil.computeDistanceBetween(lastLocation, lastCameraPosition.target) > 1000) {
								loadMissions(true);
							}
						}
					}
				});
				
				mapView.getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null here makes the map draw its default frame around the view
						// from getInfoContents.
						return null;
					}
					
					@Override
					public View getInfoContents(Marker marker) {
						// An unparsable title gives id 0, which finds no mission, so the inflated
						// layout is returned unfilled.
						Mission mission = mapMissions.get(idFromString(marker.getTitle()));
						
						LinearLayout view = (LinearLayout)getLayoutInflater(null).inflate(R.layout.marker_store, null);
						
						if(mission != null && mission.getRetailStore() != null) {
							Store store = mission.getRetailStore();
		
							ImageView ivImage = (ImageView)view.findViewById(R.id.iv_image);
							// The logo appears only after the image loader callback has stored it
							// on the store; before that, the image is hidden.
							if(store.getSmallLogo() == null) {
								ivImage.setVisibility(View.GONE);
							}
							else {
							    try {
		        					ivImage.setVisibility(View.VISIBLE);
		        					ivImage.setImageBitmap(store.getSmallLogo());	
		        				}
		        				catch(Exception ex) {
		        					ivImage.setVisibility(View.GONE);
		        				}
							}
							TextView tvName = (TextView)view.findViewById(R.id.tv_name);
							tvName.setText(store.getShortName());
							TextView tvAddress = (TextView)view.findViewById(R.id.tv_address);
							tvAddress.setText(store.getWholeAddress());
						}
		
						return view;
					}
				});
				
				mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						marker.showInfoWindow();
	
						// Returning true consumes the click, so the map's default behaviour is
						// skipped and the info window is opened explicitly.
						return true;
					}
				});
				
				mapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
					}
				});
				
				mapView.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						// Returning true replaces the default recentring with a camera move that
						// fits the whole search radius around the current location.
						zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
						return true;
					}
				});
	      	
			}
		}
      	catch(Exception e) {
      		Logger.logE("Error initializing map", e);
      	}
	}
	
	/*************** Search Distance ************/
	
	private void refreshSearchDistance() {
		tvSearchDistance.setText(String.format("Search distance: %d miles", searchDistanceInMiles));
		
		// Circle
		if(mapCircle != null) {
			mapCircle.remove();
		}
		if(mapView.getMap() != null) {
			CircleOptions options = new CircleOptions();
			options.center(mapView.getMap().getCameraPosition().target);
			// 1609.344 metres per mile, so 25 miles gives a radius of 40233.6 m, centred on the
			// current camera target.
			options.radius(searchDistanceInMiles * 1609.344f);
			options.strokeWidth(3.0f);
			options.strokeColor(getResources().getColor(R.color.light_green));
			options.fillColor(getResources().getColor(R.color.light_green_transparent));
			this.mapCircle = mapView.getMap().addCircle(options);
		}
	}
	
	private void zoomToSearchDistance() {
		if(mapView.getMap() != null) {
			LatLng center = mapView.getMap().getCameraPosition().target;
			zoomToSearchDistance(center);
		}
	}
	
	public void zoomToSearchDistance(LatLng co) {
		if(mapView.getMap() != null) {
			try {
				float radius = searchDistanceInMiles * 1609.344f;
				// The bounds cover four points at the radius, due north, east, south and west of
				// the centre. With zero padding, the circle just fits the view.
				LatLngBounds bounds = new LatLngBounds.Builder()
					.include(SphericalUtil.computeOffset(co, radius, 0))
					.include(SphericalUtil.computeOffset(co, radius, 90))
					.include(SphericalUtil.computeOffset(co, radius, 180))
					.include(SphericalUtil.computeOffset(co, radius, 270))
					.build();
				mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
			}
			catch(Exception e) {
				Logger.logE("Error animating camera", e);
			}
		}
	}
	
	/************ Missions ************/
	
	private Long idFromString(String id) {
		Long result;
		try {
			result = Long.parseLong(id);
		}
		catch(Exception e) {
			result = 0l;
		}
		return result; 
	}
	
	private void addMissionToMap(final Mission mission) {
		if(mapView.getMap() != null && mission.getRetailStore() != null) {
			Store store = mission.getRetailStore();
			
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(store.getLatitude(), store.getLongitude()));
			// The title carries the mission id for the info window lookup rather than text for
			// display.
			options.title(Long.toString(mission.getId()));
			
			// Favourite stores get a green pin, all others an orange one.
			if(store.isFavorite()) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.greenpin));	
			}
			else {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.orangepin));
			}
			
			Marker marker = mapView.getMap().addMarker(options);
			// The marker is kept on the store, so refreshMissions can remove it later.
			store.setMarker(marker);

			// The logo loads asynchronously. The callback looks the mission up again by id, so a
			// logo arriving after a refresh has dropped the mission is discarded.
			SSImageLoader.getImageLoader(getSherlockActivity()).loadImage(store.getSmallLogoURL(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Mission loadedMission = mapMissions.get(mission.getId());
					if(loadedMission != null && loadedMission.getRetailStore() != null) {
						loadedMission.getRetailStore().setSmallLogo(loadedImage);
					}
				}
			});
		}
	}
	
	private class MyListView extends ListView {
		public MyListView(Context context) {
			super(context);
		}
		
		@Override
	    public boolean onTouchEvent(MotionEvent ev) {
	        int position = this.pointToPosition((int)ev.getX(), (int)ev.getY());
			// Only an ACTION_DOWN on row 0, the spacer, is refused by returning false; every other
			// event gets normal list handling.
			if (!(ev.getAction() == MotionEvent.ACTION_DOWN && position == 0)) {
				return super.onTouchEvent(ev);
			}
	        return false;
	    }
	}
	
	private Mission getMission(int position) {
		// Position 1 maps to index 0; position 0, the spacer, gives -1 and therefore null.
		int p = position - 1;
		if(p >= 0 && p < missions.size()) {
			return missions.get(p);
		}
		return null;
	}
	
	private class MissionsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// getCount also sets the dividers: none when the only rows are the spacer and a status
			// row, and a 1 dp gray line when missions exist.
			listView.setDivider(null);
			int result = 0;
			if(loading) {
				result = 1;
			}
			else if(missions.size() == 0){
				result = 1;	
			}
			else {
				result = missions.size();
				listView.setDivider(new ColorDrawable(android.graphics.Color.GRAY));
				listView.setDividerHeight(MyUtils.dpToPx(getSherlockActivity(), 1));
			}
			
			// Plus one for the spacer, so 3 missions give 4 rows, and loading or an empty list
			// gives 2.
			return result + 1;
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
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View result;
			
			if(position == 0) {
				View emptyView = new View(getSherlockActivity());
				// The spacer takes the map controls' height, so the first mission row starts just
				// below them.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, layoutMapControls.getHeight());
				emptyView.setLayoutParams(params);
				emptyView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				
				// Disabled and unfocusable, so tapping the spacer selects nothing.
				emptyView.setClickable(false);
				emptyView.setFocusable(false);
				emptyView.setEnabled(false);
				
				result = emptyView;
			}
			else if(loading) {
				// Loading and empty rows are built new on each call and never recycled.
				LoadingView loadingView = new LoadingView(getSherlockActivity(), false, "Loading...");
				loadingView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, MyUtils.dpToPx(getSherlockActivity(), 80)));
				result = loadingView;
			}
			else if(missions.size() == 0) {
				result = getLayoutInflater(null).inflate(R.layout.view_missions_empty, null);
				result.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				TextView tvEmptyText = (TextView)result.findViewById(R.id.tv_empty_mission_text);
				tvEmptyText.setText("All missions have been completed. Check again soon!");
			}
			else {
				MissionView missionView;
				// A recycled view is reused only if it is a MissionView; a spacer or status view
				// passed back here is ignored.
				if(convertView instanceof MissionView) {
					missionView = (MissionView)convertView;
				}
				else {
					missionView = new MissionView(getSherlockActivity());
				}
				Mission mission = getMission(position);
				if(mission != null) {
					missionView.setMission(mission);
					missionView.configure();
				}
				
				result = missionView;
			}
			
			return result;
		}
	}
}
