/*
 * Wraps fastjson object and array accessors so that null input gives a fixed result instead of an
 * exception. A null object or key returns null from the string and object getters and -1 from the
 * numeric ones. Callers cannot tell that -1 apart from a stored -1. String2JSONObject returns null
 * for empty text and for text whose parse fails.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class JSONTrackUtil {
	public static String getStringValue(JSONObject jsonObject,String key){
		if (jsonObject==null||key==null) {
			return null;
		}
		return jsonObject.getString(key);
	}
	
	public static JSONObject String2JSONObject(String jsonString){
		if(TextUtils.isEmpty(jsonString)){
			return null;
		}else {
			JSONObject jsonObject = null;
			try {
				// A JSONException from parsing is caught and logged, leaving jsonObject null.
				jsonObject = JSONObject.parseObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	
	public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
		if (jsonObject == null || key == null) {
			return null;
		}
		return jsonObject.getJSONArray(key);
	}
	/**
	 * Only a null array is handled; i must still be a valid index into the array.
	 */
	public static JSONObject getJSONObject(JSONArray jsonArray,int i){
		if (jsonArray==null) {
			return null;
		}
		return jsonArray.getJSONObject(i);
	}
	
	/**
	 * For a key that is absent from a non-null object, fastjson returns 0 rather than the -1 used
	 * for null input.
	 */
	public static int getIntValue(JSONObject jsonObject,String key){
		if(jsonObject==null||key==null){
			return -1;
		}
		return jsonObject.getIntValue(key);
	}
	
	public static long getLongValue(JSONObject jsonObject,String key){
		if(jsonObject==null||key==null){
			return -1;
		}
		return jsonObject.getLongValue(key);
	}
	
	public static double getDoubleValue(JSONObject jsonObject,String key){
		if(jsonObject==null||key==null){
			return -1;
		}
		return jsonObject.getDoubleValue(key);
	}
}
