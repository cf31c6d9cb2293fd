/*
 * Drives the page's control methods through the host with string arguments, then reads back the
 * state each lamp in the host's mesh keeps. Every test starts from a host logged in through lamp
 * 1. send makes a call and pauses 300 ms so the packets can land before the lamps are read. Lamps
 * that should be untouched are checked to still hold 255,255,255 at brightness 100, which shows
 * that a command reached only its targets.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.AppCanHost;
import standin.Lamp;

/**
 * Control jobs: the packets reach the lamps of stubs/lamps.txt (connected to lamp 1, logged in)
 * and change what they keep. Group 1 holds lamps 1 and 2; 3 is a wall power switch, 4 a curtain,
 * 5 a dimmer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private AppCanHost host;

    @Before
    public void connectedAndLoggedIn() {
        host = Phone.loggedIn(Phone.LAMP1);
    }

    private Lamp lamp(int addr) {
        return host.mesh.lampAt(addr);
    }

    private void send(String method, String... args) {
        host.call(method, args);
        // A fixed pause, because these methods are checked through lamp state and not through a
        // callback the test could wait for.
        host.waitMs(300);
    }

    private void assertColour(int addr, int r, int g, int b, int br) {
        Lamp l = lamp(addr);
        // Compares lists so that a failure prints all four values at once; the lamp values are
        // boxed, so the ints are compared as Integer objects.
        assertEquals(Arrays.asList(r, g, b, br), Arrays.asList(l.get("r"), l.get("g"), l.get("b"), l.get("br")));
    }

    @Test
    public void devStateSetsOneLampAndItShowsInTheDeviceList() {
        // Group 0, colour 10,20,30, brightness 40, sixth argument 0 and address 2: the colour is
        // applied now, to lamp 2 only, and lamp 1 stays white.
        send("setDevState", "0", "10", "20", "30", "40", "0", "2");
        assertColour(2, 10, 20, 30, 40);
        assertColour(1, 255, 255, 255, 100);
        host.call("getDevList", "2");
        // The callback text is passed as the assert message, so a miss shows the whole list.
        String list = Phone.text(host.waitFor("getDevCallBack", 2000));
        assertTrue(list, list.contains("\"r\":10,\"g\":20,\"b\":30,\"br\":40"));
    }

    @Test
    public void devStateAsDefaultSetsThePowerOnColour() {
        // The same call with the sixth argument 1 stores the colour under the default keys, and
        // the live colour stays white.
        send("setDevState", "0", "1", "2", "3", "4", "1", "2");
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(lamp(2).get("defaultR"), lamp(2).get("defaultG"),
                lamp(2).get("defaultB"), lamp(2).get("defaultBr")));
        assertColour(2, 255, 255, 255, 100);
    }

    @Test
    public void groupStateSetsTheGroupsMembers() {
        // Both members of group 1 take the colour; lamp 4 is the outsider that must stay white.
        send("setGroupState", "1", "50", "60", "70", "80", "0");
        assertColour(1, 50, 60, 70, 80);
        assertColour(2, 50, 60, 70, 80);
        assertColour(4, 255, 255, 255, 100);
    }

    @Test
    public void groupStateWithFilterReachesOnlyThatType() {
        // Lamp 4 joins group 1 here, so only the type filter, the last argument 26, can keep it
        // out while lamp 1 still passes it.
        lamp(4).groups.add(1);
        send("setGroupStateWithFilter", "1", "5", "6", "7", "8", "0", "26");
        assertColour(1, 5, 6, 7, 8);
        assertColour(4, 255, 255, 255, 100);
    }

    @Test
    public void dynamicStateForAGroup() {
        // Group 1, colour 1,2,3, brightness 4, then 5 and 6, which the lamp keeps as stay and
        // fade.
        send("setDynamicState", "1", "1", "2", "3", "4", "5", "6");
        assertColour(2, 1, 2, 3, 4);
        assertEquals("dynamic", lamp(2).get("effect"));
        assertEquals(Arrays.asList(5, 6), Arrays.asList(lamp(2).get("stay"), lamp(2).get("fade")));
    }

    @Test
    public void relayStateForAGroup() {
        send("setRelayState", "1", "9", "8", "7", "6", "30");
        assertColour(1, 9, 8, 7, 6);
        assertEquals(30, lamp(1).get("relay"));
    }

    @Test
    public void mosquitoLightForALampAndAGroup() {
        // First argument 0 means the second names one address. With 2 in front the call goes to
        // group 2, which reaches lamp 3 and leaves lamp 2's earlier 3 alone.
        send("setDefindMosquito", "0", "2", "3");
        assertEquals(3, lamp(2).get("mosquito"));
        send("setDefindMosquito", "2", "0", "1");
        assertEquals(1, lamp(3).get("mosquito"));
        assertEquals(3, lamp(2).get("mosquito"));
    }

    @Test
    public void rainbowForALampAndAGroup() {
        // Lamp form: 0, then address 2, then brightness 70, speed 3, mode 1 and loop 5. The group
        // form puts the group first and 0 in the address slot.
        send("setRainbow", "0", "2", "70", "3", "1", "5");
        assertEquals("rainbow", lamp(2).get("effect"));
        assertEquals(Arrays.asList(70, 3, 1, 5),
                Arrays.asList(lamp(2).get("br"), lamp(2).get("speed"), lamp(2).get("mode"), lamp(2).get("loop")));
        send("setRainbow", "1", "0", "60", "2", "0", "1");
        assertEquals("rainbow", lamp(1).get("effect"));
    }

    @Test
    public void flickerForALampAndAGroup() {
        // Eight pattern values follow the address, then speed 9 and loop 10.
        send("setFlicker", "0", "2", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        assertEquals("flicker", lamp(2).get("effect"));
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), lamp(2).get("flicker"));
        assertEquals(Arrays.asList(9, 10), Arrays.asList(lamp(2).get("speed"), lamp(2).get("loop")));
        send("setFlicker", "1", "0", "1", "1", "1", "1", "2", "2", "2", "2", "3", "4");
        assertEquals(List.of(1, 1, 1, 1, 2, 2, 2, 2), lamp(1).get("flicker"));
    }

    @Test
    public void gradientTakesItsIntervalFromTheSeventhArgument() {
        // The first four values after the address are colour and brightness; the seventh argument,
        // 5, becomes the interval.
        send("setGradient", "0", "2", "9", "8", "7", "6", "5");
        assertColour(2, 9, 8, 7, 6);
        assertEquals("gradient", lamp(2).get("effect"));
        assertEquals(5, lamp(2).get("interval"));
        send("setGradient", "1", "0", "1", "2", "3", "4", "50");
        assertEquals(50, lamp(1).get("interval"));
    }

    @Test
    public void specialEffectsForALampAndAGroup() {
        // Effect 7, with its three arguments kept together as one list.
        send("setSpecialEffects", "0", "2", "7", "1", "2", "3");
        assertEquals(7, lamp(2).get("special"));
        assertEquals(List.of(1, 2, 3), lamp(2).get("args"));
        send("setSpecialEffects", "1", "0", "8", "0", "0", "0");
        assertEquals(8, lamp(1).get("special"));
    }

    @Test
    public void findMeForALampAndAGroup() {
        send("setFindme", "0", "2", "3", "10");
        assertEquals(List.of(3, 10), lamp(2).get("findme"));
        send("setFindme", "1", "0", "1", "5");
        assertEquals(List.of(1, 5), lamp(1).get("findme"));
    }

    @Test
    public void wallSwitchBrightnessForASwitchAndAGroup() {
        // The lamp form sets lamp 2; the group form, group 1 with address 0, reaches lamp 1.
        send("setWallSwitchBr", "0", "2", "33");
        assertEquals(33, lamp(2).get("br"));
        send("setWallSwitchBr", "1", "0", "44");
        assertEquals(44, lamp(1).get("br"));
    }

    @Test
    public void wallPowerSwitchTurnsThePickedSwitches() {
        // The lamp keeps its switches as a bit field, so the expected values are written in
        // binary. The second call replaces the whole field rather than adding to it: 0b1001
        // becomes 0b1100.
        send("setWallPS", "1", "0", "2", "1", "3");
        assertEquals(0b1001, lamp(3).get("sw"));
        send("setWallPS", "0", "2", "1", "2", "3");
        assertEquals(0b1100, lamp(3).get("sw"));
    }

    @Test
    public void groupWallPowerSwitchReachesTheGroupsSwitches() {
        // Group 2 reaches switch 3, and flags 1,1,0,0 give 0b0011. Lamp 1, also in group 2, keeps
        // its white colour.
        send("setGroupWallPS", "2", "1", "1", "0", "0", "75");
        assertEquals(0b0011, lamp(3).get("sw"));
        assertColour(1, 255, 255, 255, 100);
    }

    @Test
    public void curtainRaiseOrFallForACurtainAndAGroup() {
        send("setCurtainRaiseOrFall", "0", "4", "2", "1");
        assertEquals(2, lamp(4).get("g"));
        // Lamp 4 is put in group 9 first so the group form has a member to reach; its g value
        // moves from 2 to 1.
        lamp(4).groups.add(9);
        send("setCurtainRaiseOrFall", "9", "0", "1", "1");
        assertEquals(1, lamp(4).get("g"));
    }

    @Test
    public void curtainMaxValueForACurtainAndAGroup() {
        send("setCurtainMaxValue", "0", "4", "120", "80", "1");
        assertEquals(Arrays.asList(120, 80), Arrays.asList(lamp(4).get("maxIn"), lamp(4).get("maxOut")));
        lamp(4).groups.add(9);
        send("setCurtainMaxValue", "9", "0", "100", "90", "1");
        assertEquals(100, lamp(4).get("maxIn"));
    }

    @Test
    public void curtainValueForACurtainAndAGroup() {
        send("setCurtainValue", "0", "4", "1", "3", "50", "1");
        assertEquals(Arrays.asList(50, 1, 3), Arrays.asList(lamp(4).get("br"), lamp(4).get("r"), lamp(4).get("g")));
        lamp(4).groups.add(9);
        send("setCurtainValue", "9", "0", "2", "1", "70", "1");
        assertEquals(70, lamp(4).get("br"));
    }

    @Test
    public void loudspeakerModeForALampAndAGroup() {
        send("setBtLoudspeaker", "0", "2", "1", "5", "0");
        assertEquals(Arrays.asList(1, 5), Arrays.asList(lamp(2).get("speakerMode"), lamp(2).get("speakerData")));
        send("setBtLoudspeaker", "1", "0", "2", "6", "0");
        assertEquals(2, lamp(1).get("speakerMode"));
    }

    @Test
    public void dimmerOnOffAndRollback() {
        // Rollback takes lamp 5 from on back to 0. The group form reaches it only after it joins
        // group 9.
        send("setUdimmerOnOff", "0", "5", "1");
        assertEquals(1, lamp(5).get("on"));
        send("setUdimmerRollback", "0", "5");
        assertEquals(0, lamp(5).get("on"));
        lamp(5).groups.add(9);
        send("setUdimmerOnOff", "9", "0", "1");
        assertEquals(1, lamp(5).get("on"));
    }

    @Test
    public void utcGoesToTheConnectedLamp() {
        // There is no address argument, so the time goes to lamp 1, the lamp the host is connected
        // to.
        send("setUtc", "1700000000");
        assertEquals(1700000000, lamp(1).get("utc"));
    }

    @Test
    public void factoryResetTakesALampOutOfTheMesh() {
        // Lamp 2 first gets a red other than 255, so reading 255 after the reset proves its state
        // was cleared.
        lamp(2).state.put("r", 1);
        send("factoryReset", "2");
        Lamp l = host.mesh.lamp("a4:c1:38:00:00:02");
        assertEquals("123", l.meshPassword);
        assertEquals(255, l.get("r"));
        assertTrue(l.groups.isEmpty());
    }

    @Test
    public void manufacturingChecksOfTheConnectedLamp() {
        send("manufCheckMac", "1", Phone.LAMP1, "00:00:00:00:00:00");
        send("manufCheckVer", "9", "0");
        send("manufCheckType", "1", "26", "1");
        // The three checks are read back from lamp 1 as 1, 0 and 1.
        assertEquals(Arrays.asList(1, 0, 1),
                Arrays.asList(lamp(1).get("checkMac"), lamp(1).get("checkVer"), lamp(1).get("checkType")));
    }

    @Test
    public void signalTestPacketsAreCountedAndCleared() {
        // Two sends with flag 0 count up to 2; a send with flag 1 clears the count to 0.
        send("signalTestSend", "2", "0");
        send("signalTestSend", "2", "0");
        assertEquals(2, lamp(2).get("signal"));
        send("signalTestSend", "2", "1");
        assertEquals(0, lamp(2).get("signal"));
    }

    @Test
    public void controlWithNoLinkChangesNothing() {
        // A host that is started but never logged in, so both the lamp form and the group form
        // must leave every lamp white.
        host = Phone.started();
        send("setDevState", "0", "10", "20", "30", "40", "0", "2");
        send("setGroupState", "1", "50", "60", "70", "80", "0");
        assertColour(1, 255, 255, 255, 100);
        assertColour(2, 255, 255, 255, 100);
    }
}
