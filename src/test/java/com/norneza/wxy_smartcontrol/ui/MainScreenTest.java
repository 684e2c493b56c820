/*
 * Checks Main against the test server in network mode. The car state reported through the status
 * and line-state polls should show up as door, engine, light, trunk, lock, voltage, online and GPS
 * views. The tests also cover remote commands reaching the car, the bottom bar opening four
 * screens, and the handling of a missing terminal id, refusals, network failure and wait timeouts.
 * Setup logs in and binds a device; each test sets car state with car() before or while Main is
 * open and waits for the views to follow. mark reads the drawable resource an ImageView was given,
 * and spoken counts speech log lines for a phrase.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void userWithCar() throws Exception {
		login();
		// The service gets the bound device's terminal id before Main opens, so the polls have a
		// car to ask about.
		service.setTerminalId(String.valueOf(bindDevice()));
	}

	/** Opens Main with the given switches on. */
	private MainActivity openMain(String... settings) {
		Application app = RuntimeEnvironment.getApplication();
		for (String key : settings) {
			// Each named preference is stored as true before Main is built, so it is already in
			// place when the screen starts.
			SharepreferenceUtil.setParam(app, key, true);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@After
	public void closeMain() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void car(String key, double value) {
		server.setCarState(imei(), key, value);
	}

	private static int mark(MainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static long spoken(String text) {
		// Counting log lines with an exact match shows whether a phrase was spoken, and how many
		// times.
		return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().filter(l -> l.msg.equals("speak: " + text)).count();
	}


	@Test
	public void mainShowsThePolledCarStateAndSpeaksAndVibratesOnChanges() {
		car("doorLeftFront", 1);
		car("engine", 1);
		car("smallLight", 1);
		car("trunk", 1);
		car("lock", 0);
		car("voltage", 12.3);
		MainActivity main = openMain("key_vibrator", "key_report");
		// The GPS mark turns green only after a poll answer has been applied, so the asserts below
		// run on polled state.
		waitFor(() -> mark(main, R.id.img_point_gps) == R.drawable.gps_green);
		assertEquals(R.drawable.img_point_green, mark(main, R.id.img_point_online));
		assertTrue(shown(main, R.id.img_left_front));
		assertTrue(!shown(main, R.id.img_right_front) && !shown(main, R.id.img_left_behind) && !shown(main, R.id.img_right_behind));
		assertNotNull(main.findViewById(R.id.img_fan).getAnimation());
		assertTrue(shown(main, R.id.img_light));
		assertTrue(!shown(main, R.id.image_trunk));
		assertEquals("已解锁", text(main, R.id.text_lock));
		assertEquals(R.drawable.img_lock_green, mark(main, R.id.img_lock_red));
		assertEquals("12.30V", text(main, R.id.text_voltage));
		assertEquals(R.drawable.img_bettery_green, mark(main, R.id.img_bettery));
		// Both the status poll and the line-state poll send the service's app id.
		assertEquals(service.getAppID(), server.lastRequest("/car/status").get("appId"));
		assertEquals(service.getAppID(), server.lastRequest("/device/linestatus").get("appId"));
		// Both the engine change and the open door are spoken exactly once, even though later
		// polls keep returning the same state.
		waitFor(() -> spoken("车辆点火") == 1);
		assertEquals(1, spoken("左前门打开"));
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 100, 250, 100, 250 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void remoteCommandsReachTheCarAndItsStateComesBack() {
		// With key_gesture_fire on, engine start goes through gesture verify further down.
		MainActivity main = openMain("key_gesture_fire");
		// With fire time 2 stored, the engine-start request later carries time "15".
		SharepreferenceUtil.setParam(main, "key_fire_time", 2);
		click(main, R.id.layout_unlock);
		assertEquals("车辆开锁指令已发送,请等待", toast());
		waitFor(() -> text(main, R.id.text_lock).equals("已解锁"));
		click(main, R.id.layout_trunk);
		waitFor(() -> !shown(main, R.id.image_trunk));
		click(main, R.id.layout_search);
		// Search changes no view, so the wait checks the command code sent to the server instead.
		waitFor(() -> "15".equals(server.lastRequest("/car/control").get("controlCmds")));
		click(main, R.id.layout_lock);
		waitFor(() -> text(main, R.id.text_lock).equals("已上锁"));

		click(main, R.id.img_car_fire);
		IntentForResult gesture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GestureVerifyActivity.class.getName(), gesture.intent.getComponent().getClassName());
		// Passing GESTURE_RESULT_CODE back counts as a passed gesture, without opening the verify
		// screen.
		shadowOf(main).receiveResult(gesture.intent, MainActivity.GESTURE_RESULT_CODE, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(screen(dialog.getWindow().getDecorView()).contains("请确认车辆为空挡或P档"));
		dialog.findViewById(R.id.dialog_standard_sure).performClick();
		waitFor(() -> "车辆点火!".equals(toast()));
		assertEquals("13", server.lastRequest("/car/control").get("controlCmds"));
		assertEquals("15", server.lastRequest("/car/control").get("time"));
		assertNotNull(main.findViewById(R.id.img_fan).getAnimation());
		click(main, R.id.img_car_fire);
		waitFor(() -> "车辆熄火!".equals(toast()));
		// After the stop command, the server's engine state is 0.
		assertEquals(0, server.carState(imei(), "engine"), 0);
	}

	@Test
	public void bottomBarOpensVehicleManagementLocationServiceAndPersonalCenter() {
		MainActivity main = openMain();
		int[] items = { R.id.layout_vehicle_management, R.id.layout_query_track, R.id.layout_service, R.id.layout_personal_center };
		Class<?>[] screens = { VehicleManageActivity.class, VehicleLocationActivity.class, ServiceActivity.class, PersonalCenterActivity.class };
		// Drops the intent Main started while opening, so that each nextStarted below matches the
		// item just clicked.
		nextStarted();
		for (int i = 0; i < items.length; i++) {
			click(main, R.id.img_arrow);
			Dialog bar = ShadowDialog.getLatestDialog();
			assertTrue(bar.isShowing());
			bar.findViewById(items[i]).performClick();
			// Each item closes the bar before its screen starts.
			assertTrue(!bar.isShowing());
			Intent started = nextStarted();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		click(main, R.id.img_arrow);
		Dialog bar = ShadowDialog.getLatestDialog();
		bar.findViewById(R.id.img_down_arrow).performClick();
		assertTrue(!bar.isShowing());
	}

	@Test
	public void withoutTerminalIdMainAsksToLogInAgain() {
		service.setTerminalId((String) null);
		openMain();
		clickInDialog(R.id.dialog_hint_sure);
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Login is opened with NEW_TASK and CLEAR_TASK, so Main and the rest of the back stack are
		// cleared.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
	}

	@Test
	public void offlineShowsDoorsShutCarLockedNoVoltageAndGpsOff() {
		car("doorLeftFront", 1);
		car("engine", 1);
		car("lock", 0);
		car("voltage", 12.3);
		MainActivity main = openMain();
		waitFor(() -> mark(main, R.id.img_point_gps) == R.drawable.gps_green);
		assertTrue(shown(main, R.id.img_left_front));
		// Status 2 makes the car offline. Main then shows the doors shut, the car locked, 0.00V
		// and red marks, even though the stored door, engine and voltage values are unchanged.
		car("status", 2);
		waitFor(() -> text(main, R.id.text_voltage).equals("0.00V"));
		assertEquals(R.drawable.img_point_red, mark(main, R.id.img_point_online));
		assertEquals(R.drawable.gps_red, mark(main, R.id.img_point_gps));
		assertTrue(!shown(main, R.id.img_left_front));
		assertEquals("已上锁", text(main, R.id.text_lock));
		assertEquals(R.drawable.img_bettery_red, mark(main, R.id.img_bettery));
	}

	@Test
	public void lowVoltageBelow11_4IsRedAndWarnedOnceAndGpsIsOffWithEngineOff() {
		// 11.0 is below the threshold. 11.2 still counts as low, while 11.4 shows green, so the
		// red state needs a value strictly under 11.4.
		car("voltage", 11.0);
		MainActivity main = openMain("key_report");
		waitFor(() -> text(main, R.id.text_voltage).equals("11.00V"));
		assertEquals(R.drawable.img_bettery_red, mark(main, R.id.img_bettery));
		waitFor(() -> mark(main, R.id.img_point_online) == R.drawable.img_point_green);
		// The car is online, but with the engine off the GPS mark stays red.
		assertEquals(R.drawable.gps_red, mark(main, R.id.img_point_gps));
		car("voltage", 11.2);
		waitFor(() -> text(main, R.id.text_voltage).equals("11.20V"));
		car("voltage", 11.4);
		waitFor(() -> text(main, R.id.text_voltage).equals("11.40V"));
		assertEquals(R.drawable.img_bettery_green, mark(main, R.id.img_bettery));
		car("doorLeftFront", 1);
		// The door change forces a new spoken report; by then the low-voltage warning has still
		// been spoken only once, across both 11.0 and 11.2.
		waitFor(() -> spoken("左前门打开") == 1);
		assertEquals(1, spoken("您的爱车电池电压过低,请及时充电"));
	}

	@Test
	public void aSecondCommandIsRefusedWhileTheFirstIsPendingAndFreedByTheMatchingState() {
		MainActivity main = openMain();
		// Control requests are counted before the clicks, so a refused second click shows up as
		// exactly one more request.
		int sent = Collections.frequency(server.requestPaths(), "/car/control");
		click(main, R.id.layout_unlock);
		click(main, R.id.layout_unlock);
		assertEquals("指令已下发,请等待", toast());
		waitFor(() -> text(main, R.id.text_lock).equals("已解锁"));
		assertEquals(sent + 1, Collections.frequency(server.requestPaths(), "/car/control"));
		// Once the reported state matches the pending unlock, a new command is accepted again.
		click(main, R.id.layout_unlock);
		assertEquals("车辆开锁指令已发送,请等待", toast());
	}

	@Test
	public void refusedCommandShowsTheArrayMessageAndNoAnswerShowsTheText() {
		car("status", 2);
		MainActivity main = openMain();
		click(main, R.id.layout_trunk);
		waitFor(() -> "车辆不在线,指令发送失败".equals(toast()));
		// The second attempt goes to an unreachable server and shows the network-failure text
		// instead of the server's refusal.
		System.setProperty("wxy.server", "http://127.0.0.1:1");
		click(main, R.id.layout_trunk);
		waitFor(() -> "网络连接失败".equals(toast()));
	}

	@Test
	public void waitDialogTimesOutAfter5sOr8sUnlessAReplyComes() throws Exception {
		MainActivity main = openMain();
		Handler handler = main.getHandler();
		// Each case pairs an arg1 with its expected timeout: 1 gives 5000 ms and -1 gives 8000 ms.
		int[][] cases = { { 1, 5000 }, { -1, 8000 } };
		for (int[] c : cases) {
			long start = SystemClock.uptimeMillis();
			handler.dispatchMessage(handler.obtainMessage(51, c[0], 0, "正在发送指令"));
			Dialog wait = ShadowDialog.getLatestDialog();
			// Steps 100 ms at a time, at most 200 times (20 s), until the wait dialog closes.
			for (int i = 0; i < 200 && wait.isShowing(); i++) {
				idle(100);
			}
			long waited = SystemClock.uptimeMillis() - start;
			// Allows up to 1.5 s beyond the timeout, to cover the 100 ms steps.
			assertTrue(waited + " ms", waited >= c[1] && waited < c[1] + 1500);
			assertEquals("请求超时", toast());
		}
		handler.dispatchMessage(handler.obtainMessage(51, 1, 0, "正在发送指令"));
		// A reply on message 32 before the timeout closes the wait, so 6 s later the toast is
		// still the reply's message and not the timeout text.
		handler.dispatchMessage(handler.obtainMessage(32, 0, 0, new JSONArray("[{\"message\":\"指令失败\"}]")));
		idle(6000);
		assertEquals("指令失败", toast());
	}
}
