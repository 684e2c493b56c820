/*
 * Shows a fixed help screen whose questions and answers sit in its layout; initView sets the title
 * and sends back-button clicks to onClick, which finishes the activity.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;

/**
 * 常见问题: 问题和解答写在布局里
 */
public class AboutProblemActivity extends BaseActivity {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_about_problem;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		TextView mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextTitle.setText(R.string.text_problem_solution);
	}

	/**
	 * Nothing to load, since all content is static.
	 */
	@Override
	protected void initData() {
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
