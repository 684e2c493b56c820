// Stand-in for the AMap search services' geocoder: the map servers are not reachable here. A reverse
// geocoding question is answered on the main thread, after the caller returns, with an address text
// made from the point: "纬度<lat>, 经度<lng>" (six decimals), and result code 0.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

	/** The map's own coordinate system. */
	public static final String AMAP = "amap";

	private static final int CODE_SUCCESS = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		String text = String.format(Locale.US, "纬度%.6f, 经度%.6f", point.getLatitude(),
				point.getLongitude());
		final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(text));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(result, CODE_SUCCESS);
				}
			}
		});
	}
}
