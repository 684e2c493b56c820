/*
 * Lets the user pick a brand, series or model, with the mode taken from the "key_int" extra. Mode
 * 0 shows a grouped brand list, 1 requests the series for the passed first letter and brand, and 2
 * requests the models for the passed first letter and series. Replies arrive on mHandler under
 * request codes 35, 36 and 37. The brand reply is replaced by local data, while series and model
 * replies fill a flat list. Tapping an entry returns its name with the matching
 * BindVehicleInfoActivity result code and closes the screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.BrandInfoExpandableAdapter;
import com.norneza.wxy_smartcontrol.adapter.VehicleInfoListAdapter;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleInfoListActivity extends BaseActivity {
	protected static final String TAG = "VehicleInfoListActivity";
	private TextView mTextTitle;

	private ExpandableListView mExpandableListView;
	private BrandInfoExpandableAdapter brandInfoExpandableAdapter;

	/**
	 * Group letters for the brand list; ChildrenData holds the brand names under each letter at
	 * the same index.
	 */
	private List<String> GroupData = null;
	private List<List<String>> ChildrenData = null;

	private ListView mlistView;
	private VehicleInfoListAdapter mAdapter;
	/**
	 * One map per series or model row, with the name under "key_string" and the numeric id under
	 * "key_int"; item clicks read the row at the tapped position.
	 */
	private List<Map<String, Object>> dataList;

	private ClientService clientService;
	private Context mContext;
	/**
	 * Screen mode from the launch intent; it is read in getLayoutResId, which therefore has to run
	 * before initView and initData use it.
	 */
	private int intExtra;

	@Override
	protected int getLayoutResId() {
		mContext = this;
		intExtra = getIntent().getIntExtra("key_int", -1);
		if (intExtra == 0) {
			return R.layout.activity_vehicl_info_expandablelist;
		} else {
			return R.layout.activity_vehicl_info_list;
		}
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnBack.setVisibility(View.VISIBLE);

		mTextTitle = (TextView) findViewById(R.id.text_title);

		if (intExtra == 0) {
			mExpandableListView = (ExpandableListView) findViewById(R.id.expandable_listview);
			// The group and child positions index GroupData and ChildrenData directly, so the two
			// lists must stay parallel.
			mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					Logger.e(TAG, "onChildClick >>>>>>>>");
					String brand = ChildrenData.get(groupPosition).get(childPosition);
					Intent intent = new Intent();
					intent.putExtra("firstChar", GroupData.get(groupPosition));
					intent.putExtra("key_string", brand);
					setResult(BindVehicleInfoActivity.RESULTCODE_BRAND, intent);
					finish();
					return false;
				}
			});
		} else if (intExtra == 1 || intExtra == 2) {
			mlistView = (ListView) findViewById(R.id.listview);
			mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					Map<String, Object> map = dataList.get(position);
					intent.putExtra("key_string", (String) map.get("key_string"));
					intent.putExtra("key_int", (Integer) map.get("key_int"));
					// Mode 1 answers with the series result code and mode 2 with the type code, so
					// the caller can tell which field the returned name and id belong to.
					if (intExtra == 1) {
						setResult(BindVehicleInfoActivity.RESULTCODE_SERIES, intent);
					} else {
						setResult(BindVehicleInfoActivity.RESULTCODE_TYPE, intent);
					}
					finish();
				}
			});
		}
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;

		String[] titles = getResources().getStringArray(R.array.array_title_choose_vehicle_info);
		// The title array is indexed by mode, so it needs entries for 0, 1 and 2 in that order.
		mTextTitle.setText(titles[intExtra]);

		if (intExtra == 0) { // 品牌车型
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("appId", clientService.getAppID());
			paramMap.put("token", clientService.getToken());
			clientService.sendRequest(mHandler, 35, paramMap, "/car/info/brand");
		} else if (intExtra == 1) { // 车系
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("appId", clientService.getAppID());
			paramMap.put("token", clientService.getToken());
			paramMap.put("firstChar", getIntent().getStringExtra("firstChar"));
			paramMap.put("brand", getIntent().getStringExtra("brand"));// 品牌
			clientService.sendRequest(mHandler, 36, paramMap, "/car/info/series");
		} else if (intExtra == 2) { // 车型
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("appId", clientService.getAppID());
			paramMap.put("token", clientService.getToken());
			paramMap.put("firstChar", getIntent().getStringExtra("firstChar"));
			paramMap.put("series", getIntent().getStringExtra("series"));// 车系
			clientService.sendRequest(mHandler, 37, paramMap, "/car/info/models");
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 35: // 品牌
				// Replies whose arg1 differs from the request code are dropped without a message,
				// and the list stays empty.
				if (msg.what == msg.arg1) {
					initExpandableListView((JSONObject) msg.obj);
				}
				break;
			case 36: // 车系
				if (msg.what == msg.arg1) {
					initListView((JSONObject) msg.obj);
				}
				break;
			case 37: // 车型
				if (msg.what == msg.arg1) {
					initListView((JSONObject) msg.obj);
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	protected void initListView(JSONObject obj) {
		dataList = getData(obj);
		mAdapter = new VehicleInfoListAdapter(mContext, dataList);
		mlistView.setAdapter(mAdapter);
	}

	/**
	 * Both series and model replies are read from the "series" array; each element's "name" and
	 * "id" become one row.
	 */
	private List<Map<String, Object>> getData(JSONObject obj) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray array = JSONUtil.getJSONArray(obj, "series");
		for (int i = 0; i < array.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject object = JSONUtil.getJSONObject(array, i);
			map.put("key_string", JSONUtil.getStringValue(object, "name"));
			map.put("key_int", JSONUtil.getIntValue(object, "id"));
			list.add(map);
		}
		return list;
	}

	/**
	 * obj is not used; initWuLingData also replaces ChildrenData, so it has to run before the
	 * adapter is built from both lists.
	 */
	protected void initExpandableListView(JSONObject obj) {
		// 品牌列表固定为本地数据，不使用返回结果
		GroupData = initWuLingData();
		brandInfoExpandableAdapter = new BrandInfoExpandableAdapter(mContext, GroupData, ChildrenData);
		mExpandableListView.setAdapter(brandInfoExpandableAdapter);
		// 默认将所有子节点展开显示
		for (int i = 0; i < ChildrenData.size(); i++) {
			mExpandableListView.expandGroup(i);
		}
	}

	/**
	 * Builds one group "B" holding one brand and sets ChildrenData as a side effect; only the
	 * group list is returned.
	 */
	private List<String> initWuLingData() {
		List<String> list = new ArrayList<String>();
		ChildrenData = new ArrayList<List<String>>();
		list.add("B");

		List<String> Childlist = new ArrayList<String>();
		Childlist.add("宝骏");
		ChildrenData.add(Childlist);

		return list;
	}

	/**
	 * Each element of "brands" adds its "firstChar" as a group and a child list made from the
	 * "name" of every entry in its "names" array, so a brand without names gives an empty group.
	 * ChildrenData is replaced, which keeps both lists aligned by index.
	 */
	private List<String> initGroupData(JSONObject obj) {
		List<String> list = new ArrayList<String>();

		ChildrenData = new ArrayList<List<String>>();
		JSONArray jsonArr = JSONUtil.getJSONArray(obj, "brands");
		if (jsonArr != null) {
			if (jsonArr.length() != 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObject = JSONUtil.getJSONObject(jsonArr, i);
					list.add(JSONUtil.getStringValue(jsonObject, "firstChar"));
					JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "names");
					List<String> Childlist = new ArrayList<String>();
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject _jsonObject = JSONUtil.getJSONObject(jsonArray, j);
							Childlist.add(JSONUtil.getStringValue(_jsonObject, "name"));
						}
					}
					Logger.e(TAG, "Childlist  >>>>>>>>>>>>" + Childlist);
					ChildrenData.add(Childlist);
				}
			}
		}
		return list;
	}

}
