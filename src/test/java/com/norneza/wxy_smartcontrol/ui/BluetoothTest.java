/*
 * Exercises Main's Bluetooth mode. With the network gone, Main links to the module whose MAC it
 * knows, sends commands to it as frames and updates the car view from the frames the module
 * reports. Setup logs in, binds a device, reads the module MAC from the test server and enables
 * the shadow Bluetooth adapter. scanFinds hands a found device to the registered LE scan callback,
 * lastFrame reads the newest frame written to the module as hex, and report pushes a module frame
 * and runs the looper. Expected frames are compared as literal hex strings.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.ble.api.DataUtil;
import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BluetoothTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private String mac;
	private String address;

	@Before
	public void carWithModule() {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		mac = server.deviceInfo(imei(), "bluetMac");
		// Adds a colon after every pair of characters except the last, e.g. "AABBCCDDEEFF" becomes
		// "AA:BB:CC:DD:EE:FF", the form the scan results carry.
		address = mac.replaceAll("(..)(?!$)", "$1:");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void closeMain() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private MainActivity openMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** The phone loses its network: the server can no longer be reached. */
	private void networkOff() {
		// A null active network plus the connectivity broadcast lets the app see that it is
		// offline, and pointing wxy.server at port 1 makes any request fail as well.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		System.setProperty("wxy.server", "http://127.0.0.1:1");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
	}

	private void scanFinds(String found) {
		// Reports the given address to the LE scan callback, with a fixed signal strength and an
		// empty scan record.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance(found), -50, new byte[0]);
	}

	/** Main opened without network, with the module's MAC kept from an earlier session, linked to the module. */
	private MainActivity linkedWithoutNetwork() {
		// Stores the MAC as an earlier session would have, so Main can match the scan without
		// fetching device details.
		SharepreferenceUtil.setParam(app, "key_mac_id", mac);
		networkOff();
		MainActivity main = openMain();
		idle(0);
		scanFinds(address);
		waitFor(() -> "现在是蓝牙模式".equals(toast()));
		return main;
	}

	private String lastFrame() {
		List<byte[]> frames = ble.getSentFrames();
		// The hex dump separates bytes with spaces; these are removed so that a whole frame
		// compares with one literal.
		return DataUtil.byteArrayToHex(frames.get(frames.size() - 1)).replace(" ", "");
	}

	private void report(String frame) {
		// The assert fails if ble does not accept the report for this address.
		assertTrue(ble.moduleReport(address, DataUtil.hexToByteArray(frame)));
		idle(0);
	}

	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void withoutNetworkMainFindsTheModuleByTheMacFromDetailsAndUnlocksOverBluetooth() {
		// Starting with no stored MAC means Main must take it from the details it fetches while
		// online, which the wait below confirms.
		SharepreferenceUtil.setParam(app, "key_mac_id", "");
		MainActivity main = openMain();
		waitFor(() -> mac.equals(SharepreferenceUtil.getParam(app, "key_mac_id", ""))
				&& shadowOf(((ImageView) main.findViewById(R.id.img_point_online)).getDrawable()).getCreatedFromResId() == R.drawable.img_point_green);
		networkOff();
		assertEquals(R.drawable.img_point_red, shadowOf(((ImageView) main.findViewById(R.id.img_point_online)).getDrawable()).getCreatedFromResId());
		click(main, R.id.layout_unlock);
		assertEquals("当前网络无连接!", toast());

		// A device with another address is ignored, and no link is made.
		scanFinds("11:22:33:44:55:66");
		idle(0);
		assertFalse(ble.isConnected("11:22:33:44:55:66"));
		scanFinds(address);
		waitFor(() -> "现在是蓝牙模式".equals(toast()));
		assertTrue(ble.isConnected(address));
		// The first frame after linking is built from the MAC from its seventh character on, with
		// each character written as its uppercase hex code; for example '1' gives "31".
		StringBuilder hello = new StringBuilder();
		for (char c : mac.substring(6).toCharArray()) {
			hello.append(Integer.toHexString(c).toUpperCase());
		}
		assertEquals(hello.toString(), lastFrame());

		click(main, R.id.layout_unlock);
		assertEquals("车辆开锁指令已发送,请等待", toast());
		assertEquals("8202080073", lastFrame());
		report("21000000000000");
		assertEquals("已解锁", text(main, R.id.text_lock));
		assertEquals("车辆解锁!", toast());
	}

	@Test
	public void moduleReportsSetDoorsEngineLightLockTrunkAndVoltageAndOddFramesAreDropped() {
		MainActivity main = linkedWithoutNetwork();
		// Each hex digit becomes four bits, so "A3" gives 1010 followed by 0011.
		assertEquals("00000101", main.hexString2binaryString("05"));
		assertEquals("10100011", main.hexString2binaryString("A3"));

		report("2100C4A0000000");
		assertTrue(shown(main, R.id.img_left_front) && shown(main, R.id.img_right_front));
		assertFalse(shown(main, R.id.img_left_behind) || shown(main, R.id.img_right_behind));
		assertNotNull(main.findViewById(R.id.img_fan).getAnimation());
		assertTrue(shown(main, R.id.img_light));
		assertEquals("已解锁", text(main, R.id.text_lock));
		assertFalse(shown(main, R.id.image_trunk));

		// A frame with a different first byte is dropped, so the rear-door views stay as the
		// previous report left them.
		report("A100FFFF000000");
		assertFalse(shown(main, R.id.img_left_behind));

		report("21003040000000");
		assertFalse(shown(main, R.id.img_left_front) || shown(main, R.id.img_right_front));
		assertTrue(shown(main, R.id.img_left_behind) && shown(main, R.id.img_right_behind));
		assertTrue(ShadowToast.showedToast("车辆熄火!"));
		assertFalse(shown(main, R.id.img_light));
		assertEquals("已上锁", text(main, R.id.text_lock));
		assertTrue(shown(main, R.id.image_trunk));

		// Two reports that differ only in the last byte give two different readings, so the
		// voltage follows that byte.
		report("22000000000076");
		assertEquals("11.80V", text(main, R.id.text_voltage));
		report("2200000000007B");
		assertEquals("12.30V", text(main, R.id.text_voltage));
	}

	@Test
	public void eachBluetoothCommandSendsItsFrameAndStartSendsTheFrameOfTheChosenMinutes() {
		MainActivity main = linkedWithoutNetwork();
		int[] buttons = { R.id.layout_unlock, R.id.layout_trunk, R.id.layout_search, R.id.layout_lock };
		String[] frames = { "8202080073", "82020080FB", "820200403B", "820240003B" };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(frames[i], lastFrame());
		}
		// One expected start frame for each stored fire time from 0 to 7, picked by the loop index
		// below.
		String[] starts = { "E1021C0000820200106B", "E1023C00E0820200106B", "E1025C00C0820200106B", "E1027C00A0820200106B",
				"E1029C0080820200106B", "E102BC0060820200106B", "E102DC0040820200106B", "E102FC0020820200106B" };
		for (int minutes = 0; minutes < starts.length; minutes++) {
			SharepreferenceUtil.setParam(app, "key_fire_time", minutes);
			click(main, R.id.img_car_fire);
			// Engine start goes through a confirmation dialog, and the frame is only sent once it
			// is accepted.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_standard_sure).performClick();
			assertEquals(starts[minutes], lastFrame());
			// Each start is answered with a module report before the stop click, so the next round
			// begins from a stopped engine.
			report("21000440000000");
			assertEquals("车辆点火!", toast());
			click(main, R.id.img_car_fire);
			assertEquals("820200106B", lastFrame());
			report("21000040000000");
			assertEquals("车辆熄火!", toast());
		}
	}
}
