/*
 * Binds a terminal, entered by IMEI, to the signed-in user. Confirm checks that the IMEI is not
 * blank, disables the button, and sends request 18 with appId, token and imei through
 * ClientService. The handler re-enables the button on any reply. On success it sets result 1001
 * and closes; on failure it shows the reason from the reply.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加设备: 输入终端 IMEI 后绑定到当前用户, 成功返回 1001 让车辆管理刷新列表
 */
public class AddDeviceActivity extends BaseActivity {

	private Context mContext;
	private ClientService clientService;
	private EditText mEditImei;
	private TextView mTextConfirm;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18:
				// The button is re-enabled on every reply, success or failure, so a failed bind
				// can be retried.
				mTextConfirm.setEnabled(true);
				// Success is marked by arg1 equal to the request code. Any other arg1 means
				// failure, with obj holding the reason that is shown.
				if (msg.what == msg.arg1) {
					clientService.showMsg("添加设备成功");
					// Result code 1001 is what the calling screen reads as "a device was added".
					setResult(1001);
					finish();
				} else {
					clientService.showMsg("添加设备失败:" + msg.obj);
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
		return R.layout.activity_add_device;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mEditImei = (EditText) findViewById(R.id.text_imei);
		mTextConfirm = (TextView) findViewById(R.id.text_confirm);
		mTextConfirm.setOnClickListener(this);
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
		case R.id.text_confirm:
			// The IMEI is trimmed first, so input made only of spaces counts as empty and sends
			// nothing.
			String imei = mEditImei.getText().toString().trim();
			if (TextUtils.isEmpty(imei)) {
				clientService.showMsg(getString(R.string.text_remind_imei));
			} else {
				// 等到回复再允许重复提交
				mTextConfirm.setEnabled(false);
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				paramMap.put("imei", imei);
				clientService.sendRequest(mHandler, 18, paramMap, "/device/bind");
			}
			break;
		default:
			break;
		}
	}
}
