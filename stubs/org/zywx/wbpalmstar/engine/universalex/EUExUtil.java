/*
 * Stand-in for the AppCan engine's resource helper: finds a plug-in resource id by its name.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
    private static Context context;

    /** The engine hands over the application context when it starts. */
    public static void init(Context c) {
        context = c;
    }

    /** The id of res/raw/name, or 0 when there is none. */
    public static int getResRawID(String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
