/*
 * Shows the details of one terminal's vehicle. It posts the terminal id passed as "key_string" to
 * "/device/details", and the handler keeps the returned JSON and copies fourteen of its values
 * into the text views, in the order of the key array resource. The edit link opens
 * BindVehicleInfoActivity prefilled with the texts on screen. When that screen returns 1000, the
 * details are requested again and 1001 becomes this activity's own result. getLayoutResId fills
 * clientService, which sendRequest needs, so it must run before initData.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//车辆信息
public class VehicleInfoActivity extends BaseActivity {
	protected static final String TAG = "VehicleInfoActivity";

	private LinearLayout btnBack;

	private TextView txtEdit;// 编辑

	/**
	 * One value per key in keyArrays, in the same order, with missing values stored as empty
	 * strings.
	 */
	private List<String> data;

	// 品牌 车系 车型 车牌号 购买日期 imei iccid 发动机号 vin码 注册日期 保险日期 mac id
	// 版本 2g硬件版本
	private TextView txtBrand;
	private TextView txtSer;
	private TextView txtType;
	private TextView txtNum;
	private TextView txtBuyTime;
	private TextView txtImei;
	private TextView txtIccic;
	private TextView txtEngineNum;
	private TextView txtVin;
	private TextView txtRegisterTime;
	private TextView txtServiceTime;
	private TextView txtMac;
	private TextView txtVersion;
	private TextView txt2GVersion;

	/**
	 * The last successful details response; getData reads every key from it.
	 */
	private JSONObject jsonObj = null;

	private ClientService clientService;
	private Context mContext;
	/**
	 * Field names for the details response, loaded from a string array resource; their order
	 * decides which text view each value lands in.
	 */
	private String[] keyArrays;

	@Override
	protected int getLayoutResId() {
		clientService = ClientService.service;
		mContext = this;
		return R.layout.activity_vehicle_info;
	}

	@Override
	protected void initView() {
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		txtEdit = (TextView) findViewById(R.id.text_edit);
		txtEdit.setOnClickListener(this);

		txtBrand = (TextView) findViewById(R.id.text_car_brand);
		txtSer = (TextView) findViewById(R.id.text_car_series);
		txtType = (TextView) findViewById(R.id.text_car_type);
		txtNum = (TextView) findViewById(R.id.text_car_num);
		txtBuyTime = (TextView) findViewById(R.id.text_buy_time);
		txtImei = (TextView) findViewById(R.id.text_car_imei);
		txtIccic = (TextView) findViewById(R.id.text_car_iccid);
		txtEngineNum = (TextView) findViewById(R.id.text_engine);
		txtVin = (TextView) findViewById(R.id.text_car_vin);
		txtRegisterTime = (TextView) findViewById(R.id.text_car_register);
		txtServiceTime = (TextView) findViewById(R.id.text_car_service);
		txtMac = (TextView) findViewById(R.id.text_mac_id);
		txtVersion = (TextView) findViewById(R.id.text_version_id);
		txt2GVersion = (TextView) findViewById(R.id.text_version_2G_id);

		// A missing extra reads as 0, so editing is offered unless the caller passes a nonzero
		// flag; INVISIBLE keeps the link's space in the row.
		int isOwn = getIntent().getIntExtra("key_is_own", 0);
		if (isOwn == 0) {
			txtEdit.setVisibility(View.VISIBLE);
		} else {
			txtEdit.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void initData() {
		keyArrays = getResources().getStringArray(R.array.array_key_vehicle_info);
		sendRequest();

	}

	/**
	 * Reads the terminal id from the launch intent on every call, so the refresh after editing
	 * queries the same terminal.
	 */
	private void sendRequest() {
		String mTerminalId = getIntent().getStringExtra("key_string");
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", mTerminalId);
		// 7 is the request code; the reply comes back on mHandler with what set to 7.
		clientService.sendRequest(mHandler, 7, paramMap, "/device/details");
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// A reply counts as success only when arg1 equals the request code 7; otherwise
				// obj is shown as the failure text.
				if (msg.what == msg.arg1) {
					Logger.e(TAG, "msg.obj >>>>>>>>>" + msg.obj);
					jsonObj = (JSONObject) msg.obj;
					initListView();
				} else {
					clientService.showMsg("获取车辆详情失败:" + msg.obj);
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.text_edit:
			// 绑定车辆
			// 跳转界面
			String mTerminalId = getIntent().getStringExtra("key_string");
			Intent intent = new Intent(mContext, BindVehicleInfoActivity.class);
			intent.putExtra("key_string", mTerminalId);
			intent.putExtra("carBrand", txtBrand.getText().toString());
			intent.putExtra("carSer", txtSer.getText().toString());
			intent.putExtra("carType", txtType.getText().toString());
			intent.putExtra("carNum", txtNum.getText().toString());
			intent.putExtra("carVin", txtVin.getText().toString());
			intent.putExtra("carEngine", txtEngineNum.getText().toString());
			intent.putExtra("carBuyTime", txtBuyTime.getText().toString());
			startActivityForResult(intent, 100);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is checked, not request code 100; setting 1001 tells the screen
		// that started this one that the vehicle changed.
		if (resultCode == 1000) {
			// 刷新界面
			sendRequest();
			setResult(1001);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs keyArrays to have at least fourteen entries; with a shorter array data.get throws
	 * IndexOutOfBoundsException.
	 */
	private void initListView() {
		data = getData();
		txtBrand.setText(data.get(0));
		txtSer.setText(data.get(1));
		txtType.setText(data.get(2));
		txtNum.setText(data.get(3));
		txtBuyTime.setText(data.get(4));
		txtImei.setText(data.get(5));
		txtIccic.setText(data.get(6));
		txtEngineNum.setText(data.get(7));
		txtVin.setText(data.get(8));
		txtRegisterTime.setText(data.get(9));
		txtServiceTime.setText(data.get(10));
		txtMac.setText(data.get(11));
		txtVersion.setText(data.get(12));
		txt2GVersion.setText(data.get(13));
	}

	private List<String> getData() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < keyArrays.length; i++) {
			String value = JSONUtil.getStringValue(jsonObj, keyArrays[i]);
			// The literal text "null" is blanked like an empty value, so a VIN of "null" shows as
			// an empty field.
			if (TextUtils.isEmpty(value) || value.equals("null")) {
				list.add("");
			} else {
				list.add(value);
			}
		}
		return list;
	}

}
