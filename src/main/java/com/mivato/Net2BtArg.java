/*
 * Holds shared constants for the network-to-Bluetooth link: buffer size, timeouts, service name,
 * type and port, client connection states and protocol codes. Two helpers classify Bluetooth type
 * codes and turn a mesh ID into a string through the bridge.
 */
package com.mivato;

public class Net2BtArg {
    public static final int BUFF_MAX = 1500;
    /**
     * Client states count up from 0 to 4 as INIT, CONNECTING, CONNECTED, LOGINING and LOGINED.
     * Failure states are negative, from -1 to -4.
     */
    public static final int CLIENT_STATE_CONNECTED = 2;
    public static final int CLIENT_STATE_CONNECTING = 1;
    public static final int CLIENT_STATE_DISCONNECT = -3;
    public static final int CLIENT_STATE_ERROR = -4;
    public static final int CLIENT_STATE_INIT = 0;
    public static final int CLIENT_STATE_LOGINED = 4;
    public static final int CLIENT_STATE_LOGINING = 3;
    public static final int CLIENT_STATE_LOGIN_FAIL = -1;
    public static final int CLIENT_STATE_SERVER_DISCONNET = -2;
    public static final String FAKE_MAC = "Skytone";
    public static final String LOCAL_IP_NAME = "LOCAL_IP";
    public static final int LOGIN_TIMEOUT = 1000;
    public static final int MAX_ZERO_TIMES = 5;
    public static final String MESH_ID_NAME = "mesh_id";
    /**
     * Several constants share a value (2, 3, 238, 255), so the group a constant belongs to, not
     * its number, tells them apart.
     */
    public static final int SCAN_STYPE = 238;
    public static final int SCAN_TYPE = 238;
    public static final int SELECT_TIMEOUT = 200;
    public static final String SER_NAME = "Smart_Light";
    public static final int SER_PORT = 6666;
    public static final String SER_TYPE = "_Smart_Light._tcp.local.";
    public static final int ST_LAN2BT_GRPLIST = 2;
    public static final int ST_LAN2BT_LIGHTSTATE = 3;
    public static final int ST_LAN2BT_ONLINESTATE = 1;
    public static final int ST_LAN2BT_REQUEST = 254;
    public static final int ST_LAN2BT_UUID_CMD = 2;
    public static final int ST_LAN2BT_UUID_NET = 255;
    public static final int ST_LAN2BT_UUID_NOTIFY = 3;
    public static final int ST_LAN2BT_UUID_PAIR = 1;
    public static final int ST_LAN2BT_WRITE_TYPE_DEFAULT = 0;
    public static final int ST_LAN2BT_WRITE_TYPE_DONWRITE = 255;
    public static final int ST_LAN2BT_WRITE_TYPE_NO_RESPOND = 1;
    public static final int ST_LAN2BT_WRITE_TYPE_SIGNED = 2;
    public static final int ST_LEN2BT_RSP_JASON = 253;
    public static final int VERSION = 1;

    /**
     * True only for the codes 0, 1 and 2, and false for every other value.
     */
    public static boolean isBtType(int type) {
        return type == 0 || type == 1 || type == 2;
    }

    /**
     * Concatenating with "" turns the bridge's result into text. If the bridge returns a null
     * reference, the result is the string "null".
     */
    public static String hashMeshIdToBroadcast(String MeshId) {
        return "" + ELBtBridge.getInstance().hashMeshIdToBroadcast(MeshId);
    }
}
