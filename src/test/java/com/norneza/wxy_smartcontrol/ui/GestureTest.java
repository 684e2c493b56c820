/*
 * Covers the gesture-password screens and the security center. The tests change the login
 * password, create a gesture and switch its two locks, and check that the gesture is asked for
 * when the app comes back from the background or before engine start. They also check the rules of
 * the verify and edit screens. draw turns a code of digits 1..9 into touches on the 3x3 pad, and
 * child-screen results are passed back by hand with receiveResult. Logout is checked through the
 * emptied preferences and the /user/loginout request.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.MyLifecycleHandler;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GestureTest extends AppTest {

	@Test
	public void securityCenterChangesPasswordAndLogsOut() {
		login();
		setPref("key_password", PASSWORD);
		SecurityCenterActivity center = open(SecurityCenterActivity.class);
		click(center, R.id.layout_password_modification);
		Intent started = nextStarted();
		assertEquals(ModificationPasswordActivity.class.getName(), started.getComponent().getClassName());
		ModificationPasswordActivity md = open(ModificationPasswordActivity.class, started);
		// An old password that differs from the saved one is refused with a toast right after the
		// click.
		type(md, R.id.text_old_password, "654321");
		type(md, R.id.text_new_password, "abcdef12");
		click(md, R.id.btn_password_modification);
		assertEquals("旧密码输入不正确", toast());
		type(md, R.id.text_old_password, PASSWORD);
		click(md, R.id.btn_password_modification);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(Utils.MD5("abcdef12"), server.password(phone));
		assertTrue(screen(dialogView()).contains("密码修改成功"));
		// Confirming the success dialog opens login, sends the logout request and empties the
		// saved password.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_sure).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(() -> server.requestPaths().contains("/user/loginout"));
		assertEquals("", pref("key_password", ""));
	}

	@Test
	public void securityCenterCreatesGestureAndSwitchesLocks() {
		SecurityCenterActivity center = open(SecurityCenterActivity.class);
		assertEquals("未设置", text(center, R.id.text_gesture_password));
		click(center, R.id.layout_gesture_password);
		Intent toLock = nextStarted();
		GesturePasswordLockActivity lock = open(GesturePasswordLockActivity.class, toLock);
		assertEquals("创建手势密码", text(lock, R.id.btn_gesture_password));
		// The layout holding the lock switches stays hidden until a gesture exists.
		assertEquals(View.GONE, lock.findViewById(R.id.layout_gesture_password_lock).getVisibility());
		click(lock, R.id.btn_gesture_password);
		Intent toEdit = nextStarted();
		GestureEditActivity edit = open(GestureEditActivity.class, toEdit);
		// Two equal drawings in a row are needed before the gesture is stored and the edit screen
		// finishes.
		draw(edit, "1235");
		draw(edit, "1235");
		assertTrue(edit.isFinishing());
		// Robolectric does not deliver the edit screen's result by itself, so it is fed to the
		// lock screen here, which then relabels its button and shows the switches.
		shadowOf(lock).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
		assertEquals("修改手势密码", text(lock, R.id.btn_gesture_password));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.layout_gesture_password_lock).getVisibility());
		click(lock, R.id.btn_gesture_screen);
		click(lock, R.id.btn_gesture_fire);
		assertEquals(true, pref("key_gesture_screen", false));
		assertEquals(true, pref("key_gesture_fire", false));
		click(lock, R.id.btn_back);
		// The lock screen's result is passed back in the same way, and the center then shows the
		// gesture as on.
		shadowOf(center).receiveResult(toLock, shadowOf(lock).getResultCode(), null);
		assertEquals("已开启", text(center, R.id.text_gesture_password));
	}

	@Test
	public void appBackFromBackgroundAsksForGestureAndForgettingLogsOut() throws Exception {
		login();
		setPref("key_password", PASSWORD);
		setPref("key_gesture_password", "1235");
		setPref("key_gesture_screen", true);
		ActivityController<ServiceActivity> screen = Robolectric.buildActivity(ServiceActivity.class).setup();
		// Stopping the screen and then marking every screen as stopped makes the restart count as
		// a return from the background, which opens gesture verify.
		screen.pause().stop();
		toBackground();
		screen.restart();
		Intent started = nextStarted();
		assertEquals(GestureVerifyActivity.class.getName(), started.getComponent().getClassName());
		GestureVerifyActivity verify = open(GestureVerifyActivity.class, started);
		// The number is masked by replacing characters 3 to 6 with four asterisks, e.g.
		// "13900001234" shows as "139****1234".
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(verify, R.id.text_phone_number));
		click(verify, R.id.text_forget_gesture);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", pref("key_gesture_password", ""));
		assertEquals("", pref("key_password", ""));
		waitFor(() -> server.requestPaths().contains("/user/loginout"));
		screen.pause().stop().destroy();
	}

	@Test
	public void forgettingTheGestureBeforeTheServiceRunsOpensLogin() {
		// With no service instance, forgetting the gesture still leads to the login screen.
		ClientService.service = null;
		GestureVerifyActivity verify = open(GestureVerifyActivity.class);
		click(verify, R.id.text_forget_gesture);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void engineStartAsksForGestureBeforeTheWarning() {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		setPref("key_gesture_password", "1235");
		setPref("key_gesture_fire", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main, R.id.img_car_fire);
		Intent started = nextStarted();
		// The verify screen is opened with key_int 1 when it is reached from engine start.
		assertEquals(1, started.getIntExtra("key_int", -1));
		GestureVerifyActivity verify = open(GestureVerifyActivity.class, started);
		draw(verify, "1235");
		assertTrue(verify.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(verify).getResultCode(), null);
		// Only after the gesture passes does the warning dialog appear, asking the user to confirm
		// the car is in neutral or P.
		assertTrue(screen(dialogView()).contains("请确认车辆为空挡或P档"));
		controller.pause().stop().destroy();
	}

	@Test
	public void verifyPassesOnlyOnTheStoredCode() {
		setPref("key_gesture_password", "1235");
		GestureVerifyActivity verify = open(GestureVerifyActivity.class);
		// A wrong drawing shows the error tip and keeps the screen open; the test then waits 1.5 s
		// before drawing again.
		draw(verify, "159");
		assertEquals("密码错误", text(verify, R.id.text_tip));
		assertFalse(verify.isFinishing());
		idle(1500);
		draw(verify, "1235");
		assertTrue(verify.isFinishing());
	}

	@Test
	public void editNeedsTwoEqualDrawings() {
		GestureEditActivity edit = open(GestureEditActivity.class);
		draw(edit, "123");
		assertEquals("请再次绘制手势密码", text(edit, R.id.text_tip));
		// After a mismatch, the next drawing starts over as a new first drawing, so the trace is
		// 123, then 456 (mismatch), then 456 (first again), then 456 (confirmed and stored).
		draw(edit, "456");
		assertEquals("与上一次绘制不一致，请重新绘制", text(edit, R.id.text_tip));
		draw(edit, "456");
		assertFalse(edit.isFinishing());
		assertEquals("", pref("key_gesture_password", ""));
		draw(edit, "456");
		assertTrue(edit.isFinishing());
		// 1005 is the result code the edit screen sets when it stores a gesture.
		assertEquals(1005, shadowOf(edit).getResultCode());
		assertEquals("456", pref("key_gesture_password", ""));
	}

	/** Draws the points of the code (1..9, row by row) on the screen's gesture pad. */
	private static void draw(Activity activity, String code) {
		// Idling first lets layout give the pad a size; without it the width and height are 0 and
		// the assert below fails.
		idle(10);
		ViewGroup pad = (ViewGroup) ((FrameLayout) activity.findViewById(R.id.gesture_container)).getChildAt(0);
		float w = pad.getWidth(), h = pad.getHeight();
		assertTrue(w > 0 && h > 0);
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < code.length(); i++) {
			// Digits 1..9 map to n = 0..8, with column n % 3 and row n / 3, and each touch lands
			// at the centre of its cell. For example, '5' gives n = 4, the middle of the pad, and
			// '9' gives (2.5w/3, 2.5h/3).
			int n = code.charAt(i) - '1';
			x = (n % 3 + 0.5f) * w / 3;
			y = (n / 3 + 0.5f) * h / 3;
			// All events share one timestamp. The first point is a DOWN and the rest are MOVEs, so
			// the whole code is one stroke that the UP below ends.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	private static View dialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}


	private static void setPref(String key, Object value) {
		SharepreferenceUtil.setParam(RuntimeEnvironment.getApplication(), key, value);
	}

	/** Every screen started so far counts as stopped: the app is in the background. */
	private static void toBackground() throws Exception {
		Field started = MyLifecycleHandler.class.getDeclaredField("started");
		Field stopped = MyLifecycleHandler.class.getDeclaredField("stopped");
		started.setAccessible(true);
		stopped.setAccessible(true);
		// Setting the static stopped counter equal to started makes the lifecycle handler see no
		// screen in the foreground.
		stopped.setInt(null, started.getInt(null));
		assertFalse(MyLifecycleHandler.isApplicationVisible());
	}
}
