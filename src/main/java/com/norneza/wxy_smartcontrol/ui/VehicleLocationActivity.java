/*
 * Shows one vehicle's position on an AMap map and animates its recent track. initData asks for the
 * current location (request 41), then a Timer calls reqHttp every 11 seconds to fetch the GPS
 * points of the last 11 seconds (request 54). mHandler parses each reply, converts WGS coordinates
 * to GCJ, and either draws a static car marker or passes the filtered points to movePoint for a
 * SmoothMoveMarker animation. tlPoint carries the last drawn position from one poll to the next,
 * and isMove records whether the last draw was an animation. Each converted point also starts an
 * asynchronous reverse geocode, whose address fills the shared info window.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.trace.TraceLocation;
import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.CoordinateUtil;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆位置
 */
public class VehicleLocationActivity extends BaseActivity implements 
		GeocodeSearch.OnGeocodeSearchListener{

	private MapView mMapView;
	private AMap aMap;
	private ClientService clientService;
	/**
	 * Animated marker from the latest movePoint call; it is destroyed before the next animation is
	 * built.
	 */
	private SmoothMoveMarker smoothMarker = null;
	private Timer timer = null;
	private Marker marker = null;
	/**
	 * Last position shown on the map; the next multi-point batch is prepended with it so the
	 * animation continues from there.
	 */
	private TraceLocation tlPoint = null;
	/**
	 * Points of the current batch with nonzero coordinates, speed and direction; rebuilt on every
	 * message 54.
	 */
	private List<TraceLocation> locationList = null;
	/**
	 * Every point of the current batch with nonzero coordinates, whatever its speed; used to place
	 * a parked car.
	 */
	private List<TraceLocation> unChoiceList = null;
	private List<TraceLocation> totalLocationList = new ArrayList<TraceLocation>();
	/**
	 * True after a batch was animated; a following batch with no moving points then leaves the map
	 * as it is.
	 */
	private boolean isMove = false;
	protected String TAG = "VehicleLocationActivity>>>";
	private GeocodeSearch mGeocodeSearch;
	private LinearLayout infoWindowLayout;
	/**
	 * Most recent reverse-geocoded address; the info window reads it when it is first built.
	 */
	private String addressStr;
	private TextView snippet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mMapView.getMap();
			// Min and max are both 16, so the zoom is fixed and each later zoomTo(16) agrees with
			// it.
			aMap.setMaxZoomLevel(16);
			aMap.setMinZoomLevel(16);
			// The geocoder must exist before mHandler runs, because every location reply issues a
			// reverse-geocode query through it.
			mGeocodeSearch = new GeocodeSearch(this);
			mGeocodeSearch.setOnGeocodeSearchListener(this);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_vehicle_location;
	}

	@Override
	protected void initView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.text_record).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", clientService.getTerminalId());
		paramMap.put("isNeedAdres", "1");
		// The request code 41 becomes msg.what of the reply, which mHandler uses to pick the
		// location branch.
		clientService.sendRequest(mHandler, 41, paramMap,
				"/car/location");
		// 每11秒请求一次前11秒的轨迹(message 54)
		timer = new Timer();
		// The first run comes 11 s after start and then repeats every 11 s, matching the 11 s
		// window in reqHttp. run() executes on the Timer thread, and the replies come back through
		// mHandler.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				reqHttp();
			}
		}, 11000, 11000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.text_record:
			mStartActivity(DrivingRecordActivity.class);
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 41:
				Logger.i(TAG,
						"msg.arg1>>WHAT_CAR_LOCATION>>>>>" + msg.arg1);
				// arg1 equal to what marks success, and obj then holds the JSON reply; otherwise
				// obj holds a message string, which is shown to the user.
				if (msg.what == msg.arg1) {
					JSONObject json = (JSONObject) msg.obj;
					double lat = Double.valueOf(JSONUtil.getStringValue(
							json, "lat"));
					double lng = Double.valueOf(JSONUtil.getStringValue(
							json, "lng"));
					LatLng drivePoint = CoordinateUtil.transformFromWGSToGCJ(
							lat, lng);
					RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
							drivePoint.latitude, drivePoint.longitude), 500,
							GeocodeSearch.AMAP);
					mGeocodeSearch.getFromLocationAsyn(query);
					// Clearing removes every overlay, so only one car marker is on the map; the
					// adapter and click listener are set again after each clear.
					aMap.clear();
					marker = aMap
							.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
									.position(drivePoint));
					marker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.img_icon_car));
					aMap.setInfoWindowAdapter(infoWindowAdapter); // 设置自定义InfoWindow样式
					aMap.setOnInfoWindowClickListener(OnInfoWindowClickListener);
					aMap.moveCamera(CameraUpdateFactory
							.changeLatLng(drivePoint));
					aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
					// Speed and bearing are 0 because this reply gives only a position; isMove
					// false lets the next quiet batch redraw the car.
					TraceLocation tLocation = new TraceLocation();
					tLocation.setLatitude(drivePoint.latitude);
					tLocation.setLongitude(drivePoint.longitude);
					tLocation.setSpeed(0);
					tLocation.setBearing(0);
					tlPoint = tLocation;
					isMove = false;
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			case 54:
				Logger.i(TAG,
						"msg.arg1>>WHAT_GET_GPS_BY_TIME>>>>>" + msg.arg1);
				if (msg.what == msg.arg1) {
					JSONObject json = (JSONObject) msg.obj;
					JSONArray gpsInfos = JSONUtil.getJSONArray(json,
							"gpsInfos");
					// New lists for each reply, so earlier batches never mix in.
					locationList = new ArrayList<TraceLocation>();
					unChoiceList = new ArrayList<TraceLocation>();
					if (gpsInfos != null && gpsInfos.length() > 0) {
						for (int i = 0; i < gpsInfos.length(); i++) {
							JSONObject gps = JSONUtil.getJSONObject(gpsInfos, i);
							double lat = Double.valueOf(JSONUtil.getStringValue(
									gps, "lat"));
							double lng = Double.valueOf(JSONUtil.getStringValue(
									gps, "lng"));
							float speed = JSONUtil.getIntValue(gps, "speed");
							float direct = JSONUtil.getIntValue(gps,
									"direct");
							final LatLng drivePoint = CoordinateUtil.transformFromWGSToGCJ(
									lat, lng);
							RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
									drivePoint.latitude, drivePoint.longitude), 500,
									GeocodeSearch.AMAP);
							mGeocodeSearch.getFromLocationAsyn(query);
							// A point whose converted latitude or longitude is exactly 0 is
							// skipped.
							if (drivePoint.latitude != 0
									&& drivePoint.longitude != 0) {
								TraceLocation unLocation = new TraceLocation();
								unLocation.setLatitude(drivePoint.latitude);
								unLocation.setLongitude(drivePoint.longitude);
								unLocation.setSpeed(speed);
								unLocation.setBearing(direct);
								unChoiceList.add(unLocation);
							}
							// Stricter filter: a point with speed 0 or direction 0 goes only to
							// unChoiceList. For example, speed 0 and direct 90 counts as
							// stationary.
							if (drivePoint.latitude != 0
									&& drivePoint.longitude != 0 && speed != 0
									&& direct != 0) {
								TraceLocation tLocation = new TraceLocation();
								tLocation.setLatitude(drivePoint.latitude);
								tLocation.setLongitude(drivePoint.longitude);
								tLocation.setSpeed(speed);
								tLocation.setBearing(direct);
								locationList.add(tLocation);
							}
						}
						// 去除重复的经纬度数据
						removeDuplicate(locationList);
						// 解决车辆速度为0时，Marker图标不显示的问题
						if (locationList.size() == 0 && unChoiceList.size() != 0
								&& isMove == false) {
							LatLng drivePoint = new LatLng(
									unChoiceList.get(0).getLatitude(),
									unChoiceList.get(0).getLongitude());
							aMap.clear();
							marker = aMap
									.addMarker(new MarkerOptions().anchor(0.5f,
											0.5f).position(drivePoint));
							marker.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.img_icon_car));
							aMap.setInfoWindowAdapter(infoWindowAdapter); // 设置自定义InfoWindow样式
							aMap.setOnInfoWindowClickListener(OnInfoWindowClickListener);
							aMap.moveCamera(CameraUpdateFactory
									.changeLatLng(drivePoint));
							aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
							tlPoint = unChoiceList.get(0);
							isMove = false;
						}
						if (locationList != null && locationList.size() != 0) {
							// A single moving point is drawn statically, turned by bearing minus
							// 180; direct 90 gives a rotate angle of -90. isMove is left
							// unchanged.
							if (locationList.size() == 1) {
								LatLng drivePoint = new LatLng(
										locationList.get(0).getLatitude(),
										locationList.get(0).getLongitude());
								aMap.clear();
								marker = aMap
										.addMarker(new MarkerOptions().anchor(
												0.5f, 0.5f).position(drivePoint));
								marker.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.img_icon_car));
								marker.setRotateAngle(locationList.get(0).getBearing() - 180);
								aMap.setInfoWindowAdapter(infoWindowAdapter); // 设置自定义InfoWindow样式
								aMap.setOnInfoWindowClickListener(OnInfoWindowClickListener);
								aMap.moveCamera(CameraUpdateFactory
										.changeLatLng(drivePoint));
								aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
								tlPoint = locationList.get(0);
							}
							// Prepending tlPoint makes the track start at the car's last drawn
							// position. The second removeDuplicate keeps index 0 and drops any
							// later copy of it.
							if (locationList.size() > 1) {
								if (tlPoint != null) {
									locationList.add(0, tlPoint);
								}
								removeDuplicate(locationList);
								final LatLng drivePoint = new LatLng(locationList
										.get(0).getLatitude(), locationList
										.get(0).getLongitude());
								if (marker != null)
									marker.destroy();
								if (smoothMarker != null)
									smoothMarker.destroy();
								aMap.clear();
								// drivePoint is the first point, the previous position when
								// tlPoint was set; movePoint starts the animation there.
								movePoint(locationList, drivePoint);
								// The end of this track becomes the start of the next one.
								tlPoint = locationList.get(locationList.size() - 1);
								isMove = true;
							}
						}
					} else {
						// 无轨迹点时，改为请求车辆当前位置
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("appId", clientService.getAppID());
						paramMap.put("token", clientService.getToken());
						paramMap.put("terminalId",
								clientService.getTerminalId());
						paramMap.put("isNeedAdres", "1");
						clientService.sendRequest(mHandler,
								41, paramMap, "/car/location");
					}
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	private void reqHttp() {
		// Requests the window [now - 11000 ms, now], the same length as the timer period, so
		// consecutive polls cover adjacent spans.
		long currentTime = System.currentTimeMillis();
		String startTime = Utils.getStringTime(currentTime - 11000);
		String endTime = Utils.getStringTime(currentTime);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("startTime", startTime);
		paramMap.put("endTime", endTime);
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", clientService.getTerminalId());
		paramMap.put("type", "0");
		clientService.sendRequest(mHandler, 54, paramMap,
				"/car/getgpsbytime");
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			// Nulling the field makes a second stopTimer call do nothing.
			timer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	private void movePoint(List<TraceLocation> locaList,
			final LatLng drivePoint) {
		// An animation needs at least two points.
		if (locaList == null || locaList.size() <= 1)
			return;
		final List<LatLng> points = traceLocationToMap(locaList);
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		for (int i = 0; i < points.size(); i++) {
			boundsBuilder.include(points.get(i));
		}
		LatLngBounds bounds = boundsBuilder.build();
		// The camera first frames all points with 100 px padding and is then set back to zoom 16,
		// the only level allowed.
		aMap.animateCamera(
				CameraUpdateFactory.newLatLngBounds(bounds, 100));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		smoothMarker = new SmoothMoveMarker(aMap);
		smoothMarker.setDescriptor(BitmapDescriptorFactory
				.fromResource(R.drawable.img_icon_car));
		// Finds where the track comes closest to drivePoint. Because drivePoint is the first track
		// point, this is normally index 0, and the whole track is animated.
		Pair<Integer, LatLng> pair = SpatialRelationUtil
				.calShortestDistancePoint(points, drivePoint);
		// set runs before subList, so the replaced point is the first element of the sublist view,
		// which is backed by points.
		points.set(pair.first, drivePoint);
		List<LatLng> subList = points.subList(pair.first, points.size());
		smoothMarker.setPoints(subList);
		aMap.setInfoWindowAdapter(infoWindowAdapter); // 设置自定义InfoWindow样式
		aMap.setOnInfoWindowClickListener(OnInfoWindowClickListener);
		// The move callback wraps the camera work in runOnUiThread. Each call pans the camera,
		// over 1000 ms, to the point at the marker's current index in points.
		smoothMarker.setMoveListener(new SmoothMoveMarker.MoveListener() {
			@Override
			public void move(final double distance) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int index = smoothMarker.getIndex();
						aMap.animateCamera(CameraUpdateFactory
								.changeLatLng(points.get(index)), 1000, null);
					}
				});
			}
		});
		// 11 seconds, the poll period, so one animation ends about when the next batch arrives.
		smoothMarker.setTotalDuration(11);
		smoothMarker.startSmoothMove();
	}

	AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {

			// Both adapter methods return the same shared view built by getInfoWindowView.
			return getInfoWindowView(marker);

		}

		@Override
		public View getInfoContents(Marker marker) {

			return getInfoWindowView(marker);

		}

	};
	 // 响应InfoWindow点击事件的监听器
	  private AMap.OnInfoWindowClickListener OnInfoWindowClickListener = new AMap.OnInfoWindowClickListener() {
	   @Override
	   public void onInfoWindowClick(Marker marker) {
		   // A click on the info window toggles it between shown and hidden.
		   if (marker.isInfoWindowShown()) {
			   marker.hideInfoWindow();
		   } else {
			   marker.showInfoWindow();
		   }
	   }
	  };

	/**
	 * 自定义InfoWindow，显示地址文字
	 * 
	 * @param marker
	 * @return
	 */

	private View getInfoWindowView(Marker marker) {
		// The view is built once and reused for every marker, and the marker argument is not read.
		// Later addresses reach it through onRegeocodeSearched, which updates snippet.
		if (null == infoWindowLayout) {
			infoWindowLayout = new LinearLayout(this);
			infoWindowLayout.setOrientation(LinearLayout.VERTICAL);
			snippet = new TextView(this);
			snippet.setTextColor(Color.BLACK);
			snippet.setText(addressStr);
			infoWindowLayout.addView(snippet);
		}
 
		return infoWindowLayout;

	}

	/**
	 * 去除重复的经纬度点
	 * 
	 * @param llList
	 */
	private void removeDuplicate(List<TraceLocation> llList) {
		if (llList == null || llList.size() <= 0)
			return;
		// Keeps the first copy of each exact latitude/longitude pair. j counts down from the end,
		// so a removal never shifts an index still to be checked. Example: [A,B,A,C] becomes
		// [A,B,C] when i is 0.
		for (int i = 0; i < llList.size() - 1; i++) {
			for (int j = llList.size() - 1; j > i; j--) {
				if (llList.get(j).getLatitude() == llList.get(i).getLatitude()
						&& llList.get(j).getLongitude() == llList.get(i)
								.getLongitude()) {
					llList.remove(j);
				}
			}
		}
	}

	/**
	 * traceLocation转化成地图经纬度经纬度
	 * 
	 * @return
	 */
	public List<LatLng> traceLocationToMap(
			List<TraceLocation> traceLocationList) {
		// Returns a new mutable list, empty for null or empty input; movePoint changes it with
		// set.
		List<LatLng> mapList = new ArrayList<LatLng>();
		if (traceLocationList == null || traceLocationList.size() <= 0)
			return mapList;
		for (TraceLocation location : traceLocationList) {
			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			mapList.add(latlng);
		}
		return mapList;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A failed lookup keeps the address shown before.
		if (result == null || result.getRegeocodeAddress() == null) {
			return;
		}
		RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
		// Each point of a batch starts its own query, so the reply that arrives last sets the
		// address shown.
		addressStr = regeocodeAddress.getFormatAddress();
		// 信息窗口尚未创建时，地址在创建时通过addressStr显示
		if (snippet != null) {
			snippet.setText(addressStr);
		}
	}
 
}
