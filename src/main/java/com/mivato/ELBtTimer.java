/*
 * Posts one timeout message to the given handler when constructed; cancel removes every pending
 * message with that what code from the handler.
 */
package com.mivato;

import android.os.Handler;

/**
 * A one-shot timer: the handler gets a message once ms milliseconds have passed, unless cancel
 * withdraws it first.
 */
class ELBtTimer {
	private static final int WHAT_TIMEOUT = 0x7E1;
	private final Handler handler;

	ELBtTimer(Handler handler, int ms) {
		this.handler = handler;
		handler.sendEmptyMessageDelayed(WHAT_TIMEOUT, ms);
	}

	void cancel() {
		handler.removeMessages(WHAT_TIMEOUT);
	}
}
