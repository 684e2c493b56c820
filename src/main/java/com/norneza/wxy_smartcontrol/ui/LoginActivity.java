/*
 * Signs a user in by phone number and password, then loads the account's vehicles before opening
 * the main screen. A confirm click validates the input and posts /user/login through the shared
 * ClientService; replies arrive on mHandler keyed by request code. A successful login stores the
 * credentials and the returned appId and token, then requests /device/list. A non-empty list makes
 * the first device current and opens MainActivity after one second; an empty list opens
 * VehicleManageActivity with key_int 1.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.receivers.MyReceiver;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText mEditPhone;
	private EditText mEditPassword;
	private TextView mTextRegist;
	private TextView mTextForget;
	private Button mBtnConfirm;
	private ToggleButton mBtnInvisible;
	private Context mContext;
	private String phoneString;
	private String passwordString;
	private ClientService clientService;
	// 本界面临时缓存的ID和密码，用于登录成功后记录成功的ID密码
	private String cacheId = null;
	private String cachePassword = null;
	private ImageView clearIv = null;
	// 处理登录及设备列表请求的结果
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 登录
			case 3:
				// Re-enabled on every login reply, success or failure, undoing the disable done
				// before sending.
				mBtnConfirm.setEnabled(true);
				if (msg.what == msg.arg1) {
					MyReceiver.notifactionId = 0;
					clientService.showMsg("登录成功");
					
					// key_id must be written before the device list is requested, because
					// setCarNumber later builds its preference key from it.
					SharepreferenceUtil.setParam(mContext, "key_id", cacheId);
					SharepreferenceUtil.setParam(mContext, "key_password", cachePassword);
					JSONObject jsonObject = (JSONObject) msg.obj;
					String appId = JSONUtil.getStringValue(jsonObject, "appId");
					clientService.setAppID(appId);

					String token = JSONUtil.getStringValue(jsonObject, "token");
					clientService.setToken(token);

					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("appId", clientService.getAppID());
					paramMap.put("token", clientService.getToken());
					// Request code 17 routes the device-list reply back to this same handler.
					clientService.sendRequest(mHandler, 17, paramMap, "/device/list");
				} else {
					String msgString = (String) msg.obj;
					clientService.showMsg("登录失败:" + msgString);

				}
				break;
			case 17:
				// A failed device-list reply is ignored, leaving the user on this screen with the
				// button already enabled.
				if (msg.what == msg.arg1) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					JSONArray jsonArray = JSONUtil.getJSONArray(jsonObject, "devices");
					if (jsonArray != null && jsonArray.length() != 0) {
						try {
							// Only the first device is used: it becomes the service's terminal and
							// its carNum is cached. A JSON error here is only printed, and the
							// flow still continues to the main screen.
							clientService.setTerminalId(JSONUtil.getJSONObject(jsonArray, 0));
							setCarNumber(JSONUtil.getStringValue(jsonArray.getJSONObject(0), "carNum"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Message 0 after 1000 ms opens MainActivity; that case checks
						// isFinishing, so nothing opens if the activity ended during the delay.
						mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 1000);
					} else {
						Intent intent = new Intent(mContext, VehicleManageActivity.class);
						intent.putExtra("key_int", 1);
						startActivity(intent);
						finish();
					}
				}
				break;
			case 0:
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_login;
	}

	@Override
	protected void initView() {
		mEditPhone = (EditText) findViewById(R.id.text_phone);
		mEditPhone.addTextChangedListener(phoneWatcher);
		mEditPassword = (EditText) findViewById(R.id.text_password);

		mTextForget = (TextView) findViewById(R.id.text_forget);
		mTextForget.setOnClickListener(this);

		mTextRegist = (TextView) findViewById(R.id.text_regist);
		mTextRegist.setOnClickListener(this);

		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);

		mBtnInvisible = (ToggleButton) findViewById(R.id.img_invisible);
		mBtnInvisible.setOnClickListener(this);
		clearIv = (ImageView) findViewById(R.id.iv_clear);
		clearIv.setOnClickListener(this);
	}

	@Override
	protected void initData() {

		clientService = ClientService.service;

		// 读取id
		String mId = (String) SharepreferenceUtil.getParam(this, "key_id", "");
		// Prefills both fields from the last successful login; empty strings when nothing is
		// saved.
		mEditPhone.setText(mId);
		// 读取密码
		String mPassWord = (String) SharepreferenceUtil.getParam(this, "key_password", "");
		mEditPassword.setText(mPassWord);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 注册
		case R.id.text_regist:
			mStartActivity(RegistActivity.class);
			break;

		// 忘记密码
		case R.id.text_forget:
			mStartActivity(ResetPasswordActivity.class);
			break;

		// 确认按钮
		case R.id.btn_confirm:
			phoneString = mEditPhone.getText().toString();
			passwordString = mEditPassword.getText().toString();

			// Rules are checked in order: phone exactly 11 characters, password non-empty,
			// password 6 to 16 characters. For example, a 5-character password fails the third
			// check and nothing is sent.
			if (phoneString.length() != 11) {
				clientService.showMsg("请输入正确的手机号码!");
				return;
			} else if (TextUtils.isEmpty(passwordString)) {
				clientService.showMsg("请输入密码");
				return;
			} else {
				int length = passwordString.length();
				if (length < 6 || length > 16) {
					clientService.showMsg("密码长度应为6-16位");
					return;
				}

				// 记录临时Id密码
				cacheId = phoneString;
				cachePassword = passwordString;
				// 禁止重复点击
				mBtnConfirm.setEnabled(false);
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("phone", phoneString);
				// The password goes out as its MD5 digest, alongside the device IMEI and the JPush
				// registration id.
				paramMap.put("passWord", Utils.MD5(passwordString));
				paramMap.put("imei", Utils.getIMEI(mContext));
				paramMap.put("pushId", JPushInterface.getRegistrationID(getApplicationContext()));
				clientService.sendRequest(mHandler, 3, paramMap, "/user/login");
			}
			break;
		// 是否显示加密密码
		case R.id.img_invisible:
			// Checked shows the password as plain text and sets a plain text input type; unchecked
			// only restores the masking transformation.
			if (mBtnInvisible.isChecked()) {
				mEditPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				mEditPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Keeps the cursor at the end of the text after the transformation changes.
			mEditPassword.setSelection(mEditPassword.getText().length());
			break;
		case R.id.iv_clear:
			mEditPhone.getText().clear();
			mEditPhone.requestFocus();
			break;
		}
	}

	/**
	 * 手机号输入监听
	 */
	private TextWatcher phoneWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// The clear icon is shown only while the phone field holds text.
			clearIv.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
		}
	};

	/**
	 * @描述 更新侧拉框的车牌号码记录，并且缓存到配置文件
	 * @param carNumber
	 *            车牌号码
	 */
	private void setCarNumber(String carNumber) {
		// 刷新侧拉框显示
		if (MainActivity.mainInstance != null) {
			// Updates the drawer only if a MainActivity instance currently exists; the preference
			// below is written either way.
			MainActivity.mainInstance.undateCarNumber(carNumber);
		}

		// 缓存到本地用以在记录车牌号码的时候显示
		String id = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
		// Stored under the phone id prefixed to key_car_number, so each account keeps its own
		// plate; null is stored as an empty string.
		if (carNumber != null) {
			SharepreferenceUtil.setParam(mContext, id + "key_car_number", carNumber);
		} else {
			SharepreferenceUtil.setParam(mContext, id + "key_car_number", "");
		}
	}
}
