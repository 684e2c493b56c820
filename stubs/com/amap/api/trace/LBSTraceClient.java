// Stand-in for the AMap trace correction client: the correction server is not reachable here. A
// question is answered on the main thread, after the caller returns: the points it got come back
// unchanged, first as one onTraceProcessing segment (index 0), then in onFinished with their length
// in metres (great-circle distances between neighbours, summed and rounded) and a waiting time of 0.
// A question without points gets onRequestFailed.
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.utils.SpatialRelationUtil;

import java.util.ArrayList;
import java.util.List;

public class LBSTraceClient {


	private static LBSTraceClient instance;

	private LBSTraceClient() {
	}

	public static synchronized LBSTraceClient getInstance(Context context) {
		if (instance == null) {
			instance = new LBSTraceClient();
		}
		return instance;
	}

	public void queryProcessedTrace(final int lineID, List<TraceLocation> locations, int coordinateType,
			final TraceListener listener) {
		final List<LatLng> points = new ArrayList<LatLng>();
		for (TraceLocation location : locations) {
			points.add(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (points.isEmpty()) {
					listener.onRequestFailed(lineID, "no trace points");
					return;
				}
				listener.onTraceProcessing(lineID, 0, points);
				listener.onFinished(lineID, points, (int) Math.round(length(points)), 0);
			}
		});
	}

	private static double length(List<LatLng> points) {
		double total = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			total += SpatialRelationUtil.distance(points.get(i), points.get(i + 1));
		}
		return total;
	}
}
