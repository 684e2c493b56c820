/*
 * Lists the user's bound devices and lets them open one in a bottom dialog to view details, manage
 * authorization, set it as default or delete it. Each server call goes through
 * clientService.sendRequest with this activity's handler, and replies come back to mHandler keyed
 * by message what. Message 21 reloads /device/list; its reply (17) rebuilds the list, stores the
 * first device's car number and terminal id, and asks for that device's details (7). An item click
 * fills mIsOwn, mTerminalId and mBindId, which the dialog buttons then read. intExtra decides
 * whether leaving this screen logs the user out.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.VehicleListAdapter;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleManageActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	protected static final String TAG = "VehicleManageActivity";
	/**
	 * Static handle to the latest instance; the dialog buttons and the delete confirmation send
	 * requests through instance.getHandler().
	 */
	public static VehicleManageActivity instance = null;
	private Context mContext = null;
	private VehicleListAdapter listAdapter;
	private ClientService clientService;
	private List<Object> data = null;
	private ListView mListView;
	private String mTerminalId = null;
	private String mBindId = null;
	/**
	 * Ownership flag of the tapped device; 0 makes the authorization button visible and is passed
	 * on to VehicleInfoActivity.
	 */
	private int mIsOwn = 0;
	private JSONArray mJsonArray;
	/**
	 * 1 means back logs out and opens the login screen, 0 means back returns to MainActivity; the
	 * device-list reply sets it from whether any device is bound.
	 */
	private int intExtra;
	private Dialog mVehicleManageDialog;

	@Override
	protected int getLayoutResId() {
		// Context, service and static instance are set here as a side effect of supplying the
		// layout, so the handlers and click code have them later.
		mContext = this;
		clientService = ClientService.service;
		instance = this;
		return R.layout.activity_vehicle_manage;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		LinearLayout mBtnAdd = (LinearLayout) findViewById(R.id.btn_right);
		mBtnAdd.setOnClickListener(this);
		TextView mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextTitle.setText(R.string.text_vehicle_manage);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		// Only posts the reload to the handler queue, so the request is sent after initData
		// returns and after intExtra below has been read.
		mHandler.sendEmptyMessage(21);
		intExtra = getIntent().getIntExtra("key_int", 0);
	}

	@Override
	public void onClick(View view) {
		Map<String, String> paramMap = new HashMap<String, String>();
		switch (view.getId()) {
		case R.id.btn_back:
			// With no bound device, back ends the session: logout request, then the login screen
			// with CLEAR_TASK|NEW_TASK, so no older activity stays on the back stack.
			if (intExtra == 1) {
				finish();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				clientService.sendRequest(mHandler,
						4, paramMap,
						"/user/loginout");
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(loginIntent);
			} else {
				mStartActivity(MainActivity.class);
				finish();
			}
			break;
		case R.id.btn_right:
			// Request code 1000; onActivityResult ignores the code and reloads whenever the result
			// is 1001.
			startActivityForResult(
					new Intent(mContext, AddDeviceActivity.class), 1000);
			break;
		case R.id.btn_cancel:
			if (mVehicleManageDialog != null && mVehicleManageDialog.isShowing()) {
				mVehicleManageDialog.dismiss();
				mVehicleManageDialog = null;
			}
			break;
		case R.id.btn_my_authorization:
			Intent mIntent = new Intent(mContext,
					MyAuthorizationActivity.class);
			mIntent.putExtra("key_string", mTerminalId);
			startActivity(mIntent);
			if (mVehicleManageDialog != null && mVehicleManageDialog.isShowing()) {
				mVehicleManageDialog.dismiss();
				mVehicleManageDialog = null;
			}
			break;
		case R.id.btn_device_info:
			Intent intent = new Intent(mContext, VehicleInfoActivity.class);
			intent.putExtra("key_string", mTerminalId);
			intent.putExtra("key_string", mTerminalId);
			intent.putExtra("key_is_own", mIsOwn);
			startActivityForResult(intent, 1002);
			if (mVehicleManageDialog != null && mVehicleManageDialog.isShowing()) {
				mVehicleManageDialog.dismiss();
				mVehicleManageDialog = null;
			}
			break;
		// bindId comes from the last tapped item; the reply arrives as what 18, and on success the
		// list is reloaded.
		case R.id.btn_default:
			paramMap.put("appId", clientService.getAppID());
			paramMap.put("token", clientService.getToken());
			paramMap.put("bindId", mBindId);
			clientService.sendRequest(instance.getHandler(),
					18, paramMap,
					"/device/set/default");
			if (mVehicleManageDialog != null && mVehicleManageDialog.isShowing()) {
				mVehicleManageDialog.dismiss();
				mVehicleManageDialog = null;
			}
			break;
		case R.id.btn_device_delete:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}

	private void initListView() {
		data = getData();
		listAdapter = new VehicleListAdapter(mContext, data);
		mListView.setAdapter(listAdapter);

	}

	/**
	 * Copies each entry of the last device-list reply into a plain list for the adapter; an entry
	 * that is not a JSONObject throws, is logged and skipped, and a null or empty array yields an
	 * empty list.
	 */
	private List<Object> getData() {
		List<Object> list = new ArrayList<Object>();
		if (mJsonArray != null && mJsonArray.length() != 0) {
			for (int i = 0; i < mJsonArray.length(); i++) {
				try {
					JSONObject object = (JSONObject) mJsonArray.get(i);
					list.add(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Throughout, arg1 equal to what marks success and obj then holds the reply JSON;
			// otherwise obj is shown as the error text.
			switch (msg.what) {
			case 7:
				if (msg.what == msg.arg1) {
					Logger.e(TAG, "msg.obj >>>>>>>>>" + msg.obj);
					String macId = JSONUtil.getStringValue((JSONObject) msg.obj,
							"bluetMac");
					// Stores the bluetMac of the default device under key_mac_id for later use.
					SharepreferenceUtil.setParam(mContext, "key_mac_id", macId);
				} else {
					clientService.showMsg("获取MAC地址失败");
				}
				break;
			case 17:
				if (msg.what == msg.arg1) {
					mJsonArray = JSONUtil.getJSONArray((JSONObject) msg.obj, "devices");
					Logger.e(TAG, "jsonArray >>>>>>" + mJsonArray);
					// Index 0 is taken as the default device: its car number goes to MainActivity
					// and preferences, and its terminal id to clientService before the details
					// request that reads it.
					if (mJsonArray != null && mJsonArray.length() > 0) {
						intExtra = 0;
						try {
							setCarNumber(JSONUtil.getStringValue(
									mJsonArray.getJSONObject(0), "carNum"));
							clientService.setTerminalId(mJsonArray
									.getJSONObject(0));
							initListView();
							sendDetailRequest(mContext);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// No bound device: car number and terminal id are cleared, intExtra
						// becomes 1 so back logs out, and MainActivity is told through message 33.
						clientService.showMsg("您还未绑定设备,请您添加绑定设备!");
						intExtra = 1;
						setCarNumber("");
						clientService.setTerminalId((String) null);
						if (MainActivity.mainInstance != null) {
							MainActivity.mainInstance.getHandler()
									.sendEmptyMessage(33);
						}
					}
					if (!isFinishing())
						initListView();
				} else {
					clientService.showMsg("获取设备列表失败");
				}
				break;
			case 18:
				if (msg.what == msg.arg1) {
					mHandler.sendEmptyMessage(21);
					clientService.showMsg("设为默认设备成功");

				} else {
					clientService.showMsg("设为默认设备失败:" + msg.obj);
				}
				break;
			case 19:
				if (msg.what == msg.arg1) {
					mHandler.sendEmptyMessage(21);
					clientService.showMsg("删除设备成功");

				} else {
					clientService.showMsg("删除设备失败:" + msg.obj);
				}
				break;
			// reload the device list
			case 21:
				// Builds the list request here so every reload path (start, set default, delete,
				// 1001 result) goes through one place.
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				clientService.sendRequest(mHandler,
						17, paramMap,
						"/device/list");
			default:
				break;
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The preference key is prefixed with the stored user id, e.g. id "42" gives
	 * "42key_car_number"; a null car number is saved as an empty string.
	 */
	private void setCarNumber(String carNumber) {
		if (MainActivity.mainInstance != null) {
			MainActivity.mainInstance.undateCarNumber(carNumber);
		}
		String id = (String) SharepreferenceUtil.getParam(mContext, "key_id",
				"");
		if (carNumber != null) {
			SharepreferenceUtil.setParam(mContext, id + "key_car_number",
					carNumber);
		} else {
			SharepreferenceUtil.setParam(mContext, id + "key_car_number", "");
		}
	}

	/**
	 * Builds a fresh bottom sheet each time; the buttons route back to onClick, which dismisses it
	 * and clears the field.
	 */
	@SuppressLint({ "InflateParams", "InlinedApi" })
	private void showVehicleManageDailog(int intOwer) {

		mVehicleManageDialog = new Dialog(mContext, R.style.my_dialog);
		LinearLayout root = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.dialog_vehicle_manag, null);
		Button btnMyAuthorization = (Button) root
				.findViewById(R.id.btn_my_authorization);
		// Only devices with isOwn 0 offer the authorization screen.
		btnMyAuthorization.setVisibility(intOwer == 0 ? View.VISIBLE
				: View.GONE);
		btnMyAuthorization.setOnClickListener(this);
		root.findViewById(R.id.btn_device_info).setOnClickListener(this);
		root.findViewById(R.id.btn_default).setOnClickListener(this);
		root.findViewById(R.id.btn_device_delete).setOnClickListener(this);
		root.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mVehicleManageDialog.setContentView(root);
		Window dialogWindow = mVehicleManageDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.dialogstyle);
		WindowManager.LayoutParams lp = dialogWindow
				.getAttributes();
		lp.x = 0; // 新位置X坐标
		lp.y = -20; // 新位置Y坐标
		lp.width = getResources().getDisplayMetrics().widthPixels; // 宽度
		lp.alpha = 9.0f; // 透明度
		// measure(0, 0) uses an unspecified size, so the measured height is the content's natural
		// height, which becomes the window height; width is the full screen width.
		root.measure(0, 0);
		lp.height = root.getMeasuredHeight();
		lp.alpha = 9.0f; // 透明度
		dialogWindow.setAttributes(lp);
		mVehicleManageDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// data holds the JSONObjects from getData, so position maps straight to the reply entry;
		// numeric ids are turned to text, e.g. terminalId 1234 becomes "1234".
		JSONObject object = (JSONObject) data.get(position);
		mIsOwn = JSONUtil.getIntValue(object, "isOwn");
		mTerminalId = String
				.valueOf(JSONUtil.getIntValue(object, "terminalId"));
		mBindId = String.valueOf(JSONUtil.getIntValue(object, "bindId"));
		showVehicleManageDailog(mIsOwn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 reloads the list whether the result comes from AddDeviceActivity (1000) or
		// VehicleInfoActivity (1002).
		if (resultCode == 1001) {
			mHandler.sendEmptyMessage(21);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is always consumed and handled the same way as the title-bar back button; other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			if (intExtra == 1) {
				finish();
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				clientService.sendRequest(mHandler,
						4, paramMap,
						"/user/loginout");
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(loginIntent);
			} else {
				mStartActivity(MainActivity.class);
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Asks for confirmation before deleting; only onSure sends /device/del for mBindId, whose
	 * reply arrives as what 19 and triggers a reload.
	 */
	public void showDeleteDialog() {
		DialogHelper.createDialog(this, "删除设备", "是否删除?", R.string.txt_sure,
				R.string.txt_cancel, "#FFFFFF", "#FFFFFF",
				new DialogHelper.OnResponseListener() {

					@Override
					public void onSure() {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("appId", clientService.getAppID());
						paramMap.put("token", clientService.getToken());
						paramMap.put("bindId", mBindId);
						clientService.sendRequest(
								instance.getHandler(),
								19, paramMap,
								"/device/del");
						if (mVehicleManageDialog != null && mVehicleManageDialog.isShowing()) {
							mVehicleManageDialog.dismiss();
							mVehicleManageDialog = null;
						}
					}

					@Override
					public void onCancel() {
					}
				});
	}
	
	/**
	 * Reads the terminal id from clientService, which the list reply has just set from the first
	 * device, not from the tapped item; the reply arrives as what 7.
	 */
	private void sendDetailRequest(Context context) {

        String mTerminalId = clientService.getTerminalId();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("appId", clientService.getAppID());
        paramMap.put("token", clientService.getToken());
        paramMap.put("terminalId", mTerminalId);
        clientService.sendRequest(mHandler, 7,
                paramMap, "/device/details");
    }
}
