/*
 * Declares the Java side of a native library, which is loaded once when the class initializes, and
 * a lazily created shared instance through which the rest of the package reaches it. Many native
 * methods take a device mac plus numeric fields and return a byte array. The four timer setters
 * and setSunRSData return arrays of byte arrays instead. A few plain Java wrappers rename or
 * reorder arguments before calling the natives. Two pairs of methods store and read a long and an
 * int in app-private SharedPreferences, and revConfigJNICallBack forwards received configuration
 * text to the SDK callback.
 */
package com.mivato;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class ELBtBridge {

    /**
     * Native entry points are bound by class, method name and signature, so renaming, moving or
     * changing the parameter types of any of them causes an UnsatisfiedLinkError at the first call.
     */
    native int setGetRecvConfigState();

    native byte[] setRevConfigData();

    native byte[] setStopRevConfigData();

    native byte[] setSendConfigData(String ssid, String psw);

    native byte[] setSendGetVersionData();

    native byte[] setSendGetStateData();

    /**
     * Here groupID comes before mac, and the colors come before bright. setState2 takes mac first
     * and bright before the colors. All of these are ints, so a swapped argument still compiles
     * and only changes the resulting bytes.
     */
    native byte[] setState(int groupID, String mac, int red, int green, int blue, int bright);

    native byte[] setState2(String mac, int groupID, int devAddr, int bright, int red, int green, int blue);

    /**
     * Same argument order as setState2, with a trailing filter value.
     */
    native byte[] setStateWithFilter(String mac, int groupID, int devAddr, int bright, int red, int green, int blue, int filter);

    native byte[] setSpecialEffects(String mac, int groupID, int devAddr, int effectID, int args1, int args2, int args3);

    /**
     * The order here is red, green, blue, bright, then stayTime and fadeTime. This differs from
     * setState2 and setDefaultState, which put bright before the colors.
     */
    native byte[] setDynamicState(String mac, int groupID, int red, int green, int blue, int bright, int stayTime, int fadeTime);

    native byte[] setDefaultState(String mac, int groupID, int devAddr, int bright, int red, int green, int blue);

    /**
     * Same argument order as setDefaultState, with a trailing filter value.
     */
    native byte[] setDefaultStateWithFilter(String mac, int groupID, int devAddr, int bright, int red, int green, int blue, int filter);

    /**
     * The colors come before bright and then interval, while devAddr follows groupID as in
     * setState2.
     */
    native byte[] setGradient(String mac, int groupID, int devAddr, int red, int green, int blue, int bright, int interval);

    native byte[] setRainbow(String mac, int groupID, int devAddr, int bright, int speed, int mode, int loop);

    /**
     * Takes two full color sets, each as red, green, blue and bright, before speed and loop.
     */
    native byte[] setFlicker(String mac, int groupID, int devAddr, int r1, int g1, int b1, int br1, int r2, int g2, int b2,
                             int br2, int speed, int loop);

    native byte[] setRelayState(String mac, int groupID, int red, int green, int blue, int bright, int relaySec);

    native byte[] setStateCurtain(String mac, int speed, int model, int p5, int p6, int p7, int p8);

    native byte[] setMaxValueCurtain(String mac, int groupID, int devAddr, int mode, int value1, int value2, int filter);

    native byte[] setDefindMosquito(String mac, int groupID, int devAddr, int brLevel);

    native byte[] setUTC(String mac, int utc);

    /**
     * This setter and the next three share the leading mac, index, repeat, hour and min arguments
     * and the trailing devAddr, gwAddr and version arguments, and each returns a byte[][] rather
     * than a single array.
     */
    native byte[][] setTimerWithTriggle(String mac, int index, int repeat, int hour, int min, int afterSec, int act, int target,
                                        int devAddr, int gwAddr, int version);

    native byte[][] setTimerWithFlick(String mac, int index, int repeat, int hour, int min, int act, int target, int red,
                                      int green, int blue, int bright, int flickRepeat, int speed, int devAddr, int gwAddr, int version);

    native byte[][] setTimerWithGradual(String mac, int index, int repeat, int hour, int min, int sec, int act, int target,
                                        int red, int green, int blue, int bright, int gradualMin, int devAddr, int gwAddr, int version);

    native byte[][] setTimer(String mac, int index, int repeat, int hour, int min, int sec, int act, int target, int red,
                             int green, int blue, int bright, int devAddr, int gwAddr, int version);

    /**
     * Longitude comes before latitude. Both are doubles, so passing them swapped still compiles.
     */
    native byte[][] setSunRSData(String mac, double lon, double lat, int devAddr, int gwAddr, int version);

    native byte[] setWallSwitchBr(String mac, int groupID, int devAddr, int bright);

    native byte[] setTlDevAddrData(String mac, int devAddr);

    native byte[] setTlLoginData(String userName, String password, String mac);

    native byte[] setTlAddData(String mac, int index, String userName, String password, String ltk);

    native byte[] setGetGroupIDData();

    native byte[] setSendGroupIDData(String mac, int devAddr, int op, int groupID);

    native byte[] setGetGrp(String mac, int groupID, int p2);

    /**
     * Takes the byte count as its own argument next to the array, rather than reading it from the
     * array.
     */
    native byte[] setRtnDevListParseData(String mac, byte[] data, int len);

    native byte[] sendPack2Device(String mac, int groupID, int devAddr, int clear);

    native int getFwVer(byte[] head);

    native int manuElem(byte[] manu, int elemID);

    native int SSCreateTimeCondition(int weekMark, int startHour, int startMin, int startSec, int durationSec);

    native int SSCreateSwitchEvent(int switchID, int keyID, int timesMax);

    native int SSCreateBTOperation(int target, String dataList);

    native int SSSaveEventNodeToBuff(int eventIdx, int[] conditionIdxLst, int[] operationIdxLst, int gwAddr);

    native byte[] SSDelSwitchEventReq(String mac, int gwAddr, int target, int swID, int keyID);

    native int SSDelpckRsp(String mac, byte[] p2);

    native byte[] initSwitchRead(String mac, int keyID, int keyFunc);

    /**
     * cmdCount is passed alongside the cmd array instead of being taken from the array's length.
     */
    native byte[] initSwitchWrite(String mac, int keyID, int keyFunc, int target, int cmdCount, String[] cmd);

    /**
     * The scene targets and the R, G, B and W values go in as five parallel int arrays next to
     * scCount.
     */
    native byte[] initSwitchWriteByScene(String mac, int keyID, int keyFunc, int scId, int scCount, int[] scTargetLst,
                                         int[] scRLst, int[] scGLst, int[] scBLst, int[] scWLst);

    /**
     * Takes no arguments, so its result can only come from state kept on the native side or be
     * fixed.
     */
    native byte[] procSwitchReadAfterResult();

    native String procSwitchReadResult(String mac, byte[] data);

    native byte[] procSwitchWrite(String mac, byte[] data);

    native byte[] net2BtPack(byte[] btpack, int uuid, int type);

    native byte[] net2BtReqpck(int reqType, int addr);

    native byte[] net2BtserLoginRsp(byte[] netpck);

    native int hashMeshIdToBroadcast(String meshID);

    native byte[] net2BtRSPpck(int rspType, String json);

    native byte[] net2BtGetLoginData();

    /**
     * Each of the net2BtGet methods from here down takes one byte array and returns a single int,
     * byte array or string.
     */
    native int net2BtGetPckUUID(byte[] netpck);

    native int net2BtGetPckType(byte[] netpck);

    native int net2BtGetReqType(byte[] netpck);

    native int net2BtGetReqAdd(byte[] netpck);

    native byte[] net2BtGetBtPck(byte[] netpck);

    native int net2BtGetRspType(byte[] netpck);

    native String net2BtGetRspJason(byte[] netpck);

    native int net2BtRspLoginOK(byte[] btpck);

    native void net2BtInitHost(String meshID);

    native byte[] setConnectData(byte[] devGroupIDData, int address);

    native byte[] setSendNetIDData(int netID);

    native byte[] setSendLoginData(int netKey, String devName);

    native void setUpgradeInitData(byte[] image, int length);

    native byte[] setUpgradeSendData(byte[] buf);

    /**
     * Both six-flicker natives take bright before red, green and blue and end with flickerTime.
     * The group form has cycle in the slot where the device form has mac.
     */
    native byte[] setSixGroupFlickerStateData(int groupID, int cycle, int bright, int red, int green, int blue, int flickerTime);

    native byte[] setSixDevFlickerStateData(int groupID, String mac, int bright, int red, int green, int blue, int flickerTime);

    native byte[] setGrplist(String mac, int devAddr, int gwAddr, int[] groupList);

    native byte[] setFindme(String mac, int groupID, int devAddr, int howFast, int howLong);

    native byte[] setSendMusicData(String mac, int groupID, int devAddr, int level, int filter);

    //Udimmer
    native byte[] setUdimmerOnOff(String mac, int groupID, int devAddr, int onOff);

    native byte[] setUdimmerRollback(String mac, int groupID, int devAddr);

    native String retDebugInfo(String mac, byte[] first, byte[] second, int firstLen, int secondLen);

    native byte[] getCamUUID(String mac);

    native byte[] getDebugInfo(String mac, int devAddr, int method, int index, int gwAddr);

    native byte[] setSendGetNetGroupData(String mac, int devAddr);

    native int getHouseID(String gateway, String ssid, String bssid);

    native byte[] getSetSSIDPck();

    native String getSetSSIDUUID();

    native int procSetSSID(byte[] d);

    native byte[] initSetSSID(String mac, String ssid, String pwd, int pwdType, String camPwd);

    native byte[] manufCheckMac(String mac, int dir, String mac1, String mac2);

    native byte[] manufCheckType(String mac, int dir, int type, int stype);

    native byte[] manufCheckVer(String mac, int ver, int svn);

    native boolean isValidGroup(int groupID);

    native byte[] factoryReset(String mac, int devAddr);

    native byte[] rfReset(boolean onlyPwd);

    native int rfResetResult(byte[] data);

    native int LastCmdRst(String mac, byte[] data, int fun);

    native byte[] electricityConsumption(String mac, int devAddr, int type, int len, int year, int month, int day, int gwAddr);

    native int electricityConsumptionAnalyze(String mac, byte[] data);

    /**
     * Takes no arguments, so the string it returns comes from native-side state or is fixed.
     */
    native String electricityConsumptionGet();

    native byte[] getAlarmData(String mac, int devAddr, int gwAddr, int index, int target);

    native String combineAlarmData(String mac, byte[] d1, byte[] d2);

    native boolean getAlarmDataIsEnd(String mac, byte[] d);

    native byte[] delAlarmData(String mac, int devAddr, int index, int gwAddr);

    native int rspTlAdd(String mac, byte[] data);

    native int rspTlLogin(String mac, byte[] data);

    native int SSReadProc(String mac, byte[] data);

    native byte[] SSGetWritePack(String mac, int target, int index);

    native byte[] SSReadReq(String mac, int target, int gwAddr, int reqType, int ssID, int ssType);

    native int SSWrtieRsp(String mac, byte[] data);

    /**
     * This method and SSGetReadSendPack take no arguments, so what they return can only come from
     * state held by the native code.
     */
    native String SSGetReadJason();

    native byte[] SSGetReadSendPack();

    native String getOnlineState(String mac, byte[] d);

    native byte[] encPkt(String mac, byte[] btpack);

    native byte[] decPkt(String mac, byte[] p2);

    /**
     * Shared instance, created on the first getInstance call and kept for as long as the class
     * stays loaded.
     */
    private static ELBtBridge mELBtBridge;

    static ELBtBridge getInstance() {
        if (mELBtBridge == null) mELBtBridge = new ELBtBridge();
        return mELBtBridge;
    }

    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method here can be called. If the library cannot be found, initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("skytone-jni");
    }

    /**
     * Stores the long under key TIME in the private HOUSETIME preferences. commit writes
     * synchronously, and its boolean result is ignored.
     */
    void setUseHouseTime(Context mContext, long time) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSETIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putLong("TIME", time);
        edit.commit();
    }

    /**
     * Returns 0 if setUseHouseTime has never stored a value.
     */
    long getUseHouseTime(Context mContext) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSETIME", Context.MODE_PRIVATE);
        return share.getLong("TIME", 0);
    }

    /**
     * Same pattern as setUseHouseTime, storing an int under NUM in the separate HOUSENUM
     * preferences file.
     */
    void setUseHouseNum(Context mContext, int num) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSENUM", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putInt("NUM", num);
        edit.commit();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    int getUseHouseNum(Context mContext) {
        SharedPreferences share = mContext.getSharedPreferences("HOUSENUM", Context.MODE_PRIVATE);
        return share.getInt("NUM", 0);
    }

    void setThreeDevState(String devMac, int reserved, int op) {

    }

    /**
     * Passes every argument unchanged to setSixDevFlickerData, which decides their positions in
     * the native call.
     */
    byte[] setSixDevFlickerState(String mac, int color, int reserved, int op, int brightness, int speed) {
        return setSixDevFlickerData(mac, color, reserved, op, brightness, speed);
    }

    void setThreeDevFlickerState(String mac, int brightness, int speed) {
    }

    /**
     * Passes every argument unchanged to setSixGroupFlickerData, which decides their positions in
     * the native call.
     */
    byte[] setSixGroupFlickerState(int groupID, int color, int reserved, int op, int brightness, int speed) {
        return setSixGroupFlickerData(groupID, color, reserved, op, brightness, speed);
    }

    void setThreeGroupFlickerState(int groupID, int brightness, int speed) {
    }

    void setThreeGroupState(String devMac, int reserved, int op) {
    }

    /**
     * Arguments go to the native call by position: groupID as is, cycle always 0, color to red,
     * reserved to green, op to blue, speed to flickerTime.
     */
    byte[] setSixGroupFlickerData(int groupID, int color, int reserved, int op, int brightness, int speed) {
        // For example, groupID 3, color 255, reserved 0, op 0, brightness 100 and speed 5 result
        // in the native call (3, 0, 100, 255, 0, 0, 5).
        return setSixGroupFlickerStateData(groupID, 0, brightness, color, reserved, op, speed);
    }

    /**
     * For example, color 255, reserved 0, op 0, brightness 100 and speed 5 result in (0xFFFF,
     * devMac, 100, 255, 0, 0, 5).
     */
    byte[] setSixDevFlickerData(String devMac, int color, int reserved, int op, int brightness, int speed) {
        // The device form passes 0xFFFF in the groupID slot and the mac as target; the other
        // arguments are mapped as in the group form.
        return setSixDevFlickerStateData(0xFFFF, devMac, brightness, color, reserved, op, speed);
    }

    /**
     * Plain pass-through to setConnectData, with the arguments in the same order.
     */
    byte[] setConnect(byte[] devGroupIDData, int address) {
        return setConnectData(devGroupIDData, address);
    }

    /**
     * Plain pass-through to setSendLoginData, with the arguments in the same order.
     */
    byte[] setLoginDate(int netKey, String devName) {
        return setSendLoginData(netKey, devName);
    }

    void revConfigJNICallBack(int controlType, byte[] data) {

        ELBtTools.printByte("LedoBleSDK", data);
        // new String decodes with the platform default charset, which is UTF-8 on Android.
        String JSONData = new String(data);
        String strJSONData = null;
        // Only controlType 2 is parsed as JSON, and reprinting it normalizes the text. A parse
        // failure leaves strJSONData null, so the raw decoded string is forwarded instead.
        if (controlType == 2) {
            try {
                JSONObject mJsonObject = new JSONObject(JSONData);
                strJSONData = mJsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every path ends in exactly one revConfigCallback on the SDK singleton's ledoCb, always
        // with the same controlType.
        if (strJSONData == null) LedoBleSDK.getInstance().ledoCb.revConfigCallback(controlType, JSONData);
        else
            LedoBleSDK.getInstance().ledoCb.revConfigCallback(controlType, strJSONData);
    }
}
