/*
 * Holds what the package knows about one device: the online flag, version, signal strength, name,
 * mac, current state, and network, group and type numbers. Fields start at zero, false or null and
 * are set through the setters. The JSON constructor fills only online, mac and state.
 */
package com.mivato;

import org.json.JSONException;
import org.json.JSONObject;

class ELBtDevData {
	private boolean online = false;
	private int version = 0;
	private int rssi = 0;
	private String devName = null;
	private String mac = null;
	private ELBtDevState state;
	private int netID = 0;
	private int groupID = 0;
	private int majorType = 0;
	private int minorType = 0;

	ELBtDevData() {
	}

	/**
	 * online is set before parsing begins, so it stays true even when a key is missing. Only
	 * JSONException is caught, and in that case the fields read so far are kept and state may stay
	 * null.
	 */
	ELBtDevData(JSONObject mJsonObject) {
		online = true;
		try {
			mac = mJsonObject.getString("mac");
			JSONObject jsonObject = mJsonObject.getJSONObject("state");
			if (jsonObject != null) {
				String strcolor = jsonObject.getString("color");
				// The color string is expected to look like [255,0,0]: the first and last
				// characters are dropped, leaving 255,0,0, which is split on commas into three
				// parts for parseInt.
				String[] color2 = strcolor.substring(1, strcolor.length() - 1).split(",");
				int br = jsonObject.getInt("br");
				int f = jsonObject.getInt("f");
				this.state = new ELBtCLState(Integer.parseInt(color2[0]), Integer.parseInt(color2[1]),
						Integer.parseInt(color2[2]), br, f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the stored int widened to a double.
	 */
	double getVersion() {
		return version;
	}

	void setRssi(int rssi) {
		this.rssi = rssi;
	}

	int getRssi() {
		return rssi;
	}

	void setOnline(boolean online) {
		this.online = online;
	}

	boolean getOnline() {
		return online;
	}

	void setDevName(String devname) {
		this.devName = devname;
	}

	String getDevName() {
		return devName;
	}

	void setDevMac(String mac) {
		this.mac = mac;
	}

	String getDevMac() {
		return mac;
	}

	int getNetID() {
		return netID;
	}

	void setNetId(int netID) {
		this.netID = netID;
	}

	int getGroupID() {
		return groupID;
	}

	void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	void setMajorType(int majorType) {
		this.majorType = majorType;
	}

	int getMajorType() {
		return majorType;
	}

	void setMinorType(int minorType) {
		this.minorType = minorType;
	}

	int getMinorType() {
		return minorType;
	}

	void setState(ELBtDevState state) {
		this.state = state;
	}

	ELBtDevState getState() {
		return this.state;
	}
}
