package com.mivato;

import static org.junit.Assert.assertEquals;

import standin.AppCanHost;

/** Test helper: the steps a page takes before the job under test, through the AppCan host. */
final class Phone {
    static final String LAMP1 = "a4:c1:38:00:00:01";
    static final String NEW_LAMP = "a4:c1:38:00:00:10";
    static final String NEW_LAMP2 = "a4:c1:38:00:00:11";

    private Phone() {
    }

    /** A new app process with the SDK started on the mesh key 1234 and one scan done. */
    static AppCanHost started() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("scan", "1");
        host.waitFor("scanCallBack(2", 2000);
        host.clearCallbacks();
        return host;
    }

    static void connect(AppCanHost host, String mac) {
        host.call("connect", mac);
        assertEquals("javascript:uexELBtSDK.connectCallBack(2);", host.waitFor("connectCallBack(2", 2000));
    }

    static void connectAndLogIn(AppCanHost host, String mac) {
        connect(host, mac);
        host.call("login");
        assertEquals("javascript:uexELBtSDK.loginCallBack(1);", host.waitFor("loginCallBack", 2000));
    }

    /** Connected to mac and logged in with the key. */
    static AppCanHost loggedIn(String mac) {
        AppCanHost host = started();
        connectAndLogIn(host, mac);
        host.clearCallbacks();
        return host;
    }

    /** A callback's text with the page escapes of quotes undone. */
    static String text(String callback) {
        return callback == null ? null : callback.replace("\\u0022", "\"");
    }
}
