/*
 * Robolectric tests of the two map screens: the live vehicle location screen and the trip track
 * screen, plus two private list helpers those screens use. Each test sets up data through the
 * AppTest helpers and the server object, opens a screen, then reads the AMap behind the R.id.map
 * view, finding markers by list position or by title. The live car marker is compared to the GCJ
 * conversion of the WGS point given to the server. The trip start and end marks are compared to
 * the raw values.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceOverlay;
import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.CoordinateUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTest {

	/**
	 * Tolerance in degrees. It is far below the 0.001 degree steps between test points, so a
	 * marker that lands one point off still fails.
	 */
	private static final double EPS = 1e-9;

	private static AMap map(android.app.Activity activity) {
		return ((MapView) activity.findViewById(R.id.map)).getMap();
	}

	/**
	 * Builds the snippet text the screens are expected to show for a point, with six decimals.
	 * Locale.US keeps the decimal separator a dot whatever the default locale is, so 22.81, 108.37
	 * gives "纬度22.810000, 经度108.370000".
	 */
	private static String address(LatLng p) {
		return String.format(Locale.US, "纬度%.6f, 经度%.6f", p.latitude, p.longitude);
	}

	/**
	 * Checks latitude and longitude separately, each within EPS.
	 */
	private static void assertAt(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, EPS);
		assertEquals(expected.longitude, actual.longitude, EPS);
	}

	/**
	 * Only latitude and longitude are set; every other TraceLocation field keeps its default.
	 */
	private static TraceLocation point(double lat, double lng) {
		TraceLocation t = new TraceLocation();
		t.setLatitude(lat);
		t.setLongitude(lng);
		return t;
	}

	/**
	 * Returns the first marker whose title matches, or null. Callers use the result directly, so a
	 * missing marker shows up as a NullPointerException rather than an assertion message.
	 */
	private static Marker marker(AMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void locationShowsTheCarWithItsAddressThenFollowsItsLiveTrack() throws Exception {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		server.setPosition(imei(), 22.81, 108.37);
		// setup() drives the activity through create, start and resume before the map is read.
		ActivityController<VehicleLocationActivity> controller = Robolectric.buildActivity(VehicleLocationActivity.class).setup();
		// Taken right after the screen opens, so the sleep below can wait until 11 s after opening
		// rather than 11 s from now.
		long opened = System.currentTimeMillis();
		AMap map = map(controller.get());
		waitFor(() -> map.getMarkers().size() == 1);
		Marker car = map.getMarkers().get(0);
		// The server holds WGS coordinates, so both the marker and the camera target are expected
		// at their GCJ conversion.
		LatLng parked = CoordinateUtil.transformFromWGSToGCJ(22.81, 108.37);
		assertAt(parked, car.getPosition());
		assertAt(parked, map.getCameraTarget());
		assertEquals(R.drawable.img_icon_car, car.getIcon().getResourceId());
		// Clicking the info window starts the address lookup whose text is awaited below.
		map.getOnInfoWindowClickListener().onInfoWindowClick(car);
		TextView snippet = (TextView) ((LinearLayout) car.getInfoWindowView()).getChildAt(0);
		waitFor(() -> address(parked).equals(snippet.getText().toString()));
		// A reverse-geocode callback with a null result and code 1802 must leave the address
		// already shown unchanged.
		controller.get().onRegeocodeSearched(null, 1802);
		assertEquals(address(parked), snippet.getText().toString());

		// Two more fixes, each 0.002 degrees further along both axes, give the live track
		// something to draw.
		server.setPosition(imei(), 22.812, 108.372, 40, 45);
		server.setPosition(imei(), 22.814, 108.374, 40, 45);
		// the screen's own 11 s timer asks for the last 11 s of track
		Thread.sleep(Math.max(0, opened + 11000 - System.currentTimeMillis()));
		// A marker object other than the parked one means the screen has redrawn the car from the
		// track request.
		waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != car);
		assertEquals(String.valueOf(service.getTerminalId()), server.lastRequest("/car/getgpsbytime").get("terminalId"));
		Marker moving = map.getMarkers().get(0);
		// The new marker starts at the parked point and only reaches the last fix after the
		// further 11 s idle.
		assertAt(parked, moving.getPosition());
		idle(11000);
		LatLng last = CoordinateUtil.transformFromWGSToGCJ(22.814, 108.374);
		assertAt(last, moving.getPosition());
		assertAt(last, map.getCameraTarget());
		controller.destroy();
	}

	@Test
	public void drivingRecordsBetweenPickedTimesOpenATripTrackWithStartAndEndMarks() {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		long now = System.currentTimeMillis();
		// A trip three days back (86400000 ms per day) with two points one minute apart. The
		// default query range is expected to leave it out.
		server.addTrip(imei(), "22.70,108.30,30,90," + Utils.getStringTime(now - 3 * 86400000L),
				"22.71,108.31,30,90," + Utils.getStringTime(now - 3 * 86400000L + 60000));
		// 40 points at latitudes 22.800 to 22.839 in 0.001 steps, 10 s apart, starting two hours
		// ago.
		String[] points = new String[40];
		for (int i = 0; i < points.length; i++) {
			points[i] = String.format(Locale.US, "%.3f,108.300,40,10,%s", 22.8 + i * 0.001,
					Utils.getStringTime(now - 7200000L + i * 10000L));
		}
		int tripId = server.addTrip(imei(), points);

		DrivingRecordActivity record = open(DrivingRecordActivity.class);
		ListView trips = (ListView) record.findViewById(R.id.listview);
		// Only the recent trip is listed at first. Moving the start a year back below brings the
		// count to 2.
		waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 1);
		String end = text(record, R.id.text_end);
		// An empty end time must block the query with a toast. The original text is put back
		// afterwards.
		type(record, R.id.text_end, "");
		click(record, R.id.btn_query);
		assertEquals("请输入开始及结束时间", toast());
		type(record, R.id.text_end, end);

		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
		click(record, R.id.text_start);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.year)).setValue(lastYear);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick());
		String start = text(record, R.id.text_start);
		assertTrue(start.startsWith(lastYear + "-"));
		click(record, R.id.btn_query);
		waitFor(() -> trips.getAdapter().getCount() == 2);
		// The start time shown in the field is sent unchanged as the startTime parameter.
		assertEquals(start, server.lastRequest("/car/trips").get("startTime"));

		JSONObject trip = (JSONObject) trips.getAdapter().getItem(1);
		// Row 1 must carry the recent trip's id as key_string and its totalKm as key_double into
		// the track screen.
		trips.performItemClick(null, 1, 1);
		Intent started = nextStarted();
		assertEquals(DrivingTrackActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(String.valueOf(tripId), started.getStringExtra("key_string"));
		assertEquals(trip.optDouble("totalKm"), started.getDoubleExtra("key_double", 0), EPS);

		DrivingTrackActivity track = open(DrivingTrackActivity.class, started);
		AMap map = map(track);
		waitFor(() -> map.getMarkers().size() == 2);
		TraceOverlay line = map.getTraceOverlays().get(0);
		assertEquals(2, line.getTraceStatus());
		// delData keeps every eighth point and the last. For 40 points that is indices 0, 8, 16,
		// 24, 32 and 39, which is 6 points.
		assertEquals(6, line.getPoints().size());
		// The first and last points are 0.039 degrees of latitude apart, roughly 4.3 km.
		assertTrue(line.getDistance() > 4000);
		// The trip marks use the server's raw coordinates, with no GCJ conversion, unlike the live
		// car marker.
		LatLng first = new LatLng(22.8, 108.3);
		LatLng lastPoint = new LatLng(22.839, 108.3);
		Marker startMark = marker(map, "起点位置");
		Marker endMark = marker(map, "终点位置");
		assertAt(first, startMark.getPosition());
		assertAt(lastPoint, endMark.getPosition());
		assertEquals(address(first), startMark.getSnippet());
		assertEquals(address(lastPoint), endMark.getSnippet());
		// Icons are identified by the drawable resource their bitmap was created from.
		assertEquals(R.drawable.img_mark_start, shadowOf(startMark.getIcon().getBitmap()).getCreatedFromResId());
		assertEquals(R.drawable.img_mark_end, shadowOf(endMark.getIcon().getBitmap()).getCreatedFromResId());
	}

	@Test
	public void aTripOfEmptyPointsIsMarkedAtItsFirstAndLastPointEvenWhenItsAddressesFail() throws Exception {
		// Only key_double is supplied, so the trip is fed in directly below instead of being
		// loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrivingTrackActivity.class).putExtra("key_double", 1.5);
		DrivingTrackActivity track = open(DrivingTrackActivity.class, intent);
		((GeocodeSearch) field(track, "mGeocodeSearch")).setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				track.onRegeocodeSearched(null, 1802);
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		});
		String time = Utils.getStringTime(System.currentTimeMillis());
		// Two points 0.01 degrees apart, both with zero speed and direction and the current time.
		com.alibaba.fastjson.JSONObject trip = JSON.parseObject("{\"gpsInfos\":[{\"lat\":22.8,\"lng\":108.3,\"speed\":0,\"direct\":0,\"time\":\"" + time
				+ "\"},{\"lat\":22.81,\"lng\":108.3,\"speed\":0,\"direct\":0,\"time\":\"" + time + "\"}]}");
		Handler handler = (Handler) field(track, "mHandler");
		// dispatchMessage runs the screen's handler synchronously on this thread with the trip as
		// message object.
		handler.dispatchMessage(handler.obtainMessage(49, 49, 0, trip));
		idle(1000);
		AMap map = map(track);
		// Even though address lookups fail, the start and end marks are still placed at the first
		// and last points.
		assertAt(new LatLng(22.8, 108.3), marker(map, "起点位置").getPosition());
		assertAt(new LatLng(22.81, 108.3), marker(map, "终点位置").getPosition());
	}

	@Test
	public void removeDuplicateKeepsTheFirstOfExactlyEqualPoints() throws Exception {
		VehicleLocationActivity location = Robolectric.buildActivity(VehicleLocationActivity.class).get();
		// removeDuplicate is private, so it is called through reflection.
		Method removeDuplicate = VehicleLocationActivity.class.getDeclaredMethod("removeDuplicate", List.class);
		removeDuplicate.setAccessible(true);
		TraceLocation a = point(22.8, 108.3), b = point(22.9, 108.3), c = point(22.8, 108.4);
		// The list [a, b, copy of a, c, copy of b] must shrink to [a, b, c], keeping the order of
		// first appearance.
		List<TraceLocation> list = new ArrayList<TraceLocation>(Arrays.asList(a, b, point(22.8, 108.3), c, point(22.9, 108.3)));
		removeDuplicate.invoke(location, list);
		assertEquals(Arrays.asList(a, b, c), list);

		// A difference of 1e-12 degrees keeps both points, so equality is exact rather than
		// tolerance-based.
		List<TraceLocation> near = new ArrayList<TraceLocation>(Arrays.asList(a, point(22.8 + 1e-12, 108.3)));
		removeDuplicate.invoke(location, near);
		assertEquals(2, near.size());
		// A null list must not throw. Reflection would wrap any exception in an
		// InvocationTargetException and fail the test.
		removeDuplicate.invoke(location, (Object) null);
	}

	@Test
	public void delDataKeepsEveryEighthPointAndTheLast() {
		DrivingTrackActivity track = Robolectric.buildActivity(DrivingTrackActivity.class).get();
		List<TraceLocation> points = new ArrayList<TraceLocation>();
		for (int i = 0; i < 20; i++) {
			points.add(point(i, 0));
		}
		// 20 points keep indices 0, 8 and 16, plus 19 as the last.
		assertEquals(Arrays.asList(points.get(0), points.get(8), points.get(16), points.get(19)), track.delData(points));
		// With 17 points the last index is 16, which is already kept, so it is not added twice.
		assertEquals(Arrays.asList(points.get(0), points.get(8), points.get(16)), track.delData(points.subList(0, 17)));
		assertEquals(Arrays.asList(points.get(0)), track.delData(points.subList(0, 1)));
		// A null input yields an empty list rather than null.
		assertEquals(0, track.delData(null).size());
	}
}
