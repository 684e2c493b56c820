/*
 * Robolectric tests for the app's helper code, run in an Android environment without a device.
 * They check three things: what time, JSON and preference helpers give back on good and on bad
 * input; the sizes reported and the deletions done by the cache cleaner; and when XRTextView cuts
 * its text. They also check that TTSHelper only accepts text while reporting is on. Speech is
 * detected only through log entries, so the two speech tests depend on the speech engine logging
 * each text it speaks.
 */
package com.norneza.wxy_smartcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import com.amap.api.maps.model.LatLng;
import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.TTSHelper;
import com.norneza.wxy_smartcontrol.view.XRTextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class HelpersTest extends AppTest {

	@Test
	public void timeTextRoundTripsAndBadTextGivesZero() {
		long time = Utils.getLongTime("2018-03-05 08:09:10");
		assertEquals("2018-03-05 08:09:10", Utils.getStringTime(time));
		// 61000 ms is one minute and one second, so the round trip must keep both the minute and
		// the second fields.
		assertEquals(time + 61000, Utils.getLongTime(Utils.getStringTime(time + 61000)));
		// Text in any other shape, or null, gives 0 instead of an exception.
		assertEquals(0, Utils.getLongTime("2018/03/05"));
		assertEquals(0, Utils.getLongTime(null));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.MD5("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.MD5(""));
	}

	@Test
	public void coordinatesMoveOnlyInsideChina() {
		LatLng beijing = CoordinateUtil.transformFromWGSToGCJ(39.908692, 116.397477);
		double dLat = beijing.latitude - 39.908692, dLng = beijing.longitude - 116.397477;
		// These are ranges, not exact values: inside China the shifted point moves north and east
		// by small amounts.
		assertTrue(dLat > 0.0005 && dLat < 0.005);
		assertTrue(dLng > 0.003 && dLng < 0.01);
		LatLng paris = CoordinateUtil.transformFromWGSToGCJ(48.8566, 2.3522);
		// Outside China the point comes back unchanged; the delta is 0, so the match must be
		// exact.
		assertEquals(48.8566, paris.latitude, 0);
		assertEquals(2.3522, paris.longitude, 0);
	}

	@Test
	public void jsonMissingKeysGiveNullOrZero() throws Exception {
		JSONObject obj = new JSONObject("{\"name\":\"a\",\"none\":null}");
		assertEquals("a", JSONUtil.getStringValue(obj, "name"));
		assertNull(JSONUtil.getStringValue(obj, "none"));
		assertNull(JSONUtil.getStringValue(obj, "missing"));
		assertEquals(0, JSONUtil.getIntValue(obj, "missing"));
		assertEquals(0, JSONUtil.getDoubleValue(obj, "missing"), 0);
		assertNull(JSONUtil.getJSONArray(obj, "missing"));
		assertNull(JSONUtil.getJSONObject(obj, "missing"));
		// There are two different defaults: a missing key in a real object gives 0, but a null
		// object gives -1.
		assertEquals(-1, JSONUtil.getIntValue(null, "name"));
		assertNull(JSONUtil.getStringValue(null, "name"));
	}

	@Test
	public void trackJsonMissingNumbersGiveZero() {
		com.alibaba.fastjson.JSONObject point = com.alibaba.fastjson.JSONObject.parseObject("{\"lat\":null}");
		// An explicit JSON null and an absent key both read as 0.
		assertEquals(0, JSONTrackUtil.getDoubleValue(point, "lat"), 0);
		assertEquals(0, JSONTrackUtil.getLongValue(point, "time"));
	}

	@Test
	public void twoLineTextDotsOnlyWhatIsCut() {
		StringBuilder drawn = new StringBuilder();
		// This Canvas only records the characters of each drawText call, so the test can read what
		// was drawn without rendering anything.
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				drawn.append(text, index, count);
			}
		};
		XRTextView view = new XRTextView(RuntimeEnvironment.getApplication(), null);
		view.setLayoutParams(new LayoutParams(10, LayoutParams.WRAP_CONTENT));
		// The height spec 0 is UNSPECIFIED with size 0, so only the exact width of 10 constrains
		// the view.
		view.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), 0);
		view.setText("一二三四五六七八九十甲乙丙丁戊己庚辛壬癸");
		view.draw(canvas);
		assertEquals("一二三四五六七八九十甲乙丙丁戊己庚辛壬癸", drawn.toString());
		// The recorder is cleared so the second draw is checked on its own.
		drawn.setLength(0);
		view.setText("一二三四五六七八九十甲乙丙丁戊己庚辛壬癸子丑");
		view.draw(canvas);
		// Twenty characters are drawn whole, while twenty-two are cut to the first nineteen
		// followed by "..".
		assertEquals("一二三四五六七八九十甲乙丙丁戊己庚辛..", drawn.toString());
		// For example, a text size of 40 gives a minimum height of 2*40+10 = 90.
		assertEquals(2 * (int) view.getTextSize() + 10, view.getMinHeight());
	}

	@Test
	public void settingsKeepTheirType() {
		Context context = RuntimeEnvironment.getApplication();
		SharepreferenceUtil.setParam(context, "i", 7);
		SharepreferenceUtil.setParam(context, "b", true);
		SharepreferenceUtil.setParam(context, "f", 1.5f);
		// 1L << 40 is past the int range, so this checks that a long is stored and read back as a
		// long.
		SharepreferenceUtil.setParam(context, "l", 1L << 40);
		SharepreferenceUtil.setParam(context, "s", "text");
		assertEquals(7, SharepreferenceUtil.getParam(context, "i", 0));
		assertEquals(true, SharepreferenceUtil.getParam(context, "b", false));
		assertEquals(1.5f, SharepreferenceUtil.getParam(context, "f", 0f));
		assertEquals(1L << 40, SharepreferenceUtil.getParam(context, "l", 0L));
		assertEquals("text", SharepreferenceUtil.getParam(context, "s", ""));
		assertEquals(5, SharepreferenceUtil.getParam(context, "missing", 5));
		// After storing null, a read gives the default back.
		SharepreferenceUtil.setParam(context, "s", null);
		assertEquals("gone", SharepreferenceUtil.getParam(context, "s", "gone"));
	}

	@Test
	public void cacheSizeTextUsesKbMbGb() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sizes");
		dir.mkdirs();
		// Even an empty folder is reported in KB with one decimal.
		assertEquals("0.0KB", DataCleanManager.getCacheSize(dir));
		sized(new File(dir, "a"), 1536);
		assertEquals("1.5KB", DataCleanManager.getCacheSize(dir));
		new File(dir, "sub").mkdir();
		// This file is 3 MiB minus 1536 bytes; together with the 1536-byte file the total is
		// exactly 3 MiB, and the file inside the subfolder is counted.
		sized(new File(dir, "sub/b"), 3L * 1024 * 1024 - 1536);
		assertEquals("3.0MB", DataCleanManager.getCacheSize(dir));
		// Resizing the same file makes the total exactly 2 GiB.
		sized(new File(dir, "sub/b"), 2L * 1024 * 1024 * 1024 - 1536);
		assertEquals("2.0GB", DataCleanManager.getCacheSize(dir));
		DataCleanManager.cleanInternalCache(RuntimeEnvironment.getApplication());
		assertFalse(dir.exists());
	}

	@Test
	public void speechDropsTextsWhileReportingIsOff() {
		TTSHelper tts = TTSHelper.getTTSInstance(RuntimeEnvironment.getApplication());
		tts.isOpenReport(false);
		// While reporting is off, addMessage refuses the text and returns false.
		assertFalse(tts.addMessage("车门已打开"));
		tts.isOpenReport(true);
		// Empty text is refused even while reporting is on.
		assertFalse(tts.addMessage(""));
		assertTrue(tts.addMessage("车辆已上锁"));
		waitFor(() -> spoken("车辆已上锁"));
		tts.isOpenReport(false);
		// The text refused earlier was never spoken.
		assertFalse(spoken("车门已打开"));
	}

	@Test
	public void speechTakesTextsRightAfterItStarts() {
		// With the stored report switch on, a newly built helper accepts text at once, with no
		// isOpenReport call.
		SharepreferenceUtil.setParam(RuntimeEnvironment.getApplication(), "key_report", true);
		assertTrue(new TTSHelper(RuntimeEnvironment.getApplication()).addMessage("车辆熄火"));
		waitFor(() -> spoken("车辆熄火"));
	}

	private static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
			// Only an INFO entry reading exactly "speak: " plus the text counts as spoken.
			if (item.type == Log.INFO && item.msg.equals("speak: " + text)) {
				return true;
			}
		}
		return false;
	}

	/** A sparse file of the given length. */
	private static void sized(File file, long length) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing any data, so even the 2 GiB case
			// needs little disk.
			raf.setLength(length);
		}
	}
}
