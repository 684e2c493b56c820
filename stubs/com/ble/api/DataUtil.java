// Stand-in for the BLE module SDK's hex helper, a small working replacement: hex text to bytes and
// back. Bytes are written as two upper-case digits separated by single spaces ("82 02 00 80 FB");
// reading skips spaces, takes either case and pairs the digits from the left (an odd last digit is
// one byte on its own).
package com.ble.api;

public class DataUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] hexToByteArray(String hex) {
		String digits = hex.replaceAll("\\s", "");
		byte[] bytes = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < bytes.length; i++) {
			int end = Math.min(2 * i + 2, digits.length());
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, end), 16);
		}
		return bytes;
	}

	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}
}
