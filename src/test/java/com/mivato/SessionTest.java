package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.AppCanHost;

/** Start and session jobs, run through ELBtSDK as the AppCan host sets it up. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void initReportsBluetoothOnOrSwitchedOn() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        assertEquals("javascript:uexELBtSDK.initCallBack(1);", host.waitFor("initCallBack", 1000));

        host = AppCanHost.start(false);
        host.call("init", "1234");
        assertEquals("javascript:uexELBtSDK.initCallBack(2);", host.waitFor("initCallBack", 1000));
    }

    @Test
    public void isConnectedWithNoLinkIsZero() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("isConnected");
        assertEquals("javascript:uexELBtSDK.isConnectedCallBack(0);", host.waitFor("isConnectedCallBack", 1000));
    }

    @Test
    public void houseInfoFromAnIdOrFromTheWifiNetwork() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("getHouseInfo", "1234");
        int hash = ELBtBridge.getInstance().hashMeshIdToBroadcast("1234");
        assertEquals("javascript:uexELBtSDK.getHouseInfoCallBack(1234," + hash + ");",
                host.waitFor("getHouseInfoCallBack", 1000));

        host.call("getHouseInfo");
        int house = ELBtBridge.getInstance().getHouseID("127.0.0.1", "\"" + AppCanHost.WIFI_SSID + "\"",
                AppCanHost.WIFI_BSSID.substring(0, 15));
        String cb = host.waitFor("getHouseInfoCallBack", 1000);
        assertEquals("javascript:uexELBtSDK.getHouseInfoCallBack(" + house + ","
                + ELBtBridge.getInstance().hashMeshIdToBroadcast("" + house) + ");", cb);
        assertTrue(house != 0);
    }

    @Test
    public void houseInfoByIdStopsAtFiftyADayAndStartsAgainTheNextDay() {
        AppCanHost host = AppCanHost.start(true);
        ELBtBridge bridge = ELBtBridge.getInstance();
        Context c = host.context;
        bridge.setUseHouseTime(c, System.currentTimeMillis() - 60_000);
        bridge.setUseHouseNum(c, 49);
        host.call("init", "1234");
        host.call("getHouseInfo", "7");
        assertNotNull(host.waitFor("getHouseInfoCallBack", 500));
        assertEquals(50, bridge.getUseHouseNum(c));
        host.call("getHouseInfo", "7");
        assertNull(host.waitFor("getHouseInfoCallBack", 300));

        bridge.setUseHouseTime(c, System.currentTimeMillis() - 25 * 3600_000L);
        host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("getHouseInfo", "7");
        assertNotNull(host.waitFor("getHouseInfoCallBack", 500));
        assertEquals(0, bridge.getUseHouseNum(host.context));
    }

    @Test
    public void widgetPrintLogsThePageText() {
        AppCanHost host = AppCanHost.start(true);
        host.call("widgetPrint", "hello page");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LedoBleSDK")) {
            logged |= item.msg.contains("hello page");
        }
        assertTrue(logged);
    }

    @Test
    public void exitSdkEndsTheProcess() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("exitSDK");
        assertTrue(host.ended());
    }
}
