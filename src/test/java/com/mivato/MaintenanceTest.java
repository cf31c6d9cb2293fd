/*
 * Each test builds its own host, most of them logged in through lamp 1 or through the camera's
 * MAC. It makes one call, matches the exact javascript callback string that comes back, and then
 * checks the lamp in the host's mesh where the call should leave a trace.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppCanHost;
import standin.Lamp;

/** Firmware, radio reset, signal test, electricity, camera and cache jobs. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    /**
     * A MAC in the lamps' own range; logging in through it makes the camera the connected device.
     */
    private static final String CAMERA = "a4:c1:38:00:00:07";

    @Test
    public void versionsOfTheFirmwareImagesInTheApp() {
        AppCanHost host = AppCanHost.start(true);
        // With an argument the call returns the whole table of type and version pairs; with none
        // it returns a single number, 12.
        host.call("getVersion", "x");
        assertEquals("javascript:uexELBtSDK.getVersionCallBack([{\"type\":26,\"version\":12},{\"type\":25,\"version\":12},"
                + "{\"type\":24,\"version\":12},{\"type\":3,\"version\":7},{\"type\":75,\"version\":5},{\"type\":0,"
                + "\"version\":3},{\"type\":23,\"version\":4},{\"type\":27,\"version\":6},{\"type\":22,\"version\":8},"
                + "{\"type\":1,\"version\":2}]);", host.waitFor("getVersionCallBack", 500));
        host.call("getVersion");
        assertEquals("javascript:uexELBtSDK.getVersionCallBack(12);", host.waitFor("getVersionCallBack", 500));
    }

    @Test
    public void upgradeTheConnectedLamp() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // The target is the connected lamp, with an empty second argument and type 26. The first
        // callback reports status 1 at 10, and the last reports status 2 at 100.
        host.call("upgradeFireware", Phone.LAMP1, "", "26", "55");
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(1,'10');", host.waitFor("upgradeFirewareCallBack", 1000));
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(2,'100');",
                host.waitFor("upgradeFirewareCallBack(2", 3000));
        // The lamp ends at 12, the version the table lists for type 26.
        assertEquals(12, host.mesh.lampAt(1).version);
    }

    @Test
    public void anUpgradeStoppedMidwayEndsAsAFailure() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("upgradeFireware", Phone.LAMP1, "", "26", "55");
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(1,'10');", host.waitFor("upgradeFirewareCallBack", 1000));
        // what the SDK does when the link drops during an upgrade
        ELBtDev.upgradeStop();
        // The stop comes straight from ELBtDev with no host call, and the pending upgrade reports
        // 0 with '0'.
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(0,'0');", host.waitFor("upgradeFirewareCallBack(0", 1000));
    }

    @Test
    public void upgradeAnotherLampThenAScanShowsItsVersion() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // The upgrade goes to lamp 2 while the link stays on lamp 1; a scan afterwards reports
        // lamp 2 at version 12.
        host.call("upgradeFireware", "a4:c1:38:00:00:02", "", "26", "55");
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(2,'100');",
                host.waitFor("upgradeFirewareCallBack(2", 5000));
        host.call("scan", "1");
        String scan = Phone.text(host.waitFor("scanCallBack(2", 2000));
        assertTrue(scan, scan.contains("\"devAddr\":2,\"version\":12,"));
    }

    @Test
    public void upgradingAnUnknownLampFails() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("upgradeFireware", "a4:c1:38:00:00:99", "", "26", "55");
        // A MAC that is not in the mesh ends with status 0 and '-1', and this is the first upgrade
        // callback, so no progress comes before it.
        assertEquals("javascript:uexELBtSDK.upgradeFirewareCallBack(0,'-1');", host.waitFor("upgradeFirewareCallBack", 5000));
    }

    @Test
    public void radioResetOfTheConnectedLampPutsItBackToTheFactory() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // With false the whole lamp returns to the factory: its mesh password is reset and its
        // groups are emptied.
        host.call("rfReset", Phone.LAMP1, "false");
        assertEquals("javascript:uexELBtSDK.rfResetCallBack(1,'null');", host.waitFor("rfResetCallBack", 2000));
        Lamp l = host.mesh.lamp(Phone.LAMP1);
        assertEquals("123", l.meshPassword);
        assertTrue(l.groups.isEmpty());
    }

    @Test
    public void radioResetOfAnotherLampsPasswordAlone() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // With true only the password is reset: lamp 2 is marked unused but keeps its one group.
        host.call("rfReset", "a4:c1:38:00:00:02", "true");
        assertEquals("javascript:uexELBtSDK.rfResetCallBack(1,'null');", host.waitFor("rfResetCallBack", 4000));
        Lamp l = host.mesh.lamp("a4:c1:38:00:00:02");
        assertEquals("123", l.meshPassword);
        assertFalse(l.used);
        assertEquals(1, l.groups.size());
    }

    @Test
    public void signalTestCountsThePacketsSent() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // The send with flag 1 clears the count, and the next two make the received 2 that
        // signalTestGet reports.
        host.call("signalTestSend", "2", "1");
        host.call("signalTestSend", "2", "0");
        host.call("signalTestSend", "2", "0");
        host.call("signalTestGet", "2");
        assertEquals("javascript:uexELBtSDK.signalTestCallback({\"devAddr\":2,\"received\":2,\"rssi\":-50,\"version\":10});",
                host.waitFor("signalTestCallback", 2000));
    }

    @Test
    public void electricityOfALampForTheDaysAsked() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // Lamp 2 is given brightness 50 first. The request then asks for 6 values of type 1, and
        // each comes back as 120.
        host.mesh.lampAt(2).state.put("br", 50);
        host.call("electricityConsumption", "2", "1", "6", "2026", "12", "1");
        assertEquals("javascript:uexELBtSDK.electricityConsumptionCallback(1,'{\"devAddr\":2,\"type\":1,\"year\":2026,"
                + "\"month\":12,\"day\":1,\"values\":[120,120,120,120,120,120]}');",
                Phone.text(host.waitFor("electricityConsumptionCallback", 2000)));
    }

    @Test
    public void cameraJoinsTheHomeWifiWithAGoodPassword() {
        AppCanHost host = Phone.loggedIn(CAMERA);
        // An eight-character password lets the camera join and report its id; the three-character
        // one fails with 0 but still names the camera.
        host.call("camSetSSID", AppCanHost.WIFI_SSID, "12345678", "1");
        assertEquals("javascript:uexELBtSDK.camSetSSIDCallback(1,'CAMA4C138000007');",
                host.waitFor("camSetSSIDCallback", 6000));
        host.call("camSetSSID", AppCanHost.WIFI_SSID, "123", "1");
        assertEquals("javascript:uexELBtSDK.camSetSSIDCallback(0,'CAMA4C138000007');",
                host.waitFor("camSetSSIDCallback", 6000));
    }

    @Test
    public void cameraUuid() {
        AppCanHost host = Phone.loggedIn(CAMERA);
        host.call("getCamUUID");
        // The id is CAM followed by the camera's MAC in capitals, without colons.
        assertEquals("javascript:uexELBtSDK.getCamUUIDCallback(1,'CAMA4C138000007');", host.waitFor("getCamUUIDCallback", 2000));
    }

    @Test
    public void cleanBluetoothDataSwitchesItOffOpensSettingsAndEnds() {
        AppCanHost host = Phone.started();
        host.call("cleanBLEData");
        // Afterwards the adapter is off, the next activity started opens the system settings for
        // the Bluetooth package, and the host has ended.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals("package:com.android.bluetooth", settings.getDataString());
        assertTrue(host.ended());
    }
}
