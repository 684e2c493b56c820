/*
 * Shows one recorded trip on an AMap map. initData fetches it by trip ID through ClientService,
 * and the result is delivered to mHandler. The key_double extra picks the mode: zero draws one
 * vehicle marker from the first GPS point, and any other value builds the route, thins it, sends
 * it to LBSTraceClient for correction and draws segments as TraceListener callbacks arrive. Marker
 * addresses come from asynchronous reverse-geocode lookups that land in onRegeocodeSearched, which
 * chains the end-point lookup after the start-point one. Trace overlays are kept in mOverlayList
 * by line ID so that callbacks and repeat requests find the same overlay.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceOverlay;
import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.CoordinateUtil;
import com.norneza.wxy_smartcontrol.utils.JSONTrackUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 行驶记录轨迹类。
 * 
 */
@SuppressLint("HandlerLeak")
public class DrivingTrackActivity extends BaseActivity implements 
		TraceListener,GeocodeSearch.OnGeocodeSearchListener {
	private static final String TAG = DrivingTrackActivity.class.getSimpleName();
	
	private MapView mMapView;
	private AMap aMap;
	private ClientService clientService;
	private List<TraceLocation> mtraceList = null; // 纠偏点的数据
	private List<TraceLocation> tList = null; // 原始数据
	/**
	 * Line ID used both as the key in mOverlayList and as the ID passed to queryProcessedTrace, so
	 * the TraceListener callbacks can find their overlay.
	 */
	private int mSequenceLineID = 1000;
	private MarkerOptions mStartMarkerOption, mEndMarkerOption;
	/**
	 * Copied from the key_double extra when the response arrives; zero selects the single-vehicle
	 * view, and onRegeocodeSearched checks it again to decide which marker gets an address.
	 */
	private double mDoubleTotal = 0;
	private LBSTraceClient mTraceClient;
	/**
	 * Trace callbacks ignore any line ID not present in this map; traceGrasp puts the overlay in
	 * before starting the request.
	 */
	private ConcurrentMap<Integer, TraceOverlay> mOverlayList = new ConcurrentHashMap<Integer, TraceOverlay>();
	private GeocodeSearch mGeocodeSearch;
	private Marker aMarker; //mDoubleTotal为0时显示的车辆位置标记

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 49 is the request code given to sendTrackRequest in initData. A response counts as
			// success only when arg1 also equals 49, and then obj carries the JSON; otherwise obj
			// is a message string shown to the user.
			case 49:
				if (msg.what == msg.arg1) {
					mDoubleTotal = getIntent().getDoubleExtra("key_double", 0);
					if (mDoubleTotal == 0) {
						initLocation((JSONObject) msg.obj);
					} else {
						initPolyline((JSONObject) msg.obj);
					}
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMapView = (MapView) findViewById(R.id.map);
		if (aMap == null) {
			aMap = mMapView.getMap();
			aMap.getUiSettings().setRotateGesturesEnabled(false);
			aMap.getUiSettings().setZoomControlsEnabled(false); //隐藏缩放控件
			// Every reverse-geocode lookup started in this screen reports back to
			// onRegeocodeSearched on this activity.
			mGeocodeSearch = new GeocodeSearch(this);
			mGeocodeSearch.setOnGeocodeSearchListener(this);
		}
		// The MapView must receive onCreate with the saved state before the map shows; the
		// lifecycle methods further down forward to it in the same way.
		mMapView.onCreate(savedInstanceState);
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.activity_drive_track;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.text_title);
		tvTitle.setText(R.string.text_driving_track);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		String trId = getIntent().getStringExtra("key_string");
		// Without a trip ID no request is sent, so no handler message arrives and the map stays
		// empty.
		if (null == trId || "".equals(trId)) {
			return;
		}
		Map<String , String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("tripId", getIntent().getStringExtra("key_string"));
		clientService.sendTrackRequest(mHandler, 49, paramMap,
				"/car/tripdetails");
	}

	/**
	 * 初始化路线
	 * 
	 * @param object
	 */
	private void initPolyline(JSONObject object) {
		// Both lists are rebuilt on every response. tList keeps every point for the fallback
		// markers in traceGrasp; mtraceList keeps only complete points and is what gets thinned
		// and corrected.
		mtraceList = new ArrayList<TraceLocation>();
		tList = new ArrayList<TraceLocation>();
		com.alibaba.fastjson.JSONArray array = JSONTrackUtil.getJSONArray(object, "gpsInfos");
		if (array != null && array.size() > 0) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject jsonObject = JSONTrackUtil.getJSONObject(array, i);
				double douLat = JSONTrackUtil.getDoubleValue(jsonObject, "lat");
				double douLng = JSONTrackUtil.getDoubleValue(jsonObject, "lng");
				// Speed and direction are read as ints and widened to float.
				float speed = JSONTrackUtil.getIntValue(jsonObject, "speed");
				float direct = JSONTrackUtil.getIntValue(jsonObject, "direct");
				String strTime = JSONTrackUtil.getStringValue(jsonObject, "time");
				long time = Utils.getLongTime(strTime);

				TraceLocation tLocation = new TraceLocation();
				tLocation.setLatitude(douLat);
				tLocation.setLongitude(douLng);
				tLocation.setSpeed(speed);
				tLocation.setBearing(direct);	//方向
				tLocation.setTime(time);
				
				tList.add(tLocation);
				// 去除空点
				if (douLat == 0 || douLng == 0 || speed == 0 || direct == 0
						|| time == 0) {
					// A point with any field equal to zero is dropped from mtraceList only, so
					// stopped points (speed 0) and points with heading 0 are also left out of the
					// corrected trace.
					continue;
				}
				TraceLocation tralocation = new TraceLocation();
				tralocation.setLatitude(douLat);
				tralocation.setLongitude(douLng);
				tralocation.setSpeed(speed);
				tralocation.setBearing(direct);
				tralocation.setTime(time);
				mtraceList.add(tralocation);
			}
		}
		// Runs even when gpsInfos is missing or empty; traceGrasp then works with empty lists.
		traceGrasp();
	}

	/**
	 * 初始化车辆位置
	 * @param obj
	 */
	protected void initLocation(JSONObject obj) {
		com.alibaba.fastjson.JSONArray array = JSONTrackUtil.getJSONArray(obj, "gpsInfos");
		
		if (array != null && array.size()>0) {
			JSONObject jsonObject = JSONTrackUtil.getJSONObject(array, 0);	//获取第0组数据
			double douLat = JSONTrackUtil.getDoubleValue(jsonObject, "lat");
			double douLng = JSONTrackUtil.getDoubleValue(jsonObject, "lng");
	        // The server coordinates are converted to the map's coordinate system before both the
	        // lookup and the marker use them.
	        LatLng carLatLng = CoordinateUtil.transformFromWGSToGCJ(douLat, douLng);  //转换为高德地图坐标系
	        
	        //根据经纬度获取详细地址
	        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(carLatLng.latitude, carLatLng.longitude), 500.0f, GeocodeSearch.AMAP);
	        // The address arrives later in onRegeocodeSearched, which sets it as the snippet on
	        // aMarker because mDoubleTotal is zero on this path.
	        mGeocodeSearch.getFromLocationAsyn(query);
	        
	       aMarker = aMap.addMarker(new  MarkerOptions()
	                                .anchor(0.5f, 0.5f)
	                                .position(carLatLng).title("车辆位置"));
	        
	       aMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.img_icon_car));

	       // Centre on the vehicle first, then set zoom level 16.
	       aMap.moveCamera(CameraUpdateFactory.changeLatLng(carLatLng));
		   aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		}
	}
	
	/**
	 * 轨迹抓取
	 */
	private void traceGrasp() {

		// A second call for the same line ID only reports the overlay's status; statuses 1, 2 and
		// 3 are set by onTraceProcessing, onFinished and onRequestFailed.
		if (mOverlayList.containsKey(mSequenceLineID)) {
			TraceOverlay overlay = mOverlayList.get(mSequenceLineID);
			int status = overlay.getTraceStatus();
			String tipString = "";
			if (status == 1) {
				tipString = "该线路轨迹纠偏进行中...";
			} else if (status == 2) {
				tipString = "该线路轨迹已完成";
			} else if (status == 3) {
				tipString = "该线路轨迹失败";
			} else if (status == 4) {
				tipString = "该线路轨迹纠偏已经开始";
			}
			Toast.makeText(getApplicationContext(), tipString,
					Toast.LENGTH_SHORT).show();
		} else {
			TraceOverlay mTraceOverlay = new TraceOverlay(aMap);
			// Registered before the request starts, so the callbacks find the overlay.
			mOverlayList.put(mSequenceLineID, mTraceOverlay);
			
			//对轨迹数据进行抽稀处理
			List<TraceLocation> thinnedList = delData(mtraceList);
			
			// Worked example of the thinning: 20 complete points become indices 0, 8, 16 and 19,
			// so 4 points go to the corrector.
			List<LatLng> mapList = traceLocationToMap(thinnedList);
			List<LatLng> tMapList = traceLocationToMap(tList);
			// Fits the camera to the thinned points; the small-trace branches below then recentre
			// on the start point at zoom 16.
			mTraceOverlay.setProperCamera(mapList);
			// Results come back through onTraceProcessing, onFinished or onRequestFailed on this
			// activity, keyed by mSequenceLineID.
			mTraceClient = LBSTraceClient.getInstance(getApplicationContext());
			// 开始轨迹纠偏
			mTraceClient.queryProcessedTrace(mSequenceLineID, thinnedList,
					2, this);
			
			/**
			 * 轨迹点较少时的处理
			 */
			if (mapList != null) {
				//抽稀后没有轨迹点时，不作轨迹纠偏，只在地图上绘制车辆的位置点
				if (mapList.size() == 0 && tMapList.size() > 0) {
					//给地图绘制车辆的移动点；
					LatLng startLatLng = tMapList.get(0);	//获取起点
					//给起点设置地址信息
					LatLonPoint latLonPoint=new LatLonPoint(startLatLng.latitude,startLatLng.longitude);
					// This branch runs when every point was filtered out but raw points exist, so
					// start and end come from the unfiltered tList; this lookup's result is taken
					// as the start address.
					RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500.0f, GeocodeSearch.AMAP);
					mGeocodeSearch.getFromLocationAsyn(query);
					
					mStartMarkerOption = new MarkerOptions()
				     .anchor(0.5f, 0.5f)
				     .position(startLatLng)
				     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_start))).title("起点位置");
					LatLng endLatLng = tMapList.get(tMapList.size() - 1);	//获取终点
					mEndMarkerOption = new MarkerOptions()
				     .anchor(0.5f, 0.5f)
				     .position(endLatLng)
				     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_end)))
				     .title("终点位置");
					
					// These markers are added at once without addresses; onRegeocodeSearched later
					// adds another pair built from the same options with snippets set.
					aMap.addMarker(mStartMarkerOption);
					aMap.addMarker(mEndMarkerOption);
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(startLatLng));
					aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
				} else if (mapList.size() > 0 && mapList.size() < 6) {
					
					// With 1 to 5 thinned points, start and end come from the thinned list; for
					// example, 33 complete points thin to indices 0, 8, 16, 24 and 32.
					LatLng startLatLng = mapList.get(0);
					//给起点设置地址信息
					LatLonPoint latLonPoint = new LatLonPoint(startLatLng.latitude,startLatLng.longitude);
					RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500.0f, GeocodeSearch.AMAP);
					mGeocodeSearch.getFromLocationAsyn(query);
					
					mStartMarkerOption = new MarkerOptions()
					     .anchor(0.5f, 0.5f)
					     .position(startLatLng)
					     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_start))).title("起点位置");
					LatLng endLatLng = mapList.get(mapList.size() - 1);
					
					mEndMarkerOption = new MarkerOptions()
					     .anchor(0.5f, 0.5f)
					     .position(endLatLng)
					     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_end)))
					     .title("终点位置");
					aMap.addMarker(mStartMarkerOption);
				    aMap.addMarker(mEndMarkerOption);
				    aMap.moveCamera(CameraUpdateFactory.changeLatLng(startLatLng));
					aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
				}
			}
			
		}
	}

	public List<LatLng> traceLocationToMap(
			List<TraceLocation> traceLocationList) {
		// Returns a new list in the same order; null or empty input gives an empty list, never
		// null.
		List<LatLng> mapList = new ArrayList<LatLng>();
		if (traceLocationList != null && traceLocationList.size() > 0) {
			for (TraceLocation location : traceLocationList) {
				LatLng latlng = new LatLng(location.getLatitude(),
						location.getLongitude());
				mapList.add(latlng);
			}
			return mapList;
		} else {
			return mapList;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	/**
	 * 用于数据抽稀
	 * 
	 * @param traceLocationList
	 * @return List<TraceLocation>
	 */
	public List<TraceLocation> delData(List<TraceLocation> traceLocationList) {
		List<TraceLocation> mList = new ArrayList<TraceLocation>();
		if (traceLocationList != null) {
			for (int i = 0; i < traceLocationList.size(); i++) {
				// Keeps every 8th point plus the last; a one-point list yields that point once
				// because both tests sit in a single if.
				if (i % 8 == 0 || i == traceLocationList.size() - 1) {
					mList.add(traceLocationList.get(i));
				}
			}
			return mList;
		} else {
			return mList;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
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

	@Override
	public void onFinished(int lineID, List<LatLng> linepoints, int distance,
			int watingtime) {
		if (mOverlayList.containsKey(lineID)) {
			// Start and end are the first and last corrected points; the marker options are built
			// here but only added once the address lookups finish in onRegeocodeSearched.
			LatLng startLatLng = linepoints.get(0);
			
			//给起点设置地址信息
			LatLonPoint latLonPoint = new LatLonPoint(startLatLng.latitude,startLatLng.longitude);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500.0f, GeocodeSearch.AMAP);
			mGeocodeSearch.getFromLocationAsyn(query);
			
			mStartMarkerOption = new MarkerOptions()
			     .anchor(0.5f, 0.5f)
			     .position(startLatLng)
			     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_start))).title("起点位置");
			LatLng endLatLng = linepoints.get(linepoints.size() - 1);
			
			mEndMarkerOption = new MarkerOptions()
			     .anchor(0.5f, 0.5f)
			     .position(endLatLng)
			     .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.img_mark_end)))
			     .title("终点位置");
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(startLatLng));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			TraceOverlay overlay = mOverlayList.get(lineID);
			
			// Status 2 makes a later traceGrasp call for this line show the completed message.
			overlay.setTraceStatus(2);
			overlay.setDistance(distance);
			overlay.setWaitTime(watingtime);
		}
	}

	@Override
	public void onRequestFailed(int lineID, String errorInfo) {
		if (mOverlayList.containsKey(lineID)) {
			TraceOverlay overlay = mOverlayList.get(lineID);
			
			
			// Only the status changes; errorInfo is not shown to the user.
			overlay.setTraceStatus(3);
		}
	}

	@Override
	public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
		if (mOverlayList.containsKey(lineID)) {
			//获取当前的线路id对应的轨迹
			TraceOverlay overlay = mOverlayList.get(lineID);
			
			// Segments arrive in pieces while correction runs, and each call appends its points to
			// the overlay's drawn line.
			overlay.setTraceStatus(1);
			
			//根据LatLng集合在地图上画出轨迹
			overlay.add(segments);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult regeocodeResult, int rCode) {
	}

	private String lastLatLngString = null;
	/**
	 * Counts address lookups on the route path: 0 means the next result belongs to the start
	 * point, 1 means it belongs to the end point.
	 */
	int searchTime = 0;
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		
		// A failed lookup leaves the address empty; the marks are still placed.
		RegeocodeAddress regeocodeAddress=regeocodeResult==null?null:regeocodeResult.getRegeocodeAddress();
		String formatAddress=regeocodeAddress==null?null:regeocodeAddress.getFormatAddress();
		// In vehicle mode every result becomes the snippet of aMarker and no further lookup is
		// chained.
		if (mDoubleTotal == 0) {
			//设置车辆 地址信息
			aMarker.setSnippet(formatAddress);
			return;
		}
		if (searchTime==0) {
			//给起点设置地址信息
			mStartMarkerOption.snippet(formatAddress);
			
			searchTime++;
			
			// The end lookup starts only after the start address arrives, so the two results
			// cannot be confused.
			LatLng endPosition= mEndMarkerOption.getPosition();
			//给终点设置地址信息
			LatLonPoint latLonPoint=new LatLonPoint(endPosition.latitude,endPosition.longitude);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500.0f, GeocodeSearch.AMAP);
			mGeocodeSearch.getFromLocationAsyn(query);
		} else if (searchTime==1) {
			
			//给终点设置地址信息
			mEndMarkerOption.snippet(formatAddress);
			
			// Adds both markers with their address snippets; searchTime stays at 1, so any later
			// result also lands in this branch.
			aMap.addMarker(mStartMarkerOption);
			aMap.addMarker(mEndMarkerOption);
		}
	}
}
