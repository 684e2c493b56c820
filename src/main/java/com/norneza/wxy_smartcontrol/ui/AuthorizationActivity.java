/*
 * Authorizes a phone number on a terminal. One button sends an SMS code request for an
 * 11-character phone number and starts a 60-second resend countdown. Another button checks the
 * phone, code and 6–16 character password, then posts them with the terminal ID taken from the
 * launching intent. Both requests go through the shared ClientService with mHandler as the reply
 * target, and a reply counts as success when its arg1 equals its what code (2 for the code, 25 for
 * the bind). A successful bind returns result code 1001 and closes the screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class AuthorizationActivity extends BaseActivity{
	
	private Context mContext;

	private ClientService clientService;

	/**
	 * Created anew for each accepted code request, and onDestroy cancels the latest one.
	 */
	private CountDownTimer timer;
	private Button mBtnConfirm;
	private Button mBtnGetcode;
	private EditText mEditPhone;
	private EditText mEditCode;
	private EditText mEditPassword;

	private String phoneString;
	private String passwordString;
	private String codeString;

	@Override
	protected int getLayoutResId() {
		// mContext is only set once this runs.
		mContext = this;
		return R.layout.activity_authorization;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);
		
		mBtnGetcode = (Button) findViewById(R.id.btn_getcode);
		mBtnGetcode.setOnClickListener(this);
		
		mEditPhone = (EditText) findViewById(R.id.text_phone);
		mEditCode = (EditText) findViewById(R.id.text_code);
		mEditPassword = (EditText) findViewById(R.id.text_password);
	}

	@Override
	protected void initData() {
		// Shared service instance; every click branch and reply below depends on it.
		clientService = ClientService.service;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_getcode:
			phoneString = mEditPhone.getText().toString();
			// Only the length is checked, so any 11 characters pass; any other length shows a
			// prompt and sends nothing.
			if (phoneString.length() == 11) {
				if(clientService.getNetWorkState()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("phone", phoneString);
					clientService.sendRequest(mHandler, 2, map, "/sms/authsend");
					// The countdown starts as soon as the request is sent, whatever the reply, and
					// runs 60 s with one tick per second.
					timer = new CountDownTimer(60000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							// Integer division floors the remaining time, so 59,980 ms left shows
							// 59 before the suffix. Disabling on every tick keeps the button
							// locked for the whole countdown.
							mBtnGetcode.setText(new StringBuilder().append(millisUntilFinished / 1000).append("秒后重发").toString());
							mBtnGetcode.setEnabled(false);
						}
						
						@Override
						public void onFinish() {
							// Restores the original label and re-enables the button so a new code
							// can be requested.
							mBtnGetcode.setText(R.string.text_get_code);
							mBtnGetcode.setEnabled(true);
						}
					};
					timer.start();
				}else {
					clientService.showMsg(R.string.toast_network_ununited);
				}
			}else {
				clientService.showMsg(R.string.toast_input_11_phone_number);
			}
			break;
		case R.id.btn_confirm:
			phoneString = mEditPhone.getText().toString();
			passwordString = mEditPassword.getText().toString();
			codeString = mEditCode.getText().toString();
			// Checks run in a fixed order and stop at the first failure: phone length, then code,
			// then password presence, then password length.
			if(phoneString.length() != 11) {
				clientService.showMsg("请输入正确的手机号码!");
			}else {
				if(TextUtils.isEmpty(codeString)) {
					clientService.showMsg("请输入验证码");
				}else {
					if (TextUtils.isEmpty(passwordString)) {
						clientService.showMsg("请输入密码");
					}else {
						int length = passwordString.length();
						if(length < 6 || length > 16) {
							clientService.showMsg("密码长度应为6-16位");
						}else {
							// Disabled to stop duplicate submissions; the reply for request 25
							// re-enables it whether it succeeds or fails.
							mBtnConfirm.setEnabled(false);
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("bindUserPhone", phoneString);
							paramMap.put("passWord", passwordString);
							paramMap.put("code", codeString);
							// The terminal ID comes from the intent that opened this screen; if
							// that extra is absent, getStringExtra yields null here.
							paramMap.put("terminalId", getIntent().getStringExtra("key_string"));
							paramMap.put("appId", clientService.getAppID());
							paramMap.put("token", clientService.getToken());
							clientService.sendRequest(mHandler, 25, paramMap, "/device/authbind");
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 25:
				mBtnConfirm.setEnabled(true);
				// arg1 equal to what marks success; otherwise obj carries the error text appended
				// to the failure message.
				if (msg.what == msg.arg1) {
					clientService.showMsg("授权成功");
					// Result code 1001 tells the caller the bind succeeded.
					setResult(1001);
					finish();
				} else {
					String msgString = (String) msg.obj;
					clientService.showMsg("授权失败:" + msgString);
				}
				break;
			case 2:
				if (msg.what == msg.arg1) {
					clientService.showMsg("获取验证码成功");
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			// A message with what 0 closes the screen unless it is already closing.
			case 0:
				if(!isFinishing()) {
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer != null) {
			timer.cancel();
			// Called by hand because cancel does not run onFinish, so the button label and enabled
			// state are restored before the reference is dropped.
			timer.onFinish();
			timer = null;
		}
	}
}
