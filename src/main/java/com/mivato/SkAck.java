/*
 * Wraps a private copy of an acknowledgement packet whose bytes 0 to 3 hold the function, the
 * state, a data length and an index. create returns null for packets shorter than 4 bytes, so
 * every getter can read its byte without a bounds check.
 */
package com.mivato;

class SkAck {
	private static final int SK_ACK_FUN = 0;
	private static final int SK_ACK_STATE = 1;
	private static final int SK_ACK_DLEN = 2;
	private static final int SK_ACK_INDEX = SK_ACK_DLEN + 1;

	static final int SK_ACK_SUCCESS = 0x10;
	static final int SK_ACK_BUSY = 0x11;
	static final int SK_ACK_TIMEOUT = 0x12;
	static final int SK_ACK_ERROR = 0x13;
	static final int SK_ACK_AUTH_ERR = 0x14;

	private byte[] pkt;

	static SkAck create(byte[] _pkt) {
		if (_pkt.length < (SK_ACK_INDEX + 1)) {
			return null;
		}
		return (new SkAck(_pkt));
	}

	SkAck(byte[] _pkt) {
		pkt = _pkt.clone();
	}

	byte getFun() {
		return pkt[SK_ACK_FUN];
	}

	byte getAckState() {
		return pkt[SK_ACK_STATE];
	}

	/**
	 * Returns 0 unless the length byte is at least 1.
	 */
	byte getAckIndex() {
		int index = 0;
		if (pkt[SK_ACK_DLEN] >= 1) {
			index = pkt[SK_ACK_INDEX];
		}
		return (byte) index;
	}

	void setAckState(int state) {
		pkt[SK_ACK_STATE] = (byte) state;
	}
}
