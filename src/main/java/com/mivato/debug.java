/*
 * Logs at error level through android.util.Log, and only while DEBUG is set.
 */
package com.mivato;

import android.util.Log;

public class debug {
    static boolean DEBUG = true;
    static boolean SPLIT_THE_STRING = false;

    public static void e(String TAG, String msg) {
        if (DEBUG) {
            if (SPLIT_THE_STRING) {
                // With splitting on, messages longer than 64 characters are halved again and
                // again, so a 100-character message logs as two 50-character lines.
                if (msg != null && msg.length() > 64) {
                    e(TAG, msg.substring(0, msg.length() / 2));
                    e(TAG, msg.substring(msg.length() / 2));
                } else {
                    Log.e(TAG, msg);
                }
            } else {
                Log.e(TAG, msg);
            }
        }
    }
}
