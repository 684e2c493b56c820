/*
 * Holds one Bluetooth device found by a scan, fixed at construction; only its address can be read
 * back.
 */
package com.norneza.wxy_smartcontrol.entity;

/**
 * 扫描到的蓝牙设备
 */
public class LeDevice {
	private String name;
	private String address;
	private int rssi;
	private byte[] scanRecord;

	public LeDevice(String name, String address, int rssi, byte[] scanRecord) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}

	public String getAddress() {
		return address;
	}
}
