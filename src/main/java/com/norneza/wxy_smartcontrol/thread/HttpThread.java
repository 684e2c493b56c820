package com.norneza.wxy_smartcontrol.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norneza.wxy_smartcontrol.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向服务器发出请求: posts the map as a form to the server setting (system property wxy.server)
 * plus the path, and answers the handler with message what:
 * success (code 0) gives arg1 = what and obj = the data JSONObject (empty when there is none);
 * a refusal gives arg1 = 0 and obj = data when it is a JSONArray, else the message text;
 * no answer or a broken answer gives arg1 = -1 and a text.
 */
public class HttpThread implements Runnable {

	private static final String TAG = "HttpThread";
	/**
	 * Applies to connecting and to each read separately. A slow answer can therefore take longer
	 * than 10 s in total.
	 */
	private static final int TIMEOUT = 10000;

	protected Context mContext;
	protected Handler mHandler;
	protected int mWhat;
	protected Map<String, String> mParams;
	protected String mPath;

	public HttpThread(Context context, Handler handler, int what,
			Map<String, String> params, String path) {
		mContext = context;
		mHandler = handler;
		mWhat = what;
		mParams = params;
		mPath = path;
	}

	@Override
	public void run() {
		// what is always mWhat, and exactly one message is sent per run. Success means arg1 ==
		// what, so a what of 0 or -1 could not be told apart from a refusal or a failure.
		Message msg = mHandler.obtainMessage(mWhat);
		try {
			answer(msg, post());
		} catch (IOException e) {
			Logger.e(TAG, mPath + " >>> " + e);
			msg.arg1 = -1;
			msg.obj = "网络连接失败";
		} catch (Exception e) {
			Logger.e(TAG, mPath + " >>> " + e);
			msg.arg1 = -1;
			msg.obj = "服务器数据异常";
		}
		msg.sendToTarget();
	}

	/**
	 * Fills arg1 and obj from the answer's body; a body that is not an answer throws.
	 */
	protected void answer(Message msg, String body) throws Exception {
		JSONObject answer = new JSONObject(body);
		Object data = answer.opt("data");
		// getInt throws when the answer has no code
		if (answer.getInt("code") == 0) {
			msg.arg1 = mWhat;
			// Missing data or non-object data becomes an empty object, so success handlers never
			// get null.
			msg.obj = data instanceof JSONObject ? data : new JSONObject();
		} else {
			msg.arg1 = 0;
			msg.obj = data instanceof JSONArray ? data : answer.optString("message");
		}
	}

	/**
	 * Posts the map as application/x-www-form-urlencoded (UTF-8) and returns the answer's body.
	 * Null values (e.g. no appId before login) are left out.
	 */
	protected String post() throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			// '&' goes only between pairs. For example a=1 and b="x y" give a=1&b=x+y, and the
			// pair order follows the map's iteration order.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		// After URL encoding the form is ASCII, so this byte count equals its length and becomes
		// the Content-Length.
		byte[] body = form.toString().getBytes("UTF-8");

		// Without the system property, requests go to the built-in local default address.
		String server = System.getProperty("wxy.server", "http://127.0.0.1:8080");
		HttpURLConnection conn = (HttpURLConnection) new URL(server + mPath).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The bytes written next must match this length exactly, or the write or the request
			// fails.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				answer.write(buffer, 0, len);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} finally {
			// Runs on success and on any exception, so the connection is always released.
			conn.disconnect();
		}
	}
}
