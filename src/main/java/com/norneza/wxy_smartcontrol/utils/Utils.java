/*
 * Static helpers for network state, device and app identity, MD5 hex digests, and conversion
 * between epoch milliseconds and one shared text time format in the device's default locale and
 * time zone.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	// 行车记录和轨迹界面收发的时间格式
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 网络是否已连接
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When no network is active the manager returns null, which counts as not connected.
		return info != null && info.isConnected();
	}

	// 密码的MD5,小写十六进制
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255 so each byte prints as
				// exactly two digits, e.g. byte -1 becomes "ff"; the 16-byte digest always gives
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// The Java platform requires both MD5 and UTF-8 to exist, so this is not reached on a
			// standard runtime.
			throw new IllegalStateException(e);
		}
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getIMEI(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, an empty name is returned instead of an exception.
			return "";
		}
	}

	public static String getStringTime(long time) {
		// Each call builds its own SimpleDateFormat, so calls from different threads share no
		// formatter state.
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(time));
	}

	// 无法解析的时间(包括null)返回0,轨迹界面把0当作空点
	public static long getLongTime(String time) {
		try {
			// parse reads from the start of the text and uses the default time zone, so the result
			// matches what getStringTime wrote on the same device.
			return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
