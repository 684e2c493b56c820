// Stand-in for the AMap SDK's map: a renderer that cannot run here. Nothing is drawn; it keeps the
// markers, trace overlays, camera (centre and zoom), zoom limits and listeners it was given, so a run
// can read them. A rectangle camera change centres on the rectangle and keeps the zoom.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.trace.TraceOverlay;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<TraceOverlay> traceOverlays = new ArrayList<TraceOverlay>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget;
	private float cameraZoom = 10;
	private float minZoomLevel = 3;
	private float maxZoomLevel = 20;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	AMap() {
	}

	public interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {

		void onFinish();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added (the live list). */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The trace overlays made on this map (the live list). */
	public List<TraceOverlay> getTraceOverlays() {
		return traceOverlays;
	}

	/** Takes every marker and overlay off the map. */
	public void clear() {
		markers.clear();
		traceOverlays.clear();
	}

	public void moveCamera(CameraUpdate update) {
		// Padding is ignored and the zoom is kept; the SDK instead zooms to fit the rectangle.
		if (update.bounds != null) {
			cameraTarget = update.bounds.getCenter();
		}
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom != null) {
			cameraZoom = Math.max(minZoomLevel, Math.min(maxZoomLevel, update.zoom));
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Calls onFinish at once, before returning; the SDK animates over durationMs and calls it when
	 * done.
	 */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** The camera's centre, null before any camera change. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public void setMaxZoomLevel(float zoom) {
		maxZoomLevel = zoom;
		cameraZoom = Math.min(cameraZoom, maxZoomLevel);
	}

	public float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMinZoomLevel(float zoom) {
		minZoomLevel = zoom;
		cameraZoom = Math.max(cameraZoom, minZoomLevel);
	}

	public float getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}
}
