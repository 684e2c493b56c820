/*
 * Touch events build an ordered list of visited point indices, and onDraw paints lines between
 * them, a live segment to the finger, and circles coloured by whether they were visited. Lines and
 * visited circles turn red after a failed check. Positions and radius are recomputed from the
 * current size on every use, so nothing goes stale after a resize. A new touch, or the delayed
 * runnable posted by clearDrawlineState, resets the list, the red state and the finger position.
 */
package com.norneza.wxy_smartcontrol.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的九个点和连线: 点按 3x3 排列在本视图的宽高上, 编号 1..9 (从左到右, 从上到下)。
 * 手指经过的点按顺序组成密码; 抬起时校验模式与密码比较, 编辑模式把密码交给回调。
 */
public class GestureDrawline extends View {

	public interface GestureCallBack {
		/**
		 * 编辑模式下一次绘制完成
		 */
		void onGestureCodeInput(String inputCode);

		/**
		 * 校验成功
		 */
		void checkedSuccess();

		/**
		 * 校验失败
		 */
		void checkedFail();
	}

	private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");
	private static final int COLOR_SELECTED = Color.parseColor("#2E9E44");
	private static final int COLOR_WRONG = Color.parseColor("#E53935");

	private boolean isVerify;
	private String passWord;
	private GestureCallBack callBack;
	// 已经连上的点 (0..8), 按连接顺序
	private List<Integer> lineList = new ArrayList<Integer>();
	// 手指当前位置, -1 表示没有在绘制
	private float moveX = -1;
	private float moveY = -1;
	private boolean isWrong = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearState();
		}
	};

	public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
		super(context);
		this.isVerify = isVerify;
		this.passWord = passWord;
		this.callBack = callBack;
	}

	private int viewWidth() {
		// Before the first layout getWidth() is 0, so the measured size is used instead.
		return getWidth() > 0 ? getWidth() : getMeasuredWidth();
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : getMeasuredHeight();
	}

	private float centerX(int index) {
		// Column is index % 3 and row is index / 3; e.g. index 5 in a 900 x 900 view is column 2
		// and row 1, centre (750, 450).
		return (index % 3 + 0.5f) * viewWidth() / 3f;
	}

	private float centerY(int index) {
		return (index / 3 + 0.5f) * viewHeight() / 3f;
	}

	private float radius() {
		// 30% of a cell's shorter side; a 900 x 900 view gives 300 * 0.3 = 90.
		return Math.min(viewWidth(), viewHeight()) / 3f * 0.3f;
	}

	/**
	 * 手指所在的点, 不在任何点上时为 -1
	 */
	private int pointAt(float x, float y) {
		// The radius is under half the smaller cell side, so circles never overlap, and at most
		// one point can match the touch.
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius() * radius()) {
				return i;
			}
		}
		return -1;
	}

	private void addPoint(float x, float y) {
		int index = pointAt(x, y);
		// A point joins only once, so passing back over it adds nothing; the code thus has at most
		// 9 distinct digits.
		if (index >= 0 && !lineList.contains(index)) {
			lineList.add(index);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch cancels any pending delayed clear, so it cannot wipe the new gesture
			// midway.
			removeCallbacks(clearRunnable);
			clearState();
			addPoint(x, y);
			moveX = x;
			moveY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			addPoint(x, y);
			moveX = x;
			moveY = y;
			break;
		case MotionEvent.ACTION_UP:
			// Setting -1 stops the trailing line to the finger in onDraw.
			moveX = -1;
			moveY = -1;
			// A touch that never hit a point reports nothing.
			if (!lineList.isEmpty()) {
				StringBuilder code = new StringBuilder();
				for (int index : lineList) {
					// Indices 0..8 become digits 1..9; e.g. the top row left to right and then the
					// centre gives "1235".
					code.append(index + 1);
				}
				if (isVerify) {
					if (code.toString().equals(passWord)) {
						callBack.checkedSuccess();
					} else {
						isWrong = true;
						callBack.checkedFail();
					}
				} else {
					callBack.onGestureCodeInput(code.toString());
				}
			}
			break;
		}
		invalidate();
		// Returning true keeps this view receiving the MOVE and UP events of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineColor = isWrong ? COLOR_WRONG : COLOR_SELECTED;
		// The line width follows the radius, e.g. 90 / 4 = 22.5 px.
		paint.setStrokeWidth(radius() / 4f);
		paint.setColor(lineColor);
		// Lines join consecutive points in the order they were visited.
		for (int i = 1; i < lineList.size(); i++) {
			int from = lineList.get(i - 1);
			int to = lineList.get(i);
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
		}
		if (!lineList.isEmpty() && moveX >= 0) {
			int last = lineList.get(lineList.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), moveX, moveY, paint);
		}
		// The circles are painted after the lines, so they cover the line ends.
		for (int i = 0; i < 9; i++) {
			paint.setColor(lineList.contains(i) ? lineColor : COLOR_NORMAL);
			canvas.drawCircle(centerX(i), centerY(i), radius(), paint);
		}
	}

	private void clearState() {
		lineList.clear();
		isWrong = false;
		moveX = -1;
		moveY = -1;
		invalidate();
	}

	/**
	 * 延时清除已绘制的点和连线 (错误颜色保留到清除为止)
	 */
	public void clearDrawlineState(long delayTime) {
		// Removing the runnable first means repeated calls keep only the latest delay.
		removeCallbacks(clearRunnable);
		postDelayed(clearRunnable, delayTime);
	}
}
