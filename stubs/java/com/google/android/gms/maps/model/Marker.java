// Stand-in for the Google Maps Android API v2 Marker; GoogleMap.addMarker makes it and keeps it until remove().
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	/**
	 * Made by the map that holds the marker, which answers onRemove and onShowInfoWindow.
	 */
	protected Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
	}

	protected abstract void onRemove();

	protected abstract void onShowInfoWindow();

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void showInfoWindow() {
		onShowInfoWindow();
	}

	public void remove() {
		onRemove();
	}
}
