/*
 * Opens a dialog of number pickers seeded from the text view's current content, falling back to
 * now when that text does not parse in the chosen format. Changing the year or month resizes the
 * day range to that month's length. Confirm builds a Calendar from the pickers and writes it back
 * in the same format. The time pickers are optional, so a single code path serves both the
 * date-only and the date-time layouts.
 */
package com.norneza.wxy_smartcontrol.datapicker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期 / 日期时间选择对话框: 从文本框现有的时间开始 (不是时间时从现在开始), 确定后把选中的时间写回文本框
 */
public class DatePicker {

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * The same pattern is used to parse the existing text and to format the result, so the text
	 * view keeps one format from one edit to the next.
	 */
	private static final String ALL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Context mContext;

	public DatePicker(Context context) {
		this.mContext = context;
	}

	/**
	 * 选择日期, 写入 yyyy-MM-dd
	 */
	public void selectDateDialog(TextView textView) {
		showDialog(textView, R.layout.dialog_picker_date, DATE_FORMAT);
	}

	/**
	 * 选择日期和时间, 写入 yyyy-MM-dd HH:mm:ss
	 */
	public void selectAllDateDialog(TextView textView) {
		showDialog(textView, R.layout.dialog_picker_date2, ALL_DATE_FORMAT);
	}

	@SuppressLint("InflateParams")
	private void showDialog(final TextView textView, int layoutId, final String format) {
		final Calendar calendar = Calendar.getInstance();
		try {
			// On ParseException the calendar keeps the current time it was created with. Text
			// longer than the pattern, such as a date followed by a time under DATE_FORMAT, still
			// parses from its start.
			calendar.setTime(new SimpleDateFormat(format, Locale.CHINA).parse(textView.getText().toString()));
		} catch (ParseException e) {
			// 文本框里不是时间, 从现在开始
		}
		View view = LayoutInflater.from(mContext).inflate(layoutId, null);
		final Dialog dialog = new Dialog(mContext, R.style.my_dialog);
		dialog.setContentView(view);

		// Years are limited to 1970–2100. A parsed year outside that range is handed to setValue,
		// which clamps it to the range.
		final NumberPicker year = initPicker(view, R.id.year, 1970, 2100, calendar.get(Calendar.YEAR));
		final NumberPicker month = initPicker(view, R.id.month, 1, 12, calendar.get(Calendar.MONTH) + 1);
		// The initial day range is the length of the seeded month, so a month of 30 days gives
		// 1–30.
		final NumberPicker day = initPicker(view, R.id.day, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// 年或月变化时, 日的范围跟着当月天数变
		NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Calendar c = Calendar.getInstance();
				// clear() and day 1 keep any carried-over day, such as 31, from rolling the month
				// forward before its length is read. For example, month 2 of a leap year gives a
				// maximum of 29.
				c.clear();
				c.set(year.getValue(), month.getValue() - 1, 1);
				// setMaxValue also lowers the day picker's value when it is above the new maximum,
				// so 31 becomes 30 after switching to a 30-day month.
				day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		year.setOnValueChangedListener(dayRange);
		month.setOnValueChangedListener(dayRange);
		// In the date-only layout these lookups return null.
		final NumberPicker hour = initPicker(view, R.id.hour, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
		final NumberPicker minute = initPicker(view, R.id.minute, 0, 59, calendar.get(Calendar.MINUTE));
		final NumberPicker second = initPicker(view, R.id.second, 0, 59, calendar.get(Calendar.SECOND));

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.clear();
				// NumberPicker months are 1–12, while Calendar months start at 0, hence the minus
				// one.
				c.set(year.getValue(), month.getValue() - 1, day.getValue());
				// Only hour is checked, so a layout with an hour picker must also have minute and
				// second pickers. Without hour, the time stays 00:00:00 from clear(), and
				// DATE_FORMAT does not show it.
				if (hour != null) {
					c.set(Calendar.HOUR_OF_DAY, hour.getValue());
					c.set(Calendar.MINUTE, minute.getValue());
					c.set(Calendar.SECOND, second.getValue());
				}
				textView.setText(new SimpleDateFormat(format, Locale.CHINA).format(c.getTime()));
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 设置选择器的范围和初值; 布局里没有这个选择器时返回 null
	 */
	private NumberPicker initPicker(View view, int id, int min, int max, int value) {
		// findViewById returns null when the layout lacks this id, and the setup is then skipped.
		NumberPicker picker = (NumberPicker) view.findViewById(id);
		if (picker != null) {
			picker.setMinValue(min);
			picker.setMaxValue(max);
			picker.setValue(value);
		}
		return picker;
	}
}
