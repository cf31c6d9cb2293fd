package com.mivato;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java side of the skytone-jni library, plus small preference helpers and wrappers that reorder
 * arguments for the native packet builders.
 */
class ELBtBridge {

    /**
     * Native entry points are bound by class, method name and signature, so renaming, moving or
     * changing parameters of any of them causes an UnsatisfiedLinkError at the first call.
     */
    native int setGetRecvConfigState();

    native byte[] setRevConfigData();

    native byte[] setStopRevConfigData();

    native byte[] setSendConfigData(String ssid, String psw);

    native byte[] setSendGetVersionData();

    native byte[] setSendGetStateData();

    native byte[] setState(int groupID, String mac, int red, int green, int blue, int bright);

    native byte[] setState2(String mac, int p1, int p2, int p3, int p4, int p5, int p6);

    native byte[] setStateWithFilter(String mac, int p1, int p2, int p3, int p4, int p5, int p6, int p7);

    native byte[] setSpecialEffects(String mac, int type, int p2, int p3, int p4, int p5, int p6);

    native byte[] setDynamicState(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setDefaultState(String mac, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setDefaultStateWithFilter(String mac, int p1, int p2, int p3, int p4, int p5, int p6, int p7);

    native byte[] setGradient(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setRainbow(String mac, int count, int speed, int model, int p5, int p6, int p7);

    native byte[] setFlicker(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8, int p9, int p10,
                             int p11, int p12, int p13);

    native byte[] setRelayState(String mac, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setStateCurtain(String mac, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setMaxValueCurtain(String mac, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setDefindMosquito(String mac, int p1, int p2, int p3);

    native byte[] setUTC(String mac, int count);

    /**
     * The timer and sun builders return several byte arrays rather than one.
     */
    native byte[][] setTimerWithTriggle(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8,
                                        int p9, int p10, int p11);

    native byte[][] setTimerWithFlick(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8,
                                      int p9, int p10, int p11, int p12, int p13, int p14, int p15, int p16);

    native byte[][] setTimerWithGradual(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8,
                                        int p9, int p10, int p11, int p12, int p13, int p14, int p15, int p16);

    native byte[][] setTimer(String mac, int count, int speed, int model, int p5, int p6, int p7, int p8, int p9,
                             int p10, int p11, int p12, int p13, int p14, int p15);

    native byte[][] setSunRSData(String mac, double lat, double lon, int p3, int p4, int p5);

    native byte[] setWallSwitchBr(String mac, int speed, int model, int cout);

    native byte[] setTlDevAddrData(String mac, int count);

    native byte[] setTlLoginData(String mac, String p2, String p3);

    native byte[] setTlAddData(String mac, int p2, String p3, String p4, String p5);

    native byte[] setGetGroupIDData();

    native byte[] setSendGroupIDData(String mac, int p1, int p2, int p3);

    native byte[] setGetGrp(String mac, int p1, int p2);

    native byte[] setRtnDevListParseData(String mac, byte[] data, int len);

    native byte[] sendPack2Device(String mac, int p1, int p2, int p3);

    native int getFwVer(byte[] p1);

    native int manuElem(byte[] p1, int keys);

    native int SSCreateTimeCondition(int keys, int start_hour, int start_minute, int end_hour, int end_minute);

    native int SSCreateSwitchEvent(int keys, int days, int time_cond_index);

    native int SSCreateBTOperation(int keys, String mac);

    native int SSSaveEventNodeToBuff(int args, int[] p2, int[] p3, int keys);

    native byte[] SSDelSwitchEventReq(String mac, int keys, int temp_keys, int modle, int p5);

    native int SSDelpckRsp(String mac, byte[] p2);

    native byte[] initSwitchRead(String mac, int p1, int p2);

    native byte[] initSwitchWrite(String mac, int p1, int p2, int p3, int p4, String[] p5);

    native byte[] initSwitchWriteByScene(String mac, int p1, int p2, int p3, int p4, int[] p5, int[] p6, int[] p7,
                                         int[] p8, int[] p9);

    native byte[] procSwitchReadAfterResult();

    native String procSwitchReadResult(String mac, byte[] data);

    native byte[] procSwitchWrite(String mac, byte[] data);

    native byte[] net2BtPack(byte[] p1, int nums, int p3);

    native byte[] net2BtReqpck(int nums, int p2);

    native byte[] net2BtserLoginRsp(byte[] p1);

    native int hashMeshIdToBroadcast(String mac);

    native byte[] net2BtRSPpck(int nums, String p2);

    native byte[] net2BtGetLoginData();

    native int net2BtGetPckUUID(byte[] p1);

    native int net2BtGetPckType(byte[] p1);

    native int net2BtGetReqType(byte[] p1);

    native int net2BtGetReqAdd(byte[] p1);

    native byte[] net2BtGetBtPck(byte[] p1);

    native int net2BtGetRspType(byte[] p1);

    native String net2BtGetRspJason(byte[] p1);

    native int net2BtRspLoginOK(byte[] p1);

    native void net2BtInitHost(String mac);

    native byte[] setConnectData(byte[] p1, int versions);

    native byte[] setSendNetIDData(int versions);

    native byte[] setSendLoginData(int nums, String devName);

    native void setUpgradeInitData(byte[] p1, int nums);

    native byte[] setUpgradeSendData(byte[] p1);

    native byte[] setSixGroupFlickerStateData(int nums, int cycle, int bright, int red, int green, int blue, int flickerTime);

    native byte[] setSixDevFlickerStateData(int nums, String p2, int bright, int red, int green, int blue, int flickerTime);

    native byte[] setGrplist(String mac, int cycle, int p3, int[] p4);

    native byte[] setFindme(String mac, int versions, int nums, int p4, int p5);

    native byte[] setSendMusicData(String mac, int versions, int nums, int p4, int p5);

    //Udimmer
    native byte[] setUdimmerOnOff(String mac, int versions, int nums, int p4);

    native byte[] setUdimmerRollback(String mac, int versions, int nums);

    native String retDebugInfo(String mac, byte[] ver, byte[] curver, int desIP, int desPort);

    native byte[] getCamUUID(String mac);

    native byte[] getDebugInfo(String mac, int nums, int p3, int p4, int p5);

    native byte[] setSendGetNetGroupData(String mac, int version);

    native int getHouseID(String mac, String name, String krad);

    native byte[] getSetSSIDPck();

    native String getSetSSIDUUID();

    native int procSetSSID(byte[] d);

    native byte[] initSetSSID(String mac, String ssid, String pwd, int pwdLen, String keyName);

    native byte[] manufCheckMac(String mac, int p2, String name, String krad);

    native byte[] manufCheckType(String mac, int v, int nums, int p4);

    native byte[] manufCheckVer(String mac, int nums, int p3);

    native boolean isValidGroup(int groupID);

    native byte[] factoryReset(String mac, int nums);

    native byte[] rfReset(boolean enable);

    native int rfResetResult(byte[] data);

    native int LastCmdRst(String mac, byte[] data, int len);

    native byte[] electricityConsumption(String mac, int year, int month, int day, int type, int nums, int p6, int p7);

    native int electricityConsumptionAnalyze(String mac, byte[] data);

    native String electricityConsumptionGet();

    native byte[] getAlarmData(String mac, int year, int month, int day, int type);

    native String combineAlarmData(String mac, byte[] d1, byte[] d2);

    native boolean getAlarmDataIsEnd(String mac, byte[] d);

    native byte[] delAlarmData(String mac, int year, int month, int day);

    native int rspTlAdd(String mac, byte[] data);

    native int rspTlLogin(String mac, byte[] data);

    native int SSReadProc(String name, byte[] p2);

    native byte[] SSGetWritePack(String mac, int keys, int temp_keys);

    native byte[] SSReadReq(String mac, int keys, int temp_keys, int p4, int p5, int p6);

    native int SSWrtieRsp(String mac, byte[] p2);

    native String SSGetReadJason();

    native byte[] SSGetReadSendPack();

    native String getOnlineState(String mac, byte[] d);

    native byte[] encPkt(String mac, byte[] p2);

    native byte[] decPkt(String mac, byte[] p2);

    /**
     * One shared instance, created on first use; the getter does no locking.
     */
    private static ELBtBridge mELBtBridge;

    static ELBtBridge getInstance() {
        if (mELBtBridge == null) mELBtBridge = new ELBtBridge();
        return mELBtBridge;
    }

    static {
        // Runs when the class is initialized, before any native method can be called; a missing
        // library fails here.
        System.loadLibrary("skytone-jni");
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns.
     */
    void setUseHouseTime(Context mContext, long time) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSETIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putLong("TIME", time);
        edit.commit();
    }

    long getUseHouseTime(Context mContext) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSETIME", Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored yet.
        return share.getLong("TIME", 0);
    }

    void setUseHouseNum(Context mContext, int num) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSENUM", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putInt("NUM", num);
        edit.commit();
    }

    /**
     * Returns 0 when no number has been stored yet.
     */
    int getUseHouseNum(Context mContext) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSENUM", Context.MODE_PRIVATE);
        return share.getInt("NUM", 0);
    }

    void setThreeDevState(String devMac, int reserved, int op) {

    }

    /**
     * Delegates to setSixDevFlickerData, which does the argument mapping.
     */
    byte[] setSixDevFlickerState(String mac, int color, int reserved, int op, int brightness, int speed) {
        return setSixDevFlickerData(mac, color, reserved, op, brightness, speed);
    }

    void setThreeDevFlickerState(String mac, int brightness, int speed) {
    }

    /**
     * Delegates to setSixGroupFlickerData, which does the argument mapping.
     */
    byte[] setSixGroupFlickerState(int groupID, int color, int reserved, int op, int brightness, int speed) {
        return setSixGroupFlickerData(groupID, color, reserved, op, brightness, speed);
    }

    void setThreeGroupFlickerState(int groupID, int brightness, int speed) {
    }

    void setThreeGroupState(String devMac, int reserved, int op) {
    }

    /**
     * Arguments go to the native call by position: groupID to nums, cycle always 0, color to red,
     * reserved to green, op to blue, speed to flickerTime.
     */
    byte[] setSixGroupFlickerData(int groupID, int color, int reserved, int op, int brightness, int speed) {
        return setSixGroupFlickerStateData(groupID, 0, brightness, color, reserved, op, speed);
    }

    byte[] setSixDevFlickerData(String devMac, int color, int reserved, int op, int brightness, int speed) {
        // The device form passes 0xFFFF in the nums slot and the mac as target; the other
        // arguments are mapped as in the group form.
        return setSixDevFlickerStateData(0xFFFF, devMac, brightness, color, reserved, op, speed);
    }

    byte[] setConnect(byte[] devGroupIDData, int address) {
        return setConnectData(devGroupIDData, address);
    }

    byte[] setLoginDate(int netKey, String devName) {
        return setSendLoginData(netKey, devName);
    }

    /**
     * data must be non-null. Bytes are decoded with the platform default charset before anything
     * else is done with them.
     */
    void revConfigJNICallBack(int controlType, byte[] data) {

        ELBtTools.printByte("LedoBleSDK", data);
        String JSONData = new String(data);
        String strJSONData = null;
        // Only controlType 2 is parsed as JSON, and only to re-serialize it into org.json's
        // compact form.
        if (controlType == 2) {
            try {
                JSONObject mJsonObject = new JSONObject(JSONData);
                strJSONData = mJsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If the type is not 2 or parsing failed, the decoded text is forwarded unchanged.
        if (strJSONData == null) LedoBleSDK.getInstance().ledoCb.revConfigCallback(controlType, JSONData);
        else
            LedoBleSDK.getInstance().ledoCb.revConfigCallback(controlType, strJSONData);
    }
}
