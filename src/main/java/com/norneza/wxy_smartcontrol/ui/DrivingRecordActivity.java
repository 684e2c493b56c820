/*
 * Queries the trips recorded for the current terminal between two times and lists them. On start
 * it requests the last 24 hours; the query button resends with whatever start and end text the
 * pickers have filled. Replies to request 48 arrive on mHandler, where a non-empty trips array
 * becomes a list of JSONObjects for TripsListAdapter. Tapping a row opens DrivingTrackActivity
 * with that trip's ID and total kilometres. A shared tap counter, reset by a delayed message,
 * stops quick repeated taps from opening several date dialogs.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.TripsListAdapter;
import com.norneza.wxy_smartcontrol.datapicker.DatePicker;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行车记录
 */
public class DrivingRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private Context mContext;
	private ClientService clientService;
	private DatePicker dataPicker;

	private TextView mTextStart;
	private TextView mTextEnd;
	private Button mBtnQuery;
	private ListView mListView;
	private TripsListAdapter adapter;
	/**
	 * Rows backing the adapter; null until the first non-empty reply, and replaced by each later
	 * one.
	 */
	private List<Object> data = null;
	/**
	 * what code of the delayed reset message, kept apart from request code 48.
	 */
	private final int MESSAGE_WHAT = 10;
	/**
	 * Taps on either date field since the last reset; a dialog opens only while this is 0.
	 */
	private int count = 0;
	/**
	 * 86,400,000 ms, which is one day.
	 */
	private final long mTime24Hour = 1000*60*60*24;
	
	@Override
	protected int getLayoutResId() {
		mContext = this;
		return R.layout.activity_driving_record;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mTextStart = (TextView) findViewById(R.id.text_start);
		mTextStart.setOnClickListener(this);
		mTextEnd = (TextView) findViewById(R.id.text_end);
		mTextEnd.setOnClickListener(this);
		mBtnQuery = (Button) findViewById(R.id.btn_query);
		mBtnQuery.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		dataPicker = new DatePicker(mContext);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		long timeMillis = System.currentTimeMillis();
		// The default range ends now and starts exactly one day earlier, now minus 86,400,000 ms.
		// Both ends are formatted by Utils.getStringTime before being sent and shown.
		String startString = Utils.getStringTime(timeMillis - mTime24Hour);
		String endString = Utils.getStringTime(timeMillis);
		sendRequest(startString, endString);
		mTextStart.setText(startString);
		mTextEnd.setText(endString);
	}
	
	private void sendRequest(String startTime, String endTime) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("startTime", startTime);
		map.put("endTime", endTime);
		map.put("appId", clientService.getAppID());
		map.put("token", clientService.getToken());
		// Fixed flag sent with each query; the terminal, app ID and token come from the shared
		// service.
		map.put("isNeedAdres", "1");
		map.put("terminalId", clientService.getTerminalId());
		clientService.sendRequest(mHandler, 48, map, "/car/trips");
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 48:
				if (msg.what == msg.arg1) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "trips");
					// A missing or empty array only shows a prompt and leaves the current list as
					// it is.
					if(jsonArray == null || jsonArray.length() == 0) {
						clientService.showMsg("当前时间段未查询到行车轨迹!");
					}else {
						initListView(jsonArray);
					}
				}else {
					clientService.showMsg((String)msg.obj);
				}
				break;
			case MESSAGE_WHAT:
				// Unlocks the date fields one second after a dialog was shown; control then falls
				// into the default case and ends there.
				count = 0;
			default:
				break;
			}
		}
	};
	
	private void initListView(JSONArray jsonArray) {
		data = getData(jsonArray);
		adapter = new TripsListAdapter(mContext,data);
		mListView.setAdapter(adapter);
	}
	
	//获取数据
	private List<Object> getData(JSONArray jsonArray) {
		// Copies every array element in index order, so list positions match the order of the
		// reply.
		List<Object> objects = new ArrayList<Object>();
		for (int i = 0; i < jsonArray.length(); i++) {
			objects.add(JSONUtil.getJSONObject(jsonArray, i));
		}
		return objects;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_query:
			String startString = mTextStart.getText().toString();
			String endString = mTextEnd.getText().toString();
			// Only checks that both fields have text; the strings go to the server as shown.
			if (!TextUtils.isEmpty(startString) && !TextUtils.isEmpty(endString)) {
				sendRequest(startString, endString);
			}else {
				clientService.showMsg("请输入开始及结束时间");
			}
			break;
		case R.id.text_start:
			//点击后创建一个dialog对话框
			if(count == 0) {
				// Only the first tap within the second opens a picker; later taps just raise count
				// until MESSAGE_WHAT resets it.
				dataPicker.selectAllDateDialog(mTextStart);
				mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT, 1000);
			}
			count++;	
			break;
		case R.id.text_end:
			//点击后创建一个dialog对话框
			if(count == 0) {
				// Shares count with the start field, so a tap on either field locks both for that
				// second.
				dataPicker.selectAllDateDialog(mTextEnd);
				mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT, 1000);
			}
			count++;
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes data directly, so it relies on the adapter showing rows in the same
		// order.
		JSONObject jsonObject = (JSONObject) data.get(position);
		Intent intent =new Intent(mContext, DrivingTrackActivity.class);
		intent.putExtra("key_string", JSONUtil.getStringValue(jsonObject, "tripId"));
		// The row's trip ID and total distance go to the track screen as key_string and
		// key_double.
		intent.putExtra("key_double",JSONUtil.getDoubleValue(jsonObject, "totalKm"));
		startActivity(intent);
	}
}
