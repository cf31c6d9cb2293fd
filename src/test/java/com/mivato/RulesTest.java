/*
 * Checks rules directly, without going through the AppCanHost. The tests cover which
 * characteristic ELBtGATT.findOrAddGattCharacteristic hands out on each service layout, and when
 * SkBtDevice.Create accepts or refuses advertisement bytes for a vendor value. They also cover how
 * ELBtJsonTool joins items into a JSON list. Each test calls the static methods on objects it
 * builds itself.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Rules the jobs rest on: GATT layouts, the advertisement's vendor mark, list assembling. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A new primary service with only the given UUID, so each lookup starts from a service with no
     * characteristics.
     */
    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    @Test
    public void thePairCharacteristicIsTheReadWriteOneOnlyOnTheFirstLayout() {
        BluetoothGattService first = service(ELBtGATT.GATT_SERVICE_UUID_NEW);
        // On the NEW layout, asking for 14 and for 5 returns the same object. On NEW2, the request
        // for 5 gets the GATT_CHAR_PAIR_NEW2 UUID and an object different from the one for 14.
        assertSame(ELBtGATT.findOrAddGattCharacteristic(first, 14, 0), ELBtGATT.findOrAddGattCharacteristic(first, 5, 0));
        BluetoothGattService second = service(ELBtGATT.GATT_SERVICE_UUID_NEW2);
        assertEquals(UUID.fromString(ELBtGATT.GATT_CHAR_PAIR_NEW2), ELBtGATT.findOrAddGattCharacteristic(second, 5, 0).getUuid());
        assertNotSame(ELBtGATT.findOrAddGattCharacteristic(second, 14, 0), ELBtGATT.findOrAddGattCharacteristic(second, 5, 0));
    }

    @Test
    public void aLampIsKnownByItsVendorIdThreeTimesOver() {
        byte[] adv = {0x11, 0x02, 0x11, 0x02, 0x11, 0x02, 0x01, 0x01, 'i', 0, 0, 0, 7};
        android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:09");
        // With vendor value 0x0211 these bytes are accepted, and every field except mac and rssi
        // comes out as 0 or false. The mac is given in upper case but appears in lower case, and
        // rssi is written as a string.
        SkBtDevice lamp = SkBtDevice.Create(device, adv, -40, 0x0211);
        assertEquals("{\"mac\":\"a4:c1:38:00:00:09\",\"rssi\":\"-40\",\"used\":false,\"type\":0,\"stype\":0,"
                + "\"devAddr\":0,\"version\":0,\"MeshNet\":0}", lamp.toJson());
        // manuElem reads from the bytes starting at the given offset; here it yields 7.
        assertEquals(7, ELBtBridge.getInstance().manuElem(new byte[] {0x11, 0x02, 0x01, 0x01, 'i', 0, 0, 0, 7}, 1));
        // A shorter array gives null instead of a device.
        assertNull(SkBtDevice.Create(device, new byte[] {0x11, 0x02, 0x11, 0x02, 0x01, 0x01}, -40, 0x0211));
        // vendor bytes and type bytes of 0x80 and above
        byte[] high = {0x11, (byte) 0x92, 0x11, (byte) 0x92, 0x11, (byte) 0x92, 0x01, 0x01, 'i', 0, 0, 0, 7};
        // Java bytes are signed, so this shows that a match still holds with bytes that read as
        // negative.
        assertNotNull(SkBtDevice.Create(device, high, -40, 0x9211));
        byte[] startFlag = {11, (byte) 0xFF, 0x69, 0x69, (byte) 0x90, 0x01, 0, 0, 0, 0, 0, 0, 0};
        // A differently laid out array with the same vendor value is accepted, and its type is
        // reported as 400.
        assertTrue(SkBtDevice.Create(device, startFlag, -40, 0x0211).toJson().contains("\"type\":400,"));
    }

    @Test
    public void listsAreAssembledItemByItemAndEmptyIsAnEmptyList() {
        // jsonAddEnd on null gives [], and items added one at a time starting from null come out
        // in order, joined by commas.
        assertEquals("[]", ELBtJsonTool.jsonAddEnd(null));
        assertEquals("[{a},{b}]", ELBtJsonTool.jsonAddEnd(ELBtJsonTool.jsonAddItem(ELBtJsonTool.jsonAddItem(null, "{a}"), "{b}")));
    }
}
