/*
 * Security settings menu that opens the password-change screen directly and opens the gesture lock
 * screen for a result. It also shows the gesture password status, which it reads from stored
 * preferences through SharepreferenceUtil. With an empty stored gesture the label reads "not set"
 * and both gesture switches (fire, screen) are forced off. With a stored gesture the label reads
 * "opened" if either switch is on, else "not open". initData applies this rule at setup, and
 * onActivityResult repeats it when the gesture screen returns RESULT_CODE.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

public class SecurityCenterActivity extends BaseActivity {
	/**
	 * Result code the gesture screen has to return for the status label to be refreshed.
	 */
	public static final int RESULT_CODE = 1003;
	private Context mContext;
	private TextView mTextGesture;

	@Override
	protected int getLayoutResId() {
		// mContext is only assigned here, so initData and onClick rely on this method having run
		// first.
		mContext = this;
		return R.layout.activity_security_center;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		RelativeLayout mLayoutMDPassword = (RelativeLayout) findViewById(R.id.layout_password_modification);
		mLayoutMDPassword.setOnClickListener(this);
		RelativeLayout mLayoutGesturePassword = (RelativeLayout) findViewById(R.id.layout_gesture_password);
		mLayoutGesturePassword.setOnClickListener(this);
		mTextGesture = (TextView) findViewById(R.id.text_gesture_password);
	}
	
	@Override
	protected void initData() {
		String stringGesture = (String) SharepreferenceUtil.getParam(mContext, "key_gesture_password", "");
		boolean isOpenGestureFire = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_fire", false);
		boolean isOpenGestureScreen = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_screen", false);
		// Keeps stored state consistent: no gesture switch may remain on without a saved gesture.
		if (TextUtils.isEmpty(stringGesture)) {
			mTextGesture.setText(R.string.text_not_set);
			if (isOpenGestureFire) {
				SharepreferenceUtil.setParam(mContext, "key_gesture_fire", false);
			}
			if (isOpenGestureScreen) {
				SharepreferenceUtil.setParam(mContext, "key_gesture_screen", false);
			}
		} else {
			if (isOpenGestureScreen || isOpenGestureFire) {
				mTextGesture.setText(R.string.text_opened);
			} else {
				mTextGesture.setText(R.string.text_not_open);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_password_modification:
			mStartActivity(ModificationPasswordActivity.class);
			break;
		case R.id.layout_gesture_password:
			Intent intent = new Intent(mContext, GesturePasswordLockActivity.class);
			// Request code 1000 is not checked in onActivityResult, which reacts to the result
			// code alone.
			startActivityForResult(intent, 1000);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as leaving the gesture screen with back, leaves the label
		// unchanged.
		if (resultCode == RESULT_CODE) {
			String stringGesture = (String) SharepreferenceUtil.getParam(mContext, "key_gesture_password", "");
			boolean isOpenGestureFire = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_fire", false);
			boolean isOpenGestureScreen = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_screen", false);
			if (TextUtils.isEmpty(stringGesture)) {
				mTextGesture.setText(R.string.text_not_set);
				if (isOpenGestureFire) {
					SharepreferenceUtil.setParam(mContext, "key_gesture_fire", false);
				}
				if (isOpenGestureScreen) {
					SharepreferenceUtil.setParam(mContext, "key_gesture_screen", false);
				}
			} else {
				if (isOpenGestureScreen || isOpenGestureFire) {
					mTextGesture.setText(R.string.text_opened);
				} else {
					mTextGesture.setText(R.string.text_not_open);
				}
			}
		}
	}
}
