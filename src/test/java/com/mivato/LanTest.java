/*
 * Tests one phone sharing its lamp link over TCP, and settings sent between phones. One host
 * shares the link on port 6666, and a SecondPhone runs a script against it. While the script runs,
 * the test loop passes every netReqCallBack that the sharing page receives on to the matching host
 * call. The later tests cover scanning for the shared port, stopping and restarting the listener,
 * a login that gets no reply, and the recConfig and sendConfig pair.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.AppCanHost;

/**
 * LAN jobs: this phone holds the lamp link (lamp 1) and shares it; the other phone is a second
 * run of the host (SecondPhone).
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * The address the second phone connects to; later tests probe the same port to see whether
     * startNet2BtServer is listening.
     */
    private static final String SHARED = "127.0.0.1:6666";
    private AppCanHost server;
    /**
     * Every netReqCallBack string the sharing page saw, in order, for the test that checks them.
     */
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopSharing() {
        if (server != null) {
            server.call("stopNet2BtServer");
        }
    }

    private void sharing() {
        server = Phone.loggedIn(Phone.LAMP1);
        server.call("startNet2BtServer");
        // A fixed second for the listener to come up before anything connects.
        server.waitMs(1000);
    }

    /**
     * Runs the other phone's script to its end while this page answers each request: light
     * states with sendToClient, groups and who is online by reading them from the lamps.
     */
    private SecondPhone otherPhone(String... script) throws IOException {
        SecondPhone phone = new SecondPhone(script);
        // Ninety seconds caps the loop, so a script that hangs ends the test instead of blocking
        // it.
        long end = System.currentTimeMillis() + 90_000;
        while (phone.running() && System.currentTimeMillis() < end) {
            server.waitMs(10);
            // A zero wait drains every queued request before the loop pauses again.
            for (String req; (req = server.waitFor("netReqCallBack", 0)) != null; ) {
                requests.add(req);
                // Takes the text between the brackets and splits it on commas. The first field is
                // the client passed back to sendToClient and the second is the request kind;
                // netReqCallBack(0,3,0) gives 0 and 3, so client 0 gets a light state.
                String[] a = req.substring(req.indexOf('(') + 1, req.indexOf(')')).split(",");
                if (a[1].equals("3")) {
                    server.call("sendToClient", a[0], "3", "{\"devAddr\":2,\"br\":100}");
                } else if (a[1].equals("2")) {
                    server.call("getGroups");
                } else {
                    server.call("autoDetect");
                }
            }
        }
        // Ends the second phone whether its script finished or the time ran out.
        phone.end();
        return phone;
    }

    @Test
    public void theOtherPhoneLogsInWithTheMeshKeyAndControlsTheSharedLamp() throws IOException {
        sharing();
        // The first login, after init('9999'), fails with 2. After setKey('1234') and a reconnect
        // the second login answers 1, and the control call then changes lamp 2 in this phone's
        // mesh.
        SecondPhone phone = otherPhone("uexELBtSDK.init('9999');", "uexELBtSDK.connect('" + SHARED + "');", "wait 800",
                "uexELBtSDK.login();", "wait 1500", "uexELBtSDK.setKey('1234');",
                "uexELBtSDK.connect('" + SHARED + "');", "wait 800", "uexELBtSDK.login();", "wait 1500",
                "uexELBtSDK.setDevState('0','10','20','30','40','0','2');", "wait 1000");
        // The second phone's output is the assert message, so a mismatch shows what it printed.
        assertEquals(phone.output(), List.of("javascript:uexELBtSDK.loginCallBack(2);", "javascript:uexELBtSDK.loginCallBack(1);"),
                phone.callbacks("loginCallBack"));
        assertEquals(10, server.mesh.lampAt(2).get("r"));
        assertEquals(40, server.mesh.lampAt(2).get("br"));
    }

    @Test
    public void requestsOfTheOtherPhoneReachThisPageWhichAnswersThem() throws IOException {
        sharing();
        SecondPhone phone = otherPhone("uexELBtSDK.init('1234');", "uexELBtSDK.connect('" + SHARED + "');", "wait 800",
                "uexELBtSDK.login();", "wait 1500", "uexELBtSDK.getDevList();", "wait 1500",
                "uexELBtSDK.getGroups();", "wait 1500", "uexELBtSDK.autoDetect();", "wait 1500");
        // The three requests arrive as kinds 3, 2 and 1, in the order the script calls getDevList,
        // getGroups and autoDetect.
        assertEquals(phone.output(), List.of("javascript:uexELBtSDK.netReqCallBack(0,3,0);",
                "javascript:uexELBtSDK.netReqCallBack(0,2,65535);", "javascript:uexELBtSDK.netReqCallBack(0,1,0);"), requests);
        // The light state this page sent with sendToClient reaches the other phone wrapped in a
        // list.
        assertEquals(phone.output(), List.of("javascript:uexELBtSDK.getDevCallBack(1,'[{\"devAddr\":2,\"br\":100}]');"),
                phone.callbacks("getDevCallBack"));
        assertEquals(List.of("javascript:uexELBtSDK.getGroupsCallBack(1,'[{\"group\":1,\"devAddr\":[1,2]},"
                + "{\"group\":2,\"devAddr\":[1,3]}]');"), phone.callbacks("getGroupsCallBack"));
        assertTrue(phone.output(), phone.callbacks("autoDetectCallBack").get(0)
                .startsWith("javascript:uexELBtSDK.autoDetectCallBack([{\"devAddr\":1,\"online\":1},"));
    }

    @Test
    public void theLanScanFindsTheSharedLink() {
        sharing();
        LedoBleSDK.getInstance().scan(6, LedoBleSDK.SCAN_WIFI_ONLY);
        String found = Phone.text(server.waitFor("scanCallBack(1", 8000));
        assertNotNull(found);
        // The shared link appears as an entry whose address ends in :6666.
        assertTrue(found, found.contains(":6666\",\"rssi\":\"0\",\"used\":1,\"type\":238"));
    }

    @Test
    public void scanningBothFindsTheLampsAndTheSharedLink() {
        sharing();
        LedoBleSDK.getInstance().scan(6, LedoBleSDK.SCAN_BOTH);
        String both = null;
        // Keeps reading scan results until one holds both the shared port and lamp 1's MAC, or
        // until none comes within 8 seconds.
        for (String cb; both == null && (cb = server.waitFor("scanCallBack(", 8000)) != null; ) {
            cb = Phone.text(cb);
            if (cb.contains(":6666\"") && cb.contains("\"mac\":\"a4:c1:38:00:00:01\"")) {
                both = cb;
            }
        }
        assertNotNull(both);
    }

    @Test
    public void stoppingEndsTheSharing() throws IOException {
        sharing();
        // A first probe proves the listener was up before it is stopped.
        new Socket("127.0.0.1", 6666).close();
        server.call("stopNet2BtServer");
        server.waitMs(300);
        // Null, so the @After method does not stop it a second time.
        server = null;
        try {
            new Socket("127.0.0.1", 6666).close();
            fail("still listening");
        } catch (ConnectException expected) {
            // nothing listens any more
        }
    }

    @Test
    public void sharingStartsOnceThePortIsFree() throws IOException {
        server = Phone.loggedIn(Phone.LAMP1);
        // Another socket holds port 6666 while the first start runs, so that start cannot listen;
        // the try block frees the port before the second start.
        try (ServerSocket busy = new ServerSocket(6666)) {
            server.call("startNet2BtServer");
            server.waitMs(1000);
        }
        server.call("startNet2BtServer");
        server.waitMs(1000);
        // Connecting without an exception shows that the second start did listen.
        new Socket("127.0.0.1", 6666).close();
    }

    @Test
    public void aLoginThatGetsNoAnswerFailsAndLetsGoOfTheLink() throws IOException {
        AppCanHost phone = AppCanHost.start(true);
        phone.call("init", "1234");
        // Port 0 lets the system pick a free port, so this listener does not clash with 6666.
        try (ServerSocket silent = new ServerSocket(0)) {
            phone.call("connect", "127.0.0.1:" + silent.getLocalPort());
            try (Socket link = silent.accept()) {
                assertEquals("javascript:uexELBtSDK.connectCallBack(2);", phone.waitFor("connectCallBack", 1000));
                phone.call("login");
                assertEquals("javascript:uexELBtSDK.loginCallBack(2);", phone.waitFor("loginCallBack", 2000));
                // A one-second read timeout makes the test fail with an exception, not hang, if
                // the phone never closes its end.
                link.setSoTimeout(1000);
                InputStream in = link.getInputStream();
                // Reads to end of stream, which comes only once the phone closes the link after
                // the failed login.
                while (in.read() != -1) {
                    // the login, then the end of the link
                }
            }
        }
    }

    @Test
    public void wifiSettingsGoFromPhoneToPhone() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("recConfig", "1");
        // Listening answers 1 together with the phone's address, here 127.0.0.1.
        assertEquals("javascript:uexELBtSDK.recConfigCallBack(1,'127.0.0.1');", host.waitFor("recConfigCallBack", 500));
        host.call("sendConfig", "127.0.0.1", "{\"ssid\":\"SmartHome\", \"pwd\":\"12345678\"}");
        assertEquals("javascript:uexELBtSDK.sendConfigCallBack(1);", host.waitFor("sendConfigCallBack", 2000));
        // The sent text had a space after the comma and the received one does not, so the expected
        // string is the reformatted one.
        assertEquals("javascript:uexELBtSDK.recConfigCallBack(2,'{\"ssid\":\"SmartHome\",\"pwd\":\"12345678\"}');",
                Phone.text(host.waitFor("recConfigCallBack", 2000)));
        host.call("recConfig", "0");
        // the listening thread lets go of the port a moment after it is told to
        host.waitMs(200);
        host.call("sendConfig", "127.0.0.1", "{}");
        // With nothing listening any more, the send answers 0.
        assertEquals("javascript:uexELBtSDK.sendConfigCallBack(0);", host.waitFor("sendConfigCallBack", 5000));
    }
}
