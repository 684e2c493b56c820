/*
 * Collects vehicle details for a terminal and submits them to the bind endpoint. Brand, series and
 * model are chosen in turn in VehicleInfoListActivity, launched with key_int 0, 1 or 2, which
 * answers with result codes 2001, 2002 or 2003. onActivityResult stores each choice and clears the
 * lower levels when a higher choice changes. Plate, VIN and engine number are typed, and the
 * purchase date comes from DatePicker; these four can be prefilled from the launching intent.
 * Confirm checks every field in order, then sends request 38, and a successful reply returns
 * result code 1000 and closes the screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.datapicker.DatePicker;
import com.norneza.wxy_smartcontrol.service.ClientService;

import java.util.HashMap;
import java.util.Map;

public class BindVehicleInfoActivity extends BaseActivity{
	
	private Context mContext;
	private DatePicker dataPicker;

	private ClientService clientService;

	private TextView mTextBrand;
	private TextView mTextSeries;
	private TextView mTextType;
	private TextView mTextTime;
	private EditText mTextCarNumber;
	private EditText mTextVIN;
	private EditText mTextEngineNumber;

	/**
	 * Extra keys sent to VehicleInfoListActivity; KEY_FIRSTCHAR with KEY_BRAND or KEY_SERIES carry
	 * the earlier choices into the next list request.
	 */
	public static final String KEY_FIRSTCHAR = "firstChar";
	public static final String KEY_BRAND = "brand";
	public static final String KEY_SERIES = "series";
	public static final String KEY_MODELS = "models";

	/**
	 * Numeric ID stored as text; it comes from the model selection step, not the brand step.
	 */
	private String mStringBrandId;
	private String mStringBrand;
	private String mStringSeries;
	/**
	 * Returned with the brand result and sent along with both the series and model requests.
	 */
	private String mStringFirstChar;

	@Override
	protected int getLayoutResId() {
		mContext = this;
		return R.layout.activity_bind_vehicle_info;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		TextView mTextConfirm = (TextView) findViewById(R.id.text_confirm);
		mTextConfirm.setOnClickListener(this);
		mTextBrand = (TextView) findViewById(R.id.text_vehicle_brand);
		mTextBrand.setOnClickListener(this);
		mTextSeries = (TextView) findViewById(R.id.text_vehicle_series);
		mTextSeries.setOnClickListener(this);
		mTextType = (TextView) findViewById(R.id.text_vehicle_type);
		mTextType.setOnClickListener(this);
		mTextCarNumber = (EditText) findViewById(R.id.text_vehicle_number);
		mTextVIN = (EditText) findViewById(R.id.text_vehicle_VIN);
		mTextEngineNumber = (EditText) findViewById(R.id.text_engine_number);
		mTextTime = (TextView) findViewById(R.id.text_vehicle_time);
		mTextTime.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		// Uses mContext, which is assigned in getLayoutResId, so that call must come first.
		dataPicker = new DatePicker(mContext);
		// Prefills the editable fields and the date from intent extras. Brand, series and model
		// always start empty and must be picked on this screen.
		mTextCarNumber.setText(getIntent().getStringExtra("carNum"));
		mTextVIN.setText(getIntent().getStringExtra("carVin"));
		mTextEngineNumber.setText(getIntent().getStringExtra("carEngine"));
		mTextTime.setText(getIntent().getStringExtra("carBuyTime"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.text_confirm:
			// Validation stops at the first empty field, in this order: brand, series, model,
			// plate, VIN, engine number, date.
			if(TextUtils.isEmpty(mTextBrand.getText().toString())) {
				clientService.showMsg("请选择车辆品牌");
			}else {
				if(TextUtils.isEmpty(mTextSeries.getText().toString())) {
					clientService.showMsg("请选择车系");
				}else {
					if (TextUtils.isEmpty(mTextType.getText().toString())) {
						clientService.showMsg("请选择车型");
					} else {
						String stringCarNumber = mTextCarNumber.getText().toString();
						if (TextUtils.isEmpty(stringCarNumber)) {
							clientService.showMsg("请填写车牌号");
						} else {
							String stringVIN = mTextVIN.getText().toString();
							if (TextUtils.isEmpty(stringVIN)) {
								clientService.showMsg("请填写VIN号码");
							} else {
								String stringEngine = mTextEngineNumber.getText().toString();
								if (TextUtils.isEmpty(stringEngine)) {
									clientService.showMsg("请填写发动机号码");
								} else {
									String stringTime = mTextTime.getText().toString();
									if (TextUtils.isEmpty(stringTime)) {
										clientService.showMsg("请填写购车日期");
									} else {
										Map<String, String> paramMap = new HashMap<String, String>();
										paramMap.put("appId", clientService.getAppID());
										paramMap.put("token", clientService.getToken());
										paramMap.put("terminalId", getIntent().getStringExtra("key_string"));
										paramMap.put("carNum", stringCarNumber);
										paramMap.put("carVin", stringVIN);
										paramMap.put("carEngine", stringEngine);
										paramMap.put("buyCarTime", stringTime);
										// Sent as carBrandId even though its value is set by the
										// model result.
										paramMap.put("carBrandId", mStringBrandId);
										clientService.sendRequest(mHandler, 38, paramMap, "/device/bindcar");
									}
								}
							}
						}
					}
				}
			}
			break;
		case R.id.text_vehicle_brand:
			// Opens list level 0. The request code is 1000, but onActivityResult branches on the
			// result code instead.
			Intent intent = new Intent(mContext, VehicleInfoListActivity.class);
			intent.putExtra("key_int", 0);
			startActivityForResult(intent, 1000);
			break;
		case R.id.text_vehicle_series:
			// Series needs a brand first, and the model needs both, so each list request always
			// carries the earlier choice.
			if(TextUtils.isEmpty(mTextBrand.getText().toString())) {
				clientService.showMsg("请先选择车辆品牌");
			}else {
				Intent seriesIntent = new Intent(mContext, VehicleInfoListActivity.class);
				seriesIntent.putExtra("key_int", 1);
				seriesIntent.putExtra(KEY_FIRSTCHAR, mStringFirstChar);
				seriesIntent.putExtra(KEY_BRAND, mStringBrand);
				startActivityForResult(seriesIntent, 1001);
			}
			break;
		case R.id.text_vehicle_type:
			if(TextUtils.isEmpty(mTextBrand.getText().toString())) {
				clientService.showMsg("请先选择车辆品牌");
			}else {
				if(TextUtils.isEmpty(mTextSeries.getText().toString())) {
					clientService.showMsg("请先选择车系");
				}else {
					Intent typeIntent = new Intent(mContext, VehicleInfoListActivity.class);
					typeIntent.putExtra("key_int", 2);
					typeIntent.putExtra(KEY_FIRSTCHAR, mStringFirstChar);
					typeIntent.putExtra(KEY_SERIES, mStringSeries);
					startActivityForResult(typeIntent, 1002);
				}
			}
			break;
		case R.id.text_vehicle_time:
			// The picker writes the chosen date straight into mTextTime, which confirm then reads.
			dataPicker.selectDateDialog(mTextTime);
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 38:
				// Success is marked by arg1 equal to what; otherwise obj holds the message to
				// show.
				if(msg.what == msg.arg1) {
					setResult(1000);
					clientService.showMsg("绑定车辆信息成功");
					finish();
				}else {
					clientService.showMsg((String) msg.obj);
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, so each case relies on the list screen answering with 2001, 2002
		// or 2003; any other code, such as a cancel, changes nothing.
		switch (resultCode) {
		case RESULTCODE_BRAND:
			String stringResult = data.getStringExtra("key_string");
			String brandString = mTextBrand.getText().toString();
			mStringFirstChar = data.getStringExtra(KEY_FIRSTCHAR);
			mStringBrand = stringResult;
			// If a different brand replaces an existing one, series and model are cleared; a first
			// pick, or picking the same brand again, keeps them.
			if(!TextUtils.isEmpty(brandString)) {
				if(!stringResult.equals(brandString)) {
					mTextSeries.setText("");
					mTextType.setText("");
				}
			}
			mTextBrand.setText(stringResult);
			break;
		case RESULTCODE_SERIES:
			mStringSeries = data.getStringExtra("key_string");
			String stringSeries = mTextSeries.getText().toString();
			// Same rule one level down: a new series clears the model, while re-selecting the same
			// series keeps it.
			if(!TextUtils.isEmpty(stringSeries)) {
				if(!mStringSeries.equals(stringSeries)) {
					mTextType.setText("");
				}
			}
			mTextSeries.setText(mStringSeries);
			break;
		case RESULTCODE_TYPE:
			mTextType.setText(data.getStringExtra("key_string"));
			// key_int defaults to 0, so a result without an ID stores the string "0".
			mStringBrandId = String.valueOf(data.getIntExtra("key_int", 0));
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Result codes matched in onActivityResult for brand, series and model picks.
	 */
	public static final int RESULTCODE_BRAND = 2001;
	public static final int RESULTCODE_SERIES = 2002;
	public static final int RESULTCODE_TYPE = 2003;
}
