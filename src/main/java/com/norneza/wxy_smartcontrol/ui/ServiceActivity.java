/*
 * Service hub screen whose four image buttons open the voucher center, the security center or
 * terminal settings, or offer a call to the support number; the back button finishes. The call is
 * placed only when the user confirms the dialog from showCallPhoneDialog, which then runs
 * callPhone.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.view.DialogHelper;

public class ServiceActivity extends BaseActivity {

	/**
	 * Number placed in the "tel:" URI built by callPhone.
	 */
	private final String mPhoneNumber = "13000000000";

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_service;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		TextView mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextTitle.setText(R.string.text_service);
		
		ImageView mImgSecurity = (ImageView) findViewById(R.id.img_security);
		mImgSecurity.setOnClickListener(this);
		ImageView mImgSupportphone = (ImageView) findViewById(R.id.img_supportphone);
		mImgSupportphone.setOnClickListener(this);
		ImageView mImgVoucherCenter = (ImageView) findViewById(R.id.img_voucher_center);
		mImgVoucherCenter.setOnClickListener(this);
		ImageView mImgTerminalSettings = (ImageView) findViewById(R.id.img_terminal_settings);
		mImgTerminalSettings.setOnClickListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_voucher_center:
			mStartActivity(VoucherCenterActivity.class);
			break;
		case R.id.img_security:
			mStartActivity(SecurityCenterActivity.class);
			break;
		case R.id.img_supportphone:
			showCallPhoneDialog();
			break;
		case R.id.img_terminal_settings:
			mStartActivity(TerminalSettingsActivity.class);
			break;
		default:
			break;
		}
	}
	
	private void callPhone() {
		// Without the call permission the dialer opens with the number instead.
		boolean mayCall = checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		// The URI is "tel:" plus mPhoneNumber, used the same way for both the call action and the
		// dial action.
		Intent intent = new Intent(mayCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:"
				+ mPhoneNumber));
		startActivity(intent);
	}

	/**
	 * Builds the confirm dialog with a fixed title, the remind-dial text resource as message, and
	 * white colors for both buttons. onCancel does nothing, so declining just leaves the screen as
	 * it was.
	 */
	public void showCallPhoneDialog() {
		String strPhone = getResources().getString(R.string.text_remind_dial);
		DialogHelper.createHint(this, "拨号", strPhone, R.string.txt_sure,
				R.string.txt_cancel, "#FFFFFF", "#FFFFFF",
				new DialogHelper.OnResponseListener() {
					@Override
					public void onSure() {
						callPhone();
					}

					@Override
					public void onCancel() {

					}
				});
	}
}
