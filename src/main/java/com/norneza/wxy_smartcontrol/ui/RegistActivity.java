/*
 * Registration screen that requests an SMS code for a phone number and then submits the phone,
 * code and password to the server. Both requests are answered through mHandler: what 2 for the
 * code and what 1 for registration. An arg1 equal to what means success, and obj carries the error
 * text. A successful registration schedules message 0 one second later, which closes the screen. A
 * 60-second CountDownTimer keeps the get-code button disabled between requests and is cancelled in
 * onDestroy.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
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
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册
 */
public class RegistActivity extends BaseActivity {

	private EditText mEditPhone,mEditCode,mEditPassword,mEditAffirmPassword;
	private Button mBtnGetCode,	mBtnConfirm;
	private LinearLayout mBtnBack;
	private ClientService clientService;
	private CountDownTimer timer;
	private String phoneString,codeString,passwordString;	

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 0:

				if (!isFinishing()) {
					finish();
				}

				break;

			case 1:// 注册

				if (msg.arg1 == msg.what) {
					// 成功
					clientService.showMsg("注册成功");
					// Closing is deferred one second through message 0, which skips finish() if
					// the activity is already finishing.
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(0), 1000);

				} else {
					// 错误
					String result = (String) msg.obj;
					clientService.showMsg("注册失败:" + result);
				}

				break;

			case 2:// 获取验证码

				if (msg.arg1 == msg.what) {
					// 成功
					clientService.showMsg("获取验证码成功");

				} else {
					// 错误
					String result = (String) msg.obj;
					clientService.showMsg(result);
				}
				break;
			}
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_regist;
	}

	@Override
	protected void initView() {

		mEditPhone = (EditText) findViewById(R.id.text_phone);
		mEditCode = (EditText) findViewById(R.id.text_code);
		mEditPassword = (EditText) findViewById(R.id.text_password);
		mEditAffirmPassword = (EditText) findViewById(R.id.text_affirm_password);

		mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mBtnGetCode = (Button) findViewById(R.id.btn_getcode);
		mBtnGetCode.setOnClickListener(this);

		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);

	}

	@Override
	protected void initData() {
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
			int len = phoneString.length();

			// Only the length is checked, so any 11 characters pass. The network check runs next,
			// and either failure returns without sending a request or starting the timer.
			if (len != 11) {
				clientService.showMsg(R.string.toast_input_11_phone_number);
				return;
			}

			if (!clientService.getNetWorkState()) {
				clientService.showMsg(R.string.toast_network_ununited);
				return;
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phoneString);
			clientService.sendRequest(mHandler, 2, map, "/sms/send");
			/**
			 * 获取验证码，1分钟内不能再次获取
			 */
			timer = new CountDownTimer(60000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					mBtnGetCode.setText((millisUntilFinished / 1000) + "秒后重发");
					// The button is disabled on every tick, including the first one CountDownTimer
					// delivers right after start.
					mBtnGetCode.setEnabled(false);
				}

				@Override
				public void onFinish() {
					mBtnGetCode.setText(R.string.text_get_code);
					mBtnGetCode.setEnabled(true);
				}
			};

			timer.start();
			break;
			
		case R.id.btn_confirm:
			phoneString = mEditPhone.getText().toString();
			codeString = mEditCode.getText().toString();
			passwordString = mEditPassword.getText().toString();
			String  affirmPasswordString = mEditAffirmPassword.getText().toString();
			
			// The checks run in order and stop at the first failure: an 11-character phone, a
			// 4-character code, a non-empty password and confirmation, matching entries, then a
			// length of 6 to 16. For example, a 5-character password that matches its confirmation
			// still fails at the last check.
			if (phoneString.length() != 11) {
				// 手机号码有误
				clientService.showMsg("请输入正确的手机号码!");
				return;
			}
			
			if (codeString.length() != 4) {
				// 验证码有误
				clientService.showMsg("请输入正确的验证码!");
				return;
			}
			
			if (TextUtils.isEmpty(passwordString)) {
				clientService.showMsg("请输入密码");
				return;
			}
			
			if (TextUtils.isEmpty(affirmPasswordString)) {
				clientService.showMsg("请确认密码");
				return;
			}
			
			if (!passwordString.equals(affirmPasswordString)) {
				clientService.showMsg("两次输入密码不一样");
				return;
			}
			
			int leng = passwordString.length();
			
			if (leng < 6 || leng > 16) {
				clientService.showMsg("密码长度应为6-16位");
				return;
			}
			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("phone", phoneString);
			paramMap.put("code", codeString);
			// Only the MD5 digest of the password is sent, under the key passWord.
			paramMap.put("passWord", Utils.MD5(passwordString));
			clientService.sendRequest(mHandler, 1,paramMap, "/user/register");
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick calls, which would otherwise keep updating the button
		// after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
