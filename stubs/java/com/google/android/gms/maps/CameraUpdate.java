// Stand-in for the Google Maps Android API v2 CameraUpdate: a new camera, either given or fitted to bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	// At zoom 0 the whole world is 256 dp wide; each zoom level doubles it.
	private static final double WORLD_DP = 256;

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;
	private final int padding;

	CameraUpdate(CameraPosition position) {
		this(position, null, 0, 0, 0);
	}

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
		this(null, bounds, width, height, padding);
	}

	private CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	/**
	 * The camera this update leads to on a map of the given size in pixels. Bounds are centered
	 * and zoomed in as far as they still fit inside the padding.
	 */
	CameraPosition apply(int mapWidth, int mapHeight, float density) {
		if (bounds == null) {
			return position;
		}
		int w = width > 0 ? width : mapWidth;
		int h = height > 0 ? height : mapHeight;
		if (w <= 0 || h <= 0) {
			throw new IllegalStateException("The map has no size yet: it has not been laid out");
		}
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double widthDp = Math.max(1, w - 2 * padding) / density;
		double heightDp = Math.max(1, h - 2 * padding) / density;
		double lngFraction = (ne.longitude - sw.longitude) / 360;
		double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
		double zoom = Math.min(log2(widthDp / WORLD_DP / lngFraction), log2(heightDp / WORLD_DP / latFraction));
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		return new CameraPosition(center, (float) zoom);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
