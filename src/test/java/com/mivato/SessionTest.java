/*
 * Checks the SDK's start and session jobs through AppCanHost. The tests cover init's answer with
 * Bluetooth on or off, and the zero answers of jobs called with no link. They also cover house
 * info, by id or from the Wi-Fi network, with a daily limit whose counter and time are stored in
 * the app context, plus page logging and exit. Expected values are computed, and one job is
 * called, directly on the ELBtBridge and LedoBleSDK singletons.
 */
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
        // init answers 1 when Bluetooth is on. When the host starts with Bluetooth off, it answers
        // 2.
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
    public void callsWithNoLinkAnswerZeroAndLeaveTheSdkFree() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("getGroups");
        // Each job below answers status 0 within 500 ms, with 'null', or with a bare null for the
        // read. The scan, connect and login at the end show that the SDK still takes jobs after
        // these failures.
        assertEquals("javascript:uexELBtSDK.getGroupsCallBack(0,'null');", host.waitFor("getGroupsCallBack", 500));
        host.call("getCamUUID");
        assertEquals("javascript:uexELBtSDK.getCamUUIDCallback(0,'null');", host.waitFor("getCamUUIDCallback", 500));
        host.call("camSetSSID", "Net", "password1", "1");
        assertEquals("javascript:uexELBtSDK.camSetSSIDCallback(0,'null');", host.waitFor("camSetSSIDCallback", 500));
        // This job is called on LedoBleSDK directly and still answers through the page callback.
        LedoBleSDK.getInstance().electricityConsumption(33, 0, 3, 2024, 5, 6);
        assertEquals("javascript:uexELBtSDK.electricityConsumptionCallback(0,'null');",
                host.waitFor("electricityConsumptionCallback", 500));
        host.call("saveSSRetry", "65");
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(0);", host.waitFor("ssWrtToDevCallBack", 500));
        host.call("delSSSwitchNode", "65", "65", "1");
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(0);", host.waitFor("ssWrtToDevCallBack", 500));
        host.call("readSSEventNode", "65", "0", "0", "0");
        assertEquals("javascript:uexELBtSDK.ssRdDataCallBack(0,null);", host.waitFor("ssRdDataCallBack", 500));

        host.call("scan", "1");
        assertNotNull(host.waitFor("scanCallBack(2", 2000));
        Phone.connectAndLogIn(host, Phone.LAMP1);
    }

    @Test
    public void houseInfoFromAnIdOrFromTheWifiNetwork() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("getHouseInfo", "1234");
        int hash = ELBtBridge.getInstance().hashMeshIdToBroadcast("1234");
        // By id, the answer is the id itself together with hashMeshIdToBroadcast of it.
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
        // A use time one minute ago and a count of 49 put the counter one call under 50. The call
        // answers and the count becomes 50; the next call gets no answer within 300 ms.
        bridge.setUseHouseTime(c, System.currentTimeMillis() - 60_000);
        bridge.setUseHouseNum(c, 49);
        host.call("init", "1234");
        host.call("getHouseInfo", "7");
        assertNotNull(host.waitFor("getHouseInfoCallBack", 500));
        assertEquals(50, bridge.getUseHouseNum(c));
        host.call("getHouseInfo", "7");
        assertNull(host.waitFor("getHouseInfoCallBack", 300));

        // Moving the stored time back 25 hours starts a new day for a fresh host reading the same
        // stored values. Its call answers, and the count reads 0 afterwards.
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
        // ShadowLog keeps Robolectric's log calls. One item under the tag LedoBleSDK that contains
        // the page text is enough.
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
        // After exitSDK, host.ended reports that the process has ended.
        assertTrue(host.ended());
    }
}
