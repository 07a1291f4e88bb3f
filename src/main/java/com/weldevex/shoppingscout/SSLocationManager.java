package com.weldevex.shoppingscout;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.weldevex.shoppingscout.model.entity.Address;
import com.weldevex.shoppingscout.utils.Logger;

import org.apache.commons.collections15.map.ListOrderedMap;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the user's current location and its street address. The location comes from Android's
 * LocationManager and the address from the Geocoder.
 */
public class SSLocationManager {

	// Used while no location is known at all: the middle of the contiguous United States.
	private static final double DEFAULT_LATITUDE = 39.8283;
	private static final double DEFAULT_LONGITUDE = -98.5795;

	// How long an update waits for a fix when no provider has a last known location.
	private static final long LOCATION_TIMEOUT_MS = 15000;

	private static SSLocationManager instance;

	private final Context context;
	private final ListOrderedMap<String, String> stateMap;
	private volatile Location currentLocation;
	private volatile Address currentAddress;

	private SSLocationManager(Context context) {
		this.context = context;
		this.stateMap = createStateMap();
	}

	public static void init(Context context) {
		instance = new SSLocationManager(context);
	}

	public static SSLocationManager getInstance() {
		return instance;
	}

	/**
	 * Looks the location and then its address up on a new thread, which is returned so the caller
	 * can interrupt it. The listener is called on the main thread when it is done, with false when
	 * no location could be found; the values read after that fall back as their getters say. An
	 * interrupted update calls nothing.
	 */
	public Thread updateCurrentLocation(final SSFinishListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Location location;
				try {
					location = findLocation();
				} catch (InterruptedException e) {
					return;
				}
				final boolean found = (location != null);
				if (found) {
					currentLocation = location;
					Address address = findAddress(location);
					if (address != null) {
						currentAddress = address;
					}
				} else {
					Logger.logW("Current location is not available");
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFinish(found, found ? null : "Current location is not available.");
						}
					}
				});
			}
		}, "SSLocationManager");
		thread.start();
		return thread;
	}

	/**
	 * Never null: the last found location, else the newest last known one of the enabled
	 * providers, else a default.
	 */
	public LatLng getCurrentLatLng() {
		Location location = currentLocation;
		if (location == null) {
			location = getLastKnownLocation(getLocationManager());
		}
		if (location == null) {
			return new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Never null: an address with no fields set while none has been found.
	 */
	public Address getCurrentAddress() {
		Address address = currentAddress;
		return address != null ? address : new Address();
	}

	/**
	 * Forgets the location and address found so far.
	 */
	public void clear() {
		currentLocation = null;
		currentAddress = null;
	}

	/**
	 * US state codes to names, in the order of the names.
	 */
	public ListOrderedMap<String, String> getStateMap() {
		return stateMap;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location findLocation() throws InterruptedException {
		LocationManager locationManager = getLocationManager();
		Location location = getLastKnownLocation(locationManager);
		if (location == null) {
			location = requestLocation(locationManager);
		}
		return location;
	}

	private static Location getLastKnownLocation(LocationManager locationManager) {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				Logger.logW("No permission for location provider " + provider);
			}
		}
		return best;
	}

	/**
	 * Asks every enabled provider for one fix and takes the first that arrives, waiting at most
	 * LOCATION_TIMEOUT_MS. Null when none came.
	 */
	private static Location requestLocation(LocationManager locationManager) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		final Location[] result = new Location[1];
		LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				synchronized (result) {
					if (result[0] == null) {
						result[0] = location;
					}
				}
				latch.countDown();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		HandlerThread looperThread = new HandlerThread("SSLocationManager.updates");
		looperThread.start();
		try {
			boolean requested = false;
			for (String provider : locationManager.getProviders(true)) {
				if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					continue;
				}
				try {
					locationManager.requestSingleUpdate(provider, locationListener, looperThread.getLooper());
					requested = true;
				} catch (SecurityException e) {
					Logger.logW("No permission for location provider " + provider);
				}
			}
			if (requested) {
				latch.await(LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			}
		} finally {
			locationManager.removeUpdates(locationListener);
			looperThread.quit();
		}
		synchronized (result) {
			return result[0];
		}
	}

	/**
	 * The street address at the location, or null when the Geocoder finds none.
	 */
	private Address findAddress(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<android.location.Address> results = new Geocoder(context, Locale.US)
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (results == null || results.isEmpty()) {
				return null;
			}
			android.location.Address found = results.get(0);

			String street;
			if (found.getThoroughfare() != null) {
				street = (found.getSubThoroughfare() != null ? found.getSubThoroughfare() + " " : "") + found.getThoroughfare();
			} else {
				street = found.getMaxAddressLineIndex() >= 0 ? found.getAddressLine(0) : null;
			}

			Address address = new Address();
			address.setAddress1(street);
			address.setCity(found.getLocality());
			address.setState(getStateCode(found.getAdminArea()));
			address.setPostalCode(found.getPostalCode());
			return address;
		} catch (Exception e) {
			Logger.logE("Cannot find address of current location", e);
			return null;
		}
	}

	/**
	 * The state code for a state given by code or by name, e.g. "California" gives "CA". Anything
	 * else is returned as given.
	 */
	private String getStateCode(String state) {
		if (state == null) {
			return null;
		}
		String code = state.toUpperCase(Locale.US);
		if (stateMap.containsKey(code)) {
			return code;
		}
		for (int i = 0; i < stateMap.size(); i++) {
			if (stateMap.getValue(i).equalsIgnoreCase(state)) {
				return stateMap.get(i);
			}
		}
		return state;
	}

	private static ListOrderedMap<String, String> createStateMap() {
		String[][] states = {
				{ "AL", "Alabama" }, { "AK", "Alaska" }, { "AZ", "Arizona" }, { "AR", "Arkansas" },
				{ "CA", "California" }, { "CO", "Colorado" }, { "CT", "Connecticut" }, { "DE", "Delaware" },
				{ "DC", "District of Columbia" }, { "FL", "Florida" }, { "GA", "Georgia" }, { "HI", "Hawaii" },
				{ "ID", "Idaho" }, { "IL", "Illinois" }, { "IN", "Indiana" }, { "IA", "Iowa" },
				{ "KS", "Kansas" }, { "KY", "Kentucky" }, { "LA", "Louisiana" }, { "ME", "Maine" },
				{ "MD", "Maryland" }, { "MA", "Massachusetts" }, { "MI", "Michigan" }, { "MN", "Minnesota" },
				{ "MS", "Mississippi" }, { "MO", "Missouri" }, { "MT", "Montana" }, { "NE", "Nebraska" },
				{ "NV", "Nevada" }, { "NH", "New Hampshire" }, { "NJ", "New Jersey" }, { "NM", "New Mexico" },
				{ "NY", "New York" }, { "NC", "North Carolina" }, { "ND", "North Dakota" }, { "OH", "Ohio" },
				{ "OK", "Oklahoma" }, { "OR", "Oregon" }, { "PA", "Pennsylvania" }, { "RI", "Rhode Island" },
				{ "SC", "South Carolina" }, { "SD", "South Dakota" }, { "TN", "Tennessee" }, { "TX", "Texas" },
				{ "UT", "Utah" }, { "VT", "Vermont" }, { "VA", "Virginia" }, { "WA", "Washington" },
				{ "WV", "West Virginia" }, { "WI", "Wisconsin" }, { "WY", "Wyoming" }
		};
		ListOrderedMap<String, String> map = new ListOrderedMap<String, String>();
		for (String[] state : states) {
			map.put(state[0], state[1]);
		}
		return map;
	}
}
