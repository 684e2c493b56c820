/*
 * Robolectric tests of the service screen and two of the screens it opens. The service screen must
 * route each icon to its screen and dial support. Terminal settings must send the
 * forced-appointment command over the network or, with no network, over Bluetooth, and keep its
 * switches and fire-time choice in preferences. The voucher center must check the combo and
 * payment choices before ordering. The Bluetooth test connects through a scan callback and reads
 * the frames recorded by ble, then drops the connection.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ble.api.DataUtil;
import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.TTSHelper;
import com.norneza.wxy_smartcontrol.utils.LeProxy;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ServiceTest extends AppTest {

	@Test
	public void serviceScreenOpensEachServiceAndCallsSupport() {
		ServiceActivity screen = open(ServiceActivity.class);
		click(screen, R.id.img_security);
		assertEquals(SecurityCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(screen, R.id.img_voucher_center);
		assertEquals(VoucherCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(screen, R.id.img_terminal_settings);
		assertEquals(TerminalSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(screen, R.id.img_supportphone);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Without CALL_PHONE granted, confirming must only open the dialer with ACTION_DIAL. After
		// the grant below, the same steps place the call with ACTION_CALL.
		assertTrue(screen(dialog.getWindow().getDecorView()).contains("是否拨打售后服务热线？"));
		dialog.findViewById(R.id.dialog_hint_sure).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13000000000", dial.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		click(screen, R.id.img_supportphone);
		clickInDialog(R.id.dialog_hint_sure);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13000000000", call.getDataString());
	}

	@Test
	public void terminalSettingsSendsAppointmentAndKeepsSettings() {
		login();
		String terminalId = String.valueOf(bindDevice());
		service.setTerminalId(terminalId);
		ActivityController<TerminalSettingsActivity> controller = Robolectric.buildActivity(TerminalSettingsActivity.class).setup();
		TerminalSettingsActivity settings = controller.get();
		// A fresh settings screen shows a 5 minute fire time.
		assertEquals("5分钟", text(settings, R.id.text_fire_time));
		click(settings, R.id.btn_appointment);
		assertEquals("正在打开强制预约....", toast());
		// The first toast appears at once. The success toast follows only after the server has
		// answered.
		waitFor(() -> "发送指令成功".equals(toast()));
		assertEquals("1", server.lastRequest("/car/accopt").get("type"));
		// The appointment state is stored under a preference keyed by the terminal id itself.
		assertEquals(true, pref(terminalId, false));
		click(settings, R.id.btn_report);
		click(settings, R.id.btn_vibrator);
		assertEquals(true, pref("key_report", false));
		assertEquals(true, pref("key_vibrator", false));
		// the speech singleton outlives this test
		TTSHelper.getTTSInstance(settings).isOpenReport(false);
		click(settings, R.id.fireLayout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((LinearLayout) dialog.findViewById(R.id.content)).getChildAt(0);
		// Eight fire-time options are offered. Picking position 3 shows "20分钟" but stores the
		// index 3, not the minutes.
		assertEquals(8, list.getAdapter().getCount());
		list.performItemClick(null, 3, 3);
		assertEquals("20分钟", text(settings, R.id.text_fire_time));
		assertEquals(3, pref("key_fire_time", 0));
		assertFalse(dialog.isShowing());
		// The full lifecycle is run down so the screen's receivers and timers end with this test.
		controller.pause().stop().destroy();
	}

	@Test
	public void terminalSettingsSendsAppointmentOverBluetoothWithoutNetwork() {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		Application app = RuntimeEnvironment.getApplication();
		// Bluetooth permissions and an enabled adapter let the screen start scanning once it has
		// the device's MAC.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ActivityController<TerminalSettingsActivity> controller = Robolectric.buildActivity(TerminalSettingsActivity.class).setup();
		TerminalSettingsActivity settings = controller.get();
		// The screen fetches the device MAC and saves it under key_mac_id. The scan below can only
		// target it after that.
		waitFor(() -> !"".equals(pref("key_mac_id", "")));
		String mac = (String) pref("key_mac_id", "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the screen report no connection, and the switch must
		// stay off.
		shadowOf(cm).setActiveNetworkInfo(null);
		ToggleButton appointment = (ToggleButton) settings.findViewById(R.id.btn_appointment);
		click(settings, R.id.btn_appointment);
		assertEquals("当前网络无连接!", toast());
		assertFalse(appointment.isChecked());
		// The connectivity broadcast lets the screen react to the network change, which here leads
		// to the Bluetooth path.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(10);
		// Inserts a colon after every pair of characters except the final pair, so "AABBCCDDEEFF"
		// becomes "AA:BB:CC:DD:EE:FF".
		String address = mac.replaceAll("(..)(?!$)", "$1:");
		// Reports the device as found, with RSSI -50 and an empty scan record, through the
		// callback the screen registered.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -50, new byte[0]);
		waitFor(() -> "现在是蓝牙模式".equals(toast()));
		List<byte[]> frames = ble.getSentFrames();
		// After connecting, the last frame sent is the stored MAC from character 6 on, as text.
		assertEquals(mac.substring(6), new String(frames.get(frames.size() - 1)));
		click(settings, R.id.btn_appointment);
		// With Bluetooth up, the appointment goes out as a frame instead of a request and the
		// switch turns on.
		assertEquals("E1 02 06 00 16", DataUtil.byteArrayToHex(frames.get(frames.size() - 1)));
		assertEquals("发送指令成功", toast());
		assertTrue(appointment.isChecked());
		// LeProxy is reached through getInstance, so the connection is dropped explicitly.
		LeProxy.getInstance().disconnect(address);
		controller.pause().stop().destroy();
	}

	@Test
	public void voucherCenterOrdersAComboButPayingLeavesItUnpaid() {
		login();
		service.setTerminalId(String.valueOf(bindDevice()));
		VoucherCenterActivity voucher = open(VoucherCenterActivity.class);
		GridView grid = (GridView) voucher.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		// Three combos are listed. Grid position 1 is expected to be ordered as combID "2".
		assertEquals(3, grid.getAdapter().getCount());
		idle(10);
		assertTrue(screen(grid).contains("季度流量套餐"));
		click(voucher, R.id.btn_order);
		// Ordering first checks that a combo is chosen, then that a payment method is chosen.
		assertEquals("请先选择充值套餐", toast());
		grid.performItemClick(null, 1, 1);
		click(voucher, R.id.btn_order);
		assertEquals("请先选择支付方式", toast());
		click(voucher, R.id.img_wx_choice);
		idle(10);
		Button wx = (Button) voucher.findViewById(R.id.img_wx_choice);
		// Choosing WeChat switches the button to its pressed drawable.
		assertEquals(R.drawable.img_wx_pressed, shadowOf(wx.getBackground()).getCreatedFromResId());
		click(voucher, R.id.btn_order);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("2", server.lastRequest("/pay/init").get("combID"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(screen(dialog.getWindow().getDecorView()).contains("您已选择季度流量套餐,是否前往微信支付?"));
		dialog.findViewById(R.id.dialog_standard_sure).performClick();
		idle(100);
		assertFalse(dialog.isShowing());
		// Confirming must not lead to any success dialog, whether shown now or before.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing() && screen(shown.getWindow().getDecorView()).contains("支付成功"));
		}
		// String.valueOf keeps the check from throwing when no toast was shown.
		assertFalse(String.valueOf(toast()).contains("支付成功"));
	}


}
