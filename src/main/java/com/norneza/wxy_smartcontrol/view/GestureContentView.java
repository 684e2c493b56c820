/*
 * Hosts one GestureDrawline and sizes it. The width comes from the parent's spec and the height is
 * resolved against that width, so the view is square unless the parent limits the height; the
 * child then fills it exactly. setParentView adds the container to a layout, and
 * clearDrawlineState passes straight to the child.
 */
package com.norneza.wxy_smartcontrol.view;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 手势密码容器: 装着一个铺满自身的 GestureDrawline, 宽度取父布局的宽, 高度尽量与宽相等
 */
public class GestureContentView extends ViewGroup {

	private GestureDrawline gestureDrawline;

	/**
	 * @param isVerify 是否为校验模式
	 * @param passWord 校验模式下要比较的密码
	 */
	public GestureContentView(Context context, boolean isVerify, String passWord,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		gestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
		addView(gestureDrawline);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// e.g. width 900 with AT_MOST 700 gives height 700, with AT_MOST 1200 or UNSPECIFIED it
		// gives 900, and with EXACTLY 1600 it gives 1600.
		int height = resolveSize(width, heightMeasureSpec);
		setMeasuredDimension(width, height);
		gestureDrawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child's coordinates are relative to this view, hence the size from r - l and b - t.
		gestureDrawline.layout(0, 0, r - l, b - t);
	}

	/**
	 * 把手势密码放进指定的布局
	 */
	public void setParentView(ViewGroup parent) {
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void clearDrawlineState(long delayTime) {
		gestureDrawline.clearDrawlineState(delayTime);
	}
}
