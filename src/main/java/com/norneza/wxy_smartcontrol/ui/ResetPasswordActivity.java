/*
 * Lets a user reset a forgotten password in two steps: request an SMS code for the phone number,
 * then submit the phone number, the code and the new password. Both requests go through the shared
 * ClientService with mHandler as the callback. The request ids 2 and 5 come back as msg.what, and
 * msg.arg1 equal to that id means success; otherwise msg.obj carries the error text. After a
 * successful reset the handler posts message 0 one second later, which closes the screen. A
 * 60-second CountDownTimer blocks the code button after each send and is stopped in onDestroy.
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

public class ResetPasswordActivity extends BaseActivity {
	private LinearLayout mBtnBack;
	private EditText mEditPhone, mEditCode, mEditPassword, mEditAffirmPassword;
	private Button mBtnGetCode, mBtnConfirm;
	private String phoneString, codeString, passwordString;
	private ClientService clientService;
	private CountDownTimer timer;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_reset_password;
	}

	@Override
	protected void initView() {
		mEditPhone = (EditText) findViewById(R.id.text_phone);
		mEditCode = (EditText) findViewById(R.id.text_code);
		mEditPassword = (EditText) findViewById(R.id.text_password);
		mEditAffirmPassword = (EditText) findViewById(R.id.text_affirm_password);

		mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(this);
		mBtnGetCode = (Button) findViewById(R.id.btn_getcode);
		mBtnGetCode.setOnClickListener(this);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Comes from the static ClientService.service, so the service must already exist before
		// any button is clicked.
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
			// Only the character count is checked, so any 11 characters pass before the network
			// state is queried.
			if (phoneString.length() == 11) {
				boolean networkState = clientService.getNetWorkState();
				if (networkState == true) {
					// 提交手机号接口
					Map<String, String> map = new HashMap<String, String>();
					map.put("phone", phoneString);
					clientService.sendRequest(mHandler, 2,
							map, "/sms/send");
					// Runs for 60000 ms with 1000 ms ticks, and the label shows the whole seconds
					// left, e.g. 59999 ms shows "59秒后重发". The button is disabled on every tick and
					// re-enabled only in onFinish.
					timer = new CountDownTimer(60000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							mBtnGetCode
									.setText((millisUntilFinished / 1000) + "秒后重发");
							mBtnGetCode.setEnabled(false);
						}

						@Override
						public void onFinish() {
							mBtnGetCode.setText(R.string.text_get_code);
							mBtnGetCode.setEnabled(true);
						}

					};
					timer.start();
				} else {
					clientService.showMsg(R.string.toast_network_ununited);
				}
			} else {
				clientService.showMsg(R.string.toast_input_11_phone_number);
			}
			break;
		case R.id.btn_confirm:
			phoneString = mEditPhone.getText().toString();
			codeString = mEditCode.getText().toString();
			passwordString = mEditPassword.getText().toString();
			String affirmPasswordString = mEditAffirmPassword.getText()
					.toString();
			// Checks run in a fixed order (phone length, code length 4, empty password, empty
			// confirmation, equality, then length 6–16), and the first failure shows its message
			// and sends nothing.
			if (phoneString.length() == 11) {
				if (codeString.length() == 4) {
					if (TextUtils.isEmpty(passwordString)) {
						clientService.showMsg("请输入密码");
						return;
					}
					if (TextUtils.isEmpty(affirmPasswordString)) {
						clientService.showMsg("请确认密码");
						return;
					}
					if (passwordString.equals(affirmPasswordString)) {
						int length = passwordString.length();
						if (length >= 6
								&& length <= 16) {
							// 提交重新设置接口
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("phone", phoneString);
							paramMap.put("code", codeString);
							// The server receives the Utils.MD5 result under the key "passWord",
							// not the typed text.
							paramMap.put("passWord",
									Utils.MD5(passwordString));
							clientService.sendRequest(mHandler,
									5, paramMap,
									"/user/resetpwd");
						} else {
							clientService.showMsg("密码长度应为6-16位");
						}
					} else {
						clientService.showMsg("两次输入密码不一样");
					}
				} else {
					clientService.showMsg("请输入正确的验证码!");
				}
			} else {
				clientService.showMsg("请输入正确的手机号码!");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onFinish is called by hand after cancel so the button gets its label back and is enabled
		// again, since cancel does not trigger onFinish.
		if (timer != null) {
			timer.cancel();
			timer.onFinish();
			timer = null;
		}
	}

	/**
	 * Created in a field initializer of the activity, so it is bound to the main thread's looper
	 * and handleMessage can touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String msgString;
			switch (msg.what) {
			// Message 0 is only posted by this handler itself after a successful reset; the
			// isFinishing check avoids finishing twice.
			case 0:
				if (!ResetPasswordActivity.this.isFinishing()) {
					finish();
				}
				break;
			case 2:
				if (2 == msg.arg1) {
					clientService.showMsg("获取验证码成功");

				} else {
					msgString = (String) (msg.obj);
					clientService.showMsg(msgString);
				}
				break;
			case 5:
				if (5 == msg.arg1) {
					clientService.showMsg("重置密码成功");
					// The one-second delay keeps the success toast visible before the screen
					// closes.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 1000);
				} else {
					msgString = (String) (msg.obj);
					clientService.showMsg("重置密码失败:" + msgString);
				}
				break;
			default:
				break;
			}
		}
	};
}
