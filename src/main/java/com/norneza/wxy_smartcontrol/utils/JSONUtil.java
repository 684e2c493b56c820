package com.norneza.wxy_smartcontrol.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json twin of JSONTrackUtil: a null object or key gives null (objects, texts) or -1
 * (numbers); a missing key gives null for texts and objects and 0 for numbers, never an exception.
 */
public class JSONUtil {

	public static String getStringValue(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return null;
		}
		// A missing key or a JSON null gives null, as fastjson's getString does.
		if (jsonObject.isNull(key)) {
			return null;
		}
		return jsonObject.optString(key);
	}

	public static int getIntValue(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return -1;
		}
		// Missing or non-numeric gives 0, and a numeric string such as "12" reads as 12. A 0
		// cannot be told apart from a missing key.
		return jsonObject.optInt(key);
	}

	public static double getDoubleValue(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return -1;
		}
		// Default 0 rather than optDouble's NaN, so a missing value reads as 0.
		return jsonObject.optDouble(key, 0);
	}

	public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return null;
		}
		return jsonObject.optJSONArray(key);
	}

	public static JSONObject getJSONObject(JSONArray jsonArray, int i) {
		if (jsonArray == null) {
			return null;
		}
		// An out-of-range index or a non-object element gives null.
		return jsonArray.optJSONObject(i);
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return null;
		}
		return jsonObject.optJSONObject(key);
	}
}
