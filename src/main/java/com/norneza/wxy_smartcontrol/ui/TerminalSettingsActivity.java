/*
 * Settings screen for a vehicle terminal with a forced-appointment toggle, a voice-report toggle,
 * a vibration toggle and a start-time picker, each persisted through SharepreferenceUtil. The
 * forced-appointment change goes to the server through ClientService when it reports a network.
 * Without a network it goes as a Bluetooth LE command through LeProxy, to the device found by
 * scanning for the stored MAC. initData fetches that MAC from the server if it is not stored,
 * registers the network, Bluetooth-state and LeProxy receivers, and binds BleService. The network
 * receiver switches between BLE mode and network mode, and server replies arrive in mHandler keyed
 * by request code.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.TTSHelper;
import com.norneza.wxy_smartcontrol.entity.LeDevice;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.LeProxy;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;
import com.norneza.wxy_smartcontrol.view.CustomDialog;
import com.norneza.wxy_smartcontrol.view.RefreshDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TerminalSettingsActivity extends BaseActivity{

	private static final String TAG = "TerminalSettingsActivity";
	/**
	 * The framework flips each ToggleButton before onClick runs, so isChecked() there is the newly
	 * requested state.
	 */
	private ToggleButton mBtnAppointment, mBtnReport, mBtnVibrator;
	private TextView mTextTime;
	private CustomDialog customDialog = null;// 消息提示对话框
	private TTSHelper ttsHelper;
	private Context mContext;
	private RelativeLayout timeLayout;
	private ClientService clientService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Guards against starting a second scan while one runs; only scanLeDevice(false) clears it.
	 */
	private boolean mScanning;
	/**
	 * Milliseconds; after this delay mScanRunnable stops a scan that found no match.
	 */
	private static final long SCAN_PERIOD = 10000;  //停止设备扫描时间
	/**
	 * Address of the matched device in its colon form, used as the key for every LeProxy call;
	 * stays null until a scan matches macId.
	 */
	private String scanResultStr = null;
	private LeProxy leProxy = null;
	/**
	 * Terminal MAC without colons, from preference key_mac_id or the server's bluetMac field;
	 * compared against scanned addresses once their colons are stripped.
	 */
	private String macId = null;
	private RefreshDialog refreshDialog;

	@Override
	protected int getLayoutResId() {
		// mContext and ttsHelper are set here rather than in initData; onClick, the dialogs and
		// the receivers all read them.
		mContext = this;
		ttsHelper = TTSHelper.getTTSInstance(getApplicationContext());
		return R.layout.activity_terminal_settings;
	}

	@Override
	protected void initView() {
		LinearLayout mBtnBack = (LinearLayout) this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		mBtnAppointment = (ToggleButton) this.findViewById(R.id.btn_appointment);
		mBtnAppointment.setOnClickListener(this);
		mBtnReport = (ToggleButton) this.findViewById(R.id.btn_report);
		mBtnReport.setOnClickListener(this);
		mBtnVibrator = (ToggleButton) this.findViewById(R.id.btn_vibrator);
		mBtnVibrator.setOnClickListener(this);

		mTextTime = (TextView) this.findViewById(R.id.text_fire_time);
		timeLayout = (RelativeLayout) this.findViewById(R.id.fireLayout);
		timeLayout.setOnClickListener(this);
		
	}

	@Override
	protected void initData() {
		clientService = ClientService.service;
		// The terminal id decides whether the forced-appointment toggle is usable, and it is also
		// the preference key for that toggle's state, so each terminal keeps its own flag.
		String terminalId = clientService.getTerminalId();
		if (!TextUtils.isEmpty(terminalId)) {
			if (!mBtnAppointment.isEnabled()) {
				mBtnAppointment.setEnabled(true);
			}
			boolean isOpen = (Boolean) SharepreferenceUtil.getParam(mContext, terminalId, false);
			mBtnAppointment.setChecked(isOpen);
		}else{
			mBtnAppointment.setChecked(false);
			mBtnAppointment.setEnabled(false);
		}
		boolean isOpenReport = (Boolean) SharepreferenceUtil.getParam(mContext, "key_report", false);
		mBtnReport.setChecked(isOpenReport);
		boolean isOpenVibrator = (Boolean) SharepreferenceUtil.getParam(mContext, "key_vibrator", false);
		mBtnVibrator.setChecked(isOpenVibrator);
		// key_fire_time stores the list index 0 to 7, not minutes; the label shows (index + 1) *
		// 5, so the default 0 reads 5分钟 and index 2 reads 15分钟.
		int intParam = (Integer) SharepreferenceUtil.getParam(mContext, "key_fire_time", 0);
		mTextTime.setText(new StringBuilder().append((intParam + 1) * 5).append("分钟").toString());
		
		leProxy = LeProxy.getInstance();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// These three registrations and the bind are undone in onDestroy, which only does so when
		// leProxy has been set just above.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mSetLocalReceiver, makeFilter());
		registerReceiver(blueSetReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(netSetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// mConnection passes the resulting binder to LeProxy.
		bindService(new Intent(this, BleService.class), mConnection, Context.BIND_AUTO_CREATE);
		macId = (String) SharepreferenceUtil.getParam(mContext, "key_mac_id", "");
		// The MAC is needed to recognise the terminal in scan results; when none is stored,
		// request code 7 fetches it and mHandler case 7 saves it.
		if(TextUtils.isEmpty(macId)){
			sendDetailRequest(mContext);
		}
	}

	@Override
	public void onClick(View view) {
		boolean checked;
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_appointment:
			checked = mBtnAppointment.isChecked();
			// Without a network the command can only go over BLE, and only if LeProxy already
			// holds a connection to scanResultStr.
			if(!clientService.getNetWorkState()){
				if(leProxy.isConnected(scanResultStr)){
					if (!checked) {
						Toast.makeText(mContext, "正在关闭强制预约....", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "正在打开强制预约....", Toast.LENGTH_SHORT).show();
					}
					sendBluetoothCmd();
					String terminalId = clientService.getTerminalId();
					if (!TextUtils.isEmpty(terminalId)) {
						SharepreferenceUtil.setParam(mContext, terminalId, checked);
					}
				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
					// Same as !checked: puts the toggle back to its state before the click,
					// because nothing was sent.
					mBtnAppointment.setChecked(checked ? false:true);
					
				}
			}else{
				if (!checked) {
					Toast.makeText(mContext, "正在关闭强制预约....", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "正在打开强制预约....", Toast.LENGTH_SHORT).show();
				}
				
				// type 1 opens and 0 closes; request code 34 routes the server reply to mHandler
				// case 34.
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				paramMap.put("terminalId", clientService.getTerminalId());
				paramMap.put("type", checked ? "1" : "0");
				paramMap.put("lockCar", "1");
				paramMap.put("setLockCar", "1");
				clientService.sendRequest(mHandler, 34, paramMap, "/car/accopt");
				
				// The new state is saved right away, before the reply; a failed reply is only
				// shown as a message and does not revert the toggle.
				String terminalId = clientService.getTerminalId();
				if (!TextUtils.isEmpty(terminalId)) {
					SharepreferenceUtil.setParam(mContext, terminalId, checked);
				}
			}
			break;
		case R.id.btn_report:
			// Applied to the TTS helper immediately as well as persisted, so voice reporting
			// changes without a restart.
			ttsHelper.isOpenReport(mBtnReport.isChecked());
			SharepreferenceUtil.setParam(mContext, "key_report", mBtnReport.isChecked());
			break;
		case R.id.btn_vibrator:
			SharepreferenceUtil.setParam(mContext, "key_vibrator", mBtnVibrator.isChecked());
			break;
		case R.id.fireLayout:
			showstartTimeDialog();
			break;
		default:
			break;
		}
	}
	
	private void sendBluetoothCmd(){
		String inputStr = "E102060016";
		if(inputStr.length() > 0){
			// The fixed hex command becomes bytes for the device at scanResultStr; a success
			// message appears only when send returns true.
			byte[] data = DataUtil.hexToByteArray(inputStr);
			boolean isSucces = leProxy.send(scanResultStr, data);
			if(isSucces){
				clientService.showMsg("发送指令成功");
			}
		}

	}

	/**
	 * Returns true only when the adapter exists and is enabled, logging which case failed
	 * otherwise.
	 */
	private boolean isBtOpen(BluetoothAdapter blueAdapter){
		boolean bt_state = true;
		if ( blueAdapter != null){
			if (blueAdapter.isEnabled()){
				bt_state = true;
			} else {
				bt_state = false;
				Log.e(TAG, "您的手机蓝牙未打开");
			}
		} else {
			bt_state = false;
			Log.e(TAG, "您的手机不支持蓝牙");
		}
		return bt_state;    // false表示蓝牙未打开或不支持蓝牙
	}

	/**
	 * enable() turns Bluetooth on asynchronously; scanning starts later, when blueSetReceiver sees
	 * STATE_ON.
	 */
	public void ble_open(BluetoothAdapter ble_adapter){
		if (ble_adapter != null){
			if ((!ble_adapter.isEnabled())){
				ble_adapter.enable();   
			}
		} else {
			Toast.makeText(TerminalSettingsActivity.this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		}

	}

	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		if(enable){
			if(this.mBluetoothAdapter.isEnabled()){
				if (!mScanning) {
					mScanning = true;
					// The stop is scheduled before the scan starts, so a running scan always has a
					// pending timeout.
					mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
					this.mBluetoothAdapter.startLeScan(this.mLeScanCallback);
				}
			}else{
				Toast.makeText(TerminalSettingsActivity.this, "该设备蓝牙未打开", Toast.LENGTH_SHORT).show();
			}
		}else{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mHandler.removeCallbacks(mScanRunnable);
			mScanning = false;
		}

	}

	private final Runnable mScanRunnable = new Runnable(){
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};
 
	// Device scan callback.
	@SuppressLint("NewApi")
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Moves the result onto the UI thread, so scanResultStr, mScanning and the connect
			// call are handled on the main thread.
			TerminalSettingsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LeDevice ld = new LeDevice(device.getName(), device.getAddress(), rssi, scanRecord);
					// For example AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF before the comparison
					// with macId.
					String addStr = optStr(ld.getAddress());
					if(macId.equals(addStr)){
						// The first match ends the scan and keeps the colon form of the address
						// for later LeProxy calls.
						scanLeDevice(false);
						scanResultStr = ld.getAddress();
						leProxy.connect(ld.getAddress(), true);
					}
				}
			});

		}
	};


	// 去掉MAC地址中的冒号
	private String optStr(String macAddress){
		// The pattern ":" matches only literal colons, so every colon is removed.
		return macAddress.replaceAll(":", "");
	}

	/**
	 * 获取终端设备信息
	 * 
	 * @param context
	 */
	private void sendDetailRequest(Context context) {
		String terminalId = clientService.getTerminalId();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", terminalId);
		// Reply arrives in mHandler case 7.
		clientService.sendRequest(mHandler, 7, paramMap, "/device/details");
	}


	/**
	 * 显示进度对话框
	 * 
	 * @param msgString
	 */
	private void showFreshDialog(String msgString) {
		RefreshDialog.Builder builder = new RefreshDialog.Builder(this);
		builder.setMessage(msgString);
		refreshDialog = builder.create();
		refreshDialog.show();
	}

	/**
	 * 关闭进度对话框
	 */
	private void dismissFreshDialog() {
		if (refreshDialog != null && refreshDialog.isShowing()) {
			refreshDialog.dismiss();
		}
	}
	

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what is the request code; cases 34 and 7 treat arg1 equal to what as success and
			// otherwise use obj as the reply.
			switch (msg.what) {
			case 34:
				if (msg.what == msg.arg1) {
					clientService.showMsg("发送指令成功");
				} else {
					clientService.showMsg((String) msg.obj);
				}
				break;
			// 51 shows progress and arms a 5 s timeout as message 52. 52 clears any other pending
			// 52, reports the timeout and closes the dialog.
			case 51:
				showFreshDialog((String) msg.obj);
				mHandler.sendEmptyMessageDelayed(52, 5000);
				break;
			case 52:
				mHandler.removeMessages(52);
				clientService.showMsg("请求超时");
				dismissFreshDialog();
				break;
				
            case 7:
				if (msg.what == msg.arg1) {
					Logger.e(TAG, "msg.obj >>>>>>>>>" + msg.obj);
					JSONObject jsonObj = (JSONObject) msg.obj;
					// Saved in both the field and preferences, so later launches skip request 7
					// and scans compare against this value.
					macId = JSONUtil.getStringValue(jsonObj, "bluetMac");
					SharepreferenceUtil.setParam(mContext, "key_mac_id", macId);
				} else {
					clientService.showMsg("获取MAC地址失败");
				}
				break;
				
			default:
				break;
			}
		};
	};

	/**
	 * 选择开机时间对话框
	 */
	@SuppressLint("InflateParams")
	public void showstartTimeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.text_choose_start_time);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Eight entries, 5 to 40 minutes in steps of 5; the clicked position, not the minutes, is
		// stored.
		ListView mListView = (ListView) LayoutInflater.from(mContext).inflate(R.layout.dialog_listview, null);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTextTime.setText(new StringBuilder().append((position + 1) * 5).append("分钟").toString());
				SharepreferenceUtil.setParam(mContext, "key_fire_time", position);
				// The dialog is kept in customDialog so this item click can close it after
				// choosing.
				if (customDialog != null && customDialog.isShowing()) {
					customDialog.dismiss();
				}
			}
		});
		ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<Integer>(mContext,
				R.layout.item_dialog_textview);
		for (int i = 0; i < 8; i++) {
			arrayAdapter.add((i + 1) * 5);
		}
		mListView.setAdapter(arrayAdapter);
		builder.setContentView(mListView);
		customDialog = builder.create();
		customDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// leProxy is set in initData with the receivers; initData is skipped on a redirect to Welcome.
		if (leProxy != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSetLocalReceiver);
			unregisterReceiver(blueSetReceiver);
			unregisterReceiver(netSetReceiver);
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	/**
	 * Appends the unpadded hex of each char code, for example "A1" becomes "4131"; a char below
	 * 0x10 gives only one digit.
	 */
	public String convertStringToHex(String str){
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		for(int i = 0; i < chars.length; i++){
			hex.append(Integer.toHexString((int)chars[i]));
		}
		return hex.toString();
	}
	
	private BroadcastReceiver mSetLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
			// Connecting alone does nothing; commands are sent only after services are discovered.
			case (".LeProxy.ACTION_GATT_CONNECTED"):
				break;
			case (".LeProxy.ACTION_GATT_DISCONNECTED"):
				if(Utils.isNetworkConnected(mContext)){
					Toast.makeText(mContext, "现在是网络模式", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("现在是网络模式");
				}
				break;
			case (".LeProxy.ACTION_CONNECT_ERROR"):
				Toast.makeText(mContext, "蓝牙连接异常", Toast.LENGTH_SHORT).show();
				break;
			case (".LeProxy.ACTION_CONNECT_TIMEOUT"):
				Toast.makeText(mContext, "蓝牙连接超时", Toast.LENGTH_SHORT).show();
				break;
			case (".LeProxy.ACTION_GATT_SERVICES_DISCOVERED"):
				Toast.makeText(mContext, "现在是蓝牙模式", Toast.LENGTH_SHORT).show();
				ttsHelper.addMessage("现在是蓝牙模式");
				// Takes macId from index 6 onward, the last six characters of a 12-character MAC,
				// and sends it as ASCII hex; for example DDEEFF becomes 444445454646, which is six
				// bytes.
				String strMac = macId.substring(6,macId.length());
				String hexStr = convertStringToHex(strMac);
				byte[] data = DataUtil.hexToByteArray(hexStr);
				leProxy.send(scanResultStr, data);
				break;
			}
		}
	};
	
	private BroadcastReceiver blueSetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				// A missing extra defaults to STATE_OFF, so no scan starts.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					Log.e(TAG, "您的手机蓝已打开，开始搜索");
					scanLeDevice(true);
				}
			}
		}
	};

	private BroadcastReceiver netSetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Lost network: turn Bluetooth on (scanning follows via blueSetReceiver) or scan
				// now if it is already on. Network back: drop the BLE link and announce network
				// mode.
				if (!Utils.isNetworkConnected(mContext)) {
					if(!isBtOpen(mBluetoothAdapter)){
						ble_open(mBluetoothAdapter);
					}else{
						scanLeDevice(true);
					}
				}else{
					if(leProxy.isConnected(scanResultStr)){
						leProxy.disconnect(scanResultStr);
					}
					Toast.makeText(mContext, "现在是网络模式", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("现在是网络模式");
				}
			}
		}
	};
	
	/**
	 * These action strings must equal the case labels in mSetLocalReceiver for those cases to run.
	 */
	private IntentFilter makeFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
		filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
		filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
		filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
		filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
		return filter;
	}
	
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected()");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Gives the LeProxy singleton the BleService binder it uses for connect and send;
			// onServiceDisconnected only logs.
			LeProxy.getInstance().setBleService(service);
		}

	};
}
