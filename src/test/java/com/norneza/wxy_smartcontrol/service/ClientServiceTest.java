/*
 * Drives the client service's terminal and push handling and checks which polls its handler
 * queues. Setting a terminal id starts both polls, and a zero id clears the id again. Changing to
 * another terminal while Main is open queues a message on Main's handler, resets the repeat count
 * and later sends a status request carrying the new id. Push broadcasts are replayed through
 * pollsAfterPush, which empties the handler's pending 22 and 23 messages first so only those
 * queued by the broadcast are counted.
 */
package com.norneza.wxy_smartcontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.ui.MainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ClientServiceTest extends AppTest {

	private static JSONObject terminal(int id) {
		try {
			// put returns the same object, so the JSON holds only terminalId; the checked
			// JSONException becomes an AssertionError so callers need no throws clause.
			return new JSONObject().put("terminalId", id);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The polls (22 status, 23 line state) pending after the push message reaches the service. */
	private String pollsAfterPush(String message) {
		Handler handler = service.getServiceHandler();
		handler.removeMessages(22);
		handler.removeMessages(23);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ClientService.MESSAGE_RECEIVED_ACTION).putExtra(ClientService.KEY_MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
		// Yields "22", "23", "2223" or "", so a single string comparison checks both polls at
		// once.
		return (handler.hasMessages(22) ? "22" : "") + (handler.hasMessages(23) ? "23" : "");
	}

	private String statusTerminal() {
		Map<String, String> request = server.lastRequest("/car/status");
		// null until a status request has reached the test server, which the polling loop below
		// treats as not yet matching.
		return request == null ? null : request.get("terminalId");
	}

	@Test
	public void firstTerminalStartsBothPollsAndZeroClearsIt() {
		Handler handler = service.getServiceHandler();
		assertFalse(handler.hasMessages(22) || handler.hasMessages(23));
		service.setTerminalId(terminal(5));
		assertTrue(handler.hasMessages(22) && handler.hasMessages(23));
		assertEquals("5", service.getTerminalId());
		service.setTerminalId(terminal(0));
		assertNull(service.getTerminalId());
	}

	@Test
	public void otherTerminalTellsMainAndRestartsPolls() throws InterruptedException {
		login();
		service.setTerminalId(terminal(bindDevice()));
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		idle(2500);
		service.setRepeatTimes();
		int other = server.addDevice("87" + phone, phone);
		service.setTerminalId(terminal(other));
		assertTrue(main.getHandler().hasMessages(33));
		// The repeat count is back at zero as soon as the terminal changes.
		assertEquals(0, service.getRepeatTimes());
		// Main's own reload would poll too: leave it out; the restarted poll goes out 2 s later
		main.getHandler().removeMessages(33);
		// idle(2000) lets the restarted poll's delay run out, but the request itself goes over the
		// network on another thread, hence the real-time wait of up to 5 s.
		idle(2000);
		long end = System.currentTimeMillis() + 5000;
		while (!String.valueOf(other).equals(statusTerminal()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(other), statusTerminal());
		controller.pause().stop().destroy();
	}

	@Test
	public void pushTypesOneFourAndFiveScheduleTheirPolls() {
		assertEquals("22", pollsAfterPush("{\"type\":1}"));
		assertEquals("23", pollsAfterPush("{\"type\":4}"));
		assertEquals("23", pollsAfterPush("{\"type\":5}"));
		assertEquals("", pollsAfterPush("{\"type\":2}"));
		// Type 2 queues nothing, and "type 1" is not JSON, so neither leaves a poll pending.
		assertEquals("", pollsAfterPush("type 1"));
	}
}
