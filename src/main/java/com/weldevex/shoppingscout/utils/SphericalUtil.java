package com.weldevex.shoppingscout.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle maths on a spherical earth. Distances are in metres, headings in degrees clockwise
 * from north.
 */
public class SphericalUtil {

	private static final double EARTH_RADIUS = 6371009;

	/**
	 * The point reached by going distance metres from "from" along the given heading.
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		double angle = distance / EARTH_RADIUS;
		double bearing = Math.toRadians(heading);
		double lat1 = Math.toRadians(from.latitude);
		double lng1 = Math.toRadians(from.longitude);

		double sinLat2 = Math.sin(lat1) * Math.cos(angle) + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing);
		double lat2 = Math.asin(sinLat2);
		double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
				Math.cos(angle) - Math.sin(lat1) * sinLat2);

		// Longitude is brought back into [-180, 180).
		double lng = (Math.toDegrees(lng2) + 540) % 360 - 180;
		return new LatLng(Math.toDegrees(lat2), lng);
	}

	/**
	 * Haversine distance in metres.
	 */
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double sinHalfLat = Math.sin((lat2 - lat1) / 2);
		double sinHalfLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		double h = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLng * sinHalfLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
