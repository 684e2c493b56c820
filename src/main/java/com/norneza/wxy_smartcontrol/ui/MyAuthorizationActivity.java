/*
 * Lists the authorization bindings of one terminal and lets the user cancel one. The terminal id
 * arrives as the "key_string" extra. initData posts message 21, whose request returns as message
 * 24, where the "binds" array is parsed into data and shown through the adapter. Tapping a row
 * stores its bindId and opens a bottom dialog. The dialog's cancel-authorization button sends a
 * request answered as message 50, and a successful reply posts 21 again to reload the list, as
 * does a 1001 result from the authorization screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.AuthorizationListAdapter;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAuthorizationActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private ListView mListView;
	private Context mContext;
	private AuthorizationListAdapter listAdapter;
	private JSONArray mJsonArray;

	protected static final String TAG = "MyAuthorizationActivity";
	private List<Object> data;
	private Dialog mDialog;
	private String mBindID;
	private ClientService clientService;
	private String mTerminalId;

	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:

				// 获取授权列表
				Map<String, String> paramMap = new HashMap<String, String>();

				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				paramMap.put("terminalId",mTerminalId);
	
			   // The reply to this request comes back to this same handler as message 24.
			   clientService.sendRequest(mHandler, 24,paramMap, "/device/authbindlist");
				
				break;
			case 50:
				
				// On success the list request is run again, so the cancelled binding drops out of
				// the shown list.
				if (msg.what == msg.arg1) {
					
					// 取消授权成功,
				   mHandler.sendEmptyMessage(21);
				} else {
					clientService.showMsg("取消授权失败:" + msg.obj);
				}
				
				break;
				
			case 24:
				if (msg.what == msg.arg1) {
					JSONObject jsonObj = (JSONObject) msg.obj;
					
					Logger.e(TAG,"jsonObj >>>>>>" +jsonObj);
					mJsonArray =JSONUtil.getJSONArray(jsonObj, "binds");
					
					Logger.e(TAG,"jsonArray >>>>>>" +mJsonArray);
					
					// Skips building the list if the reply arrives after the activity has begun
					// finishing.
					if (!isFinishing()) {
						initListView();
					}
					
				} else {

					clientService.showMsg("获取授权列表失败:" + msg.obj);

				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected int getLayoutResId() {
		mContext = this;
		return R.layout.activity_my_authorization;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		LinearLayout mImgAdd = (LinearLayout) findViewById(R.id.btn_right);
		mImgAdd.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		clientService =	ClientService.service;
		mTerminalId = getIntent().getStringExtra("key_string");
		
		mHandler.sendEmptyMessage(21);
	
	}
	
	private void initListView() {
		
		data = getData();
		listAdapter = new AuthorizationListAdapter(mContext, data);
		mListView.setAdapter(listAdapter);
	}
	
	
	/**
	 * Copies each element of mJsonArray into a new list. A null or empty array gives an empty
	 * list, and an element whose read throws JSONException is skipped after its stack trace is
	 * printed.
	 */
	private List<Object> getData() {
		List<Object> list = new ArrayList<Object>();

		if (mJsonArray != null && mJsonArray.length() != 0) {

			for (int i=0;i<mJsonArray.length(); i++) {

				JSONObject object;
				try {
					object = (JSONObject) mJsonArray.get(i);
					
					Logger.e(TAG,"object>>>>>>>>>" +object);
					
					list.add(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// AuthorizationActivity is started with request code 1000. Only a result code of 1001
		// triggers a reload; any other result leaves the list as it is.
		if (resultCode == 1001) {
			mHandler.sendEmptyMessage(21);
		}
	}

	@Override
	public void onClick(View v) {
		Map<String, String> paramMap = null;
		
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_right:
			
			//进入授权页面
			startActivityForResult(new Intent(mContext, AuthorizationActivity.class).putExtra("key_string", mTerminalId), 1000);
			break;
			
		case R.id.btn_cancle_authorization:
			paramMap = new HashMap<String, String>();

			paramMap.put("appId", clientService.getAppID());
			paramMap.put("token", clientService.getToken());
			paramMap.put("terminalId",mTerminalId);
			paramMap.put("bindId", mBindID);

			// The request carries mBindID, the value stored by the last onItemClick. The dialog is
			// dismissed and cleared right after sending, without waiting for the reply.
			clientService.sendRequest(mHandler, 50,paramMap, "/device/cancelauth");
			
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			break;
			
		case R.id.btn_cancel:
			
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes data, the same list the adapter was built from. The integer bindId is turned
		// into a string for the request map.
		mBindID = String.valueOf(JSONUtil.getIntValue((JSONObject)data.get(pos), "bindId"));
		
		showDailog();
	}
	
	@SuppressLint("InflateParams")
	private void showDailog() {
		
		// 创建一个Dialog
		mDialog = new Dialog(mContext, R.style.my_dialog);
		FrameLayout root = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_my_authorization, null);
		
		root.findViewById(R.id.btn_cancle_authorization).setOnClickListener(this);
		root.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		// 设置Dialog的内容
		mDialog.setContentView(root);

		Window dialogWindow = mDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);

		dialogWindow.setWindowAnimations(R.style.dialogstyle);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		// With bottom gravity, y is an offset from the bottom edge, so -20 moves the dialog 20 px
		// further down.
		lp.y = -20;
		lp.width = getResources().getDisplayMetrics().widthPixels;
		lp.alpha = 9.0f; 

		// Measuring with zero specs (unspecified mode) gives the content's natural height, which
		// becomes the window height, while the width spans the whole screen.
		root.measure(0, 0);
		lp.height = root.getMeasuredHeight();
		lp.alpha = 9.0f; 

		dialogWindow.setAttributes(lp);

		mDialog.show();

	}

}
