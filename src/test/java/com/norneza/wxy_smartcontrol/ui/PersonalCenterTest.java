/*
 * Robolectric tests of the personal center list, which drive its rows by position. Row 0 shows the
 * version dialog, row 1 opens about us, row 2 opens common problems, row 3 clears the cache and
 * row 4 logs out. One test plants a cache file and checks that clearing removes it and resets the
 * size shown. The other checks that logging out sends the old appId, wipes the saved password and
 * restarts at login.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PersonalCenterTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the row view through the adapter and passes it, so the click listener receives a real
	 * view rather than null.
	 */
	private static void choose(PersonalCenterActivity center, int pos) {
		ListView list = center.findViewById(R.id.listview);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * The cache size is the right-hand text of row 3, read from a freshly built row view so it
	 * reflects the current value.
	 */
	private static String cacheSize(PersonalCenterActivity center) {
		ListView list = center.findViewById(R.id.listview);
		return ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.text_item_right)).getText().toString();
	}


	@Test
	public void personalCenterShowsVersionAboutUsProblemsAndClearsCache() throws IOException {
		login();
		// 4096 bytes in the cache directory make the size shown nonzero before clearing.
		File cached = new File(app.getCacheDir(), "picture.tmp");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[4096]);
		}
		PersonalCenterActivity center = open(PersonalCenterActivity.class);
		assertEquals(phone, text(center, R.id.text_headview));

		choose(center, 0);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_extra);
		assertEquals("1.0", version.getText().toString());
		clickInDialog(R.id.dialog_hint_sure);

		choose(center, 1);
		AboutUsActivity about = open(AboutUsActivity.class, nextStarted());
		assertEquals("智能车控\n版本号：V1.0", text(about, R.id.text_logo));
		choose(center, 2);
		assertEquals("常见问题", text(open(AboutProblemActivity.class, nextStarted()), R.id.text_title));

		assertNotEquals("0.0KB", cacheSize(center));
		choose(center, 3);
		clickInDialog(R.id.dialog_standard_sure);
		idle(1000);
		assertFalse(cached.exists());
		assertEquals("0.0KB", cacheSize(center));
	}

	@Test
	public void logOutEndsSessionForgetsPasswordAndOpensLogin() {
		login();
		SharepreferenceUtil.setParam(app, "key_password", PASSWORD);
		// The appId is captured first, because logging out clears it and the request must still
		// carry the old value.
		String appId = service.getAppID();
		PersonalCenterActivity center = open(PersonalCenterActivity.class);
		choose(center, 4);
		clickInDialog(R.id.dialog_standard_sure);
		waitFor(() -> {
			Map<String, String> request = server.lastRequest("/user/loginout");
			return request != null && appId.equals(request.get("appId"));
		});
		assertNull(service.getAppID());
		// The default "x" tells an absent key apart from the empty string that logout is expected
		// to store.
		assertEquals("", SharepreferenceUtil.getParam(app, "key_password", "x"));
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen must start on a cleared task so that no earlier screen stays underneath
		// it.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
