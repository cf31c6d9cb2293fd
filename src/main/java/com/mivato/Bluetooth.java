/*
 * Opens an RFCOMM socket to one device on a background thread and reports the outcome through a
 * callback run on the main looper. The socket that last connected is kept in a static field shared
 * by every instance, so the static close ends whichever link connected most recently, whatever
 * object made it.
 */
package com.mivato;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * The classic (RFCOMM) link to the speaker found by discovery; close ends the current link.
 */
class Bluetooth {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set only after socket.connect returns, so a failed attempt leaves any earlier link in this
	 * field.
	 */
	private static BluetoothSocket current = null;
	private final BluetoothDevice device;
	private final boolean secure;

	Bluetooth(BluetoothDevice device, boolean secure) {
		this.device = device;
		this.secure = secure;
	}

	/**
	 * Connects on a thread of its own and reports on the main thread: 1 when the link is made, 0
	 * when it fails.
	 */
	void connect(final ELBtService.BluetoothInfance cb) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				int result = 0;
				try {
					BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
							: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					current = socket;
					result = 1;
				} catch (IOException e) {
					debug.e("LedoBleSDK", "speaker link failed: " + e);
				}
				// An effectively final copy, because the anonymous Runnable can only capture such
				// locals.
				final int r = result;
				main.post(new Runnable() {
					public void run() {
						cb.connectCallBack(r);
					}
				});
			}
		}.start();
	}

	static void close() {
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			current = null;
		}
	}
}
