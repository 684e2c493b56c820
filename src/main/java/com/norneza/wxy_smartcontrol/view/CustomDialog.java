/*
 * Builds a Dialog from a fixed layout. The Builder collects a title resource, a positive button's
 * text resource and listener, and an optional content view; create() then inflates the layout,
 * fills it and wires the button. The dialog is returned unshown, and the button does not dismiss
 * it: the listener receives the dialog and BUTTON_POSITIVE and decides what happens.
 */
package com.norneza.wxy_smartcontrol.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

/**
 * 带标题、内容视图和一个按钮的对话框 (dialog_normal_layout)
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private int title;
		private int positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		@SuppressLint("InflateParams")
		public CustomDialog create() {
			// The style resource is applied as the dialog's theme.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated without a parent; setContentView then hands the view to the dialog's
			// window, which sizes it.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_layout, null);
			dialog.setContentView(layout);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			positiveButton.setText(positiveButtonText);
			// The click is forwarded with the dialog itself, so the listener can dismiss it or
			// read its views.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			// Without a content view, the content area stays as the layout defines it.
			if (contentView != null) {
				LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
				// The added view fills the content area's width and keeps its own height.
				content.addView(contentView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			return dialog;
		}
	}
}
