/*
 * Maps a retail store both to a local ORMLite table and to server JSON, and keeps in-memory
 * display and map state beside the stored columns. Static helpers work on the Store table: cleanUp
 * deletes rows in four dependent tables whose store id is gone, and getFavoriteNearbyStoresBuilder
 * builds the favourite/nearby/online filter that addStoresAsFilters turns into STORE_ID filter
 * maps. Per-list selection is kept as ShoppingListSelectedStore rows, looked up by
 * getSelectedStoreId and toggled by changeSelected. Favourite changes are written to the local
 * table first, then sent to the server per store when a user is logged in.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.Toast;

import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.weldevex.shoppingscout.utils.SphericalUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Store {
	
	/**
	 * The key is assigned by the caller rather than generated, so createOrUpdate in
	 * requestUpdateFavorite matches an existing row by this id.
	 */
	@DatabaseField(id = true)
	private long id;
	
	@DatabaseField
	private String shortName;
	
	@DatabaseField
	private String longName;
	
	@DatabaseField
	private String address;
	
	@DatabaseField
	private String state;
	
	@DatabaseField
	private String city;
	
	@DatabaseField
	private String bannerName;
	
	@DatabaseField
	private long bannerId;
	
	@DatabaseField
	private double latitude;
	
	@DatabaseField
	private double longitude;
	
	@DatabaseField
	private String postalCode;
	
	@DatabaseField
	private String smallLogoURL;
	
	@DatabaseField
	private String bigLogoURL;
	
	@DatabaseField
	private String alternativeLogoURL;
	
	@DatabaseField
	private long pilotStoreId;
	
	/**
	 * Stored locally but excluded from JSON, so its value comes only from setMissionStore or from
	 * the table.
	 */
	@JsonIgnore
	@DatabaseField
	private boolean missionStore;
	
    @DatabaseField
    private boolean online;
	
	/**
	 * Together with nearby and online, this flag drives the raw WHERE clause in
	 * getFavoriteNearbyStoresBuilder, which compares these columns to 1.
	 */
	@DatabaseField
	private boolean favorite = false;
	
	@DatabaseField
	private boolean nearby = false;
	
    /**
     * requestUpdateFavorite always sets this to the opposite of the new favourite flag.
     */
    @DatabaseField
    private boolean ignorePredefined = false;
	
	/**
	 * Persisted, but only set through setDistance; nothing in this class computes it.
	 */
	@DatabaseField
	private double distance;
	
	/**
	 * This field, smallLogo and marker are neither columns nor JSON properties, so they are empty
	 * again whenever a store is reloaded from the table.
	 */
	@JsonIgnore
	private Object tag;
	
	@JsonIgnore
	private Bitmap smallLogo;

	@JsonIgnore
	private Marker marker;
	
	public Store() {		
	}	
		
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns an empty string for a null name so the name-and-address builders below do not print
	 * "null".
	 */
	public String getShortName() {
		return (shortName == null) ? "" : shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBannerName() {
		return bannerName;
	}

	public void setBannerName(String bannerName) {
		this.bannerName = bannerName;
	}

	public long getBannerId() {
		return bannerId;
	}

	public void setBannerId(long bannerId) {
		this.bannerId = bannerId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getSmallLogoURL() {
		return smallLogoURL;
	}

	public void setSmallLogoURL(String smallLogoURL) {
		this.smallLogoURL = smallLogoURL;
	}

	public String getBigLogoURL() {
		return bigLogoURL;
	}

	public void setBigLogoURL(String bigLogoURL) {
		this.bigLogoURL = bigLogoURL;
	}

	public String getAlternativeLogoURL() {
		return alternativeLogoURL;
	}
	
	public void setAlternativeLogoURL(String alternativeLogoURL) {
		this.alternativeLogoURL = alternativeLogoURL;
	}
	
	public long getPilotStoreId() {
		return pilotStoreId;
	}

	public void setPilotStoreId(long pilotStoreId) {
		this.pilotStoreId = pilotStoreId;
	}
	
	public double getDistance() {
		return distance;
	}


	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public boolean isIgnorePredefined() {
		return ignorePredefined;
	}

	public void setIgnorePredefined(boolean ignorePredefined) {
		this.ignorePredefined = ignorePredefined;
	}
	
	/**
	 * Example: shortName "Main" and address "1 Elm" give "Main, 1 Elm"; a null or empty address
	 * gives just "Main".
	 */
	public String getNameAndAddress() {
		String result = getShortName();
		if (address != null && address.length() > 0) {
			result = result + ", " + address;
		}
		return result;
	}
	
	/**
	 * Joins only non-empty parts and adds ", " only when something already precedes it; city
	 * "Austin" and state "TX" with no address give "Austin, TX", and all three empty give "".
	 */
	public String getWholeAddress() {
		String result = "";
		if (address != null && address.length() > 0) {
			result = result + address;
		}
		if (city != null && city.length() > 0) {
			if (result.length() > 0) {
				result += ", ";
			}
			result = result + city;
		}
		if (state != null && state.length() > 0) {
			if (result.length() > 0) {
				result += ", ";
			}
			result = result + state;
		}
		return result;
	}
	
	/**
	 * getWholeAddress returns "" rather than null, so the check here only filters the empty case;
	 * an empty short name with an address yields a leading ", ".
	 */
	public String getNameAndWholeAddress() {
		String result = getShortName();
		String address = getWholeAddress();
		if (address != null && address.length() > 0) {
			result = result + ", " + address;
		}
		return result;
	}
	
	/**
	 * Unlike getWholeAddress, the separator is added even when the short name is empty.
	 */
	public String getNameAndCityAndState() {
		String result = getShortName();
		if (city != null && city.length() > 0) {
			result = result + ", " + city;
		}
		if (state != null && state.length() > 0) {
			result = result + ", " + state;
		}
		return result;
	}

	public boolean isFavorite() {
		return favorite;
	}


	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}


	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}


	public Bitmap getSmallLogo() {
		return smallLogo;
	}

	public void setSmallLogo(Bitmap smallLogo) {
		this.smallLogo = smallLogo;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	public Location getLocation() {
		return MyUtils.latLngToLocation(latitude, longitude);
	}
	
	/**
	 * A new LatLng is built on each call, so later coordinate changes do not alter values already
	 * returned.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
	
	public boolean isNearby() {
		return nearby;
	}

	public void setNearby(boolean nearby) {
		this.nearby = nearby;
	}
	
	public boolean isMissionStore() {
		return missionStore;
	}

	public void setMissionStore(boolean missionStore) {			
		this.missionStore = missionStore;
	}
	
	/**
	 * Deletes rows in Mission, Price, ShoppingListDeletedStore and ShoppingListSelectedStore whose
	 * store id has no Store row. All four statements share one try, so an exception is only logged
	 * and skips the statements after it.
	 */
	public static void cleanUp(SSDatabaseHelper helper) {
		try {
			helper.getMissionDao().executeRaw("DELETE FROM Mission WHERE retailStore_id NOT IN (SELECT id FROM Store)");
			helper.getPriceDao().executeRaw("DELETE FROM Price WHERE store_id NOT IN (SELECT id FROM Store)");
			helper.getShoppingListDeletedStoreDao().executeRaw("DELETE FROM ShoppingListDeletedStore WHERE store_id NOT IN (SELECT id FROM Store)");
			helper.getShoppingListDeletedStoreDao().executeRaw("DELETE FROM ShoppingListSelectedStore WHERE store_id NOT IN (SELECT id FROM Store)");
		} catch (Exception ex) {
			Logger.logE("Stores clean up error", ex);
		}
	}
	
	/**
	 * Defaults considerAllOnline to false, keeping only favourites that are also nearby or online.
	 */
	public static QueryBuilder<Store, Long> getFavoriteNearbyStoresBuilder(SSDatabaseHelper helper) throws SQLException {
		return getFavoriteNearbyStoresBuilder(helper, false);
	}
	
	public static QueryBuilder<Store, Long> getFavoriteNearbyStoresBuilder(SSDatabaseHelper helper, boolean considerAllOnline) throws SQLException {
	    QueryBuilder<Store, Long> builder = helper.getStoreDao().queryBuilder();
	    
	    // Example: favorite=1, nearby=0, online=1 passes; favorite=0, online=1 passes only when
	    // considerAllOnline appends the trailing OR.
	    String where = "((favorite = 1) AND (nearby = 1 OR online = 1))";
	    if (considerAllOnline) {
	        where += " OR online = 1";
	    }
	    
	    // Wrapped whole, so a condition a join adds (addStoresAsFilters) is ANDed with all of it.
	    builder.where().raw("(" + where + ")");
	    
	    return builder;
	}
	
	/**
	 * Returns the id of the first ShoppingListSelectedStore row linking this store to the list, or
	 * 0 when the list is null, no row matches or the query fails; callers treat any id above 0 as
	 * selected.
	 */
	private long getSelectedStoreId(SSDatabaseHelper helper, ShoppingList selectedList) {
		if (selectedList != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("shoppingList_id", selectedList.getId());
			params.put("store_id", getId());
			try {
				List<ShoppingListSelectedStore> selectedItems = helper.getShoppingListSelectedStoreDao().queryForFieldValues(params);
				if (selectedItems.size() > 0) {
					return selectedItems.get(0).getId();
				}
			} catch (SQLException ex) {
				Logger.logE("Error reading selected stores: " + ex.getMessage(), ex);
			}
		}
		return 0;
	}
	
	public boolean isSelected(SSDatabaseHelper helper, ShoppingList selectedList) {
		return getSelectedStoreId(helper, selectedList) > 0;
	}
	
	/**
	 * Distance is in metres from SphericalUtil, and the bound is inclusive, so a store exactly
	 * maxDistance away counts as inside.
	 */
	public boolean isInDistanceMetres(LatLng position, double maxDistance) {
		LatLng current = new LatLng(latitude, longitude);
		double distance = SphericalUtil.computeDistanceBetween(current, position);
		return distance <= maxDistance;
	}
	
	/**
	 * Example: 2 miles becomes about 3218.7 metres before the metre check.
	 */
	public boolean isInDistanceMiles(LatLng position, double distanceMiles) {
		// metres per mile
		return isInDistanceMetres(position, distanceMiles * 1609.344f);
	}
	
	/**
	 * Toggles selection: an existing link row is deleted; otherwise one is created and any
	 * ShoppingListDeletedStore row for the same list and store is removed, so the store is not
	 * left both selected and deleted for that list. A null list does nothing, and errors are only
	 * logged.
	 */
	public void changeSelected(SSDatabaseHelper helper, ShoppingList selectedList) {
		if (selectedList != null) {
			try {
				long selectedId = getSelectedStoreId(helper, selectedList);
				if (selectedId > 0) {
					helper.getShoppingListSelectedStoreDao().deleteById(selectedId);
				} else {
					ShoppingListSelectedStore item = new ShoppingListSelectedStore();
					item.setShoppingList(selectedList);
					item.setStore(this);
					helper.getShoppingListSelectedStoreDao().create(item);					
					
					DeleteBuilder<ShoppingListDeletedStore, Long> builder = helper.getShoppingListDeletedStoreDao().deleteBuilder();
			        builder.where().eq("shoppingList_id", selectedList.getId()).and().eq("store_id", getId());
			        builder.delete();
				}
			} catch (Exception ex) {
				Logger.logE("Error updating selected stores: " + ex.getMessage(), ex);
			}
		}		
	}	
	
	public static void requestUpdateFavorite(Store store, boolean isFavorite, final Context context, SSDatabaseHelper helper) {
		List<Store> stores = new ArrayList<Store>();
		stores.add(store);
		requestUpdateFavorite(stores, isFavorite, context, helper);
	}
	
	/**
	 * Each store is saved locally before its server request, and a database error is only logged,
	 * so the request is still sent.
	 */
	public static void requestUpdateFavorite(List<Store> stores, boolean isFavorite, final Context context, SSDatabaseHelper helper) {
        for (Store store : stores) {
            store.setFavorite(isFavorite);
            // Making a store favourite also marks it nearby; unfavouriting keeps the nearby flag
            // as it was.
            store.setNearby(isFavorite ? true : store.isNearby());
            store.setIgnorePredefined(!isFavorite);
            try {
	            helper.getStoreDao().createOrUpdate(store);            
	        } catch (SQLException ex) {
	            Logger.logE("Error during saving store", ex);
	        }
            requestUpdateFavorite(store, isFavorite, context);
        }
	}
	
	/**
	 * PUT adds and DELETE removes the store for the logged user on the server; nothing is sent
	 * when no user is logged in.
	 */
	private static void requestUpdateFavorite(Store store, boolean isFavorite, final Context context) {
		SSRequest.SSRequestMethod method = isFavorite ? SSRequest.SSRequestMethod.PUT : SSRequest.SSRequestMethod.DELETE;
		if (User.getLoggedUser() != null) {
			// Example: user 7 and store 42 give the path "v2/users/7/store/42".
			SSRequest request = new SSRequest(String.format("v2/users/%d/store/%d", User.getLoggedUser().getId(), store.getId()), method);
			request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
				
				@Override
				public void onFinish(SSRequest aRequest, String aResponseData, Object aResponseObject) {
					// Only failures are handled: the listener broadcasts ACTION_UPDATE_STORES and
					// shows a toast, while the local row already written by the caller is left as
					// it is.
					if (!aRequest.isOk()) {
						context.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_STORES"));
						Toast.makeText(context, "Error during changing favorite stores: " + aRequest.getErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
				
			});
			request.exec();
		}
	}
	
	/**
	 * Appends one map of filterType STORE_ID and idValue per matching store to aFilters. With a
	 * list given, the join keeps only stores selected in that list, on top of the favourite/online
	 * clause. Since the query runs before the loop, a failing query is logged and adds nothing.
	 */
	public static void addStoresAsFilters(SSDatabaseHelper aHelper, List<Object> aFilters, boolean considerAllOnline, ShoppingList selectedInList) {
		try {
		    QueryBuilder<Store, Long>  builder = Store.getFavoriteNearbyStoresBuilder(aHelper, considerAllOnline);
            if (selectedInList != null) {
                QueryBuilder<ShoppingListSelectedStore, Long> subBuilder = aHelper.getShoppingListSelectedStoreDao().queryBuilder();            
                subBuilder.where().eq("shoppingList_id", selectedInList.getId());
                builder.join(subBuilder);
            }
			List<Store> stores = builder.query();
			for (Store store : stores) {
				Map<String, Object> filter = new HashMap<String, Object>();
				filter.put("filterType", "STORE_ID");
				filter.put("idValue", store.getId());
				aFilters.add(filter);
			}
		} catch (Exception ex) {
			Logger.logE("Error load stores for savings", ex);
		}		
	}
}
