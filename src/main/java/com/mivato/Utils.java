/*
 * Holds one static context for the package and reads a boolean flag from a private preferences
 * file through it; setContext has to run before readState, which reads through the stored context.
 */
package com.mivato;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the context that the speaker search hands over, and reads the speaker link settings
 * saved under it.
 */
class Utils {
	private static final String PREFS = "speaker";
	private static final String KEY_SECURE = "secure";
	private static Context context;

	static void setContext(Context c) {
		context = c;
	}

	/**
	 * Whether the speaker link is made as a secure (bonded) RFCOMM link; true unless saved
	 * otherwise.
	 */
	static boolean readState() {
		SharedPreferences share = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return share.getBoolean(KEY_SECURE, true);
	}
}
