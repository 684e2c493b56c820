/*
 * Measures and clears cached files. getCacheSize sums file lengths through the folder tree and
 * prints the total with one decimal in KB, MB or GB. cleanInternalCache deletes everything under
 * the app's internal cache directory, depth first, but keeps the directory itself.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小统计与清除
 */
public class DataCleanManager {

	// 缓存大小,如 12.5KB;空目录为 0.0KB
	public static String getCacheSize(File file) {
		// For example, 1,572,864 bytes gives 1536 KB, which passes 1024 once and prints as 1.5MB.
		double size = getFolderSize(file) / 1024.0;
		String unit = "KB";
		if (size >= 1024) {
			size = size / 1024;
			unit = "MB";
		}
		if (size >= 1024) {
			size = size / 1024;
			unit = "GB";
		}
		// HALF_UP on the double's exact value; toPlainString keeps scientific notation out of the
		// text.
		return new BigDecimal(size).setScale(1, RoundingMode.HALF_UP).toPlainString() + unit;
	}

	// 清空应用内部缓存目录(保留目录本身)
	public static void cleanInternalCache(Context context) {
		// listFiles returns null when the directory cannot be read, and nothing is deleted in that
		// case.
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File item : files) {
				delete(item);
			}
		}
	}

	private static long getFolderSize(File file) {
		// A plain file or a missing path counts its length; length() returns 0 for a path that
		// does not exist.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File item : files) {
				size += getFolderSize(item);
			}
		}
		return size;
	}

	/**
	 * Contents are removed before the directory itself, because File.delete does not remove a
	 * directory that is not empty. Failed deletions are ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File item : files) {
				delete(item);
			}
		}
		file.delete();
	}
}
