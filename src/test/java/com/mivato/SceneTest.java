/*
 * Tests scene and switch key jobs on the wall switch at address 6, after Phone.loggedIn has
 * connected to it. A scene is built in steps: each create call answers with a node index, which
 * index() parses from the callback. saveSSToDev then takes the switch, the event, the condition
 * and a comma list of operation indexes. Saved scenes land in host.mesh.lampAt(6).scenes, which
 * tests read or clear directly. Reads come back as JSON in ssRdDataCallBack or switchReadCallBack.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppCanHost;
import standin.Lamp;

/** Scene and switch key jobs, connected to the wall switch 6 (the GATT layout "new2"). */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private static final String SWITCH = "a4:c1:38:00:00:06";

    private static int index(AppCanHost host, String callback) {
        String cb = host.waitFor(callback, 500);
        // Takes the text between the first '(' and the first ')', so ssEventIdxCallBack(4) gives
        // 4. If no callback comes within 500 ms, cb is null and substring throws.
        return Integer.parseInt(cb.substring(cb.indexOf('(') + 1, cb.indexOf(')')));
    }

    /** Builds a scene for switch 6's key 1: one time condition, two operations; its indexes. */
    private static String[] scene(AppCanHost host, int key) {
        // The event is the given key on switch 6 with times 3. The read test shows how the
        // condition's five numbers come back: week 127, hour 7, min 0, sec 0, duration 3600.
        host.call("createSSSwitchEvent", "6", "" + key, "3");
        int event = index(host, "ssEventIdxCallBack");
        host.call("createSSTimeCondtion", "127", "7", "0", "0", "3600");
        int cond = index(host, "ssCodiontionIdxCallBack");
        // Each operation is a target address and a hex payload. The two indexes are joined with a
        // comma, as saveSSToDev takes them.
        host.call("createSSBLEOperation", "2", "0102FF");
        int op1 = index(host, "ssOperationIdxCallBack");
        host.call("createSSBLEOperation", "3", "0104");
        int op2 = index(host, "ssOperationIdxCallBack");
        // These are the four saveSSToDev arguments in order: switch address, event index,
        // condition index and operation list.
        return new String[] {"6", "" + event, "" + cond, op1 + "," + op2};
    }

    @Test
    public void nodesGetTheirIndexesInOrder() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        String[] s = scene(host, 1);
        int event = Integer.parseInt(s[1]);
        // Indexes are handed out one after another across node kinds: if the event is n, the
        // condition is n+1 and the operations are n+2 and n+3.
        assertEquals(event + 1, Integer.parseInt(s[2]));
        assertEquals((event + 2) + "," + (event + 3), s[3]);
    }

    @Test
    public void saveASceneToTheDeviceAndABadListIsRefused() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        Lamp sw = host.mesh.lampAt(6);
        String[] s = scene(host, 1);
        // One save stores one scene on the switch, with four entries: the event, the condition and
        // two operations.
        host.call("saveSSToDev", s);
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(1);", host.waitFor("ssWrtToDevCallBack", 4000));
        assertEquals(1, sw.scenes.size());
        assertEquals(4, sw.scenes.get(0).size());

        // A non-number in the operation list, or an event index 999 that was never created, is
        // refused with 0 within 500 ms, and the switch keeps its one scene.
        host.call("saveSSToDev", s[0], s[1], s[2], s[3] + ",x");
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(0);", host.waitFor("ssWrtToDevCallBack", 500));
        host.call("saveSSToDev", s[0], "999", s[2], s[3]);
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(0);", host.waitFor("ssWrtToDevCallBack", 500));
        assertEquals(1, sw.scenes.size());
    }

    @Test
    public void saveAgainWritesTheSameSceneOnceMore() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        host.call("saveSSToDev", scene(host, 1));
        host.waitFor("ssWrtToDevCallBack", 4000);
        // Clearing the switch's scenes in host.mesh lets the retry be observed: saveSSRetry, given
        // only the switch address, writes the scene saved earlier again.
        host.mesh.lampAt(6).scenes.clear();
        host.call("saveSSRetry", "6");
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(1);", host.waitFor("ssWrtToDevCallBack", 4000));
        assertEquals(1, host.mesh.lampAt(6).scenes.size());
    }

    @Test
    public void deleteASwitchKeysScene() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        host.call("saveSSToDev", scene(host, 1));
        host.waitFor("ssWrtToDevCallBack", 4000);
        // Deleting with 6, 6 and key 1 removes that key's scene, and the switch's list is empty
        // afterwards.
        host.call("delSSSwitchNode", "6", "6", "1");
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(1);", host.waitFor("ssWrtToDevCallBack", 2000));
        assertTrue(host.mesh.lampAt(6).scenes.isEmpty());
    }

    @Test
    public void deletingAtAnAddressOutsideTheMeshTimesOutWithZero() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        host.call("delSSSwitchNode", "99", "99", "1");
        // No lamp has address 99, so no reply comes; the job answers 0 on its own once its wait
        // runs out, inside the 5 s allowed here.
        assertEquals("javascript:uexELBtSDK.ssWrtToDevCallBack(0);", host.waitFor("ssWrtToDevCallBack", 5000));
    }

    @Test
    public void readTheScenesBackOverSeveralNotifications() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        host.call("saveSSToDev", scene(host, 1));
        host.waitFor("ssWrtToDevCallBack", 4000);
        host.call("saveSSToDev", scene(host, 2));
        host.waitFor("ssWrtToDevCallBack", 4000);
        String one = "{\"switchId\":6,\"keyId\":%d,\"times\":3,\"conditions\":[{\"week\":127,\"hour\":7,\"min\":0,"
                + "\"sec\":0,\"duration\":3600}],\"operations\":[{\"target\":2,\"data\":\"0102FF\"},"
                + "{\"target\":3,\"data\":\"0104\"}]}";
        // The answer joins the scenes of both keys, in key order, into one list that is not
        // quoted. With 2 in the second and fourth places, only key 2's scene comes back.
        host.call("readSSEventNode", "6", "0", "0", "0");
        assertEquals("javascript:uexELBtSDK.ssRdDataCallBack(1,[" + String.format(one, 1) + "," + String.format(one, 2)
                + "]);", host.waitFor("ssRdDataCallBack", 3000));
        host.call("readSSEventNode", "6", "2", "0", "2");
        assertEquals("javascript:uexELBtSDK.ssRdDataCallBack(1,[" + String.format(one, 2) + "]);",
                host.waitFor("ssRdDataCallBack", 3000));
    }

    @Test
    public void writeASwitchKeysCommandsThenReadThem() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        // The arguments are key 1, func 0, target 2, count 2 and a comma list of hex commands.
        // switchRead with key 1 and func 0 returns the same fields, with the commands as an array.
        host.call("switchWrite", "1", "0", "2", "2", "0102FF,0104");
        assertEquals("javascript:uexELBtSDK.switchWriteCallBack(1);", host.waitFor("switchWriteCallBack", 3000));
        host.call("switchRead", "1", "0");
        assertEquals("javascript:uexELBtSDK.switchReadCallBack(1,'{\"keyId\":1,\"func\":0,\"target\":2,\"count\":2,"
                + "\"cmds\":[\"0102FF\",\"0104\"]}');", Phone.text(host.waitFor("switchReadCallBack", 3000)));
    }

    @Test
    public void writeASwitchKeysSceneThenReadIt() {
        AppCanHost host = Phone.loggedIn(SWITCH);
        // With func 1, the call takes key 2, scene 5 and count 2, then one '|' list for each of
        // target, r, g, b and w. The lists are read column by column, so the first entry is target
        // 2 with r 255, g 0, b 0, w 10.
        host.call("switchWriteByScene", "2", "1", "5", "2", "2|3", "255|0", "0|255", "0|0", "10|20");
        assertEquals("javascript:uexELBtSDK.switchWriteCallBack(1);", host.waitFor("switchWriteCallBack", 3000));
        host.call("switchRead", "2", "1");
        assertEquals("javascript:uexELBtSDK.switchReadCallBack(1,'{\"keyId\":2,\"func\":1,\"scene\":5,\"count\":2,"
                + "\"entries\":[{\"target\":2,\"r\":255,\"g\":0,\"b\":0,\"w\":10},{\"target\":3,\"r\":0,\"g\":255,"
                + "\"b\":0,\"w\":20}]}');", Phone.text(host.waitFor("switchReadCallBack", 3000)));
    }
}
