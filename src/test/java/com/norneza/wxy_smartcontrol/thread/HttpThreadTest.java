/*
 * Runs the HTTP request thread directly on the test thread and checks the message it posts. what
 * echoes the request code. arg1 is the request code on success, 0 on a refusal and -1 when nothing
 * answers. obj carries the data object, the server's message text or array, or a failure text.
 */
package com.norneza.wxy_smartcontrol.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpThreadTest extends AppTest {

	/** Runs one request on this thread and returns the message the handler got. */
	private static Message request(int what, String path, Map<String, String> form) {
		// A one-slot array, because the anonymous handler can only write through an effectively
		// final local.
		Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain takes a copy, since the looper recycles the original once
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		// run() rather than start(), so the request has finished and posted before idle() delivers
		// the message.
		new HttpThread(RuntimeEnvironment.getApplication(), handler, what, form, path).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(what, got[0].what);
		return got[0];
	}

	@Test
	public void successGivesWhatAndTheDataObject() {
		server.addAccount(phone, Utils.MD5(PASSWORD));
		Message msg = request(3, "/user/login", Map.of("phone", phone, "passWord", Utils.MD5(PASSWORD)));
		assertEquals(3, msg.arg1);
		assertFalse(((JSONObject) msg.obj).optString("token").isEmpty());
	}

	@Test
	public void refusalGivesZeroWithTheMessageOrTheDataArray() throws Exception {
		server.addAccount(phone, Utils.MD5(PASSWORD));
		Message msg = request(3, "/user/login", Map.of("phone", phone, "passWord", Utils.MD5("wrong1")));
		assertEquals(0, msg.arg1);
		assertEquals("密码错误", msg.obj);
		// With an invalid token, the control request's refusal comes back as a JSON array whose
		// first entry holds the message, not as a plain string.
		msg = request(32, "/car/control", Map.of("appId", "0", "token", "none"));
		assertEquals(0, msg.arg1);
		assertEquals("登录已失效,请重新登录", ((JSONArray) msg.obj).getJSONObject(0).getString("message"));
	}

	@Test
	public void noAnswerGivesMinusOneAndNetworkFailure() throws IOException {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the request below cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("wxy.server", "http://127.0.0.1:" + port);
		Message msg = request(17, "/device/list", Map.of("appId", "0"));
		assertEquals(-1, msg.arg1);
		assertEquals("网络连接失败", msg.obj);
	}
}
