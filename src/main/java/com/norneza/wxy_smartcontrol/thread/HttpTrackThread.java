package com.norneza.wxy_smartcontrol.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * HttpThread with fastjson: on success obj is a com.alibaba.fastjson.JSONObject (the track
 * screen reads it with JSONTrackUtil); refusals and failures are answered as HttpThread does.
 */
public class HttpTrackThread extends HttpThread {

	public HttpTrackThread(Context context, Handler handler, int what,
			Map<String, String> params, String path) {
		super(context, handler, what, params, path);
	}

	@Override
	protected void answer(Message msg, String body) throws Exception {
		JSONObject answer = JSON.parseObject(body);
		// The checks below test fastjson's JSONObject and JSONArray, not org.json's. Handlers of
		// this thread must cast obj to the fastjson types.
		Object data = answer.get("data");
		// unboxing throws when the answer has no code, as HttpThread's getInt does
		int code = answer.getInteger("code");
		// A code other than 0 is a refusal: arg1 is 0, and obj is the data array or the message
		// text.
		if (code == 0) {
			msg.arg1 = mWhat;
			msg.obj = data instanceof JSONObject ? data : new JSONObject();
		} else {
			msg.arg1 = 0;
			msg.obj = data instanceof JSONArray ? data : answer.getString("message");
		}
	}
}
