/*
 * Runs the startup auto-login for the welcome screen as a chain of messages on mHandler. On each
 * resume it waits 500 ms and then checks for a saved password. Without a password it opens
 * LoginActivity. With one, it waits for ClientService, posts /user/login with phone, MD5 password,
 * IMEI and JPush registration id, and stores the returned appId and token. It then posts
 * /device/list and opens either VehicleManageActivity or MainActivity. The passWord field carries
 * the saved password from message 100 to message 9.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.receivers.MyReceiver;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity{
	private static final String	TAG	= "WelcomeActivity";
	
	/**
	 * Set in message 100 and hashed in message 9, so 9 must only run after 100 has filled it.
	 */
	private String			passWord;
	/**
	 * Read from the static ClientService.service, which may still be null right after onCreate
	 * starts the service.
	 */
	private ClientService	clientService;
	
	/**
	 * Each case handles one step and schedules the next step by its message code: 100 checks the
	 * password, 9 logs in, 8 goes to login, 3 handles the login reply, 17 handles the device list
	 * and 0 opens the main screen.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler			mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			switch (msg.what) {
			case 100:
				Logger.e(TAG, ">>>>what==100");
				// Stops the chain without posting anything; the next onResume posts 100 again.
				if (GestureVerifyActivity.instance!=null&&!GestureVerifyActivity.instance.isFinishing()) {
					//手势验证界面正在显示，不再继续
					break;
				}
				passWord = (String) SharepreferenceUtil.getParam(mContext, "key_password", "");
				// An empty or missing saved password means there are no stored credentials, so
				// after 1 s the user is sent to LoginActivity.
				if (TextUtils.isEmpty(passWord)) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(8), 1000);
				}else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(9), 1000);
				}
				break;
			case 9://初始化服务
				Logger.e(TAG, ">>>>WHAT_INITSERVICE");
				clientService = ClientService.service;
				// Reposts message 9 at once until the started service has set
				// ClientService.service.
				if(clientService==null){
					mHandler.sendEmptyMessage(9);
					return;
				}
				String phoneString = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
				Map<String,String> paramMap = new HashMap<String, String>();
				paramMap.put("phone", phoneString);
				paramMap.put("passWord", Utils.MD5(passWord));
				
				String mImei = Utils.getIMEI(mContext);
				paramMap.put("imei", mImei);
				
				String mJPushId = JPushInterface.getRegistrationID(getApplicationContext());
				paramMap.put("pushId", mJPushId);
				Logger.e(TAG, "mImei >>>>>>>>>>>>>>"+mImei);
				Logger.e(TAG, "mJPushId >>>>>>>>>>>>>>"+mJPushId);
				// The service replies to mHandler with what 3.
				clientService.sendRequest(mHandler,3,paramMap,"/user/login");
				break;
			case 8://去登录
				Logger.e(TAG, ">>>>WHAT_GOTO_LOGIN");
				// isFinishing keeps a second login screen from being started if the activity is
				// already closing.
				if (WelcomeActivity.this==null||isFinishing()) {
					return;
				}
				mStartActivity(LoginActivity.class);
				finish();
				break;
			case 3:
				Logger.e(TAG, ">>>>WHAT_LOGIN");
				// The reply counts as success only when arg1 equals the request code; otherwise
				// obj is read as the error text.
				if (msg.what==msg.arg1) {
					MyReceiver.notifactionId = 0;
					clientService.showMsg("登录成功");
					jsonObject = (JSONObject) msg.obj;
					
					String appId = JSONUtil.getStringValue(jsonObject, "appId");
					clientService.setAppID(appId);
					
					String token = JSONUtil.getStringValue(jsonObject, "token");
					clientService.setToken(token);
					
					Map<String,String> deviceListParamMap = new HashMap<String,String>();
					deviceListParamMap.put("appId", clientService.getAppID());
					deviceListParamMap.put("token", clientService.getToken());
					
					// The device list is requested with the token just stored, and the reply comes
					// back as what 17.
					clientService.sendRequest(mHandler, 17,deviceListParamMap,"/device/list");
				}else {
					String msgString = (String) msg.obj;
					clientService.showMsg("登录失败:"+msgString);
					mStartActivity(LoginActivity.class);
					finish();
				}
				break;
			case 17:
				Logger.e(TAG, ">>>>WHAT_DEVICE_LIST");
				if (msg.what==msg.arg1) {
					jsonObject = (JSONObject) msg.obj;
					JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "devices");
					// A missing or empty device array clears the stored car number and opens
					// vehicle management with key_int 1.
					if (jsonArray == null||jsonArray.length()==0) {
						//没有车辆数据跳到选择车辆界面
						setCarNumber("");
						Intent intent = new Intent(mContext,VehicleManageActivity.class);
						intent.putExtra("key_int", 1);
						startActivity(intent);
						finish();
					}else {
						// Only the first device is used for the car number and the terminal id.
						String carNum = JSONUtil.getStringValue(JSONUtil.getJSONObject(jsonArray, 0), "carNum");
						setCarNumber(carNum);
						clientService.setTerminalId(JSONUtil.getJSONObject(jsonArray, 0));
						mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 1000);
					}
				}else {
					mStartActivity(LoginActivity.class);
					finish();
				}
				break;
			case 0:
				Logger.e(TAG, ">>>>WHAT_FINISH");
				// The delayed message can arrive after the activity has already been closed, so
				// nothing is started then.
				if (!isFinishing()) {
					mStartActivity(MainActivity.class);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clientService = ClientService.service;
		if(clientService==null){
			Intent intent = new Intent(this, ClientService.class);
			startService(intent);
			Logger.e(TAG, ">>>>startService");
		}
		mContext = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_welcome;
	}
	
	@Override protected void initView() {
		
	}
	
	@Override protected void initData() {
		
	}
	
	
	@Override protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		// Every resume starts the chain again 500 ms later.
		mHandler.sendEmptyMessageDelayed(100, 500);
		super.onResume();
	}
	
	@Override public void onClick(View arg0) {
		
	}
	/**
	 * Pushes the car number to a live MainActivity and saves it under the current key_id plus
	 * "key_car_number"; for example, id "abc" gives the key "abckey_car_number", and a null number
	 * is stored as "".
	 */
	private void setCarNumber(String carNumber){
		if(MainActivity.mainInstance!=null){
			MainActivity.mainInstance.undateCarNumber(carNumber);
		}
		String id = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
		if (carNumber!=null) {
			SharepreferenceUtil.setParam(mContext, id+"key_car_number", carNumber);
		}else {
			SharepreferenceUtil.setParam(mContext, id+"key_car_number", "");
		}
	}
}
