/*
 * Stand-in for the AppCan engine's plug-in base class: the engine creates a plug-in with
 * (Context, EBrowserView) and the plug-in answers the page through onCallback and jsCallback.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    /** Runs a "javascript:..." callback in the page. */
    public void onCallback(String js) {
        mBrwView.loadUrl(js);
    }

    /** Calls the page function name with (opId, dataType, 'data'). */
    public void jsCallback(String name, int opId, int dataType, String data) {
        onCallback("javascript:" + name + "(" + opId + "," + dataType + ",'" + data + "');");
    }

    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /** Called by the engine when the page goes away. */
    public void destroy() {
        clean();
    }

    protected abstract boolean clean();
}
