/*
 * A loading dialog with a spinning image, assembled by the nested Builder. Builder.create inflates
 * the layout, attaches a linear rotation to the image, fills the body with either a message or a
 * supplied view, and stores itself in the dialog so that dismiss can reach stopAnimation. The back
 * key is consumed and outside touches do not cancel, so the dialog closes only when code calls
 * dismiss.
 */
package com.norneza.wxy_smartcontrol.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

public class RefreshDialog extends Dialog {
	/**
	 * Set only by Builder.create; stays null when a constructor is called directly, and then
	 * dismiss skips stopping the spinner.
	 */
	private Builder builder;

	public RefreshDialog(Context context, int theme) {
		super(context, theme);
	}

	public RefreshDialog(Context context) {
		super(context);
	}

	/**
	 * Stops this dialog's spinner before the window goes, so the image does not keep animating after
	 * dismissal.
	 */
	@Override
	public void dismiss() {
		// 当执行close方法时，就应该清除动画！
		if (builder != null) {
			builder.stopAnimation();
		}
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it never reaches the default handling that
		// would cancel the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public static class Builder {
		private Context context;
		private String message;
		private View contentView;
		// 动画对象
		private Animation mRotateAnimation;
		private ImageView mImgRefresh;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		@SuppressLint("InflateParams")
		public RefreshDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			// 加载style主题
			final RefreshDialog dialog = new RefreshDialog(context,
					R.style.Dialog);
			// This link is how dismiss later reaches the animation and image held by this builder.
			dialog.builder = this;
			// 加载自定义的布局文件
			FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.dialog_refresh_layout, null);
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// 初始化对象
			mImgRefresh = (ImageView) layout.findViewById(R.id.img_refresh);
			// 加载动画
			mRotateAnimation = AnimationUtils.loadAnimation(context,
					R.anim.rotate_refresh_anim);
			// 使用ImageView显示动画
			mRotateAnimation.setInterpolator(new LinearInterpolator());
			// setAnimation attaches the rotation so that it runs once the image is drawn.
			mImgRefresh.setAnimation(mRotateAnimation);
			if (mRotateAnimation != null && mImgRefresh != null) {
				if (mRotateAnimation.hasEnded()) {
					mImgRefresh.startAnimation(mRotateAnimation);
				}
			}

			// A message wins over a content view; if both are null, the inflated layout is shown
			// as it is.
			if (message != null) {
				// set the dialog text
				((TextView) layout.findViewById(R.id.text_remind))
						.setText(message);
			} else if (contentView != null) {
				// if no message text set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();

				// The custom view is sized from the whole display: for 1080 by 1920 pixels it gets
				// 1080*2/3 = 720 wide and 1920/4 = 480 high.
				WindowManager WM = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				int width = WM.getDefaultDisplay().getWidth();
				int height = WM.getDefaultDisplay().getHeight();
				((LinearLayout) layout.findViewById(R.id.content)).addView(
						contentView, new ViewGroup.LayoutParams(width * 2 / 3, height / 4));
			}
			dialog.setContentView(layout);
			// Together with the consumed back key, this leaves dismiss as the only way to close
			// the dialog.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * Does nothing before create has run, since both fields are still null then.
		 */
		public void stopAnimation() {
			if (mRotateAnimation != null && mImgRefresh != null) {
				if (mRotateAnimation.hasStarted()) {
					mImgRefresh.clearAnimation();
				}
			}
		}

	}

}
