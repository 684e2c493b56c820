/*
 * Single point between the screens and the bound BleService. setBleService stores the service and
 * registers the callback, and connect, disconnect, isConnected and send then pass straight through
 * to it. One pending connection is tracked in mConnectingAddress, with a main-thread timeout that
 * disconnects it and broadcasts ACTION_CONNECT_TIMEOUT. Service events and received frames go out
 * as local broadcasts, received data under EXTRA_DATA.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.BleService;

/**
 * 蓝牙代理：界面与BleService之间的单例。连接、断开、发送都交给绑定的BleService，
 * 服务上报的连接状态和模块数据通过本地广播发给主界面和终端设置界面。
 */
public class LeProxy {
	private static final String TAG = "LeProxy>>>";

	/**
	 * The action names begin with a dot and are used exactly as written, so receivers must
	 * register these constants and not rebuilt strings.
	 */
	public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
	public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
	public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
	public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";

	// 连接超时时间
	private static final long CONNECT_TIMEOUT = 10000;

	private static LeProxy mInstance;
	private BleService mBleService;
	private Context mContext;
	/**
	 * The connect timeout is posted on the main looper, whichever thread calls connect.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only one pending address is tracked. A second connect replaces it and cancels the first
	 * timeout.
	 */
	private String mConnectingAddress;

	private LeProxy() {
	}

	/**
	 * Synchronized, so only one instance is created even when called from several threads.
	 */
	public static synchronized LeProxy getInstance() {
		if (mInstance == null) {
			mInstance = new LeProxy();
		}
		return mInstance;
	}

	/**
	 * 绑定服务后传入的binder，从中取得BleService，广播用它的Context
	 */
	public void setBleService(IBinder binder) {
		// The binder must be a BleService.LocalBinder, or the cast throws. Until this runs,
		// connect returns false and the other calls do nothing.
		mBleService = ((BleService.LocalBinder) binder).getService();
		mContext = mBleService.getApplicationContext();
		mBleService.setBleCallback(mBleCallback);
	}

	public boolean connect(String address, boolean autoConnect) {
		if (mBleService == null) {
			Logger.e(TAG, "蓝牙服务未绑定，无法连接");
			return false;
		}
		Logger.i(TAG, "连接 " + address);
		// Any earlier timeout is dropped first, so only the newest connection attempt can time
		// out.
		mHandler.removeCallbacks(mTimeoutRunnable);
		if (!mBleService.connect(address, autoConnect)) {
			// A failed start broadcasts ACTION_CONNECT_ERROR and posts no timeout.
			broadcast(ACTION_CONNECT_ERROR, null);
			return false;
		}
		// 超时前没有连上则断开并通知
		mConnectingAddress = address;
		mHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
		return true;
	}

	public void disconnect(String address) {
		if (mBleService == null || address == null) {
			return;
		}
		// The timeout is cancelled only when this is the pending address; disconnecting some other
		// device leaves it running.
		if (address.equals(mConnectingAddress)) {
			mHandler.removeCallbacks(mTimeoutRunnable);
			mConnectingAddress = null;
		}
		mBleService.disconnect(address);
	}

	public boolean isConnected(String address) {
		if (mBleService == null || address == null) {
			return false;
		}
		return mBleService.isConnected(address);
	}

	/**
	 * 发送一帧数据，发出去了返回true
	 */
	public boolean send(String address, byte[] data) {
		if (!isConnected(address)) {
			Logger.e(TAG, "蓝牙未连接，发送失败");
			return false;
		}
		// The result is whatever the service returns for the write.
		return mBleService.send(address, data);
	}

	private Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The address is read before the field is cleared, so the disconnect and the log still
			// have it.
			String address = mConnectingAddress;
			mConnectingAddress = null;
			Logger.e(TAG, "连接超时 " + address);
			mBleService.disconnect(address);
			broadcast(ACTION_CONNECT_TIMEOUT, null);
		}
	};

	private BleService.BleCallback mBleCallback = new BleService.BleCallback() {

		@Override
		public void onConnected(String address) {
			// Connecting some other device does not cancel the pending attempt's timeout.
			if (address.equals(mConnectingAddress)) {
				mHandler.removeCallbacks(mTimeoutRunnable);
				mConnectingAddress = null;
			}
			Logger.i(TAG, "已连接 " + address);
			broadcast(ACTION_GATT_CONNECTED, null);
		}

		@Override
		public void onServicesDiscovered(String address) {
			broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onDisconnected(String address) {
			Logger.i(TAG, "已断开 " + address);
			broadcast(ACTION_GATT_DISCONNECTED, null);
		}

		@Override
		public void onDataReceived(String address, byte[] data) {
			// The raw bytes go out unchanged under EXTRA_DATA.
			broadcast(ACTION_DATA_AVAILABLE, data);
		}
	};

	private void broadcast(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		// mContext is set in setBleService. Every path that reaches here runs after that call,
		// since connect needs mBleService and the callback is registered there.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
