/*
 * Drives the app's push receiver with broadcasts that carry the push library's action and extra
 * names, and checks what follows. A custom message makes a backgrounded main screen ask the server
 * for car status with the bound terminal id. An opened notification starts the welcome screen,
 * does nothing while a screen is in front, or brings back a stopped screen. Only the
 * logged-in-elsewhere alert is remembered, and it later sends the user to login. Message extras
 * are forwarded only when they are a non-empty JSON object.
 */
package com.norneza.wxy_smartcontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.ui.LoginActivity;
import com.norneza.wxy_smartcontrol.ui.MainActivity;
import com.norneza.wxy_smartcontrol.ui.PersonalCenterActivity;
import com.norneza.wxy_smartcontrol.ui.WelcomeActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
	private static final String MESSAGE = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	private static final String RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	private static final String OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	private static final String ALERT = "cn.jpush.android.ALERT";
	private static final String NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	private final Application app = RuntimeEnvironment.getApplication();


	/** The push service delivers an intent to the app's receiver. */
	private void push(String action, Bundle extras) {
		app.sendBroadcast(new Intent(action).putExtras(extras));
		// Idling the main looper runs the receiver, and whatever it posts, before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bundle notification(int id, String alert) {
		Bundle extras = new Bundle();
		extras.putInt(NOTIFICATION_ID, id);
		if (alert != null) {
			extras.putString(ALERT, alert);
		}
		return extras;
	}

	private int statusPolls() {
		// The server lives across tests, so its request log holds earlier tests' requests; callers
		// compare against a count taken earlier.
		return Collections.frequency(server.requestPaths(), "/car/status");
	}

	@Test
	public void customMessageMakesBackgroundAppPollCarStatus() throws Exception {
		login();
		int terminalId = bindDevice();
		service.setTerminalId(new JSONObject().put("terminalId", terminalId));
		// Created, then paused and stopped, so the app has a main screen but nothing in front.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		// Lets requests made while the screen was starting arrive first, so only the push raises
		// the count after the baseline.
		idle(3000);
		int polls = statusPolls();
		Bundle extras = new Bundle();
		extras.putString("cn.jpush.android.MESSAGE", "{\"type\":1}");
		push(MESSAGE, extras);
		// The request runs on other threads, so waitFor keeps idling until the count grows or 20 s
		// pass.
		waitFor(() -> statusPolls() > polls);
		assertEquals(String.valueOf(terminalId), server.lastRequest("/car/status").get("terminalId"));
		main.destroy();
	}

	@Test
	public void openedNotificationBringsBackgroundAppBack() {
		push(OPENED, notification(3, "车门未关"));
		// With no screen alive, the receiver starts the welcome screen.
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		push(OPENED, notification(3, "车门未关"));
		// While a screen is resumed, opening the notification starts nothing.
		assertNull(nextStarted());
		login.pause().stop();
		push(OPENED, notification(3, "车门未关"));
		Intent back = nextStarted();
		// Once that screen is stopped, it is brought back with exactly NEW_TASK and CLEAR_TOP set,
		// carrying the notification id as an extra.
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		assertEquals(3, back.getIntExtra(NOTIFICATION_ID, 0));
	}

	@Test
	public void loggedInElsewhereNotificationSendsUserToLogin() {
		ActivityController<PersonalCenterActivity> center = Robolectric.buildActivity(PersonalCenterActivity.class)
				.setup().pause().stop();
		push(RECEIVED, notification(5, "车门未关"));
		// Notification 5 has another alert and 6 has none; neither is remembered, so the id stays
		// 0.
		push(RECEIVED, notification(6, null));
		assertEquals(0, MyReceiver.notifactionId);
		push(RECEIVED, notification(7, "你的账户正在别的设备上进行登陆,请确认账户的安全性"));
		assertEquals(7, MyReceiver.notifactionId);
		// Restarting the stopped screen must start login with a cleared task and reset the
		// remembered id to 0.
		center.restart();
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(0, MyReceiver.notifactionId);
	}

	@Test
	public void customMessageExtrasForwardedOnlyWhenNonEmptyJsonObject() {
		// Only an object with a member is forwarded; an empty object, an array and plain text all
		// give no extras.
		assertEquals("{\"car\":1}", forwardedExtras("{\"car\":1}"));
		assertNull(forwardedExtras("{}"));
		assertNull(forwardedExtras("[1]"));
		assertNull(forwardedExtras("car"));
	}

	private String forwardedExtras(String extras) {
		// The receiver is called directly, and the app's last broadcast must be the forwarded
		// message.
		new MyReceiver().onReceive(app, new Intent(MESSAGE).putExtra("cn.jpush.android.MESSAGE", "{\"type\":2}")
				.putExtra("cn.jpush.android.EXTRA", extras));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent forwarded = sent.get(sent.size() - 1);
		assertEquals(ClientService.MESSAGE_RECEIVED_ACTION, forwarded.getAction());
		// The message text is passed on unchanged whatever the extras are.
		assertEquals("{\"type\":2}", forwarded.getStringExtra(ClientService.KEY_MESSAGE));
		return forwarded.getStringExtra(ClientService.KEY_EXTRAS);
	}
}
