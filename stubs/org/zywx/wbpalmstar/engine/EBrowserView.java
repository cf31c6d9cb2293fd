/*
 * Stand-in for the AppCan engine's browser view (a WebView in the real engine). It keeps every
 * JavaScript callback that a plug-in sends to the page, in order, for the host to print.
 */
package org.zywx.wbpalmstar.engine;

import java.util.concurrent.LinkedBlockingQueue;

public class EBrowserView {
    private final LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<>();

    /** Runs a "javascript:..." URL in the page: here it is queued for the host. */
    public void loadUrl(String url) {
        scripts.add(url);
    }

    /** The next script the page got, or null when none came. */
    public String poll() {
        return scripts.poll();
    }
}
