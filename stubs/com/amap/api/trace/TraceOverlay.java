// Stand-in for the AMap trace service's track line on the map. Nothing is drawn: it puts itself on
// the map's overlay list and keeps the points, status, distance and waiting time it is given; the
// proper camera is the centre of the points' rectangle.
package com.amap.api.trace;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class TraceOverlay {

	private final AMap map;
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int traceStatus;
	private int distance;
	private int waitTime;

	public TraceOverlay(AMap map) {
		this.map = map;
		map.getTraceOverlays().add(this);
	}

	public void add(List<LatLng> segments) {
		points.addAll(segments);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setProperCamera(List<LatLng> latLngs) {
		if (latLngs == null || latLngs.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (LatLng latLng : latLngs) {
			builder.include(latLng);
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
	}

	public int getTraceStatus() {
		return traceStatus;
	}

	public void setTraceStatus(int traceStatus) {
		this.traceStatus = traceStatus;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
}
