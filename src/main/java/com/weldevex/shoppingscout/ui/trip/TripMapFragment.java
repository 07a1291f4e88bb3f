/*
 * Shows the trip's physical stores as bitmap markers on a map held in a MapView that the fragment
 * creates itself and forwards lifecycle calls to. refresh rebuilds every marker from the
 * activity's store list. Each marker is drawn as a thumbnail, or as an expanded detail view for
 * the tapped one, and the camera is then fitted around them. The markers map, keyed by marker
 * title (the store id as text), ties each marker back to its TripStore, and detailMarker points at
 * the single expanded marker. bestStoreIndex marks the first store in the activity's list that is
 * neither selected nor online; marker taps advance or reset it while asking the activity to change
 * the selection.
 */
package com.weldevex.shoppingscout.ui.trip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSLocationManager;
import com.weldevex.shoppingscout.model.entity.Store;
import com.weldevex.shoppingscout.ui.trip.TripActivity.TripStore;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TripMapFragment extends TripFragment {

	private final static boolean ANIMATIONS_ENABLED = false;
	private final static int MAX_STORE_COUNT = 5;
	
	/**
	 * Links a map marker to the store it shows and to the full-opacity bitmap it was drawn from,
	 * so a fade can be redrawn from that bitmap.
	 */
	private class MarkerStore {
		Marker marker;
		TripStore tripStore;
		Bitmap bitmap;
		
		public MarkerStore(Marker marker, TripStore tripStore, Bitmap bitmap) {
			this.marker = marker;
			this.tripStore = tripStore;
			this.bitmap = bitmap;
		}
	}
	
	/**
	 * Index into getTripActivity().getStores(); it equals the list size when no store qualifies,
	 * and getBestStore then returns null.
	 */
	private int bestStoreIndex;
	/**
	 * True until the first refresh that reaches a map, which is the only refresh that advances
	 * bestStoreIndex by itself.
	 */
	private boolean firstTime;
	
	/**
	 * The marker currently drawn with the detail view, or null when every marker is a thumbnail.
	 */
	private Marker detailMarker = null;
	/**
	 * Keyed by marker title, which showMarker sets to the store id, so there is one entry per
	 * store id.
	 */
	private Map<String, MarkerStore> markers = new HashMap<String, TripMapFragment.MarkerStore>();
	
	private MapView mapView;
	private TextView tvSaveMore;
	private TextView tvSeeSavings;
	private TextView tvShowList;
	
	/**
	 * Number of markers drawn by the last refresh; passed to the activity with each selection
	 * change.
	 */
	private int displayedStoresCount = 0;
	
	/**
	 * Static, so the last camera position outlives this fragment instance and is restored by a
	 * later onResume; onLoadPrices clears it.
	 */
	private static CameraPosition lastCameraPosition = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			bestStoreIndex = 0;
			firstTime = true;
			
			// Built here, once per fragment, so onCreateView can reattach the same instance each
			// time the view is rebuilt.
			mapView = new MapView(getSherlockActivity());
			mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mapView.onCreate(savedInstanceState);
			
			// getMap can return null, in which case no listeners are set and later map calls are
			// skipped by their own null checks.
			if (mapView.getMap() != null) {
				
				mapView.getMap().setMyLocationEnabled(true);
				mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
				
				MapsInitializer.initialize(getSherlockActivity());
				
				mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition position) {
						lastCameraPosition = position;
					}
				});
				// Tapping the expanded marker collapses it to a thumbnail and selects its store.
				// Tapping any other marker first collapses the current detail. If that store is
				// already selected, the best-store search restarts from index 0 and everything is
				// redrawn; otherwise its thumbnail is swapped for a detail view.
				mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(final Marker marker) {
						
						if (marker.equals(detailMarker)) {
							// hide detail
							MarkerStore markerStore = markerStoreFromMarker(marker);
							hideMarker(detailMarker, false);
							detailMarker = null;	
							if (markerStore != null) {
								// show thumb
								showThumb(markerStore.tripStore, false);						
								
								if (markerStore.tripStore.getStore().equals(getBestStore())) {
									// Step past the current best store so the search below starts
									// at the next index.
									bestStoreIndex++;
									editBestStoreIndexToNextBestStore();
								}
								getTripActivity().changeSelected(markerStore.tripStore, displayedStoresCount);
							}						
						} else {
							if (detailMarker != null) {
								// hide previous detail
								MarkerStore markerStore = markerStoreFromMarker(detailMarker);
								hideMarker(detailMarker, false);
								detailMarker = null;	
								if (markerStore != null) {
									// show thumb
									showThumb(markerStore.tripStore, false);						
								}					
							}
							
							MarkerStore markerStore = markerStoreFromMarker(marker);
							if (markerStore != null) {
								if (markerStore.tripStore.isSelected()) {
									bestStoreIndex = 0;
									getTripActivity().changeSelected(markerStore.tripStore, displayedStoresCount);
									editBestStoreIndexToNextBestStore();
									refresh();
								} else {
									// hide thumb
									hideMarker(marker, false);	
									
									// show detail
									showDetail(markerStore.tripStore, false);
								}											
							}
						}
						
						// Returning true consumes the tap, so the map does not apply its default
						// marker behaviour of centring the camera and opening an info window.
						return true;
					}
				});
				mapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						if (detailMarker != null) {
							// hide previous detail
							MarkerStore markerStore = markerStoreFromMarker(detailMarker);
							hideMarker(detailMarker, false);
							detailMarker = null;	
							if (markerStore != null) {
								// show thumb
								showThumb(markerStore.tripStore, false);						
							}					
							
							// A map tap refits the camera around all markers only after collapsing
							// a detail.
							zoomToShowAllMarkers(true);
						}
					}
				});
				mapView.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						moveMapToCurrentLocation(true);
						// Consumes the click, so the map's own my-location move is replaced by the
						// zoom-13 move.
						return true;
					}
				});						
				// The info window is a zero-size view, so showInfoWindow in showDetail displays
				// nothing visible.
				mapView.getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						View view = new View(getTripActivity());
						view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
						return view;
					}
					
					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});
			}
			
		} catch (Exception e) {
			// A failure while setting up the map is only logged; the other methods check getMap
			// for null before using it.
			Logger.logE("Error initializing map", e);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		
		if (mapView.getMap() != null) {			
			// Restore the saved camera first; otherwise fit the markers if any exist, and fall
			// back to the current location.
			if (lastCameraPosition != null) {
				mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
			} else if (markers.size() > 0) {
				zoomToShowAllMarkers(false);
			} else {
				// move to current position
				moveMapToCurrentLocation(false);
			}
		}
	}
	
	@Override
	public void onLoadPrices() {
		super.onLoadPrices();
		
		// Dropping the saved camera makes the next onResume fit the markers or the current
		// location instead.
		lastCameraPosition = null;
	}
	
	/**
	 * MapView needs its host to forward each of these lifecycle calls.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_trip_map, null);
		// A view built again for the same fragment finds the map still in the old layout.
		ViewGroup oldParent = (ViewGroup) mapView.getParent();
		if (oldParent != null) {
			oldParent.removeView(mapView);
		}
		// Index 0 puts the map beneath the layout's other children.
		layout.addView(mapView, 0);
		
		// move location button
		try {
			// A null lookup or non-RelativeLayout params lands in the catch, leaving the button
			// where the map placed it.
			View locationButton = ((View) mapView.findViewById(1).getParent()).findViewById(2);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
			// Margins are 90dp top and 10dp right, converted to pixels for this screen.
			rlp.setMargins(0, MyUtils.dpToPx(getTripActivity(), 90), MyUtils.dpToPx(getTripActivity(), 10), 0);
			locationButton.setLayoutParams(rlp);
		} catch (Exception e) {
			Logger.logE("Cannot move location button", e);
		}
		
		tvSaveMore = (TextView) layout.findViewById(R.id.tv_save_more);
		
		Button btnEditStores = (Button) layout.findViewById(R.id.btn_edit_stores);
		btnEditStores.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTripActivity().editStores();
			}
		});			
		
		tvSeeSavings = (TextView) layout.findViewById(R.id.tv_see_savings);
		MyUtils.setViewBackgroundDrawable(tvSeeSavings, MyUtils.getRoundedBackground(getTripActivity(), getResources().getColor(R.color.light_blue), 5, 5, 5, 5));
		tvSeeSavings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTripActivity().showSavings(false);
			}
		});	
		
		tvShowList = (TextView) layout.findViewById(R.id.tv_show_list);
		tvShowList.setPaintFlags(tvShowList.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvShowList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTripActivity().flipFragments();
			}
		});		
		
		return layout;
	}
	
	/**
	 * Builds bounds over every marker and fits them into a viewport of screen width by screen
	 * height minus 20dp and the status bar, with 40dp padding. The size check matters because
	 * LatLngBounds.Builder.build throws when no point was included. The explicit size lets the
	 * update be built before the map has been laid out.
	 */
	private void zoomToShowAllMarkers(boolean animated) {
		if (mapView.getMap() != null && markers.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (MarkerStore markerStore : markers.values()) {
				builder.include(markerStore.marker.getPosition());
			}
			LatLngBounds bounds = builder.build(); 
						
			int mapWidth = MyUtils.getScreenWidth(getTripActivity());
			int mapHeight = MyUtils.getScreenHeight(getTripActivity()) - MyUtils.dpToPx(getTripActivity(), 20) - MyUtils.getStatusBarHeight(getTripActivity());
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, MyUtils.dpToPx(getTripActivity(), 40));
			
			if (animated) {
				mapView.getMap().animateCamera(cu);
			} else {
				mapView.getMap().moveCamera(cu);
			}
		}
	}
	
	/**
	 * Centres on the location manager's current position at zoom level 13.
	 */
	private void moveMapToCurrentLocation(boolean animated) {
		if (mapView.getMap() != null) {
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13);
			if (animated) {
				mapView.getMap().animateCamera(update);
			} else {
				mapView.getMap().moveCamera(update);
			}
		}
	}
	
	/**
	 * Returns null once bestStoreIndex has run past the list, which is how
	 * editBestStoreIndexToNextBestStore reports that no store qualifies.
	 */
	private Store getBestStore() {
		return bestStoreIndex < getTripActivity().getStores().size() ? getTripActivity().getStores().get(bestStoreIndex).getStore() : null;
	}
	
	/**
	 * Thumbnail and detail views take the same inputs: the store, whether any store is selected,
	 * and whether this store is the current best. When getBestStore is null, equals gives false.
	 */
	private View createMarkerThumbView(TripStore tripStore) {
		TripMarkerThumbView markerView = new TripMarkerThumbView(getTripActivity());
		markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		markerView.setTripStore(tripStore);
		markerView.setExistsSelectedStore(getTripActivity().hasSelectedStore());
		markerView.setNext(tripStore.getStore().equals(getBestStore()));
		markerView.refresh();
		
		return markerView;
	}	
	
	private View createMarkerDetailView(TripStore tripStore) {
		TripMarkerDetailView markerView = new TripMarkerDetailView(getTripActivity());
		markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		markerView.setTripStore(tripStore);
		markerView.setExistsSelectedStore(getTripActivity().hasSelectedStore());
		markerView.setNext(tripStore.getStore().equals(getBestStore()));
		markerView.refresh();	
		
		return markerView;
	}	
	
	/**
	 * Looks the store up by title, so it returns null for a marker already removed through
	 * hideMarker or refresh.
	 */
	private MarkerStore markerStoreFromMarker(Marker marker) {
		return markers.get(marker.getTitle());
	}
	
	/**
	 * Renders the view into a bitmap and adds it as a marker at the store's coordinates, titled
	 * with the store id so markerStoreFromMarker can find it. The full-opacity bitmap is kept in
	 * the markers entry. When animated, the icon starts nearly transparent at alpha 10, and each
	 * animator step redraws it with alpha rising from 20 to 255 over 300 ms. Requires a non-null
	 * map.
	 */
	private Marker showMarker(final TripStore tripStore, View markerView, boolean animated) {
		final Bitmap bitmap = MyUtils.getBitmapFromView(markerView);
		
		Bitmap iconBitmap;
		if (animated) {
			iconBitmap = setBitmapAlpha(bitmap, 10);
		} else {
			iconBitmap = bitmap;
		}
		
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(tripStore.getStore().getLatitude(), tripStore.getStore().getLongitude()));
		options.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
		options.title(Long.toString(tripStore.getStore().getId()));
	
		final Marker marker = mapView.getMap().addMarker(options);
		
		markers.put(marker.getTitle(), new MarkerStore(marker, tripStore, bitmap));
		
		if (animated) {
			ValueAnimator animator = ValueAnimator.ofInt(20, 255);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int val = (Integer) animation.getAnimatedValue();
					Bitmap alphaBitmap = setBitmapAlpha(bitmap, val);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(alphaBitmap));
				}
			});
			animator.setDuration(300);
			animator.start();
		}
	
		return marker;
	}
	
	/**
	 * Copies src into a new ARGB_8888 bitmap of the same size, drawn with the given alpha (0
	 * transparent to 255 opaque); src itself is not modified.
	 */
	private Bitmap setBitmapAlpha(Bitmap src, int alpha) {
		Paint paint = new Paint();
		paint.setAlpha(alpha);

		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, 0, 0, paint);

		return dest;
	}
	
	private void showThumb(TripStore tripStore, boolean animated) {
		View markerView = createMarkerThumbView(tripStore);
		showMarker(tripStore, markerView, animated);		
	}
	
	/**
	 * Records the new marker as detailMarker and pans the camera to the store while keeping the
	 * current zoom.
	 */
	private void showDetail(TripStore tripStore, boolean animated) {
		View markerView = createMarkerDetailView(tripStore);
		detailMarker = showMarker(tripStore, markerView, animated);
		detailMarker.showInfoWindow();
		mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(tripStore.getStore().getLatitude(), tripStore.getStore().getLongitude()), mapView.getMap().getCameraPosition().zoom));
	}
	
	/**
	 * The markers entry is removed at once, even while an animated fade is still running. The
	 * animated path needs the marker to still be in markers, because it reads the stored
	 * full-opacity bitmap from there. The fade removes the marker from the map when alpha reaches
	 * 0.
	 */
	private void hideMarker(final Marker marker, boolean animated) {
		if (animated) {
			MarkerStore markerStore = markerStoreFromMarker(marker);
			final Bitmap bitmap = markerStore.bitmap;
			
			ValueAnimator animator = ValueAnimator.ofInt(255, 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int val = (Integer) animation.getAnimatedValue();
					Bitmap alphaBitmap = setBitmapAlpha(bitmap, val);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(alphaBitmap));
					
					if (val == 0)
						marker.remove();
				}
			});
			animator.setDuration(300);
			animator.start();
		} else {
			marker.remove();
		}
		
		markers.remove(marker.getTitle());
	}

	/**
	 * Advances bestStoreIndex to the first store, from its current value on, that is neither
	 * selected nor online. The loop overshoots by one, hence the final decrement. Example with
	 * stores [selected, online, plain] and index 0: it reads indexes 0, 1 and 2, stops at 3 and
	 * leaves 2. If none qualify, it reads index size as null and leaves the index equal to size.
	 */
	public void editBestStoreIndexToNextBestStore() {
		TripStore bestStore;
		do {
			bestStore = bestStoreIndex < getTripActivity().getStores().size() ? getTripActivity().getStores().get(bestStoreIndex) : null;
			bestStoreIndex++;
		} while (bestStore != null && (bestStore.isSelected() || bestStore.getStore().isOnline()));
        bestStoreIndex--;
	}

	@Override
	public void refresh() {
		super.refresh();
		
		if (mapView != null && mapView.getMap() != null) {
			if (firstTime) {
				// Only on the first drawn refresh is the index advanced from its starting 0; later
				// changes come from marker taps.
				editBestStoreIndexToNextBestStore();
			}
			
			// remove all markers
			for (MarkerStore markerStore : markers.values()) {
				markerStore.marker.remove();
			}
			markers.clear();
			displayedStoresCount = 0;
			
			Set<String> storeNames = new HashSet<String>();
	        for (TripStore tripStore : getTripActivity().getStores()) {
	        	if (tripStore.getStore().isOnline()) {
	        		// we want only offline stores drawn on map
	        		continue;
	        	}
	        	
	        	if (!storeNames.contains(tripStore.getStore().getShortName().toLowerCase())) {
	        		// The previous detailMarker's title picks the store to redraw expanded;
	        		// showDetail then replaces detailMarker with the new marker.
	        		if (detailMarker != null && detailMarker.getTitle().equals(Long.toString(tripStore.getStore().getId()))) {
	        			showDetail(tripStore, false);
	        		} else {
		        		showThumb(tripStore, false);
	        		}
	        		
	        		storeNames.add(tripStore.getStore().getShortName().toLowerCase());
	        		displayedStoresCount++;
	        	}
	        	
	        	// The check also runs for skipped duplicates, but size only grows when a new name
	        	// is added, so the loop stops right after the fifth distinct store.
	        	if (storeNames.size() == MAX_STORE_COUNT) {
	        		break;
	        	}
			}
	        
	        zoomToShowAllMarkers(true);
	        
	        firstTime = false;	        
		} else {
			return;
		}
        
        // The savings labels appear only while some store is selected.
        if (getTripActivity().hasSelectedStore()) {
        	tvSaveMore.setVisibility(View.VISIBLE);
        	tvSeeSavings.setVisibility(View.VISIBLE);
        } else {
        	tvSaveMore.setVisibility(View.GONE);
        	tvSeeSavings.setVisibility(View.GONE);
        }
	}	

}
