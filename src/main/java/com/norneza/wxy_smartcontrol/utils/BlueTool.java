/*
 * Opens an RFCOMM socket to a Bluetooth device for a service UUID given as a string, but only
 * after the adapter is confirmed present and enabled. connect returns true once the blocking
 * socket connect succeeds, and the socket is then kept in btSocket. On an IOException it closes
 * the socket and returns false.
 */
package com.norneza.wxy_smartcontrol.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BlueTool {
	private BluetoothAdapter btAdapter = null;
	private UUID uuid = null;
	private BluetoothSocket btSocket;
	
	/**
	 * Also stores the given adapter in btAdapter, even when it is null or disabled.
	 */
	private boolean isBtOpen(BluetoothAdapter blueAdapter){
		btAdapter = blueAdapter;
		if( btAdapter==null ){
	    	Log.i("aaa", "您的手机不支持蓝牙");
	    	return false;
	    } else {
	    	if( btAdapter.isEnabled() ){
	    		return true;
	    	}else{
	    		Log.i("aaa", "您的手机蓝牙未打开");
	    		return false;
	    	}
	    }
	}
	
	public boolean connect(BluetoothAdapter blueAdapter,BluetoothDevice btDev,String SPP_UUID){
		if( isBtOpen(blueAdapter)==false ){
			Log.i("aaa", "您的手机蓝牙未打开");
			return false;
		}
		// A malformed UUID string makes UUID.fromString throw, and that is not caught here.
		uuid = UUID.fromString(SPP_UUID);
		try {
    		btSocket = btDev.createRfcommSocketToServiceRecord( uuid );
    		Log.d("aaa", "开始连接...");
    		// Blocks until the link is up or an IOException is thrown.
    		btSocket.connect();
    		return true;
		} catch (IOException e) {
			e.printStackTrace();
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
	}
}
