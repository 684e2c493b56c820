package com.norneza.wxy_smartcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.norneza.wxy_smartcontrol.receivers.MyReceiver;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.ui.GestureVerifyActivity;
import com.norneza.wxy_smartcontrol.ui.MainActivity;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import carserver.CarServer;

/**
 * Base of the tests: the server stand-in runs in process on a free local port for the whole run,
 * the app's server setting points at it, and each test gets a fresh ClientService and user. The
 * app's statics outlive a test in Robolectric's sandbox, so each test starts them as a fresh process
 * would, and bindService hands out the Bluetooth module's stand-in as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static CarServer server;
	private static int users;

	protected static final String PASSWORD = "123456";
	protected String phone;
	protected ClientService service;
	protected BleService ble;

	@Before
	public void startApp() throws ReflectiveOperationException {
		// One server serves the whole run, kept in a static across test instances and started on a
		// free port.
		if (server == null) {
			server = CarServer.start(0);
		}
		// Set before every test, so the app's server setting points at this server.
		System.setProperty("wxy.server", server.baseUrl());
		MainActivity.mainInstance = null;
		MyReceiver.notifactionId = 0;
		GestureVerifyActivity.instance = null;
		fresh(TTSHelper.class, "ttsHelper", null);
		for (String count : new String[] { "resumed", "paused", "started", "stopped" }) {
			fresh(MyLifecycleHandler.class, count, 0);
		}
		fresh(MyLifecycleHandler.class, "topActivity", null);
		Application app = RuntimeEnvironment.getApplication();
		// The service's binder is registered before ClientService is created, so any bindService
		// the app makes, including during create, gets this instance.
		ble = Robolectric.setupService(BleService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ble.onBind(null));
		service = Robolectric.buildService(ClientService.class).create().get();
		// The static counter gives each test a new phone of 11 digits; the third test gets
		// 13900000003.
		phone = String.format("139%08d", ++users);
	}

	/**
	 * The fields are static, so they are set with a null target, and setAccessible opens private
	 * ones.
	 */
	private static void fresh(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A private field of an object of the app, as a test reads it. */
	protected static Object field(Object obj, String name) throws ReflectiveOperationException {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(obj);
	}

	/** The user has an account and a session, as after logging in. */
	protected void login() {
		// Accounts stay on the shared server, so a second login in the same test adds no account.
		if (server.password(phone) == null) {
			server.addAccount(phone, Utils.MD5(PASSWORD));
		}
		// session[0] becomes the app id and session[1] the token.
		String[] session = server.login(phone);
		service.setAppID(session[0]);
		service.setToken(session[1]);
		SharepreferenceUtil.setParam(RuntimeEnvironment.getApplication(), "key_id", phone);
	}

	/** A terminal bound to the user; its IMEI is made from the phone. Returns the terminal id. */
	protected int bindDevice() {
		return server.addDevice(imei(), phone);
	}

	protected String imei() {
		// Gives 13 digits, 86 followed by the phone, so each test's user has its own IMEI.
		return "86" + phone;
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper, and gives the server's threads time, until the condition holds (20 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		// The bound uses the wall clock, because idleFor moves the app's clock independently of
		// real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass moves the app's clock 50 ms ahead, so its timers run faster than real
			// time, while the sleep gives the server's threads time to reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for the given time of the app's clock. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(Activity activity, int id) {
		// performClick returns false when the view has no click listener, which fails the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Object pref(String key, Object defaultValue) {
		return SharepreferenceUtil.getParam(RuntimeEnvironment.getApplication(), key, defaultValue);
	}

	/** Clicks a button of the dialog on top, which must be showing. */
	protected static void clickInDialog(int id) {
		// The latest dialog may already be dismissed, and the isShowing assertion catches that.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(id).performClick());
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Every visible text on the screen, one a line. */
	protected static String screen(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Both INVISIBLE and GONE views are skipped, together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Buttons and EditTexts are TextViews too, so their texts are listed as well.
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
