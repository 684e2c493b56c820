// Stand-in for the AMap SDK's geometry helper. It does the real computation: of the points in the
// list, the one nearest the given point (great-circle distance), with its index.
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class SpatialRelationUtil {

	private static final double EARTH_RADIUS = 6371000;

	/** The index and point of the list's point nearest {@code point}; null for an empty list. */
	public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
		int nearest = -1;
		double shortest = Double.MAX_VALUE;
		for (int i = 0; i < points.size(); i++) {
			double d = distance(points.get(i), point);
			if (d < shortest) {
				shortest = d;
				nearest = i;
			}
		}
		if (nearest < 0) {
			return null;
		}
		return new Pair<Integer, LatLng>(nearest, points.get(nearest));
	}

	// great-circle distance in metres; the other map stand-ins measure with it too
	public static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
