/*
 * Shows dialogs over an activity in two layouts: a standard one with sure and cancel buttons, and
 * a hint one that has a close button as well. Every create method shows the dialog at once and
 * returns nothing. Each button first dismisses the dialog and only then calls the matching
 * listener method, so a listener that opens another dialog never has the old one still showing.
 * Titles and messages are plain strings. Button texts are string resource ids, and colours are
 * text such as "#2E9E44".
 */
package com.norneza.wxy_smartcontrol.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

/**
 * 标准对话框和提示对话框: 按钮先关闭对话框, 再回调监听
 */
public class DialogHelper {

	/**
	 * Callback for the two-button dialogs; one press runs exactly one of its methods.
	 */
	public interface OnResponseListener {
		void onSure();

		void onCancel();
	}

	public interface OnResponseSureListener {
		void onSure();
	}

	/**
	 * 确定 / 取消 两个按钮的对话框 (dialog_standard)
	 */
	@SuppressLint("InflateParams")
	public static void createDialog(Activity activity, String title, String message, int sureText, int cancelText,
			String sureColor, String cancelColor, final OnResponseListener listener) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_standard, null);
		final Dialog dialog = new Dialog(activity, R.style.my_dialog);
		dialog.setContentView(view);
		((TextView) view.findViewById(R.id.dialog_standard_title)).setText(title);
		((TextView) view.findViewById(R.id.dialog_content)).setText(message);
		TextView sure = (TextView) view.findViewById(R.id.dialog_standard_sure);
		sure.setText(sureText);
		// Color.parseColor throws IllegalArgumentException for malformed colour text, before
		// show() is reached, so no dialog appears then.
		sure.setTextColor(Color.parseColor(sureColor));
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onSure();
			}
		});
		TextView cancel = (TextView) view.findViewById(R.id.dialog_standard_cancel);
		cancel.setText(cancelText);
		cancel.setTextColor(Color.parseColor(cancelColor));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onCancel();
			}
		});
		dialog.show();
	}

	/**
	 * 只有确定按钮的提示, 确定后回调
	 */
	public static void createHint(Activity activity, String title, String message, int sureText,
			final OnResponseSureListener listener) {
		// Passing null keeps the layout's own colour for the sure button.
		final Dialog dialog = showHint(activity, title, message, sureText, null);
		// The listener is attached after showHint has already shown the dialog, but within the
		// same main-thread call, so no click can be handled in between.
		dialog.findViewById(R.id.dialog_hint_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onSure();
			}
		});
	}

	/**
	 * 只有确定按钮的提示, 确定后关闭
	 */
	public static void createHint(Activity activity, String title, String message, int sureText, String sureColor) {
		// In this variant the sure button only closes the dialog.
		final Dialog dialog = showHint(activity, title, message, sureText, sureColor);
		dialog.findViewById(R.id.dialog_hint_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 确定 / 取消 两个按钮的提示
	 */
	public static void createHint(Activity activity, String title, String message, int sureText, int cancelText,
			String sureColor, String cancelColor, final OnResponseListener listener) {
		final Dialog dialog = showHint(activity, title, message, sureText, sureColor);
		dialog.findViewById(R.id.dialog_hint_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onSure();
			}
		});
		// Only this variant makes the close view visible and gives it a listener; the one-button
		// hints leave it as the layout defines it.
		TextView cancel = (TextView) dialog.findViewById(R.id.dialog_hint_close);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(cancelText);
		cancel.setTextColor(Color.parseColor(cancelColor));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onCancel();
			}
		});
	}

	@SuppressLint("InflateParams")
	private static Dialog showHint(Activity activity, String title, String message, int sureText, String sureColor) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_hint, null);
		Dialog dialog = new Dialog(activity, R.style.my_dialog);
		dialog.setContentView(view);
		((TextView) view.findViewById(R.id.dialog_hint)).setText(title);
		((TextView) view.findViewById(R.id.dialog_hint_extra)).setText(message);
		TextView sure = (TextView) view.findViewById(R.id.dialog_hint_sure);
		sure.setText(sureText);
		// A null colour means the layout's colour is kept.
		if (sureColor != null) {
			sure.setTextColor(Color.parseColor(sureColor));
		}
		dialog.show();
		return dialog;
	}
}
