/*
 * Draws its text one character at a time instead of using the normal rendering, wrapping whenever
 * a character no longer fits the width inside the padding and stopping after two lines. Near the
 * end of the second line, characters are drawn as dots when the rest of the text cannot fit. The
 * text is read again on every draw, but size, color and padding are copied only once, in the
 * constructor.
 */
package com.norneza.wxy_smartcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView 的自定义类 较长文字显示省略号
 */
public class XRTextView extends TextView {

	private Paint paint = new Paint();// 画笔
	private String text;// 要画的文字
	private float textSize;// 字体大小
	private int textColor;// 字体颜色
	private float paddingLeft, paddingRight;// 左右内边距
	private float textShowWidth;// 在行内可以显示文字的宽度

	public XRTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = this.getText().toString();
		textSize = this.getTextSize();
		textColor = this.getTextColors().getDefaultColor();
		paddingLeft = this.getPaddingLeft();
		paddingRight = this.getPaddingRight();
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int line = 0;// 行号
		textShowWidth = getMeasuredWidth() - paddingLeft - paddingRight;
		text = this.getText().toString();
		float textWidth = 0;
		if (text != null) {

			char[] textCharArray = text.toCharArray();

			for (int i = 0; i < textCharArray.length; i++) {
				float charWidth = paint.measureText(textCharArray, i, 1);// 每一个文字的宽度
				if (textCharArray[i] == '\n') {
					line++;
					textWidth = 0;
					continue;
				}
				// With 300 px usable and 20 px characters, a character at 290 px has only 10 px
				// left, so it moves to the next line.
				if (textShowWidth - textWidth < charWidth) {// 一行中宽度不够时
					line++;

					textWidth = 0;
				}
				// 第二行剩余宽度不足三个文字且余下的文字放不下时改为省略号
				if (line > 0
						&& textShowWidth - textWidth < (charWidth * 3)
						&& (text.indexOf('\n', i) >= 0
						|| paint.measureText(textCharArray, i, textCharArray.length - i) > textShowWidth - textWidth)) {
					// With a 300 px width and 20 px characters on the second line, the slots at
					// 250 and 270 px have less than 60 px left and become dots; the character at
					// 290 then wraps to a third line and drawing stops.
					textCharArray[i] = '.';
				}
				if (line > 1) { // 超过两行时停止绘制
					break;
				}
				canvas.drawText(textCharArray, i, 1,
						paddingLeft + textWidth, textSize * (line + 1), paint);
				textWidth = textWidth + charWidth;
				
			}
			// For a text size of 40, one line gives a height of 50 and two lines give 90.
			setHeight((Math.min(line, 1) + 1) * (int) textSize+10);

		}
	}
}
