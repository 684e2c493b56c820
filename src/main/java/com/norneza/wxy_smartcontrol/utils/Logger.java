/*
 * Forwards error, info and warning messages to Android's Log under the caller's tag, but only when
 * the build's DEBUG flag is set, so release builds print nothing.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.util.Log;

import com.norneza.wxy_smartcontrol.BuildConfig;

/**
 * 日志工具,只在调试版本输出
 */
public class Logger {

	public static void e(String tag, String text) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, text);
		}
	}

	public static void i(String tag, String text) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, text);
		}
	}

	public static void w(String tag, String text) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, text);
		}
	}
}
