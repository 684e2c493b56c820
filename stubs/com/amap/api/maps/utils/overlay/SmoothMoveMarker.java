// Stand-in for the AMap SDK's moving car marker. Nothing is drawn: on setPoints it puts a marker on
// the map at the first point, and startSmoothMove steps that marker to each following point on the
// main thread, spread evenly over the total duration, telling the move listener the distance (in
// metres) still to go after each step.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {

	private final AMap map;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LatLng> points = new ArrayList<LatLng>();
	private BitmapDescriptor descriptor;
	private Marker marker;
	private MoveListener moveListener;
	private int totalDuration;
	private int index;

	public interface MoveListener {

		void move(double distance);
	}

	public SmoothMoveMarker(AMap map) {
		this.map = map;
	}

	public void setDescriptor(BitmapDescriptor descriptor) {
		this.descriptor = descriptor;
		if (marker != null) {
			marker.setIcon(descriptor);
		}
	}

	public void setPoints(List<LatLng> points) {
		this.points.clear();
		this.points.addAll(points);
		index = 0;
		if (this.points.isEmpty()) {
			return;
		}
		if (marker == null) {
			marker = map.addMarker(new MarkerOptions().position(this.points.get(0)).icon(descriptor));
		} else {
			marker.setPosition(this.points.get(0));
		}
	}

	public List<LatLng> getPoints() {
		return points;
	}

	/** The car's marker on the map, null before setPoints. */
	public Marker getMarker() {
		return marker;
	}

	public void setMoveListener(MoveListener listener) {
		moveListener = listener;
	}

	/** In seconds. */
	public void setTotalDuration(int seconds) {
		totalDuration = seconds;
	}

	/** The index of the point the marker last reached. */
	public int getIndex() {
		return index;
	}

	public void startSmoothMove() {
		handler.removeCallbacks(step);
		if (points.size() < 2) {
			return;
		}
		index = 0;
		marker.setPosition(points.get(0));
		handler.postDelayed(step, stepMillis());
	}

	public void destroy() {
		handler.removeCallbacks(step);
		if (marker != null) {
			marker.destroy();
			marker = null;
		}
	}

	private long stepMillis() {
		return totalDuration * 1000L / (points.size() - 1);
	}

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			index++;
			marker.setPosition(points.get(index));
			if (index < points.size() - 1) {
				handler.postDelayed(step, stepMillis());
			}
			if (moveListener != null) {
				moveListener.move(remainingDistance());
			}
		}
	};

	private double remainingDistance() {
		double total = 0;
		for (int i = index; i < points.size() - 1; i++) {
			total += SpatialRelationUtil.distance(points.get(i), points.get(i + 1));
		}
		return total;
	}

}
