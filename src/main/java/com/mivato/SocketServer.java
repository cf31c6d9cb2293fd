/*
 * Opens a server socket on the given port, then serves peers one at a time on a background thread.
 * Each connection is read to end of stream and closed, and its bytes are passed on if any arrived.
 * closeSocket closes the server socket, which makes the pending accept throw and ends the loop.
 */
package com.mivato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a TCP port and hands each text a peer sends, up to the end of its connection, to
 * ELBtBridge.revConfigJNICallBack(2, bytes).
 */
class SocketServer {
	private final int port;
	private ServerSocket server;

	SocketServer(int port) {
		this.port = port;
	}

	void beginListen() {
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			debug.e("LedoBleSDK", "listen on " + port + " failed: " + e);
			return;
		}
		new Thread() {
			public void run() {
				try {
					while (!server.isClosed()) {
						Socket peer = server.accept();
						byte[] text = readAll(peer);
						peer.close();
						// A peer that connects and sends nothing gives an empty array, and no
						// callback is made for it.
						if (text.length > 0) {
							ELBtBridge.getInstance().revConfigJNICallBack(2, text);
						}
					}
				} catch (IOException e) {
					debug.e("LedoBleSDK", "listen on " + port + " ended: " + e);
				}
			}
		}.start();
	}

	private static byte[] readAll(Socket peer) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = peer.getInputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads until the peer shuts its output down; a peer that never does keeps this thread,
		// and so the whole listener, waiting here.
		while ((n = in.read(buf)) != -1) {
			text.write(buf, 0, n);
		}
		return text.toByteArray();
	}

	void closeSocket() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
