/*
 * Records a new gesture password by asking for the same pattern twice. The first drawing is held
 * in mFirstPassword. A matching second drawing saves the pattern to key_gesture_password, sets
 * result 1005 and closes. A mismatch or the reset button clears the first drawing and restarts
 * from the initial tip.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.view.GestureContentView;
import com.norneza.wxy_smartcontrol.view.GestureDrawline;

/**
 * 设置手势密码: 绘制两次相同的图案后保存到 key_gesture_password, 返回 1005
 */
public class GestureEditActivity extends BaseActivity {

	private Context mContext;
	private GestureContentView mGestureContentView;
	private TextView mTextTip;
	// 第一次绘制的密码, null 表示还没画第一次
	private String mFirstPassword = null;

	@Override
	protected int getLayoutResId() {
		mContext = this;
		return R.layout.activity_gesture_edit;
	}

	@Override
	protected void initView() {
		mTextTip = (TextView) findViewById(R.id.text_tip);
		TextView mTextReset = (TextView) findViewById(R.id.text_reset);
		mTextReset.setOnClickListener(this);
		FrameLayout mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		// The constructor arguments false and "" are passed as they stand; only onGestureCodeInput
		// does work here.
		mGestureContentView = new GestureContentView(mContext, false, "", new GestureDrawline.GestureCallBack() {

			@Override
			public void onGestureCodeInput(String inputCode) {
				// The drawn lines are cleared after every input, so each attempt starts on a blank
				// grid.
				mGestureContentView.clearDrawlineState(0L);
				if (mFirstPassword == null) {
					mFirstPassword = inputCode;
					mTextTip.setText(R.string.setup_gesture_pattern_again);
				} else if (mFirstPassword.equals(inputCode)) {
					// The pattern is saved only after two identical drawings, so a single mistaken
					// drawing is never stored.
					SharepreferenceUtil.setParam(mContext, "key_gesture_password", inputCode);
					ClientService.service.showMsg("手势密码设置成功");
					// Result code 1005 tells the caller that a pattern was saved.
					setResult(1005);
					finish();
				} else {
					// 两次不一致, 重新开始
					mFirstPassword = null;
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>与上一次绘制不一致，请重新绘制</font>"));
				}
			}

			@Override
			public void checkedSuccess() {
			}

			@Override
			public void checkedFail() {
			}
		});
		mGestureContentView.setParentView(mGestureContainer);
	}

	@Override
	protected void initData() {
		mTextTip.setText(R.string.setup_gesture_pattern);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_reset:
			// Same restart as a mismatch, but it also clears the lines and restores the first-step
			// tip.
			mFirstPassword = null;
			mGestureContentView.clearDrawlineState(0L);
			mTextTip.setText(R.string.setup_gesture_pattern);
			break;
		default:
			break;
		}
	}
}
