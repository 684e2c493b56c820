/*
 * Lets the user manage the gesture-password app lock, whose state is kept in three
 * SharepreferenceUtil keys read in initData. An empty stored gesture hides the lock options and
 * offers creation. Otherwise the two toggles show, and immediately persist, whether the lock
 * applies after ignition and after screen-off. The password button opens GestureEditActivity for a
 * result, and result code 1005 switches the screen to the layout used when a password exists; both
 * back paths set SecurityCenterActivity.RESULT_CODE before leaving.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

/**
 * 手势密码界面应用锁
 * 
 */
public class GesturePasswordLockActivity extends BaseActivity {
	private Context mContext;
	private Button mBtnGesturePassword;
	private RelativeLayout mLayoutLock,mLayoutGestureFire;
	private View lineView;
	private TextView mTextRemind;
	private ToggleButton mBtnGestureFire,mBtnGestureScreen;	//打火之后启用手势密码和息屏之后启用手势密码

	@Override
	protected int getLayoutResId() {
		// mContext is assigned as a side effect of supplying the layout; initData and onClick read
		// and write preferences through it.
		mContext = this;
		return R.layout.activity_gesture_password_lock;
	}

	@Override
	protected void initView() {
		// 返回
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mLayoutLock = (RelativeLayout) findViewById(R.id.layout_gesture_password_lock);
		lineView = findViewById(R.id.line);
		//打火后启用手势密码的布局
		mLayoutGestureFire = (RelativeLayout) findViewById(R.id.layout_gesture_fire);
		mTextRemind = (TextView) findViewById(R.id.text_remind);
		mBtnGestureFire = (ToggleButton) findViewById(R.id.btn_gesture_fire);
		mBtnGestureFire.setOnClickListener(this);
		// 创建或修改手势密码
		mBtnGesturePassword = (Button) findViewById(R.id.btn_gesture_password);
		mBtnGesturePassword.setOnClickListener(this);
		
		mBtnGestureScreen = (ToggleButton) findViewById(R.id.btn_gesture_screen);
		mBtnGestureScreen.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		String stringGesture = (String) SharepreferenceUtil.getParam(
				mContext, "key_gesture_password", "");
		boolean isOpenGestureFire = (Boolean) SharepreferenceUtil.getParam(
				mContext, "key_gesture_fire", false);
		boolean isOpenGestureScreen = (Boolean) SharepreferenceUtil.getParam(
				mContext, "key_gesture_screen", false);
		// With no saved gesture, the lock row, its divider and the fire toggle row are hidden, and
		// the button offers to create a password.
		if (TextUtils.isEmpty(stringGesture)) {
			mLayoutLock.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
			mLayoutGestureFire.setVisibility(View.GONE);
			mBtnGesturePassword.setText(R.string.text_creat_gesture_password);
		} else {
			mTextRemind.setVisibility(View.GONE);
			mBtnGesturePassword.setText(R.string.text_modificat_gesture_password);
			// Toggles are only switched on here; when a stored flag is false they keep their
			// layout default.
			if (isOpenGestureFire) {
				mBtnGestureFire.setChecked(true);
			}
			if (isOpenGestureScreen) {
				mBtnGestureScreen.setChecked(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
		    setResult(SecurityCenterActivity.RESULT_CODE);
			finish();
			break;
		case R.id.btn_gesture_screen:
			// Each tap stores the toggle's new checked state right away, so there is no separate
			// save step on leaving.
			if (mBtnGestureScreen.isChecked()) {
				SharepreferenceUtil.setParam(mContext, "key_gesture_screen", true);
			}else {
				SharepreferenceUtil.setParam(mContext, "key_gesture_screen", false);
			}
			break;
		case R.id.btn_gesture_fire:
			if (mBtnGestureFire.isChecked()) {
				SharepreferenceUtil.setParam(mContext, "key_gesture_fire", true);
			} else {
				SharepreferenceUtil.setParam(mContext, "key_gesture_fire", false);
			}
			break;
		case R.id.btn_gesture_password:
			// Request code 1002 is not checked when the result returns, because onActivityResult
			// looks only at resultCode.
			startActivityForResult(new Intent(mContext, GestureEditActivity.class), 1002);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the same result as the on-screen back button before the default key handling runs.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(SecurityCenterActivity.RESULT_CODE);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// 1005 is taken to mean a gesture now exists: it shows the same views initData shows for a
		// saved gesture, but the toggle states are not reloaded.
		case 1005:
			if (mLayoutLock.getVisibility() == View.GONE) {
				mLayoutLock.setVisibility(View.VISIBLE);
			}
			if (lineView.getVisibility() == View.GONE) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (mLayoutGestureFire.getVisibility() == View.GONE) {
				mLayoutGestureFire.setVisibility(View.VISIBLE);
			}
			if (mTextRemind.getVisibility() != View.GONE) {
				mTextRemind.setVisibility(View.GONE);
			}
			mBtnGesturePassword.setText(R.string.text_modificat_gesture_password);
			break;
		}
	}
}
