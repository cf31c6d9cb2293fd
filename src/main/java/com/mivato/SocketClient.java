/*
 * Sends a string to a fixed host and port and blocks the caller until a worker thread has
 * finished. The socket is kept in a field so that closeSocket can close it afterwards.
 */
package com.mivato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one text over TCP to ip:port.
 */
class SocketClient {
	private static final int CONNECT_TIMEOUT = 3000;
	private final String ip;
	private final int port;
	private Socket socket;

	SocketClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Connects, writes the text as UTF-8 and says whether it went. The work runs on its own
	 * thread, since the caller may be on the main thread, where Android refuses network calls.
	 */
	Boolean sendMsg(final String msg) {
		// A one-slot array lets the worker set the result, since locals captured by an anonymous
		// class must be final; it stays false on any IOException.
		final boolean[] sent = new boolean[1];
		Thread t = new Thread() {
			public void run() {
				try {
					socket = new Socket();
					socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
					OutputStream out = socket.getOutputStream();
					out.write(msg.getBytes("UTF-8"));
					out.flush();
					// Half-closes the output so the peer reads end of stream, which is how
					// SocketServer.readAll knows the text is complete.
					socket.shutdownOutput();
					sent[0] = true;
				} catch (IOException e) {
					debug.e("LedoBleSDK", "sendMsg to " + ip + ":" + port + " failed: " + e);
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sent[0];
	}

	void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}
}
