// Stand-in for the Google Maps Android API v2 Circle; GoogleMap.addCircle makes it and keeps it until remove().
package com.google.android.gms.maps.model;

public abstract class Circle {

	private final CircleOptions options;

	/**
	 * Made by the map that holds the circle, which answers onRemove.
	 */
	protected Circle(CircleOptions options) {
		this.options = options;
	}

	protected abstract void onRemove();

	public void remove() {
		onRemove();
	}
}
