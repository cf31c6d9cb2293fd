package com.mivato;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.AppCanHost;

/** Timer and sun jobs on the lamps of stubs/lamps.txt, connected to lamp 1. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static String cb(AppCanHost host, String name) {
        return Phone.text(host.waitFor(name, 4000));
    }

    @Test
    public void setTimerOnTheConnectedLampAndReadItBack() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setTimer", "1", "3", "127", "7", "30", "1", "0", "10", "20", "30", "40", "1");
        assertEquals("javascript:uexELBtSDK.setTimerCallBack(1,'3');", cb(host, "setTimerCallBack"));
        host.call("getTimer", "1", "3", "0");
        assertEquals("javascript:uexELBtSDK.getTimerCallBack(1,'{\"index\":3,\"kind\":\"plain\",\"repeat\":127,"
                + "\"hour\":7,\"min\":30,\"sec\":0,\"act\":1,\"target\":0,\"r\":10,\"g\":20,\"b\":30,\"br\":40,"
                + "\"version\":1}');", cb(host, "getTimerCallBack"));
    }

    @Test
    public void flickTimerOnAnotherLamp() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setTimerWithFlick", "2", "1", "1", "8", "0", "1", "0", "1", "2", "3", "4", "5", "6", "1");
        assertEquals("javascript:uexELBtSDK.setTimerCallBack(1,'1');", cb(host, "setTimerCallBack"));
        Map<String, Object> t = host.mesh.lampAt(2).timers.get(1);
        assertEquals("flick", t.get("kind"));
        assertEquals(5, t.get("times"));
        assertEquals(6, t.get("speed"));
    }

    @Test
    public void gradualTimerOnAnotherLamp() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setTimerWithGradual", "2", "2", "1", "8", "0", "1", "0", "1", "2", "3", "4", "15", "1");
        assertEquals("javascript:uexELBtSDK.setTimerCallBack(1,'2');", cb(host, "setTimerCallBack"));
        assertEquals(15, host.mesh.lampAt(2).timers.get(2).get("minutes"));
    }

    @Test
    public void triggerTimerOnTheConnectedLamp() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setTimerWithTriggle", "1", "5", "1", "8", "0", "1", "0", "30", "1");
        assertEquals("javascript:uexELBtSDK.setTimerCallBack(1,'5');", cb(host, "setTimerCallBack"));
        assertEquals(30, host.mesh.lampAt(1).timers.get(5).get("after"));
    }

    @Test
    public void readingAnEmptySlotGivesNull() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("getTimer", "2", "4", "0");
        assertEquals("javascript:uexELBtSDK.getTimerCallBack(1,'null');", cb(host, "getTimerCallBack"));
    }

    @Test
    public void deleteATimerThenItsSlotIsEmpty() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setTimer", "1", "3", "127", "7", "30", "1", "0", "10", "20", "30", "40", "1");
        cb(host, "setTimerCallBack");
        host.call("delTimer", "1", "3");
        assertEquals("javascript:uexELBtSDK.delTimerCallBack(1,'3');", cb(host, "delTimerCallBack"));
        host.call("getTimer", "1", "3", "0");
        assertEquals("javascript:uexELBtSDK.getTimerCallBack(1,'null');", cb(host, "getTimerCallBack"));
        host.call("delTimer", "1", "3");
        assertEquals("javascript:uexELBtSDK.delTimerCallBack(0,'-1');", cb(host, "delTimerCallBack"));
    }

    @Test
    public void locationForSunriseAndSunset() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("setLocation", "2", "116.4", "39.9", "1");
        assertEquals("javascript:uexELBtSDK.setLocationCallBack(1);", cb(host, "setLocationCallBack"));
        assertEquals(116400000, host.mesh.lampAt(2).get("lon"));
        assertEquals(39900000, host.mesh.lampAt(2).get("lat"));
    }

    @Test
    public void withNoLinkEachReportsFailure() {
        AppCanHost host = Phone.started();
        host.call("setTimer", "1", "3", "127", "7", "30", "1", "0", "10", "20", "30", "40", "1");
        assertEquals("javascript:uexELBtSDK.setTimerCallBack(0,'null');", cb(host, "setTimerCallBack"));
        host.call("getTimer", "1", "3", "0");
        assertEquals("javascript:uexELBtSDK.getTimerCallBack(0,'null');", cb(host, "getTimerCallBack"));
        host.call("delTimer", "1", "3");
        assertEquals("javascript:uexELBtSDK.delTimerCallBack(0,'null');", cb(host, "delTimerCallBack"));
        host.call("setLocation", "1", "116.4", "39.9", "1");
        assertEquals("javascript:uexELBtSDK.setLocationCallBack(0);", cb(host, "setLocationCallBack"));
    }
}
