/*
 * Main car-control screen. It shows one vehicle's doors, lock, lights, trunk, engine, voltage,
 * online state and GPS state, and it sends lock, unlock, trunk, search and start/stop commands.
 * With a network, button commands go to the server through clientService. Without one, they go
 * over a Bluetooth LE link held by mLeProxy, which is opened after scanning finds the device whose
 * colon-free address equals macId. Server replies and status pushes arrive as Messages on
 * mHandler; LE packets arrive as local broadcasts and are parsed on mHandler as message 0. Both
 * paths update the same state fields, so voice and vibration cues fire only when a reported state
 * changes.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.norneza.wxy_smartcontrol.view.DialogHelper;
import com.norneza.wxy_smartcontrol.view.RefreshDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面Activity
 * 
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Static reference to the most recent instance, assigned in getLayoutResId rather than in
	 * onCreate.
	 */
	public static MainActivity mainInstance = null;
	private Context mContext;

	private ImageView mImgArrow;
	private ImageView mImgTerminalSetting;
	private ImageView mImgFire;
	private ImageView mImgLockRed;
	private TextView mTextLock;
	private ImageView mImgPointOnline;
	private TextView mTextOnline;
	private ImageView mImgPointGps;
	private TextView mTextGps;

	private ImageView mImgDoorLeftFront;
	private ImageView mImgDoorLeftBehind;
	private ImageView mImgDoorRightFront;
	private ImageView mImgDoorRightBehind;
	private ImageView mImgFan;
	private ImageView mimageTrunkState;
	private ImageView mImgBettery;
	private ImageView mImgLight;

	private TextView mTextCarNumber;
	private ImageView imgCarNumber;
	private TextView mtextVoltage;

	private LinearLayout mImgUnlockWhite;
	private LinearLayout mImgLockWhite;
	private LinearLayout mImgTrunk;
	private LinearLayout mImgSearch;

	/**
	 * Loaded from the key_vibrator preference in onResume, but only when a network is present;
	 * vibrate() checks it before every buzz.
	 */
	private boolean mIsOpenVibrator = false;// 是否开启震动
	// 用户的信息
	private String mIdNumber;
	/**
	 * Taken from ClientService.service in getLayoutResId. Only onResume checks it for null; every
	 * other use assumes it is set.
	 */
	private ClientService clientService;

	/**
	 * Status value 2 is drawn as offline (red dot). Starting at 2 means a first report of 2 causes
	 * no repaint in updateOnlineState, because repaints happen only on change.
	 */
	private int mOnlineStatus = 2;// 在线状态
	/**
	 * 0 is drawn as the red GPS icon, and any other value as green; updateOnlineState forces it to
	 * 0 unless online status is 1 and the engine runs.
	 */
	private int mGpsStatus = 0;// Gps状态
	private String mStringMsg21info = null;// 基础信息
	private String mStringMsg22info = null;// 基础信息
	private String mStringMsg23info = null;// 扩展信息

	/**
	 * Key-name arrays loaded from string-array resources in initData. The parse methods read JSON
	 * fields by fixed index into these arrays, so the resource order must match the indices used
	 * below.
	 */
	private String[] arrayWindows;
	private String[] arrayCarInfos;
	private String[] arrayBasicInfos;
	private String[] arrayTpms;
	private String[] arrayMsg21Infos;
	private String[] arrayMsg22Infos;
	private String[] arrayMsg23Infos;

	/**
	 * Last voltage shown, in volts. Comparing a new reading with it lets the low-voltage warning
	 * fire only when the reading drops below 11.4 V, not on every report.
	 */
	private double mBattery = 0.0;// 电压

	/**
	 * Starts true, so a first report of "unlocked" announces an unlock while a first "locked"
	 * report stays silent.
	 */
	private boolean isLocked = true;// 车锁状态
	private boolean isOpenTrunk = false;//尾箱
	private boolean isOpenLight = false;
	private boolean boolEngine = false;// 发动状态
	private boolean isSet = false;

	/**
	 * Pending-command counters. A send sets one to 7, and while it is nonzero a repeated press
	 * only shows showRemind. Handler case 22 lowers each by one per successful car-state update,
	 * and the parsers zero them once the reported state matches.
	 */
	private int mLockTimes = 0;
	private int mUnLockTimes = 0;
	private int mFireTimes = 0;
	private int mUnFireTimes = 0;
	/**
	 * True when the last online report had status 2. The JSON parsers then replace door, engine,
	 * lock, light, trunk and voltage values with neutral ones.
	 */
	private boolean mIsOutTime = false;// 是否超时未连接服务器

	/**
	 * Last known door states, shared by the server and LE parsers so that each open or close is
	 * announced once.
	 */
	private boolean isDoorLeftFront = false;// 左前门
	private boolean isDoorRightFront = false;// 右前门
	private boolean isDoorLeftBehind = false;// 左后门
	private boolean isDoorRightBehind = false;// 右后门

	/**
	 * Sound IDs returned by SoundPool.load in initSoundPool and played on button presses.
	 */
	private int searchLoad;
	private int lockLoad;
	private int unLockLoad;
	private int fireLoad;
	
	/**
	 * Expected LE device address without colons. It is read from key_mac_id in onCreate, or filled
	 * by handler case 7 from the /device/details reply.
	 */
	private String macId = null;
	
	private RefreshDialog refreshDialog;
	
	/**
	 * Milliseconds a BLE scan runs before mScanRunnable stops it.
	 */
	private static final long SCAN_PERIOD = 10000;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	
	/**
	 * Address (with colons) of the matched LE device, used for every mLeProxy call; it stays null
	 * until a scan match.
	 */
	private String scanResultStr = null;
	
	/**
	 * Vibrator pattern in milliseconds: wait 100, buzz 250, wait 100, buzz 250. It is played once
	 * because vibrate() passes -1 as the repeat index.
	 */
	private static final long[] mVibratorArr = { 100, 250, 100, 250};
	
	private Dialog mNavigationBarDialog;
	
	/**
	 * Hex text of the latest LE packet, spaces removed. displayRxData writes it, and handler case
	 * 0 reads it on the main thread.
	 */
	private String dataStr = null;
	
	private SoundPool soundPool;
	private Vibrator vibrator;
	
	private Animation mRotateAnimation;
	
	public static final int GESTURE_RESULT_CODE = 1010;
	
	private TTSHelper ttsHelper;
	
	/**
	 * Guards that let register and unregister calls be repeated without registering or
	 * unregistering twice.
	 */
	private boolean blueReceiverTag = false;
	private boolean localReceiverTag = false;
	private boolean netReceiverTag = false;
	private boolean serviceTag = false;
	
	/**
	 * LeProxy singleton kept statically; it is assigned in onCreate.
	 */
	public static LeProxy mLeProxy;
	
	//蓝牙广播
	private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Switches on the action string. The actions handled here are the ones listed in
			// makeFilter, so both must change together.
			switch (action) {
			case ".LeProxy.ACTION_GATT_CONNECTED":
				//蓝牙已连接

				break;
			// When the LE link drops and a network exists, the user is told that control now goes
			// through the server.
			case ".LeProxy.ACTION_GATT_DISCONNECTED":
				//蓝牙断开连接
				if(Utils.isNetworkConnected(mContext)){
					Toast.makeText(mContext, "现在是网络模式", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("现在是网络模式");
				}
				break;
			case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
				
				// Once GATT services are found, the stored MAC minus its first six characters is
				// turned into hex character codes and sent to the device as the first packet. For
				// example, a remainder of "AB" becomes "4142".
				String strMac = macId.substring(6, macId.length());

				String hexStr = convertStringToHex(strMac);

				byte[] data = DataUtil.hexToByteArray(hexStr);

				boolean isSucces = mLeProxy.send(scanResultStr, data);
				
				// The "Bluetooth mode" notice is given only when mLeProxy.send reports success.
				if(isSucces){
					Toast.makeText(mContext, "现在是蓝牙模式", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("现在是蓝牙模式");
				}
				
				break;
			case ".LeProxy.ACTION_DATA_AVAILABLE":
				// Incoming LE data is copied into dataStr and parsed later through handler message
				// 0.
				displayRxData(intent);
				break;
			case ".LeProxy.ACTION_CONNECT_ERROR":
				Toast.makeText(mContext, "蓝牙连接异常", Toast.LENGTH_SHORT).show();

				break;
			// 连接超时
			case ".LeProxy.ACTION_CONNECT_TIMEOUT":
				Toast.makeText(mContext, "蓝牙连接超时", Toast.LENGTH_SHORT).show();

				break;
			}

		}

	};
	
	private BroadcastReceiver blueReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts a scan as soon as Bluetooth reaches STATE_ON, which covers the case where
			// onCreate had to enable the adapter with ble_open.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					Log.e(TAG,"您的手机蓝牙已打开，开始搜索");
					scanLeDevice(true);
				}
			}
		}
		
	};
	
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {

				// When the network is lost, the online and GPS indicators turn red right away,
				// without waiting for a server report.
				if(!Utils.isNetworkConnected(mContext)){
					int unNormalColor = getResources().getColor(
							R.color.txt_main_color);
					mTextOnline.setTextColor(unNormalColor);
					mTextGps.setTextColor(unNormalColor);
					
					mImgPointOnline.setImageResource(R.drawable.img_point_red);
					mImgPointGps.setImageResource(R.drawable.gps_red);
					
				}else{
					// When the network returns, any LE link is closed so that commands go back to
					// the server path.
					if(mLeProxy.isConnected(scanResultStr)){
						
						mLeProxy.disconnect(scanResultStr);
					}
				}

			}

		}
		
	};
	
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected()");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Hands the BleService binder to the LeProxy singleton; LE connect and send calls go
			// through that proxy.
			LeProxy.getInstance().setBleService(service);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 7 is the MAC lookup reply, 23 is online and GPS status, 22 is car
			// state, 0 is a parsed LE packet, 32 is a control-command reply, 51 shows the progress
			// dialog, 52 is its timeout, and 33 re-runs onCreate.
			switch (msg.what) {

			case 7:// 获取MAC地址
				
				// Throughout this handler, arg1 equal to what is treated as the success case.
				if (msg.what == msg.arg1) {
					Logger.e(TAG, "msg.obj >>>>>>>>>" + msg.obj);
					JSONObject jsonObj = (JSONObject) msg.obj;
					macId = JSONUtil.getStringValue(jsonObj, "bluetMac");
					SharepreferenceUtil.setParam(mContext, "key_mac_id", macId);
				} else {
					clientService.showMsg("获取MAC地址失败");
				}
				break;

			case 23:// 更新在线和Gps状态
				
				if (msg.what == msg.arg1) {
					if (!isFinishing()) {
						// 首页数据刷新
						updateOnlineState((JSONObject) msg.obj);
					}

					Logger.e(TAG, "接收到消息" + msg.obj);

				}

				break;

			case 22:// 更新车辆状态
				
				if (msg.what == msg.arg1) {
					
					// Each successful car-state update counts the pending-command counters down by
					// one, so a command with no confirming state is unblocked after seven updates.
					if(mLockTimes!=0){
						mLockTimes--;
					}
					
					if(mUnLockTimes!=0){
						mUnLockTimes--;
					}
					
					if(mUnFireTimes!=0){
						mUnFireTimes--;
					}
					
					if(mFireTimes!=0){
						mFireTimes--;
					}
					
					// Parsing is skipped while the activity finishes, since it touches views.
					if (!isFinishing()) {
						// 首页数据刷新
						updateCarState((JSONObject) msg.obj);
					}
				}

				Logger.e(TAG, "MainHandler  receiver>>>>>>> WHAT_UPDATE_STATE");
				break;

				
			case 0:// 蓝牙模块上报的车辆状态
				
				blueUpdateCarState(dataStr);
				
				break;
			
			case 33:
				if (!isFinishing()) {
					// Re-runs onCreate with no saved state, which resets counters and repeats the
					// receiver, service and scan setup; the tag guards stop duplicate
					// registrations.
					onCreate(null);
				}
				break;
				
			case 32:
				
				// A reply has arrived, so the pending timeout from case 51 is dropped before the
				// dialog closes.
				mHandler.removeMessages(52);
				dismissFreshDialog();

				// Only failures show a message. arg1 of -1 carries a plain String; any other
				// mismatch carries a JSONArray whose first object holds "message".
				if (msg.what != msg.arg1) {
					if (msg.arg1 == -1) {
						clientService.showMsg((String) msg.obj);
					} else {
						JSONArray obj = (JSONArray) msg.obj;
						try {
							String value = JSONUtil.getStringValue((JSONObject) obj.get(0), "message");

							clientService.showMsg(value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case 51:
				
				// Shows a progress dialog. arg1 selects a 5000 ms (1) or 8000 ms (-1) timeout that
				// posts message 52; other arg1 values set no timeout.
				showFreshDialog((String) msg.obj);

				if (msg.arg1 == 1) {
					
					mHandler.sendEmptyMessageDelayed(52, 5000);
					
				} else if (msg.arg1 == -1) {
					
					mHandler.sendEmptyMessageDelayed(52, 8000);
				}
				break;

			case 52:
				// Removes any other queued timeout so "request timed out" appears once.
				mHandler.removeMessages(52);
				clientService.showMsg("请求超时");

				dismissFreshDialog();

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Counters and status fields are reset before super.onCreate. mContext and clientService
		// are assigned in getLayoutResId, and the code below relies on that having run during
		// super.onCreate.
		init();
		super.onCreate(savedInstanceState);

		ttsHelper = TTSHelper.getTTSInstance(getApplicationContext());
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

		initSoundPool();
		
		macId = (String) SharepreferenceUtil.getParam(mContext, "key_mac_id", "");
			
		// With no cached MAC, the device details are requested; handler case 7 stores bluetMac
		// both in macId and in key_mac_id.
		if(TextUtils.isEmpty(macId)){
			
			sendDetailRequest(mContext);
		}
		
		mLeProxy = LeProxy.getInstance();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		registerNetReceiver();
		registerBlueReceiver();
		registerLocalReceiver();
		buindService();
		// If Bluetooth is already on, scanning starts here; otherwise the adapter is enabled and
		// blueReceiver starts the scan on STATE_ON.
		if(isBtOpen(mBluetoothAdapter)){
			scanLeDevice(true);
		}else{
			ble_open(mBluetoothAdapter);
		}

	}

	/**
	 * Resets the command counters, online/GPS state and the fan-animation flag. It also runs when
	 * case 33 re-enters onCreate.
	 */
	private void init() {
		mUnLockTimes = 0;
		mUnFireTimes = 0;
		mFireTimes = 0;
		mLockTimes = 0;

		mOnlineStatus = 2;//初始化在线状态
		mGpsStatus = 0;// 初始化Gps状态
		isSet = false;
	}

	@Override
	protected int getLayoutResId() {
		// Besides returning the layout, this sets mainInstance, mContext and clientService, which
		// later code uses.
		mainInstance = this;
		mContext = this;
		clientService = ClientService.service;
		return R.layout.activity_main;
	}

	@Override
	protected void initView() {

		// Read before the car-number lookup in initData, which prefixes its preference key with
		// this ID.
		mIdNumber = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
		// 初始化View
		mImgArrow = (ImageView) findViewById(R.id.img_arrow);
		mImgArrow.setOnClickListener(this);
		
		mImgLockWhite = (LinearLayout) findViewById(R.id.layout_lock);
		mImgLockWhite.setOnClickListener(this);
		mImgUnlockWhite = (LinearLayout) findViewById(R.id.layout_unlock);
		mImgUnlockWhite.setOnClickListener(this);
		
		mImgTrunk = (LinearLayout) findViewById(R.id.layout_trunk);
		mImgTrunk.setOnClickListener(this);
		
		mImgSearch = (LinearLayout) findViewById(R.id.layout_search);
		mImgSearch.setOnClickListener(this);
		
		mImgTerminalSetting = (ImageView) findViewById(R.id.btn_terminal_setting);
		mImgTerminalSetting.setOnClickListener(this);
		
		mImgFire = (ImageView) findViewById(R.id.img_car_fire);
		mImgFire.setOnClickListener(this);
		
		// 布防状态栏
		// 在线状态
		mImgPointOnline = (ImageView) findViewById(R.id.img_point_online);
		mTextOnline = (TextView) findViewById(R.id.text_online);
		// Gps状态
		mImgPointGps = (ImageView) findViewById(R.id.img_point_gps);
		mTextGps = (TextView) findViewById(R.id.text_gps);

		// 车辆状态栏
		// 车锁状态
		mImgLockRed = (ImageView) findViewById(R.id.img_lock_red);

		mTextLock = (TextView) findViewById(R.id.text_lock);

		// 电池电量
		mImgBettery = (ImageView) findViewById(R.id.img_bettery);
		mtextVoltage = (TextView) findViewById(R.id.text_voltage);
		// 车门状态
		mImgDoorLeftFront = (ImageView) findViewById(R.id.img_left_front);
		mImgDoorLeftBehind = (ImageView) findViewById(R.id.img_left_behind);
		mImgDoorRightFront = (ImageView) findViewById(R.id.img_right_front);
		mImgDoorRightBehind = (ImageView) findViewById(R.id.img_right_behind);
		mImgFan = (ImageView) findViewById(R.id.img_fan);
		// trunk state
		mimageTrunkState = (ImageView) findViewById(R.id.image_trunk);

		//led 灯
		mImgLight = (ImageView) findViewById(R.id.img_light);
		
		//车牌号
		mTextCarNumber = (TextView) findViewById(R.id.text_car_number);
		imgCarNumber = (ImageView) findViewById(R.id.img_car_num);

	}

	private void initSoundPool() {

		// At most two sounds play at once, on the system stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 1);

		fireLoad = soundPool.load(mContext, R.raw.start, 1);

		unLockLoad = soundPool.load(mContext, R.raw.un_lock, 1);

		// The lock and search sound IDs load the same raw resource as unlock.
		lockLoad = soundPool.load(mContext, R.raw.un_lock, 1);
		
		searchLoad = soundPool.load(mContext, R.raw.un_lock, 1);

	}

	@Override
	protected void onResume() {
		
		// State polling runs only with a network. Without one, the receiver is registered so the
		// screen reacts when the network returns.
		if (Utils.isNetworkConnected(mContext)) {
			
			mIsOpenVibrator=(Boolean) SharepreferenceUtil.getParam(mContext, "key_vibrator", false);

			if (clientService != null) {
				String terminalId = clientService.getTerminalId();

				// An empty terminal ID leads to the re-login dialog, and no state requests are
				// sent.
				if (TextUtils.isEmpty(terminalId)) {
					showLogOutDialog();
					super.onResume();
					return;
				}
				// Car state (22) is asked for after one second, and online/GPS status (23) right
				// away; the replies come back to mHandler under the same codes.
				clientService.getServiceHandler().sendEmptyMessageDelayed(22, 1000);
				clientService.getServiceHandler().sendEmptyMessage(23);
			}
		}else{
			
			registerNetReceiver();
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		
		super.onPause();

	}

	@Override
	public void onDestroy() {
		
		// The LE link is closed, the receivers and the service are released, and the SoundPool is
		// freed before the superclass teardown.
		if(mLeProxy.isConnected(scanResultStr)){
			
			mLeProxy.disconnect(scanResultStr);
		}
		
		unregisterNetReceiver();
		unregisterBlueReceiver();
		unregisterLoaclReceiver();
		unbuindService();
		soundPool.release();
		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// An intent carrying tag_exit=true closes this screen, for example when another screen
			// needs it gone.
			boolean isExit = intent.getBooleanExtra("tag_exit", false);
			if (isExit) {
				finish();
			}
		}
	}

	@Override
	protected void initData() {
		
		Resources resources = getResources();
		// Key-name arrays used by the JSON parsers; each parser indexes them by position.
		arrayMsg21Infos = resources.getStringArray(R.array.array_key_msg21Info);
		arrayWindows = resources.getStringArray(R.array.array_key_window);
		arrayCarInfos = resources.getStringArray(R.array.array_key_carInfo);
		arrayBasicInfos = resources.getStringArray(R.array.array_key_basicInfo);
		arrayTpms = resources.getStringArray(R.array.array_key_tpms);
		arrayMsg22Infos = resources.getStringArray(R.array.array_key_msg22Info);
		arrayMsg23Infos = resources.getStringArray(R.array.array_key_msg23Info);

		// Fan rotation animation with a linear interpolator, so the spin has an even speed.
		mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);// 载入动画文件

		mRotateAnimation.setInterpolator(new LinearInterpolator());

		// The plate number is stored per user, under the user's ID followed by key_car_number.
		String carNumber = (String) SharepreferenceUtil.getParam(mContext, mIdNumber + "key_car_number","");// 车牌号

		undateCarNumber(carNumber);

		// Both the car-state and online-status requests are delayed by one second.
		clientService.getServiceHandler().sendEmptyMessageDelayed(22, 1000);

		clientService.getServiceHandler().sendEmptyMessageDelayed(23, 1000);

	}

	@SuppressLint("InflateParams")
	private void showNavigationBarDailog() {
		// Bottom navigation sheet. Its buttons route back into onClick, and each of them dismisses
		// the dialog and clears mNavigationBarDialog.
		mNavigationBarDialog = new Dialog(mContext, R.style.my_dialog);
		RelativeLayout root = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_navigation_bar,
				null);
		root.findViewById(R.id.img_down_arrow).setOnClickListener(this);
		root.findViewById(R.id.layout_vehicle_management).setOnClickListener(this);
		root.findViewById(R.id.layout_query_track).setOnClickListener(this);
		root.findViewById(R.id.layout_service).setOnClickListener(this);
		root.findViewById(R.id.layout_personal_center).setOnClickListener(this);

		mNavigationBarDialog.setContentView(root);
		Window dialogWindow = mNavigationBarDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.dialogstyle);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = -20;

		lp.width = getResources().getDisplayMetrics().widthPixels;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.alpha = 9.0f;
		// Measuring with unspecified specs gives the content's natural height, which then becomes
		// the window height.
		root.measure(0, 0);
		lp.height = root.getMeasuredHeight();

		lp.alpha = 9.0f;
		dialogWindow.setAttributes(lp);

		mNavigationBarDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_terminal_setting:
			
			// The LE link is closed before the settings screen opens.
			if(mLeProxy.isConnected(scanResultStr)){
				mLeProxy.disconnect(scanResultStr);
			}
			
			Intent leIntent = new Intent(mContext, TerminalSettingsActivity.class);
			startActivity(leIntent);
			
			break;
		
		case R.id.img_arrow:
			
			showNavigationBarDailog();
			
			break;
		
		//解锁
		case R.id.layout_unlock:
			
			// The sound plays before any checks, so it plays even when the command is refused.
			soundPool.play(unLockLoad, 1, 1, 0, 0, 1);
			
			// Without a network, the command goes over LE if it is connected; otherwise only a "no
			// network" notice appears. Either way the server path below is skipped.
			if(!Utils.isNetworkConnected(mContext)){
			
				if(mLeProxy.isConnected(scanResultStr)){
					
					if(mUnLockTimes==0){
						
						ttsHelper.addMessage("车辆开锁指令已发送,请等待");
						Toast.makeText(mContext, "车辆开锁指令已发送,请等待", Toast.LENGTH_LONG).show();
						sendBluetoothCmd(7);
						mUnLockTimes = 7;
						
					}else{
						showRemind();
					}
					
				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}
			
			// Server path: the command is sent once, the counter is set to 7, and
			// clientService.setRepeatTimes is called. Further presses only show showRemind until
			// the counter is cleared.
			if(mUnLockTimes==0){
				Toast.makeText(mContext, "车辆开锁指令已发送,请等待", Toast.LENGTH_SHORT).show();
				ttsHelper.addMessage("车辆开锁指令已发送,请等待");
				sendControlCmd(7);
				mUnLockTimes = 7;
				clientService.setRepeatTimes();
			}else{
				showRemind();
			}

			break;
		//尾箱
		case R.id.layout_trunk:
			
			// Trunk commands have no counter, so every press sends again.
			if(!Utils.isNetworkConnected(mContext)){
				
				if(mLeProxy.isConnected(scanResultStr)){
					
					Toast.makeText(mContext, "打开尾箱指令已发送,请等待", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("打开尾箱指令已发送,请等待");
					sendBluetoothCmd(11);
					
				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}

			Toast.makeText(mContext, "打开尾箱指令已发送,请等待", Toast.LENGTH_SHORT).show();
			ttsHelper.addMessage("打开尾箱指令已发送,请等待");
			sendControlCmd(11);

			break;
			
		//寻车	
		case R.id.layout_search:
			
			soundPool.play(searchLoad, 1, 1, 0, 0, 1);
			
			if(!Utils.isNetworkConnected(mContext)){
				
				if(mLeProxy.isConnected(scanResultStr)){
					
					// Search is blocked while a lock command is pending (mLockTimes), but it does
					// not set any counter itself.
					if(mLockTimes==0){
						
						Toast.makeText(mContext, "寻车指令已发送,请等待", Toast.LENGTH_SHORT).show();
						ttsHelper.addMessage("寻车指令已发送,请等待");
						sendBluetoothCmd(15);
						
					}else{
						showRemind();
					}
					
				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}
			
			if(mLockTimes==0){
				
				Toast.makeText(mContext, "寻车指令已发送,请等待", Toast.LENGTH_SHORT).show();
				ttsHelper.addMessage("寻车指令已发送,请等待");
				sendControlCmd(15);
				
			}else{
				showRemind();
			}
			
			break;
			
		//锁车	
		case R.id.layout_lock:
			
			soundPool.play(lockLoad, 1, 1, 0, 0, 1);
			
			if(!Utils.isNetworkConnected(mContext)){
				
				if(mLeProxy.isConnected(scanResultStr)){
					
					if(mLockTimes==0){
						
						Toast.makeText(this, "车辆关锁指令已发送,请等待", Toast.LENGTH_LONG).show();
						ttsHelper.addMessage("车辆关锁指令已发送,请等待");
						sendBluetoothCmd(8);
						mLockTimes = 7;
						
					}else{
						
						showRemind();
					}
					
				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}
			
			if(mLockTimes==0){
				
				Toast.makeText(mContext, "车辆关锁指令已发送,请等待", Toast.LENGTH_SHORT).show();
				ttsHelper.addMessage("车辆关锁指令已发送,请等待");
				sendControlCmd(8);
				mLockTimes = 7;
				clientService.setRepeatTimes();
			}else{
				
				showRemind();
			}
			
			break;
			
		//点火/熄火		
		case R.id.img_car_fire:
			
			if(!Utils.isNetworkConnected(mContext)){
				
				if(mLeProxy.isConnected(scanResultStr)){

					// boolEngine picks the command: when the engine is off, a start is requested
					// (after gesture check and confirmation); when it runs, a stop is sent with
					// code 14.
					if(!boolEngine){
						
						if(mFireTimes == 0){
							
							// With key_gesture_fire set, a gesture check runs first, and
							// onActivityResult shows the confirmation dialog only on
							// GESTURE_RESULT_CODE.
							boolean isOpen = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_fire",false);
							if (isOpen) {
								Intent intent = new Intent(mContext, GestureVerifyActivity.class);
								intent.putExtra("key_int", 1);
								startActivityForResult(intent, 1000);

							} else {
								
								// key_fire_time holds the selected duration position, which
								// showRemindDialog turns into minutes.
								showRemindDialog((Integer) SharepreferenceUtil.getParam(mContext,"key_fire_time", 0));// 点火时间
							}
							
						}else{
							
							showRemind();
						}
						
					}else{
						
						if(mUnFireTimes==0){
							
							Toast.makeText(mContext, "车辆熄火指令已发送,请等待", Toast.LENGTH_SHORT).show();
							ttsHelper.addMessage("车辆熄火指令已发送,请等待");
							sendBluetoothCmd(14);
							mUnFireTimes = 7;
							clientService.setRepeatTimes();
							
						}else{
							
							showRemind();
						}
					}

				}else{
					Toast.makeText(mContext, "当前网络无连接!", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}
			
			if(!boolEngine){
				
				if(mFireTimes == 0){
					
					boolean isOpen = (Boolean) SharepreferenceUtil.getParam(mContext, "key_gesture_fire",false);
					if (isOpen) {
						Intent intent = new Intent(mContext, GestureVerifyActivity.class);
						intent.putExtra("key_int", 1);
						startActivityForResult(intent, 1000);

					} else {
						
						showRemindDialog((Integer) SharepreferenceUtil.getParam(mContext,"key_fire_time", 0));// 点火时间
					}
					
				}else{
					
					showRemind();
				}
				
			}else{
				
				if(mUnFireTimes==0){
					
					Toast.makeText(mContext, "车辆熄火指令已发送,请等待", Toast.LENGTH_SHORT).show();
					ttsHelper.addMessage("车辆熄火指令已发送,请等待");
					sendControlCmd(14);
					mUnFireTimes = 7;
					clientService.setRepeatTimes();
					
				}else{
					
					showRemind();
				}
			}
			
			break;
			
		//车辆管理	
		case R.id.layout_vehicle_management:
			
			// Opening vehicle management also closes the LE link.
			Intent intent = new Intent(mContext, VehicleManageActivity.class);
			intent.putExtra("key_int", 0);
			startActivity(intent);
			mNavigationBarDialog.dismiss();
			mNavigationBarDialog = null;
			
			mLeProxy.disconnect(scanResultStr);
			
			break;
		//服务界面	
		case R.id.layout_service:
			
			mStartActivity(ServiceActivity.class);
			mNavigationBarDialog.dismiss();
			mNavigationBarDialog = null;

			break;
		//个人中心
		case R.id.layout_personal_center:
			
			mStartActivity(PersonalCenterActivity.class);
			mNavigationBarDialog.dismiss();
			mNavigationBarDialog = null;

			break;
		//车辆定位	
		case R.id.layout_query_track:
			
			mStartActivity(VehicleLocationActivity.class);
			mNavigationBarDialog.dismiss();
			mNavigationBarDialog = null;

			break;
		//关闭底部查询栏
			
		case R.id.img_down_arrow:
			
			if (mNavigationBarDialog != null && mNavigationBarDialog.isShowing()) {
				mNavigationBarDialog.dismiss();
				mNavigationBarDialog = null;
			}
			
			break;

		default:
			break;
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1000:
			switch (resultCode) {
			// Only a successful gesture check for request 1000 continues to the start
			// confirmation; any other result is ignored.
			case GESTURE_RESULT_CODE:

				showRemindDialog((Integer) SharepreferenceUtil.getParam(mContext, "key_fire_time", 0));// 点火时间

				break;

			}
			break;
		}

	}
	
	private void showRemind(){
		// Shown when a repeated press is blocked by a pending-command counter.
		clientService.showMsg("指令已下发,请等待");
	}
	
	public void showFreshDialog(String msgString) {
		RefreshDialog.Builder builder = new RefreshDialog.Builder(this);
		builder.setMessage(msgString);
		// Each call builds a new dialog and replaces the reference, so dismissFreshDialog only
		// reaches the latest one.
		refreshDialog = builder.create();
		refreshDialog.show();
	}

	private void dismissFreshDialog() {
		if (refreshDialog != null && refreshDialog.isShowing()) {
			refreshDialog.dismiss();
		}
	}
	
	/**
	 * Posts the command code to /car/control with the session's appId, token and terminalId; the
	 * reply returns to mHandler as message 32.
	 */
	private void sendControlCmd(int cmd) {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", clientService.getTerminalId());
		paramMap.put("controlCmds", String.valueOf(cmd));
		clientService.sendRequest(mHandler, 32, paramMap, "/car/control");
	}
	
	// 蓝牙门控指令
	private void sendBluetoothCmd(int cmd) {
		String inputStr = null;

		 // Maps the same command codes used for the server (7, 8, 11, 15, 14) to fixed LE packets
		 // given as hex text.
		 if (cmd == 7) {
			  // 开锁
			 inputStr = "8202080073";
		 } else if (cmd == 8) {
			// 关锁
			 inputStr = "820240003B";
		 } else if (cmd == 11) {
			 //尾箱
			 inputStr = "82020080FB";
		 } else if (cmd == 15) {
			 //寻车
			 inputStr = "820200403B";
		 } else if (cmd == 14) {
			 //熄火
			 inputStr = "820200106B";
		 } 

		if (inputStr.length() > 0) {
			byte[] data = DataUtil.hexToByteArray(inputStr);
			Log.e(TAG,"蓝牙模块" + inputStr + " -> " + DataUtil.byteArrayToHex(data));
			
			mLeProxy.send(scanResultStr, data);
		}
	}

	// 显示点火提醒
	public void showRemindDialog(final int position) {

		DialogHelper.createDialog(this, "请确认车辆为空挡或P档", "请勿在车辆不在空挡或P档的状态下点火", R.string.txt_sure, R.string.txt_cancel, "#FFFFFF",
				"#FFFFFF", new DialogHelper.OnResponseListener() {

					@Override
					public void onSure() {

						soundPool.play(fireLoad, 1, 1, 0, 0, 1);

						if(mLeProxy.isConnected(scanResultStr)){
							// The duration in minutes is derived from the index: position 0 gives
							// 5, and position 2 gives (2+1)*5 = 15. The values 5 to 40 each select
							// their own packet.
							int fireTime = (position + 1) * 5;

							String blueCmdStr = null;
							if (fireTime == 5) {
								blueCmdStr = "E1021C0000820200106B";
							} else if (fireTime == 10) {
								blueCmdStr = "E1023C00E0820200106B";
							} else if (fireTime == 15) {
								blueCmdStr = "E1025C00C0820200106B";
							} else if (fireTime == 20) {
								blueCmdStr = "E1027C00A0820200106B";
							} else if (fireTime == 25) {
								blueCmdStr = "E1029C0080820200106B";

							} else if (fireTime == 30) {
								blueCmdStr = "E102BC0060820200106B";
							} else if (fireTime == 35) {
								blueCmdStr = "E102DC0040820200106B";
							} else if (fireTime == 40) {
								blueCmdStr = "E102FC0020820200106B";
							}
							
							if (blueCmdStr.length() > 0) {
								
								byte[] data = DataUtil.hexToByteArray(blueCmdStr);
								Log.e(TAG,"蓝牙模块" + blueCmdStr + " -> " + DataUtil.byteArrayToHex(data));
								
								mLeProxy.send(scanResultStr, data);
							}
							
						}else{
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("appId", clientService.getAppID());
							paramMap.put("token", clientService.getToken());
							paramMap.put("terminalId", clientService.getTerminalId());
							paramMap.put("controlCmds", "13");
							// The server gets the same derived duration, for example "15" for
							// position 2.
							paramMap.put("time", String.valueOf((position + 1) * 5));

							clientService.sendRequest(mHandler, 32, paramMap,
									"/car/control");
						}
						
						Toast.makeText(mContext, "正在发送点火指令,请稍后", Toast.LENGTH_SHORT).show();
						ttsHelper.addMessage("点火指令已发送,请等待");
						// The start counter is armed for both paths; it is cleared when a report
						// shows the engine running, or counted down by case 22.
						mFireTimes = 7;
						clientService.setRepeatTimes();

					}

					@Override
					public void onCancel() {
						
					}

				});

	}

	public Handler getMainHandler() {
		return mHandler;
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of closing this activity, and returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(setIntent);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 更新在线状态
	private void updateOnlineState(JSONObject jsonObj) {
		// A status of 2 marks the vehicle as out of contact, which makes the next car-state parse
		// show neutral values.
		int onlineStatus = JSONUtil.getIntValue(jsonObj, "status");
		if (onlineStatus == 2) {
			mIsOutTime = true;
		} else {
			mIsOutTime = false;
		}

		// Icons and colours are changed only when the status differs from the stored one.
		if (onlineStatus != mOnlineStatus) {

			mOnlineStatus = onlineStatus;
			mImgPointOnline.setImageResource(mOnlineStatus == 2 ? R.drawable.img_point_red
					: R.drawable.img_point_green);
			mTextOnline.setTextColor(getResources().getColor(
					mOnlineStatus == 2 ? R.color.txt_main_color : R.color.txt_main_color_normal));

		}
		int gpsStatus = JSONUtil.getIntValue(jsonObj, "gpsStatus");

		// GPS is shown green only while online status is 1 and the engine runs; any other case
		// forces 0 (red).
		if (mOnlineStatus != 1 || !boolEngine) {
			gpsStatus = 0;
		}

		if (gpsStatus != mGpsStatus) {

			mGpsStatus = gpsStatus;
			mImgPointGps.setImageResource(mGpsStatus == 0 ? R.drawable.gps_red : R.drawable.gps_green);

			mTextGps.setTextColor(getResources().getColor(mGpsStatus != 0 ? R.color.txt_main_color_normal : R.color.txt_main_color));

		}
	}

	public void undateCarNumber(String carNumber) {

		// Does nothing if called before initView has found the views.
		if (mTextCarNumber == null || imgCarNumber == null) {
			return;
		}

		// An empty plate number hides both the text and its icon; a non-empty one shows both.
		if (TextUtils.isEmpty(carNumber)) {
			mTextCarNumber.setVisibility(View.INVISIBLE);
			imgCarNumber.setVisibility(View.INVISIBLE);
		} else {

			if (mTextCarNumber.getVisibility() == View.INVISIBLE) {
				mTextCarNumber.setVisibility(View.VISIBLE);
			}
			mTextCarNumber.setText(carNumber);

			if (imgCarNumber.getVisibility() == View.INVISIBLE) {
				imgCarNumber.setVisibility(View.VISIBLE);
			}
		}

	}

	// 解析蓝牙模块上报的数据
	private void blueUpdateCarState(String dataStr) {
		try {
			// The packet type is read as a decimal number from the first two hex characters. 21
			// carries door/engine and light/lock/trunk bytes at characters 4 to 8, and 22 carries
			// the voltage byte at characters 12 to 14. Packets of 12 characters or fewer are
			// ignored.
			if (dataStr != null && dataStr.length() > 12) {
				int sortFlag = Integer.parseInt(dataStr.substring(0, 2));
				switch (sortFlag) {
				case 21:
					blueParseWindowinfo(dataStr.substring(4, 6));
					blueParseCarInfo(dataStr.substring(6, 8));
					break;
				case 22:
					buleParseMsg22(dataStr.substring(12, 14));
					break;
				default:
					break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// 蓝牙数据中的车门及发动机状态
	private void blueParseWindowinfo(String dataStr) {

		// Expands one hex byte to eight bits, most significant first. Bits 0 to 3 are the four
		// doors and bit 5 is the engine. For example, "84" gives "10000100": left-front door open
		// and engine on.
		String str = hexString2binaryString(dataStr);
		int stateDoorLeftFront = Integer.valueOf(str.substring(0, 1));
		int stateDoorRightFront = Integer.valueOf(str.substring(1, 2));
		int stateDoorLeftBehind = Integer.valueOf(str.substring(2, 3));
		int stateDoorRightBehind = Integer.valueOf(str.substring(3, 4));
		int stateEngine = Integer.valueOf(str.substring(5, 6));

		// Closes are checked before opens, and each flag changes only on a transition, so a door
		// that stays open is announced once.
		if (stateDoorLeftFront == 0 && isDoorLeftFront) {
			ttsHelper.addMessage("左前门关闭");
			isDoorLeftFront = false;
			vibrate();
		}
		if (stateDoorRightFront == 0 && isDoorRightFront) {
			ttsHelper.addMessage("右前门关闭");
			isDoorRightFront = false;
			vibrate();
		}
		if (stateDoorLeftBehind == 0 && isDoorLeftBehind) {
			ttsHelper.addMessage("左后门关闭");
			isDoorLeftBehind = false;
			vibrate();
		}
		if (stateDoorRightBehind == 0 && isDoorRightBehind) {
			ttsHelper.addMessage("右后门关闭");
			isDoorRightBehind = false;
			vibrate();
		}
		if (stateDoorLeftFront == 1 && !isDoorLeftFront) {
			ttsHelper.addMessage("左前门打开");
			isDoorLeftFront = true;
			vibrate();
		}
		if (stateDoorRightFront == 1 && !isDoorRightFront) {
			ttsHelper.addMessage("右前门打开");
			isDoorRightFront = true;
			vibrate();
		}
		if (stateDoorLeftBehind == 1 && !isDoorLeftBehind) {
			ttsHelper.addMessage("左后门打开");
			isDoorLeftBehind = true;
			vibrate();
		}
		if (stateDoorRightBehind == 1 && !isDoorRightBehind) {
			ttsHelper.addMessage("右后门打开");
			isDoorRightBehind = true;
			vibrate();
		}

		// 车门
		mImgDoorLeftFront.setVisibility(stateDoorLeftFront == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorRightFront.setVisibility(stateDoorRightFront == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorLeftBehind.setVisibility(stateDoorLeftBehind == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorRightBehind.setVisibility(stateDoorRightBehind == 0 ? View.INVISIBLE : View.VISIBLE);

		// 发动机状态
		if (boolEngine && stateEngine != 1) {
			clientService.showMsg("车辆熄火!");
			ttsHelper.addMessage("车辆熄火");
			vibrate();

			if (isOpenLight) {
				ttsHelper.addMessage("您的车灯未关,请关闭车灯");
			}

		} else if (!boolEngine && stateEngine == 1) {
			clientService.showMsg("车辆点火!");
			ttsHelper.addMessage("车辆点火");
			vibrate();
		}

		boolEngine = stateEngine == 1;

		// A confirmed start clears the start counter, and a confirmed stop clears the stop
		// counter.
		if (boolEngine) {
			mFireTimes = 0;
		} else {
			mUnFireTimes = 0;
		}

		if (!boolEngine) {

			if (mRotateAnimation != null && mImgFan != null && mRotateAnimation.hasStarted()) {
				mRotateAnimation.cancel();
			}
		} else {

			Logger.e(TAG, "mRotateAnimation>>>>>> " + mRotateAnimation);
			Logger.e(TAG, ">>>>mRotateAnimation.hasStarted()" + mRotateAnimation.hasStarted());
			if (mRotateAnimation != null && mImgFan != null) {

				// isSet attaches the animation once; later starts only restart it when it has
				// ended. init() clears isSet.
				if (!isSet) {
					mImgFan.setAnimation(mRotateAnimation);
					mImgFan.startAnimation(mRotateAnimation);
					isSet = true;

				} else if (mRotateAnimation.hasEnded()) {
					mImgFan.startAnimation(mRotateAnimation);
				}

			}

		}
	}

	// 蓝牙数据中的车灯、车锁及尾箱状态
	private void blueParseCarInfo(String dataStr) {

		// Bit 0 is the small lights, bit 1 the lock, and bit 2 the trunk. For example, "60" gives
		// "01100000": lights off, locked, trunk open.
		String str = hexString2binaryString(dataStr);
		int stateSmallLight = Integer.valueOf(str.substring(0, 1));// 小灯状态
		int stateWindowLock = Integer.valueOf(str.substring(1, 2));// 车锁状态
		int stateTurnk = Integer.valueOf(str.substring(2, 3));//尾箱
		int stateDiff = Integer.valueOf(str.substring(6, 7)) - Integer.valueOf(str.substring(5, 6));

		//车锁
		if (isLocked && stateWindowLock != 1) {
			clientService.showMsg("车辆解锁!");
			ttsHelper.addMessage("车辆解锁");
			vibrate();
		} else if (!isLocked && stateWindowLock == 1) {
			clientService.showMsg("车辆上锁!");
			ttsHelper.addMessage("车辆上锁");
			vibrate();
		}
		//车灯
		if (stateSmallLight == 0) {
			if (isOpenLight) {
				ttsHelper.addMessage("车灯关闭");
				vibrate();
			}
			isOpenLight = false;
		} else {
			if (!isOpenLight) {
				ttsHelper.addMessage("车灯打开");
				vibrate();
			}
			isOpenLight = true;
		}

		//尾箱
		if (stateTurnk == 0) {
			if (isOpenTrunk) {
				ttsHelper.addMessage("尾箱关闭");
				vibrate();
			}
			isOpenTrunk = false;
		} else {
			if (!isOpenTrunk) {
				ttsHelper.addMessage("尾箱打开");
				vibrate();
			}
			isOpenTrunk = true;
		}

		// A confirmed lock clears mLockTimes, and a confirmed unlock clears mUnLockTimes.
		isLocked = stateWindowLock == 1 ? true : false;

		if (isLocked) {
			mLockTimes = 0;
		} else {
			mUnLockTimes = 0;
		}

		mImgLight.setVisibility(stateSmallLight == 0 ? View.INVISIBLE : View.VISIBLE);

		// 车锁状态
		if (isLocked) {
			mImgLockRed.setImageResource(R.drawable.img_lock_red);
			mTextLock.setText(R.string.text_lock);
			mTextLock.setTextColor(getResources().getColor(R.color.txt_main_color));
		} else {
			mImgLockRed.setImageResource(R.drawable.img_lock_green);
			mTextLock.setText(R.string.text_unlock);
			mTextLock.setTextColor(getResources().getColor(R.color.txt_main_color_normal));
		}

		// The trunk image is visible when the trunk bit is 0 and hidden when it is 1.
		mimageTrunkState.setVisibility(stateTurnk != 0 ? View.INVISIBLE : View.VISIBLE);
	}

	// 蓝牙数据中的电压
	private void buleParseMsg22(String dStr) {
		// The byte is read as an unsigned value and divided by ten: "7A" gives 7*16+10 = 122,
		// shown as 12.20V.
		double value = hexStr10BinStr(dStr);
		Log.e(TAG, "蓝牙模块发送来的电压数据->" + dStr);
		double stateBvValue = value / 10.0;
		Log.e(TAG, "蓝牙模块发送来的电压数据->" + stateBvValue);

		// A reading of 0 turns the icon red with no spoken warning.
		if(stateBvValue == 0){

			mImgBettery.setImageResource(R.drawable.img_bettery_red);

			int unNormalColor = getResources().getColor(R.color.txt_main_color);
			mtextVoltage.setTextColor(unNormalColor);

		}else{

			// The low-voltage warning needs the previous reading to be 0 or at least 11.4. A drop
			// from 12.0 to 11.2 warns, but a later 11.0 after 11.2 does not.
			if (mBattery == 0 || mBattery >= 11.4) {
				if (stateBvValue < 11.4) {
					ttsHelper.addMessage("您的爱车电池电压过低,请及时充电");

					vibrate();
				}
			}

			if (stateBvValue >= 11.4) {
				mImgBettery.setImageResource(R.drawable.img_bettery_green);

				int normalColor = getResources().getColor(R.color.txt_main_color_normal);
				mtextVoltage.setTextColor(normalColor);

			} else {
				mImgBettery.setImageResource(R.drawable.img_bettery_red);

				int unNormalColor = getResources().getColor(R.color.txt_main_color);
				mtextVoltage.setTextColor(unNormalColor);
			}

		}

		mBattery = stateBvValue;
		mtextVoltage.setText(String.format("%.2f", stateBvValue) + "V");
	}

	/**
	 * 更新车辆状态
	 * 
	 * @param jsonObj
	 */
	private void updateCarState(JSONObject jsonObj) {

		// Each of the three sections is parsed only if present, so a reply with only msg22Info
		// updates just the voltage.
		JSONObject jsonMsg21info = JSONUtil.getJSONObject(jsonObj, "msg21Info"); // 基础信息
		JSONObject jsonMsg22info = JSONUtil.getJSONObject(jsonObj, "msg22Info"); // 基础信息
		JSONObject jsonMsg23info = JSONUtil.getJSONObject(jsonObj, "msg23Info"); // 扩展信息
		
		Logger.e(TAG, "jsonMsg21info >>>>>>>>>>>>" + jsonMsg21info);
		if (jsonMsg21info != null) {
			// 解析基础信息
			parseJsonMsg21info(jsonMsg21info);
		}
		
		Logger.e(TAG, "jsonMsg22info >>>>>>>>>>>>" + jsonMsg22info);
		if (jsonMsg22info != null) {
			// 解析基础信息
			parseJsonMsg22info(jsonMsg22info);
		}

		Logger.e(TAG, "jsonMsg23info >>>>>>>>>>>>" + jsonMsg23info);
		if (jsonMsg23info != null) {
			// 解析扩展信息
			parseJsonMsg23info(jsonMsg23info);
		}
	}

	// 解析基础信息
	private void parseJsonMsg21info(JSONObject obj) {

		// Indices 0 and 1 of arrayMsg21Infos select the door and car-info objects, and indices 5
		// and 6 select basic info and tyre data.
		JSONObject jsonWindow = JSONUtil.getJSONObject(obj, arrayMsg21Infos[0]);
		JSONObject jsonCarInfo = JSONUtil.getJSONObject(obj, arrayMsg21Infos[1]);
		JSONUtil.getStringValue(obj, arrayMsg21Infos[2]);
		JSONUtil.getStringValue(obj, arrayMsg21Infos[3]);
		JSONUtil.getStringValue(obj, arrayMsg21Infos[4]);
		JSONObject jsonBasicInfo = JSONUtil.getJSONObject(obj, arrayMsg21Infos[5]);
		JSONObject jsonTpms = JSONUtil.getJSONObject(obj, arrayMsg21Infos[6]);

		parseCarInfo(jsonCarInfo);
		parseWindowinfo(jsonWindow);
		parseBasicInfo(jsonBasicInfo);
		parseTpmsInfo(jsonTpms);
	}

	// 监听msg21中车窗信息
	private void parseWindowinfo(JSONObject jsonWindow) {

		int stateDoorLeftFront = JSONUtil.getIntValue(jsonWindow, arrayWindows[0]);
		int stateDoorRightFront = JSONUtil.getIntValue(jsonWindow, arrayWindows[1]);
		int stateDoorLeftBehind = JSONUtil.getIntValue(jsonWindow, arrayWindows[2]);
		int stateDoorRightBehind = JSONUtil.getIntValue(jsonWindow, arrayWindows[3]);
		JSONUtil.getIntValue(jsonWindow, arrayWindows[4]);
		int stateEngine = JSONUtil.getIntValue(jsonWindow, arrayWindows[5]);
		JSONUtil.getIntValue(jsonWindow, arrayWindows[6]);
		JSONUtil.getIntValue(jsonWindow, arrayWindows[7]);
		
		// When out of contact, doors and engine are forced to 0. Close announcements are skipped,
		// so the door flags keep their last values while the images are hidden.
		if(mIsOutTime){
			stateDoorLeftFront = 0;
			stateDoorRightFront = 0;
			stateDoorLeftBehind = 0;
			stateDoorRightBehind = 0;
			stateEngine = 0;
		}
		// 车门(左前)
		if (!mIsOutTime) {
			//离线后不需要读取错误提醒
			if (stateDoorLeftFront == 0 && isDoorLeftFront) {
				ttsHelper.addMessage("左前门关闭");
				isDoorLeftFront = false;
				vibrate();
			}

			// 车门(右前)
			if (stateDoorRightFront == 0 && isDoorRightFront) {
				ttsHelper.addMessage("右前门关闭");
				isDoorRightFront = false;
				vibrate();
			}
			// 车门(左后)
			if (stateDoorLeftBehind == 0 && isDoorLeftBehind) {
				ttsHelper.addMessage("左后门关闭");
				isDoorLeftBehind = false;
				vibrate();
			}
			// 车门(右后)
			if (stateDoorRightBehind == 0 && isDoorRightBehind) {
				ttsHelper.addMessage("右后门关闭");
				isDoorRightBehind = false;
				vibrate();
			}
		}
		// The open checks run even when out of contact, but the forced zeros keep them from firing
		// then.
		if (stateDoorLeftFront == 1 && !isDoorLeftFront) {
			ttsHelper.addMessage("左前门打开");
			isDoorLeftFront = true;
			vibrate();
		}

		if (stateDoorRightFront == 1 && !isDoorRightFront) {
			ttsHelper.addMessage("右前门打开");
			isDoorRightFront = true;
			vibrate();
		}
		if (stateDoorLeftBehind == 1 && !isDoorLeftBehind) {
			ttsHelper.addMessage("左后门打开");
			isDoorLeftBehind = true;
			vibrate();
		}
		if (stateDoorRightBehind == 1 && !isDoorRightBehind) {
			ttsHelper.addMessage("右后门打开");
			isDoorRightBehind = true;
			vibrate();
		}

		// 车门
		mImgDoorLeftFront.setVisibility(stateDoorLeftFront == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorRightFront.setVisibility(stateDoorRightFront == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorLeftBehind.setVisibility(stateDoorLeftBehind == 0 ? View.INVISIBLE : View.VISIBLE);
		mImgDoorRightBehind.setVisibility(stateDoorRightBehind == 0 ? View.INVISIBLE : View.VISIBLE);

		// 发动机状态

		if (boolEngine && stateEngine != 1) {

			clientService.showMsg("车辆熄火!");
			ttsHelper.addMessage("车辆熄火");
			vibrate();
			
			if (isOpenLight) {
				ttsHelper.addMessage("您的车灯未关,请关闭车灯");
			}
			
		} else if (!boolEngine && stateEngine == 1) {
			clientService.showMsg("车辆点火!");
			ttsHelper.addMessage("车辆点火");
			vibrate();
		}

		// Same engine handling as the LE path: announce on change, clear the matching counter, and
		// run or cancel the fan animation.
		boolEngine = stateEngine == 1;

		if (boolEngine) {

			mFireTimes = 0;
		} else {
			mUnFireTimes = 0;
		}

		// 发动机状态
		if (!boolEngine) {

			if (mRotateAnimation != null && mImgFan != null && mRotateAnimation.hasStarted()) {
				mRotateAnimation.cancel();
			}
		} else {

			Logger.e(TAG, "mRotateAnimation>>>>>> " + mRotateAnimation);
			Logger.e(TAG, ">>>>mRotateAnimation.hasStarted()" + mRotateAnimation.hasStarted());
			if (mRotateAnimation != null && mImgFan != null) {
				
				if (!isSet) {
					mImgFan.setAnimation(mRotateAnimation);
					mImgFan.startAnimation(mRotateAnimation);
					isSet = true;

				} else if (mRotateAnimation.hasEnded()) {
					mImgFan.startAnimation(mRotateAnimation);
				}
				
			}

		}

	}

	// 车辆信息
	private void parseCarInfo(JSONObject jsonCarinfo) {

		int stateSmallLight = JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[0]);// 小灯状态
		
		// 车锁状态
		int stateWindowLock = JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[1]);
		
		//尾箱
		int stateTurnk = JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[2]);
		

		JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[3]);
		JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[4]);
		JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[5]);
		JSONUtil.getIntValue(jsonCarinfo, arrayCarInfos[6]);

		// When out of contact, the screen shows locked, lights off and trunk closed, and the usual
		// change notices fire for those forced values.
		if(mIsOutTime){
			stateWindowLock = 1;
			stateSmallLight = 0;
			stateTurnk = 0;
		}
		//车锁
		if (isLocked && stateWindowLock != 1) {
			clientService.showMsg("车辆解锁!");
			ttsHelper.addMessage("车辆解锁");
			vibrate();
		} else if (!isLocked && stateWindowLock == 1) {
			clientService.showMsg("车辆上锁!");
			ttsHelper.addMessage("车辆上锁");
			vibrate();
		}
		//车灯
		if (stateSmallLight == 0) {
			if (isOpenLight) {
				ttsHelper.addMessage("车灯关闭");
				vibrate();
			}
			isOpenLight = false;
		} else {
			if (!isOpenLight) {
				ttsHelper.addMessage("车灯打开");
				vibrate();
			}
			isOpenLight = true;
		}
		
		//尾箱
		if (stateTurnk == 0) {
			if (isOpenTrunk) {
				ttsHelper.addMessage("尾箱关闭");
				vibrate();
			}
			isOpenTrunk = false;
		} else {
			if (!isOpenTrunk) {
				ttsHelper.addMessage("尾箱打开");
				vibrate();
			}
			isOpenTrunk = true;
		}

		isLocked = stateWindowLock == 1 ? true : false;

		if (isLocked) {
			mLockTimes = 0;
		} else {
			mUnLockTimes = 0;
		}

		mImgLight.setVisibility(stateSmallLight == 0 ? View.INVISIBLE : View.VISIBLE);

		// 车锁状态
		if (isLocked) {
			mImgLockRed.setImageResource(R.drawable.img_lock_red);
			mTextLock.setText(R.string.text_lock);
			mTextLock.setTextColor(getResources().getColor(R.color.txt_main_color));
		} else {
			mImgLockRed.setImageResource(R.drawable.img_lock_green);
			mTextLock.setText(R.string.text_unlock);
			mTextLock.setTextColor(getResources().getColor(R.color.txt_main_color_normal));
		}

		mimageTrunkState.setVisibility(stateTurnk != 0 ? View.INVISIBLE : View.VISIBLE);
		
	}

	private void parseBasicInfo(JSONObject jsonBasicinfo) {
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[0]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[1]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[2]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[3]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[4]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[5]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[6]);
		JSONUtil.getIntValue(jsonBasicinfo, arrayBasicInfos[7]);
		
		if(mIsOutTime){}

	}

	private void parseTpmsInfo(JSONObject tpmsInfo) {
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[0]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[1]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[2]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[3]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[4]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[5]);
		JSONUtil.getIntValue(tpmsInfo, arrayTpms[6]);
	}

	private void parseJsonMsg22info(JSONObject jsonMsg22info) {
		JSONUtil.getIntValue(jsonMsg22info, arrayMsg22Infos[0]);
		// Index 1 of arrayMsg22Infos is the voltage, read as a double in volts.
		double stateBvValue = JSONUtil.getDoubleValue(jsonMsg22info, arrayMsg22Infos[1]);//电压
		JSONUtil.getIntValue(jsonMsg22info, arrayMsg22Infos[2]);
		JSONUtil.getIntValue(jsonMsg22info, arrayMsg22Infos[3]);
		JSONUtil.getStringValue(jsonMsg22info, arrayMsg22Infos[4]);
		JSONUtil.getIntValue(jsonMsg22info, arrayMsg22Infos[5]);

		// When out of contact, the voltage is forced to 0, which paints the icon red and stores 0
		// in mBattery, so the next real low reading warns.
		if(mIsOutTime){
			stateBvValue = 0.0;
		}
		
		if(stateBvValue == 0){
			
			mImgBettery.setImageResource(R.drawable.img_bettery_red);

			int unNormalColor = getResources().getColor(R.color.txt_main_color);
			mtextVoltage.setTextColor(unNormalColor);
		
		}else{
			
			if (mBattery == 0 || mBattery >= 11.4) {
				if (stateBvValue < 11.4) {
					ttsHelper.addMessage("您的爱车电池电压过低,请及时充电");
					
					vibrate();
				}
			}
			
			if (stateBvValue >= 11.4) {
				mImgBettery.setImageResource(R.drawable.img_bettery_green);

				int normalColor = getResources().getColor(R.color.txt_main_color_normal);
				mtextVoltage.setTextColor(normalColor);

			} else {
				mImgBettery.setImageResource(R.drawable.img_bettery_red);

				int unNormalColor = getResources().getColor(R.color.txt_main_color);
				mtextVoltage.setTextColor(unNormalColor);
			}
			
		}

		mBattery = stateBvValue;
		mtextVoltage.setText(String.format("%.2f", stateBvValue) + "V");

	}

	private void parseJsonMsg23info(JSONObject jsonMsg23info) {
		JSONUtil.getIntValue(jsonMsg23info, arrayMsg23Infos[0]);
		JSONUtil.getIntValue(jsonMsg23info, arrayMsg23Infos[1]);
		JSONUtil.getIntValue(jsonMsg23info, arrayMsg23Infos[2]);
		JSONUtil.getIntValue(jsonMsg23info, arrayMsg23Infos[3]);
		JSONUtil.getDoubleValue(jsonMsg23info, arrayMsg23Infos[4]);
	}

	/**
	 * 首页显示dialog
	 */
	public void showLogOutDialog() {
		DialogHelper.createHint(this,
				"登录错误","终端ID为空,请重新登录",
				R.string.txt_sure, new DialogHelper.OnResponseSureListener() {
					@Override
					public void onSure() {
						// Confirming clears the session's appId, token and terminal ID, then
						// starts login in a new task that clears the existing one.
						clientService.setAppID(null);
						clientService.setToken(null);
						clientService.setTerminalId((String) null);
						startActivity(new Intent(mContext,
								LoginActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK));
					}
				});

	}

	private void sendDetailRequest(Context context) {
		String terminalId = clientService.getTerminalId();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appId", clientService.getAppID());
		paramMap.put("token", clientService.getToken());
		paramMap.put("terminalId", terminalId);
		// The reply comes back as handler message 7.
		clientService.sendRequest(mHandler, 7, paramMap, "/device/details");
	}
	
	//注册蓝牙广播
	private void registerBlueReceiver() {
		// The flag is set before registering, so repeated calls from onCreate and onResume
		// register only once.
		if (!blueReceiverTag) {
			blueReceiverTag = true;
			registerReceiver(blueReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
		}
	}

	// 解绑定蓝牙广播
	private void unregisterBlueReceiver() {
		if (blueReceiverTag) {
			blueReceiverTag = false;
			unregisterReceiver(blueReceiver);
		}
	}

	// 注册本地广播
	private void registerLocalReceiver() {
		if (!localReceiverTag) {
			localReceiverTag = true;
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					mLocalReceiver, makeFilter());
		}
	}

	// 解绑定本地广播
	private void unregisterLoaclReceiver() {
		if (localReceiverTag) {
			localReceiverTag = false;
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					mLocalReceiver);
		}

	}
	
	//注册网络广播
	private void registerNetReceiver() {
		if (!netReceiverTag) {
			netReceiverTag = true;
			registerReceiver(netReceiver, makeNetFilter());
		}
	}
	
	//解绑定网络广播
	private void unregisterNetReceiver() {
		if (netReceiverTag) {
			netReceiverTag = false;
			unregisterReceiver(netReceiver);
		}
	}
	
	private IntentFilter makeFilter() {

		// These action strings must match the cases in mLocalReceiver.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
		filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
		filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
		filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
		filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");

		return filter;
	}
	
	private IntentFilter makeNetFilter() {

		final IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		return netFilter;
	}

	//启动服务
	private void buindService() {
		if (!serviceTag) {
			serviceTag = true;
			// Binding with BIND_AUTO_CREATE creates BleService if needed; the binder reaches
			// LeProxy in mConnection.
			bindService(new Intent(this, BleService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	//关闭服务
	private void unbuindService() {
		if (serviceTag) {
			serviceTag = false;
			unbindService(mConnection);
		}
	}

	/**
	 * Returns false both when the adapter is missing and when it is switched off, logging which
	 * case applied.
	 */
	private boolean isBtOpen(BluetoothAdapter blueAdapter) {
		boolean isOpen = false;
		if (blueAdapter != null) {
			if (blueAdapter.isEnabled()) {
				isOpen = true;
			} else {
				Log.e(TAG,"您的手机蓝牙未打开");
			}
		} else {
			Log.e(TAG,"您的手机不支持蓝牙");
		}
		return isOpen;
	}

	// 判断蓝牙是否打开，没打开则强制打开
	public void ble_open(BluetoothAdapter ble_adapter) {

		if (ble_adapter != null) {

			if (!ble_adapter.isEnabled()) {
				// Turns Bluetooth on without asking the user; completion arrives later as STATE_ON
				// in blueReceiver.
				ble_adapter.enable();
			}

		} else {

			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		}

	}
	
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// A scan starts only if none is running; mScanRunnable stops it after SCAN_PERIOD, or a
		// matching result stops it earlier.
		if (enable) {
			if (mBluetoothAdapter.isEnabled()) {
				if (!mScanning) {
					mScanning = true;
					mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
			} else {
				Toast.makeText(this, "该设备蓝牙未打开", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Stopping also removes the pending auto-stop so a later scan is not cut short.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mHandler.removeCallbacks(mScanRunnable);
			mScanning = false;
		}
	}
	
	private Runnable mScanRunnable = new Runnable(){

		@Override
		public void run() {
			scanLeDevice(false);
		}
	};
	
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// Scan results are handled on the UI thread, so scanResultStr and the scan state
			// change on the same thread as the handler.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LeDevice ld = new LeDevice(device.getName(),
							device.getAddress(), rssi, scanRecord);
					// The colons are removed so the address can be compared with macId:
					// "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
					String addStr = optStr(ld.getAddress());

					// The first match stops the scan, records the address and asks LeProxy to
					// connect; the local broadcasts then report the outcome.
					if (macId.equals(addStr)) {
						scanLeDevice(false);
						scanResultStr = ld.getAddress();
						mLeProxy.connect(ld.getAddress(), true);
					}
				}
			});
		}
	};
	
	private String optStr(String macAddress) {
		return macAddress.replaceAll(":", "");
	}
	
	public String hexString2binaryString(String hexString) {
		String bString = "";
		String tmp;
		// Each hex digit becomes four bits, left-padded with zeros: "A3" gives "1010" + "0011" =
		// "10100011". A non-hex character throws NumberFormatException.
		for (int i = 0; i < hexString.length(); i++) {
			tmp = Integer.toBinaryString(Integer.parseInt(
					hexString.substring(i, i + 1), 16));
			if (tmp.length() == 4) {
				bString += tmp;
			} else if (tmp.length() == 3) {
				tmp = "0" + tmp;
				bString += tmp;
			} else if (tmp.length() == 2) {
				tmp = "00" + tmp;
				bString += tmp;
			} else if (tmp.length() == 1) {
				tmp = "000" + tmp;
				bString += tmp;
			}
		}
		return bString;
	}
	
	// 接收及解析广播数据
	private void displayRxData(Intent intent) {
		byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");

		if (data != null) {
			// The packet is kept as upper-case or lower-case hex text, as DataUtil produces it,
			// with spaces removed; message 0 then parses it on the handler.
			dataStr = DataUtil.byteArrayToHex(data).replaceAll(" ", "");
			
			mHandler.sendEmptyMessage(0);
		}
	}
	
 private double hexStr10BinStr(String hexString) {

		// Reads two hex digits as high and low nibbles, so "1F" gives 1*16+15 = 31. Characters
		// after the second are ignored.
		String tmp = Integer.toString(Integer.valueOf(hexString.substring(0, 1), 16));
		
		int num = Integer.valueOf(tmp) * 16;
		
		String tmpOther = Integer.toString(Integer.valueOf(hexString.substring(1, 2), 16));
		
		int number = Integer.valueOf(tmpOther);
		
		return num + number;
	}
 
	/** unicode 字符串转换成十六进制 **/
	public String convertStringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		// Each character is appended as its code in hex without padding, so "1A" becomes "3141";
		// codes below 16 give a single digit.
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString((int) chars[i]));
		}
		return hex.toString();
	}

	
	private void vibrate(){
		
		// Buzzes only when the vibration preference was loaded as enabled.
		if(mIsOpenVibrator){
			
			vibrator.vibrate(mVibratorArr, -1);
		}
	}
}
