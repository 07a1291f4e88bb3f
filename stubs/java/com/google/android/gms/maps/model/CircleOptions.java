// Stand-in for the Google Maps Android API v2 CircleOptions (center, radius in metres, stroke and fill).
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;
	float strokeWidth;
	int strokeColor;
	int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}
}
