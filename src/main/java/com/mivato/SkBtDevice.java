/*
 * Turns a scanned BLE advertisement into a device record and serialises it to JSON. Create first
 * looks for a third vendor-id marker and reads the fields after it through ELBtBridge.manuElem. If
 * there is none, it falls back to a fixed layout found by a three-byte start flag. That fallback
 * fills only the used flag and the type.
 */
package com.mivato;

import android.bluetooth.BluetoothDevice;

class SkBtDevice {
    private BluetoothDevice device;
    private boolean used;
    private int type;
    private int stype;
    private int rssi;
    private int devAddr;
    private int ver;
    private int meshNet;

    SkBtDevice(BluetoothDevice _device, boolean _used, int _type, int _stype, int _rssi, int _devAddr, int _ver,
            int  _meshNet) {
        device = _device;
        used = _used;
        type = _type;
        stype = _stype;
        rssi = _rssi;
        devAddr = _devAddr;
        ver = _ver;
        meshNet = _meshNet;
    }

    /**
     * The rssi is written as a quoted string, while used is a bare true/false and the other
     * numbers are unquoted; the MAC is lowercased.
     */
    String toJson() {
        return String.format("{\"mac\":\"%s\",\"rssi\":\"%d\",\"used\":%s,\"type\":%d,\"stype\":%d,\"devAddr\":%d,\"version\":%d,\"MeshNet\":%d}",
                device.getAddress().toLowerCase(), rssi, used?"true":"false", type, stype, devAddr, ver, meshNet);
    }

    BluetoothDevice getDev() {
        return device;
    }

    String getMac() {
        return device.getAddress();
    }

    int getDevAddr() {
        return devAddr;
    }

    int getVersion() {
        return ver;
    }

    boolean getUsed() {
        return used;
    }

    // lamp broadcast flag
    private static final byte START_FLAG1 = (byte) 0xFF;
    private static final byte START_FLAG2 = 0x69;
    private static final byte START_FLAG3 = 0x69;
    private static final int MANUF_D_FACTURE_ID = 1;
    private static final int MANUF_D_MESHPRO_ID = 2;
    private static final int MANUF_D_MACADDR_ID = 3;
    private static final int MANUF_D_PRODUCT_ID = 4;
    private static final int MANUF_D_TYPE_ID = 5;
    private static final int MANUF_D_USED_ID = 6;
    private static final int MANUF_D_VERION_ID = 7;
    private static final int MANUF_D_STATUS_ID = 8;
    private static final int MANUF_D_DEVADDR_ID = 9;
    private static final int MANUF_D_MESHNET_ID = 10;

    static SkBtDevice Create(BluetoothDevice _device, byte[] data, int _rssi, int vendor) {
        SkBtDevice dev = null;
        ELBtTools.printByte("LedoBleSDK", data);
        int index = isNewLamp(data, vendor);
        debug.e("LedoBleSDK", "vendor=" + vendor + ",index=" + index);
        if (index >= 0) {
            byte[] manu = new byte[data.length - index];
            System.arraycopy(data, index, manu, 0, data.length - index);
            ELBtTools.printByte("LedoBleSDK", manu);
            ELBtBridge b = ELBtBridge.getInstance();
            // The product id goes into type and the type id into stype, following the
            // constructor's parameter order.
            dev = new SkBtDevice(_device, b.manuElem(manu, MANUF_D_USED_ID) != 0, b.manuElem(manu, MANUF_D_PRODUCT_ID),
                    b.manuElem(manu, MANUF_D_TYPE_ID), _rssi, b.manuElem(manu, MANUF_D_DEVADDR_ID), b.manuElem(manu, MANUF_D_VERION_ID),
                    b.manuElem(manu, MANUF_D_MESHNET_ID));
        } else {
            int start = findStartFlag(data);
            if (start != -1) {
                // Records from the fallback path leave stype, devAddr, version and meshNet at 0.
                dev = new SkBtDevice(_device, getUsed(data, start), getType(data, start), 0, _rssi, 0, 0, 0);
            }
        }
        return dev;
    }

    // returns the position of the third occurrence of the vendor id (little endian), or -1
    private static int isNewLamp(byte[] data, int vendor) {
        int times = 0;
        // Matches the vendor id low byte first, so vendor 0x1234 matches the byte pair 0x34, 0x12;
        // the loop stops one byte early so that data[i + 1] stays in range.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i + 1] & 0xFF) == ((vendor >> 8) & 0xFF) && (data[i] & 0xFF) == (vendor & 0xFF)) {
                times++;
                debug.e("LedoBleSDK", "times=" + times);
                if (times == 3) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int findStartFlag(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // i > 0 keeps the length byte at i - 1 in range, and the next two checks keep i + 2
            // and the declared length inside the array.
            if (data[i] == START_FLAG1 && i > 0 &&
                    data.length - i > 2 &&
                    data.length - i > data[i - 1] &&
                    data[i + 1] == START_FLAG2 &&
                    data[i + 2] == START_FLAG3) {
                // The first full flag match decides the result: if its length byte is 9 or less,
                // the search ends with -1 and does not go on.
                return getDlen(data, i) > 9 ? i : -1;
            }
        }
        return -1;
    }

    private static int getDlen(byte[] data, int start) {
        return data[start - 1];
    }

    private static boolean getUsed(byte[] data, int start) {
        int len = getDlen(data, start);
        // Only a length of exactly 10 counts; then the last byte of the block decides, e.g. start
        // 5 reads data[14].
        return len == 10 && data[start + len - 1] != 0;
    }

    private static int getType(byte[] data, int start) {
        // The high byte at start + 4 keeps its sign and the low byte at start + 3 is masked; bytes
        // 0x02, 0x01 there give 0x0102.
        int ret = data[start + 4];
        ret <<= 8;
        ret |= data[start + 3] & 0xFF;
        debug.e("BtSDK", ""+String.format("%02x",ret));
        return ret;
    }

}
