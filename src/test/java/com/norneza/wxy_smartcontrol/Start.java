package com.norneza.wxy_smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.norneza.wxy_smartcontrol.ui.WelcomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import carserver.CarServer;

/**
 * Starts the app as a phone would, with Robolectric as its host: the server stand-in on a free
 * local port, the app's own Application from the manifest, the launcher activity, then every
 * service and activity the app starts (bindService hands out the Bluetooth module's stand-in),
 * while the main looper runs. Each screen reached is printed
 * with the texts it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * This is time on the app's clock: 300 passes of 50 ms each.
	 */
	private static final long RUN_MS = 15000;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void run() throws Exception {
		CarServer server = CarServer.start(0);
		System.setProperty("wxy.server", server.baseUrl());
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
					Robolectric.setupService(BleService.class).onBind(null));
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			show(Robolectric.buildActivity(WelcomeActivity.class, launcher));
			for (long t = 0; t < RUN_MS; t += 50) {
				Intent intent;
				// Each started service is created and given one start command with flags 0 and
				// start id 1.
				while ((intent = shadowOf(app).getNextStartedService()) != null) {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				}
				while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					show(Robolectric.buildActivity(cls, intent));
				}
				// Finished screens are cleared before idling, so the screen below resumes within
				// the same pass.
				closeFinished();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(5);
			}
		} finally {
			// The server is stopped even when the run throws.
			server.stop();
		}
	}

	/** The screen on top is covered by the new one, as the activity manager would do it. */
	private void show(ActivityController<? extends Activity> next) {
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A finishing top is not paused or stopped here, because closeFinished tears it down.
		if (top != null && !top.get().isFinishing()) {
			top.pause();
		}
		// The old top is paused before the new screen is set up and stopped after it, the order
		// the platform uses.
		next.setup();
		if (top != null && !top.get().isFinishing()) {
			top.stop();
		}
		stack.add(next);
		print(next.get());
	}

	/** Finished screens are destroyed; the one below comes back when the top one went. */
	private void closeFinished() {
		// Walking from the top down means removing index i does not shift entries still to be
		// visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				c.pause().stop().destroy();
				stack.remove(i);
				// The screen below comes back only when the top one went; a finished screen
				// further down leaves the top as it is.
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					below.restart().start().resume();
					print(below.get());
				}
			}
		}
	}

	private static void print(Activity activity) {
		StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName());
		collect(activity.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Text takes precedence over hint, and an empty field shows its hint in parentheses.
			if (text != null && text.length() > 0) {
				sb.append("\n   ").append(text);
			} else if (hint != null && hint.length() > 0) {
				sb.append("\n   (").append(hint).append(")");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
