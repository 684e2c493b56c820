/*
 * Robolectric tests of device management: adding, setting a default, deleting and opening
 * per-device screens. They also cover leaving with no device, editing a device's car details and
 * granting or cancelling another user's access. Screens started for a result are played through
 * pick, which opens the started intent, runs the given actions, then hands the finished screen's
 * result back to the caller. The list helpers read the shared R.id.listview and build fresh row
 * views from its adapter.
 */
package com.norneza.wxy_smartcontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.AppTest;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class VehicleTest extends AppTest {

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listview);
	}

	/**
	 * Returns -1 while no adapter is set, so a wait for 0 rows cannot pass before the list has
	 * loaded.
	 */
	private static int rows(Activity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		return adapter == null ? -1 : adapter.getCount();
	}

	private static View row(Activity activity, int position) {
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	/**
	 * Clicks with a null view and uses the position as the id as well.
	 */
	private static void tapRow(Activity activity, int position) {
		list(activity).performItemClick(null, position, position);
	}


	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Plays a screen started for a result: opens it, lets the user act, hands its result back. */
	private static <T extends Activity> void pick(Activity caller, Class<T> cls, Consumer<T> action) {
		Intent started = nextStarted();
		assertEquals(cls.getName(), className(started));
		T screen = open(cls, started);
		action.accept(screen);
		// The result is read only after the screen has called finish, so its result code and
		// intent are final.
		waitFor(screen::isFinishing);
		// Delivers the result to the caller's onActivityResult as the system would for that
		// request.
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void vehicleManageAddsSetsDefaultDeletesAndOpensDeviceScreens() throws Exception {
		login();
		int first = bindDevice();
		String secondImei = "87" + phone;
		VehicleManageActivity manage = open(VehicleManageActivity.class);
		waitFor(() -> rows(manage) == 1);

		click(manage, R.id.btn_right);
		// An empty IMEI must be refused with the reminder toast before the real IMEI is entered.
		pick(manage, AddDeviceActivity.class, add -> {
			click(add, R.id.text_confirm);
			assertEquals(add.getString(R.string.text_remind_imei), toast());
			type(add, R.id.text_imei, secondImei);
			click(add, R.id.text_confirm);
		});
		waitFor(() -> rows(manage) == 2);
		// The second device's terminal id is taken from the server object for the same IMEI.
		int second = server.addDevice(secondImei, null);
		// Only the default device's row, row 0, shows the default mark.
		assertEquals(View.VISIBLE, row(manage, 0).findViewById(R.id.img_item_default_vehicle).getVisibility());
		assertEquals(View.INVISIBLE, row(manage, 1).findViewById(R.id.img_item_default_vehicle).getVisibility());

		tapRow(manage, 1);
		clickInDialog(R.id.btn_default);
		waitFor(() -> "设为默认设备成功".equals(toast()) && String.valueOf(second).equals(service.getTerminalId()));
		// After becoming the default, the second device moves to row 0.
		waitFor(() -> ((JSONObject) list(manage).getAdapter().getItem(0)).optInt("terminalId") == second);

		// The first device's bindId is saved before deletion so it can be matched against the
		// delete request.
		String firstBind = String.valueOf(((JSONObject) list(manage).getAdapter().getItem(1)).getInt("bindId"));
		assertEquals(first, ((JSONObject) list(manage).getAdapter().getItem(1)).getInt("terminalId"));
		tapRow(manage, 1);
		clickInDialog(R.id.btn_device_delete);
		clickInDialog(R.id.dialog_standard_sure);
		waitFor(() -> rows(manage) == 1 && "删除设备成功".equals(toast()));
		assertEquals(second, ((JSONObject) list(manage).getAdapter().getItem(0)).getInt("terminalId"));
		assertEquals(firstBind, server.lastRequest("/device/del").get("bindId"));

		tapRow(manage, 0);
		clickInDialog(R.id.btn_device_info);
		// Both the info screen and the authorization screen receive the terminal id as key_string.
		Intent info = nextStarted();
		assertEquals(VehicleInfoActivity.class.getName(), className(info));
		assertEquals(String.valueOf(second), info.getStringExtra("key_string"));
		tapRow(manage, 0);
		clickInDialog(R.id.btn_my_authorization);
		Intent auth = nextStarted();
		assertEquals(MyAuthorizationActivity.class.getName(), className(auth));
		assertEquals(String.valueOf(second), auth.getStringExtra("key_string"));
	}

	@Test
	public void withNoDeviceBoundBackAndTheBackKeyLogOutToLoginOnAClearedTask() {
		login();
		Intent noDevice = new Intent(RuntimeEnvironment.getApplication(), VehicleManageActivity.class).putExtra("key_int", 1);
		// The same path is checked twice, once through the back button and once through the back
		// key.
		for (int way = 0; way < 2; way++) {
			VehicleManageActivity manage = open(VehicleManageActivity.class, noDevice);
			if (way == 0) {
				click(manage, R.id.btn_back);
			} else {
				// onKeyDown must report the back key as handled.
				assertTrue(manage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			}
			Intent login = nextStarted();
			assertEquals(LoginActivity.class.getName(), className(login));
			// The flags are compared exactly, so NEW_TASK and CLEAR_TASK must be the only flags
			// set.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		}
	}

	@Test
	public void editingTheBindingPicksBrandSeriesModelAndDateAndSavesThem() {
		login();
		int terminal = bindDevice();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleInfoActivity.class)
				.putExtra("key_string", String.valueOf(terminal));
		VehicleInfoActivity info = open(VehicleInfoActivity.class, intent);
		waitFor(() -> imei().equals(text(info, R.id.text_car_imei)));
		// The car type starts empty until the binding is edited.
		assertEquals("", text(info, R.id.text_car_type));

		click(info, R.id.text_edit);
		pick(info, BindVehicleInfoActivity.class, bind -> {
			// Confirming with no brand chosen must be refused with a toast.
			click(bind, R.id.text_confirm);
			assertEquals("请选择车辆品牌", toast());
			click(bind, R.id.text_vehicle_brand);
			pick(bind, VehicleInfoListActivity.class, brands -> {
				ExpandableListView groups = (ExpandableListView) brands.findViewById(R.id.expandable_listview);
				waitFor(() -> groups.getExpandableListAdapter() != null);
				assertEquals("宝骏", groups.getExpandableListAdapter().getChild(0, 0));
				groups.performItemClick(null, 1, 1);
			});
			// The brand picked in the list comes back through the result and is shown in the brand
			// field.
			assertEquals("宝骏", text(bind, R.id.text_vehicle_brand));
			click(bind, R.id.text_vehicle_series);
			pick(bind, VehicleInfoListActivity.class, series -> {
				waitFor(() -> rows(series) > 0);
				assertEquals("宝骏510", ((TextView) row(series, 0).findViewById(R.id.text_left)).getText().toString());
				tapRow(series, 0);
			});
			click(bind, R.id.text_vehicle_type);
			pick(bind, VehicleInfoListActivity.class, models -> {
				waitFor(() -> rows(models) > 0);
				tapRow(models, 1);
			});
			assertEquals("2017款 1.5L AMT豪华型", text(bind, R.id.text_vehicle_type));
			type(bind, R.id.text_vehicle_number, "桂B12345");
			type(bind, R.id.text_vehicle_VIN, "LZWADAGA0HB000001");
			type(bind, R.id.text_engine_number, "E0001");
			click(bind, R.id.text_vehicle_time);
			((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.year)).setValue(2017);
			clickInDialog(R.id.submit);
			assertTrue(text(bind, R.id.text_vehicle_time).matches("2017-\\d\\d-\\d\\d"));
			click(bind, R.id.text_confirm);
		});
		// The selected brand is sent to the server by its id.
		assertEquals("1002", server.lastRequest("/device/bindcar").get("carBrandId"));
		waitFor(() -> "2017款 1.5L AMT豪华型".equals(text(info, R.id.text_car_type)));
		assertEquals("宝骏510", text(info, R.id.text_car_series));
		assertEquals("桂B12345", text(info, R.id.text_car_num));
		assertTrue(text(info, R.id.text_buy_time).startsWith("2017-"));
		// The info screen records result code 1001 once the edit has been saved.
		assertEquals(1001, shadowOf(info).getResultCode());
	}

	@Test
	public void ownerAuthorizesAnotherUserWithSmsCodeThenCancels() {
		login();
		int terminal = bindDevice();
		// Another number of the same length as phone, with the prefix "138".
		String other = "138" + phone.substring(3);
		server.addAccount(other, Utils.MD5("654321"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAuthorizationActivity.class)
				.putExtra("key_string", String.valueOf(terminal));
		MyAuthorizationActivity mine = open(MyAuthorizationActivity.class, intent);
		waitFor(() -> rows(mine) == 0);

		click(mine, R.id.btn_right);
		pick(mine, AuthorizationActivity.class, auth -> {
			// A 7-digit number must be refused with the 11-digit toast before any code is
			// requested.
			type(auth, R.id.text_phone, "1380000");
			click(auth, R.id.btn_getcode);
			assertEquals(auth.getString(R.string.toast_input_11_phone_number), toast());
			type(auth, R.id.text_phone, other);
			click(auth, R.id.btn_getcode);
			waitFor(() -> "获取验证码成功".equals(toast()));
			// After a code is sent, the button shows a countdown ending in "秒后重发".
			assertTrue(text(auth, R.id.btn_getcode).endsWith("秒后重发"));
			// The code typed is the one the server issued for that number, so authorization
			// succeeds.
			type(auth, R.id.text_code, server.lastSmsCode(other));
			type(auth, R.id.text_password, PASSWORD);
			click(auth, R.id.btn_confirm);
		});
		assertEquals("授权成功", toast());
		waitFor(() -> rows(mine) == 1);
		assertEquals(other, ((TextView) row(mine, 0).findViewById(R.id.text_left)).getText().toString());

		tapRow(mine, 0);
		clickInDialog(R.id.btn_cancle_authorization);
		waitFor(() -> rows(mine) == 0);
		// Cancelling sends the device's terminal id and empties the list again.
		assertEquals(String.valueOf(terminal), server.lastRequest("/device/cancelauth").get("terminalId"));
	}
}
