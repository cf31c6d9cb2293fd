/*
 * Drives the SDK's mesh jobs end to end. Each test starts an AppCanHost, calls page methods by
 * name through host.call, and checks the javascript callback string that host.waitFor returns
 * within a timeout. Phone supplies the usual first steps: init with key 1234, a finished scan,
 * then a connection and a login, so each test starts from a known link state. Tests also reach
 * into host.mesh to change a lamp's inRange flag, groups or state before a call, and to read its
 * address or groups afterwards, so each outcome is checked on both sides of the link.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import standin.AppCanHost;
import standin.Lamp;

/** Mesh jobs against the lamp stand-ins of stubs/lamps.txt, through the AppCan host. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    @Test
    public void scanReportsEachLampFoundAndTheListAtTheEnd() {
        // start(true) gives a host with Bluetooth on. The MeshNet expected for the first lamp is
        // computed with hashMeshIdToBroadcast from the same key 1234 given to init, so the
        // assertion holds whatever value that hash takes.
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("scan", "1");
        // Status 1 comes once per lamp as it is found. waitFor returns the first callback
        // containing the prefix, or null once the time is up. Phone.text turns escaped quotes back
        // into plain ones before the contains check.
        String first = Phone.text(host.waitFor("scanCallBack(1,", 1000));
        assertTrue(first, first.contains("{\"mac\":\"a4:c1:38:00:00:01\",\"rssi\":\"-50\",\"used\":true,\"type\":26,"
                + "\"stype\":1,\"devAddr\":1,\"version\":10,\"MeshNet\":" + ELBtBridge.getInstance().hashMeshIdToBroadcast("1234") + "}"));
        // Status 2 ends the scan and carries the list. The lamp at address 16 is unused and has
        // MeshNet 0, so lamps outside the mesh are listed too.
        String end = Phone.text(host.waitFor("scanCallBack(2,", 2000));
        assertTrue(end, end.contains("{\"mac\":\"a4:c1:38:00:00:10\",\"rssi\":\"-50\",\"used\":false,\"type\":26,"
                + "\"stype\":1,\"devAddr\":16,\"version\":10,\"MeshNet\":0}"));
    }

    @Test
    public void scanWithNoLampInRangeOrOfAnotherVendorFindsNone() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("scan", "1", "530");
        // With 530 as the second argument no lamp matches, and the scan ends with status 0 and the
        // literal list [null] rather than [].
        assertEquals("javascript:uexELBtSDK.scanCallBack(0,'[null]');", host.waitFor("scanCallBack", 2000));

        // Putting every lamp out of range gives the same empty answer as the mismatch above.
        for (Lamp l : host.mesh.lamps()) {
            l.inRange = false;
        }
        host.call("scan", "1");
        assertEquals("javascript:uexELBtSDK.scanCallBack(0,'[null]');", host.waitFor("scanCallBack", 2000));
    }

    @Test
    public void stopEndsTheScanBeforeItsEnd() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("scan", "1");
        // The 300 ms wait lets the one-second scan get under way before stop. The null from
        // waitFor then shows that no end report comes for the stopped scan.
        host.waitMs(300);
        host.call("stop");
        assertNull(host.waitFor("scanCallBack(2", 1500));

        // a scan begun right after a stop runs its own length, not what was left of the last one
        host.call("scan", "1");
        host.waitMs(300);
        host.call("stop");
        // The new scan asks for 2 s, and the stopped one had 700 ms left (1000 minus 300). No
        // status 2 arrives in the first 1500 ms, and one arrives within the next 1000 ms, so the
        // end comes about 2 s after the call.
        host.call("scan", "2");
        assertNull(host.waitFor("scanCallBack(2", 1500));
        assertNotNull(host.waitFor("scanCallBack(2", 1000));
    }

    @Test
    public void connectToAScannedLampThenDisconnect() {
        // Phone.started leaves a finished scan with its callbacks cleared, so LAMP1 is known from
        // that scan when connect is called.
        AppCanHost host = Phone.started();
        host.call("connect", Phone.LAMP1);
        // One connect reports 1 and then 2. After disconnect the report is 3, and isConnected
        // answers 0 once the link is gone.
        assertEquals("javascript:uexELBtSDK.connectCallBack(1);", host.waitFor("connectCallBack", 1000));
        assertEquals("javascript:uexELBtSDK.connectCallBack(2);", host.waitFor("connectCallBack", 1000));
        host.call("disconnect");
        assertEquals("javascript:uexELBtSDK.connectCallBack(3);", host.waitFor("connectCallBack", 1000));
        host.call("isConnected");
        assertEquals("javascript:uexELBtSDK.isConnectedCallBack(0);", host.waitFor("isConnectedCallBack", 500));
    }

    @Test
    public void connectToAnUnknownLampFails() {
        AppCanHost host = Phone.started();
        // A mac that no scanned lamp has gets status 0 within a second.
        host.call("connect", "a4:c1:38:00:00:99");
        assertEquals("javascript:uexELBtSDK.connectCallBack(0);", host.waitFor("connectCallBack", 1000));
    }

    @Test
    public void loginWithTheRightKeyAWrongKeyOrNoLink() {
        AppCanHost host = Phone.started();
        host.call("login");
        // With no link, login answers 0. After connecting, the key set with setKey decides the
        // answer: 5678 gives 2, and 1234, the key given to init, gives 1.
        assertEquals("javascript:uexELBtSDK.loginCallBack(0);", host.waitFor("loginCallBack", 1000));

        Phone.connect(host, Phone.LAMP1);
        host.call("setKey", "5678");
        host.call("login");
        assertEquals("javascript:uexELBtSDK.loginCallBack(2);", host.waitFor("loginCallBack", 2000));
        host.call("setKey", "1234");
        host.call("login");
        assertEquals("javascript:uexELBtSDK.loginCallBack(1);", host.waitFor("loginCallBack", 2000));
    }

    @Test
    public void addTheConnectedLampThenItLogsInWithTheKey() {
        AppCanHost host = Phone.started();
        // NEW_LAMP is the unused lamp that the scan test finds at address 16.
        Phone.connect(host, Phone.NEW_LAMP);
        host.call("addDev", Phone.NEW_LAMP, "20");
        // The add with address 20 reports 1,0 once within 4 s; the null from the next wait shows
        // that no second report follows. Login with the mesh key then succeeds, and host.mesh
        // shows the lamp at address 20.
        assertEquals("javascript:uexELBtSDK.addDevCallBack(1,0);", host.waitFor("addDevCallBack", 4000));
        assertNull(host.waitFor("addDevCallBack", 1000));
        host.call("login");
        assertEquals("javascript:uexELBtSDK.loginCallBack(1);", host.waitFor("loginCallBack", 2000));
        assertEquals(20, host.mesh.lamp(Phone.NEW_LAMP).addr);
    }

    @Test
    public void addAnotherLampWithAnAddressOrKeepingItsOwn() {
        // The link here is to LAMP1, and both lamps being added are other lamps. Each add is given
        // up to 6 s.
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("addDev", Phone.NEW_LAMP, "20");
        assertEquals("javascript:uexELBtSDK.addDevCallBack(1,0);", host.waitFor("addDevCallBack", 6000));
        // With no address argument, NEW_LAMP2 keeps its own address, 17, as host.mesh shows below.
        host.call("addDev", Phone.NEW_LAMP2);
        assertEquals("javascript:uexELBtSDK.addDevCallBack(1,0);", host.waitFor("addDevCallBack", 6000));
        assertEquals(20, host.mesh.lamp(Phone.NEW_LAMP).addr);
        assertEquals(17, host.mesh.lamp(Phone.NEW_LAMP2).addr);

        // Dropping LAMP1 and logging in straight to NEW_LAMP checks that the added lamp now
        // accepts the mesh key.
        host.call("disconnect");
        Phone.connectAndLogIn(host, Phone.NEW_LAMP);
    }

    @Test
    public void addingALampThatIsNotAroundFails() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.mesh.lamp(Phone.NEW_LAMP).inRange = false;
        host.call("addDev", Phone.NEW_LAMP, "20");
        // With no link, adding an out-of-range lamp reports 0,0 within 5 s. Logged in through
        // LAMP1, the same add reports 0,-2 within 3 s, so the second number tells the two failures
        // apart.
        assertEquals("javascript:uexELBtSDK.addDevCallBack(0,0);", host.waitFor("addDevCallBack", 5000));

        host = Phone.loggedIn(Phone.LAMP1);
        host.mesh.lamp(Phone.NEW_LAMP).inRange = false;
        host.call("addDev", Phone.NEW_LAMP, "20");
        assertEquals("javascript:uexELBtSDK.addDevCallBack(0,-2);", host.waitFor("addDevCallBack", 3000));
    }

    @Test
    public void setALampsGroupAndItsWholeGroupList() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // The arguments are address, group and flag. Lamp 2 starts in group 1 (see getGroups
        // below). Flag 1 adds group 5, giving [1,5]; flag 0 then removes group 1, leaving [5].
        host.call("setDevGroup", "2", "5", "1");
        assertEquals("javascript:uexELBtSDK.setDevGroupCallBack(1,'{\"devAddr\":2,\"groups\":[1,5]}');",
                Phone.text(host.waitFor("setDevGroupCallBack", 1000)));
        host.call("setDevGroup", "2", "1", "0");
        assertEquals("javascript:uexELBtSDK.setDevGroupCallBack(1,'{\"devAddr\":2,\"groups\":[5]}');",
                Phone.text(host.waitFor("setDevGroupCallBack", 1000)));
        // setGrpList replaces lamp 3's whole list, which was [2], with 1 and 4. It answers through
        // setDevGroupCallBack, and host.mesh holds exactly that set afterwards.
        host.call("setGrpList", "3", "1,4");
        assertEquals("javascript:uexELBtSDK.setDevGroupCallBack(1,'{\"devAddr\":3,\"groups\":[1,4]}');",
                Phone.text(host.waitFor("setDevGroupCallBack", 1000)));
        assertEquals(new TreeSet<>(Arrays.asList(1, 4)), host.mesh.lampAt(3).groups);
    }

    @Test
    public void deviceListOfAllLampsOrOne() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // Changing lamp 2's br in host.mesh shows that getDevList reads the lamp's current state.
        // The full list still has br 100 for lamp 1, and the query for lamp 2 alone returns 40.
        host.mesh.lampAt(2).state.put("br", 40);
        host.call("getDevList");
        String all = Phone.text(host.waitFor("getDevCallBack", 2000));
        assertTrue(all, all.startsWith("javascript:uexELBtSDK.getDevCallBack(1,'[{\"devAddr\":1,\"mac\":\"a4:c1:38:00:00:01\","
                + "\"type\":26,\"version\":10,\"online\":1,\"r\":255,\"g\":255,\"b\":255,\"br\":100},{\"devAddr\":2,"));
        // The unused lamp at address 16 is left out of the device list.
        assertFalse(all, all.contains("\"devAddr\":16"));

        host.call("getDevList", "2");
        assertEquals("javascript:uexELBtSDK.getDevCallBack(1,'[{\"devAddr\":2,\"mac\":\"a4:c1:38:00:00:02\","
                + "\"type\":26,\"version\":10,\"online\":1,\"r\":255,\"g\":255,\"b\":255,\"br\":40}]');",
                Phone.text(host.waitFor("getDevCallBack", 2000)));
    }

    @Test
    public void groupsOfTheMeshAndOneGroup() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // Groups come in group order, each with its member addresses in order. The argument 2
        // narrows the answer to that group, still as a one-item list.
        host.call("getGroups");
        assertEquals("javascript:uexELBtSDK.getGroupsCallBack(1,'[{\"group\":1,\"devAddr\":[1,2]},"
                + "{\"group\":2,\"devAddr\":[1,3]}]');", Phone.text(host.waitFor("getGroupsCallBack", 2000)));
        host.call("getGroups", "2");
        assertEquals("javascript:uexELBtSDK.getGroupsCallBack(1,'[{\"group\":2,\"devAddr\":[1,3]}]');",
                Phone.text(host.waitFor("getGroupsCallBack", 2000)));
    }

    @Test
    public void autoDetectTellsWhoIsOnline() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        // Lamp 3, out of range, is reported online 0 while lamps 1 and 2 stay 1. The list is not
        // quoted in the callback, and only its start is checked.
        host.mesh.lampAt(3).inRange = false;
        host.call("autoDetect");
        String cb = host.waitFor("autoDetectCallBack", 1000);
        assertTrue(cb, cb.startsWith("javascript:uexELBtSDK.autoDetectCallBack([{\"devAddr\":1,\"online\":1},"
                + "{\"devAddr\":2,\"online\":1},{\"devAddr\":3,\"online\":0},"));
    }
}
