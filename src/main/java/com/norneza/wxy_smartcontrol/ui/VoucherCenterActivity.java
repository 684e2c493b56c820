/*
 * Shows the recharge packages for the current terminal in a grid and pays for the chosen one
 * through the WeChat SDK. initData requests /pay/renew/commbos; the reply (39) fills the grid. The
 * user must tap a package (mPosition) and toggle the WeChat choice (isChoiceWx) before Order sends
 * /pay/init; its reply (40) is confirmed in a dialog and then sent as a PayReq. The payment
 * outcome comes back through onNewIntent as key_int and is shown as a hint.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.VocherCenterListAdapter;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherCenterActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private Context mContext;
	private GridView mListView;
	private VocherCenterListAdapter adapter;
	private List<Map<String, String>> data;
	private Button btnBuy;
	private ClientService clientService;
	private Button btnChoice;
	private static final String TAG = "VoucherCenterActivity";
	/**
	 * Index of the tapped package in data; -1 means none chosen yet, which blocks ordering.
	 */
	private int mPosition = -1;
	/**
	 * Toggled by the WeChat button; ordering needs it true, and message 53 redraws the button to
	 * match.
	 */
	private Boolean isChoiceWx = false; 

	@Override
	protected int getLayoutResId() {
		mContext = this;
		return R.layout.activity_voucher_center;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(this);
		mListView = (GridView) findViewById(R.id.gridview);
		mListView.setOnItemClickListener(this);
		btnBuy = (Button) findViewById(R.id.btn_order);
		btnBuy.setOnClickListener(this);
		btnChoice = (Button) findViewById(R.id.img_wx_choice);
		btnChoice.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", clientService.getTerminalId());
		clientService.sendRequest(mHandler,
				39, paramMap,
				"/pay/renew/commbos");
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 39:
				// arg1 equal to what marks success; otherwise obj is taken as the error text to
				// show.
				if (msg.what == msg.arg1) {
					initListView((JSONObject) msg.obj);
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			case 40:
				if (msg.what == msg.arg1) {
					showPayDialog((JSONObject) msg.obj);
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			// refresh the WeChat pay choice button
			case 53:
				if(isChoiceWx){
					btnChoice.setBackgroundResource(R.drawable.img_wx_pressed);
				}else{
					btnChoice.setBackgroundResource(R.drawable.img_wx);
				}
				break;
			default:
				break;

			}
		}
	};

	public void showPayDialog(final JSONObject obj) {
		// Relies on mPosition still pointing at the package that was ordered, since the order path
		// only runs when it is not -1.
		String comboName = data.get(mPosition).get("comboName");
		DialogHelper.createDialog(this, "确定支付", "您已选择" + comboName + ",是否前往微信支付?",
				R.string.txt_sure, R.string.txt_cancel, "#FFFFFF", "#FFFFFF",
				new DialogHelper.OnResponseListener() {

					@Override
					public void onSure() {
						pay(obj);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Each PayReq field is copied from the /pay/init reply under the reply's own key names, e.g.
	 * timeStamp from "timStamp" and packageValue from "packageSt".
	 */
	protected void pay(JSONObject obj) {
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID");
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		PayReq req = new PayReq();
		req.appId = JSONUtil.getStringValue(obj, "appID");
		req.partnerId = JSONUtil.getStringValue(obj, "partnerid");
		req.prepayId = JSONUtil.getStringValue(obj, "prepayid");
		req.packageValue = JSONUtil.getStringValue(obj, "packageSt");
		req.nonceStr = JSONUtil.getStringValue(obj, "nonceStr");
		req.timeStamp = JSONUtil.getStringValue(obj, "timStamp");
		req.sign = JSONUtil.getStringValue(obj, "paySign");
		msgApi.sendReq(req);
	}

	private void initListView(JSONObject obj) {
		data = getData(obj);
		adapter = new VocherCenterListAdapter(mContext, data);
		mListView.setAdapter(adapter);
	}

	/**
	 * Flattens each combo into string values for the adapter; numbers become Java's text form,
	 * e.g. price 9.9 gives "9.9", flow 100 gives "100.0" and comboId 3 gives "3".
	 */
	private List<Map<String, String>> getData(JSONObject obj) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray jsonArray = JSONUtil.getJSONArray(obj, "combos");

		for (int i = 0; i < jsonArray.length(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			JSONObject jsonObject = JSONUtil.getJSONObject(jsonArray, i);
			map.put("comboName",
					JSONUtil.getStringValue(jsonObject, "comboName"));
			map.put("flow",
					String.valueOf(JSONUtil.getDoubleValue(jsonObject, "flow")));
			map.put("price",
					String.valueOf(JSONUtil.getDoubleValue(jsonObject, "price")));
			map.put("comboId",
					String.valueOf(JSONUtil.getIntValue(jsonObject, "comboId")));
			list.add(map);
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_wx_choice:
			if (!isChoiceWx) {
				isChoiceWx = true;
			} else {
				isChoiceWx = false;
			}
			// The redraw goes through the handler as message 53 instead of being set here
			// directly.
			mHandler.sendEmptyMessage(53);
			break;
		case R.id.btn_order:
			if (mPosition == -1) {
				clientService.showMsg("请先选择充值套餐");
			} else {
				if (isChoiceWx) {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("appId", clientService.getAppID());
					paramMap.put("token", clientService.getToken());
					paramMap.put("terminalId", clientService.getTerminalId());
					// comboId is the text stored by getData for the chosen grid cell, sent as
					// combID.
					paramMap.put("combID", data.get(mPosition).get("comboId"));
					clientService.sendRequest(mHandler,
							40, paramMap,
							"/pay/init");
				} else {
					clientService.showMsg("请先选择支付方式");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mPosition = pos;
		// Tells the adapter which cell to mark, then redraws so the mark moves.
		adapter.setSeclection(mPosition);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Result codes: 0 paid, -1 failed, -2 cancelled; a missing extra defaults to 1, and any
		// other value shows nothing.
		int intExtra = intent.getIntExtra("key_int", 1);
		if (intExtra == 0) {
			showPayDialog("支付成功!");
		} else if (intExtra == -1) {
			showPayDialog("支付失败!");
		} else if (intExtra == -2) {
			showPayDialog("订单已取消!");
		}
		super.onNewIntent(intent);
	}

	public void showPayDialog(String message) {
		DialogHelper.createHint(this, "支付结果", message, R.string.txt_sure,
				"#FFFFFF");
	}
}
