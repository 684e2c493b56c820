/*
 * Gesture-unlock screen: it loads the stored gesture password, hands it to a GestureContentView
 * that checks the drawn pattern, and reacts through its callback. The int extra key_int is read
 * before the layout is inflated and decides what success, back and cancel do. A value of 1 sets a
 * result for the caller and finishes; 0 sends the user to the home screen. The forget link wipes
 * the stored password and gesture settings, logs out when a token exists, and restarts the task at
 * the login screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.view.GestureContentView;
import com.norneza.wxy_smartcontrol.view.GestureDrawline;

import java.util.HashMap;
import java.util.Map;

public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * 手机号码
	 */
	public static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
	
	/**
	 * 意图
	 */
	public static final String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";
	
	/**
	 * 手势密码控件
	 */
	private GestureContentView mGestureContentView;
	
	/**
	 * 手势密码布局容器
	 */
	private FrameLayout mGestureContainer;
	
	/**
	 * 提示
	 */
	private TextView mTextTip;
	
	/**
	 * 忘记手势密码
	 */
	private TextView mTextForget;
	
	/**
	 * 切换账户
	 */
	private TextView mTextOther;
	
	/**
	 * 取消
	 */
	private TextView mTextCancel;
	
	/**
	 * 用户的手机号码
	 */
	private TextView mTextPhoneNumber;
	
	/**
	 * 上下文
	 */
	private Context mContext;
	private String mGesturePassword;
	
	/**
	 * Static handle to the most recently created instance; set in onCreate and cleared in
	 * onDestroy.
	 */
	public static GestureVerifyActivity instance=null;

	private ClientService clientService;

	/**
	 * Value of the key_int extra, or -1 when the extra is absent, which matches neither branch in
	 * onKeyDown or onClick.
	 */
	private int intExtra;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points at this object, so a newer instance created before this
		// one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected int getLayoutResId() {
		// mContext and intExtra are assigned here as a side effect of supplying the layout;
		// initView and the gesture callbacks read them.
		mContext = this;
		ObtainExtraData();
		return R.layout.activity_gesture_verify;
	}

	@Override
	protected void initView() {
		mTextCancel = (TextView) findViewById(R.id.text_cancel);
		mTextPhoneNumber = (TextView) findViewById(R.id.text_phone_number);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
		mTextOther = (TextView) findViewById(R.id.text_other_account);
		// Empty string when no gesture has been saved; the value is passed unchanged to
		// GestureContentView, which does the matching.
		mGesturePassword = (String)SharepreferenceUtil.getParam(mContext, "key_gesture_password", "");
		mTextOther.setVisibility(View.INVISIBLE);
		// 忘记手势密码
		mTextForget.setOnClickListener(this);
		// 初始化一个显示各个点的viewGroup
		mGestureContentView = new GestureContentView(GestureVerifyActivity.this, true,mGesturePassword, new GestureDrawline.GestureCallBack() {
			
			@Override
			public void onGestureCodeInput(String inputCode) {
				
			}
			
			@Override
			public void checkedSuccess() {
				// Clears the drawn lines at once on success, whereas a failure leaves them visible
				// for 1300 ms.
				mGestureContentView.clearDrawlineState(0L);
				if (intExtra == 1) {
					setResult(MainActivity.GESTURE_RESULT_CODE);
				}
				finish();
				
				// After finishing, a missing ClientService starts a fresh WelcomeActivity;
				// CLEAR_TASK with NEW_TASK drops every other activity in the task.
				if (ClientService.service == null) {
					Intent intent=new Intent(mContext, WelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(intent);
				}
			}
			
			@Override
			public void checkedFail() {
				mGestureContentView.clearDrawlineState(1300L);
				// 左右移动动画
				mTextTip.setVisibility(View.VISIBLE);
				// Shows the error in red, then plays the R.anim.shake animation on the same tip
				// view.
				mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>密码错误</font>"));
				Animation shakeAnimation = AnimationUtils.loadAnimation(
						GestureVerifyActivity.this, R.anim.shake);
				mTextTip.startAnimation(shakeAnimation);
			}
		});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		mTextCancel.setOnClickListener(this);
		mTextForget.setOnClickListener(this);
		mTextOther.setOnClickListener(this);
		String mPhoneNumber = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
		// key_id holds the phone number that LoginActivity saves after a successful login.
		mTextPhoneNumber.setText(getProtectedMobile(mPhoneNumber));
	}
	
	/**
	 * 获取上个界面传递过来的参数
	 */
	private void ObtainExtraData() {
		intExtra = getIntent().getIntExtra("key_int", -1);
	}
	
	/**
	 * 获取保护手机号码
	 * @param phoneNumber
	 * @return
	 */
	private String getProtectedMobile(String phoneNumber) {
		String mobile = "";
		if (TextUtils.isEmpty(phoneNumber)) {
			return mobile;
		}
		
		// Masks digits 4 to 7, so 13812345678 becomes 138****5678. Only the first 11 characters
		// are used; shorter numbers give an empty string, as do null or empty input.
		if (phoneNumber.length() >=11) {
			StringBuilder builder = new StringBuilder();
			builder.append(phoneNumber.subSequence(0, 3));
			builder.append("****");
			builder.append(phoneNumber.subSequence(7, 11));
			return builder.toString();
		}
		
		return mobile;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed by returning true, whatever intExtra holds; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(intExtra==1){
				finish();
			} else if (intExtra==0) {
				// Opens the launcher home screen rather than finishing this activity.
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_cancel:
			if(intExtra==1){
				finish();
			} else if (intExtra==0) {
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
			}
			break;
		case R.id.text_forget_gesture:
			// Resets the saved login password, the gesture password and both gesture flags before
			// leaving for the login screen.
			SharepreferenceUtil.setParam(mContext, "key_password", "");
			SharepreferenceUtil.setParam(mContext, "key_gesture_password", "");
			SharepreferenceUtil.setParam(mContext, "key_gesture_fire", false);
			SharepreferenceUtil.setParam(mContext, "key_gesture_screen", false);
			
			// With no service or token there is no session to end, so it goes straight to login.
			// Otherwise it posts /user/loginout with request code 4 to the service's own handler
			// and moves on to login without waiting for the reply.
			if(clientService==null||TextUtils.isEmpty(clientService.getToken())){
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				clientService.sendRequest(clientService.getServiceHandler(), 4, paramMap, "/user/loginout");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
			break;

		default:
			break;
		}
	}
}
