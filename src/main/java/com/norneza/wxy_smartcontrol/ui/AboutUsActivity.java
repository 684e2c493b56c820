/*
 * Shows the app name and version. initView sets the title and wires the back button, and initData
 * puts the name, a version label and the installed version name on two lines of the logo text.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.Utils;

/**
 * 关于我们: 应用名称和版本
 */
public class AboutUsActivity extends BaseActivity {

	private Context mContext;

	@Override
	protected int getLayoutResId() {
		// mContext is assigned as a side effect here and later passed to Utils.getAppVersionName
		// in initData.
		mContext = this;
		return R.layout.activity_about_us;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		TextView mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextTitle.setText(R.string.text_about_us);
	}

	@Override
	protected void initData() {
		TextView mTextLogo = (TextView) findViewById(R.id.text_logo);
		// Produces two lines: the app name, then the version label joined directly to the version
		// name with no separator added.
		mTextLogo.setText(getString(R.string.app_name) + "\n" + getString(R.string.text_version)
				+ Utils.getAppVersionName(mContext));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
