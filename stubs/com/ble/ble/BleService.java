// Stand-in for the BLE module SDK's service and the car's Bluetooth module behind it: there is no
// radio here. Bound, it hands itself out through its LocalBinder. It connects to any address (on the
// main thread it then reports connected and services discovered), disconnects (reporting it), tells
// whether an address is connected, keeps every frame written to a connected address (readable with
// getSentFrames), and passes on to its callback the frames a run feeds it as the module with
// moduleReport.
package com.ble.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BleService extends Service {

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> connected = new HashSet<String>();
	private final List<byte[]> sentFrames = new ArrayList<byte[]>();
	private BleCallback callback;

	/** What the service reports, each call on the main thread. */
	public interface BleCallback {

		void onConnected(String address);

		void onServicesDiscovered(String address);

		void onDisconnected(String address);

		void onDataReceived(String address, byte[] data);
	}

	public class LocalBinder extends Binder {

		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setBleCallback(BleCallback callback) {
		this.callback = callback;
	}

	/** Always takes the address; the reports follow on the main thread. */
	public boolean connect(final String address, boolean autoConnect) {
		connected.add(address);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null && connected.contains(address)) {
					callback.onConnected(address);
					callback.onServicesDiscovered(address);
				}
			}
		});
		return true;
	}

	public void disconnect(final String address) {
		if (!connected.remove(address)) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onDisconnected(address);
				}
			}
		});
	}

	public boolean isConnected(String address) {
		return connected.contains(address);
	}

	/** Writes a frame to the module; false when the address is not connected. */
	public boolean send(String address, byte[] data) {
		if (!connected.contains(address)) {
			return false;
		}
		sentFrames.add(data.clone());
		return true;
	}

	/** Every frame written so far, oldest first (the live list). */
	public List<byte[]> getSentFrames() {
		return sentFrames;
	}

	/**
	 * Plays the module: a frame it reports on a connected address, passed on on the main thread;
	 * false when the address is not connected.
	 */
	public boolean moduleReport(final String address, byte[] frame) {
		if (!connected.contains(address)) {
			return false;
		}
		final byte[] data = frame.clone();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onDataReceived(address, data);
				}
			}
		});
		return true;
	}
}
