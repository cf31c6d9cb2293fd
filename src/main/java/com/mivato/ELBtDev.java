/*
 * Drives one Bluetooth LE device link: it opens a GATT connection, finds the device's service with
 * its notify, rw, upgrade and pair characteristics and an optional command characteristic, then
 * runs request/reply jobs over them. Each operation asks ELBtBridge to build packets, writes them,
 * records the job in jobType and arms timer runnables on mHandler. Replies come back through
 * mGattCallback as reads or notifications, are parsed by ELBtBridge according to jobType, and the
 * result or a timeout goes to LedoBleSDK.devDefaultCallBack or to the ELBtDevInterface callbacks.
 * Only one job is tracked at a time, and sends return false until service discovery has filled the
 * characteristic fields. A firmware upgrade runs on its own thread, which queues packets for a
 * main-looper runnable that writes one per interval and waits for each write confirmation.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * The class-level annotation tells lint that these Bluetooth LE calls target API level 18; it adds
 * no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ELBtDev {
    /**
     * Codes passed to mDevInterface.connectCallBack and loginCallback. The connect codes come from
     * the GATT callback and the discovery timer. The login codes 4 and 5 come from the pair read,
     * and 15 comes from a login timeout or a read that failed with status 133.
     */
    static final int STATE_CONNECT_ERROR = 0;
    static final int STATE_GATT_CONNECTED = 1;
    static final int STATE_CONNECT_FINISH = 2;
    static final int STATE_GATT_DISCONNECT = 3;
    static final int STATE_LOGIN_SUCCESS = 4;
    static final int STATE_LOGIN_FAIL = 5;
    static final int STATE_DISCOVERED_ERROR= 6;
    static final int STATE_BT_ERROR = 15;
    /**
     * Discovery timeout created in discoverGattServicesAfter; onServicesDiscovered and the
     * disconnect branch of onConnectionStateChange cancel it.
     */
    private ELBtTimer dsElTimer;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * object, so the job timers below and the addDev step loop all run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Negative results reported through FUN_CB_RFRESET. This class produces
     * RF_RESET_ERROR_LOW_VERSION itself when the command characteristic is absent; otherwise it
     * passes on the value returned by rfResetResult.
     */
    static final int RF_RESET_ERROR_TIMEOUT = -1;
    static final int RF_RESET_ERROR_LOW_RSSI = -2;
    static final int RF_RESET_ERROR_NO_CONNECT = -3;
    static final int RF_RESET_ERROR_LOW_VERSION = -4;
    static final int RF_RESET_ERROR_MAC_NOFOUND = -5;

    /**
     * Bit flags tested against the SSReadProc result in the notification handler.
     * CONTINUE_TO_SEND, HAS_RETURN and OP_FINISH may appear together, and ST_SS_ERROR marks a
     * failed step. CONTINUE_TO_GET is zero, so it can only be matched by equality, meaning that no
     * flag is set.
     */
    final int ST_SS_CONTINUE_TO_GET = 0x0000;
    final int ST_SS_CONTINUE_TO_SEND = 0x0001;
    final int ST_SS_HAS_RETURN = 0x0002;
    final int ST_SS_OP_FINISH = 0x0004;
    final int ST_SS_ERROR = 0x0100;

    /**
     * Static, so all instances share it. It is cleared when an upgrade starts and set when the
     * link drops while jobType is DEV_JOB_TYPE_UPGRADE.
     */
    private static boolean upgradediscont = false;

    /**
     * Values of jobType. The job type decides which branch of waitDataTimer, onCharacteristicRead
     * and onCharacteristicChanged handles a timeout or a reply. A type with no branch in those
     * places, such as DEV_JOB_TYPE_GETVER, gets no callback from them.
     */
    private static final int DEV_JOB_TYPE_OTHER = 0;
    private static final int DEV_JOB_TYPE_CONNECT = 1;
    private static final int DEV_JOB_TYPE_ADDDEV = 2;
    private static final int DEV_JOB_TYPE_SETGROUP = 3;
    private static final int DEV_JOB_TYPE_GETDEV = 4;
    private static final int DEV_JOB_TYPE_LOGIN = 5;
    private static final int DEV_JOB_TYPE_GETVER = 6;
    private static final int DEV_JOB_TYPE_UPGRADE = 7;
    private static final int DEV_JOB_TYPE_GETGROUPS = 8;
    private static final int DEV_JOB_TYPE_SWITCHREAD = 9;
    private static final int DEV_JOB_TYPE_SWITCHWRITE = 10;
    private static final int DEV_JOB_TYPE_GETTIMER =  11;
    private static final int DEV_JOB_TYPE_SETTIMER =  12;
    private static final int DEV_JOB_TYPE_DELTIMER =  13;
    private static final int DEV_JOB_TYPE_SETSUN =  14;
    private static final int DEV_JOB_TYPE_RFRESET = 15;
    private static final int DEV_JOB_TYPE_SSWRT = 16;
    private static final int DEV_JOB_TYPE_SSRD = 17;
    private static final int DEV_JOB_TYPE_SSDEL = 18;
    private static final int DEV_JOB_TYPE_SETSSID = 19;
    private static final int DEV_JOB_TYPE_GETCAMUUID = 20;
    private static final int DEV_JOB_TYPE_ELECONSUMPTION = 21;
    private static final int DEV_JOB_TYPE_GETDEBUGINFO = 22;

    /**
     * Function codes passed to LastCmdRst together with the reply to a set-timer, delete-timer or
     * sun job, one per job type.
     */
    private static final int DEV_SETTIMER_FUN = 12;
    private static final int DEV_DELTIMER_FUN = 14;
    private static final int DEV_SETSUN_FUN = 16;

    private Context mContext = null;
    private SkBtDevice mSkBtDevice = null;
    private LedoBleSDK mLedoSdk = null;
    private ELBtDevInterface mDevInterface = null;
    /**
     * The same object as this. The anonymous callbacks and runnables use it to hand the outer
     * instance to LedoBleSDK.
     */
    private ELBtDev mELBtDev2;

    static ArrayList<ELBtDevData> mELBtDevList = new ArrayList<ELBtDevData>();

    /**
     * Set by connect(). The sendData variants check it for null, but many other paths call it
     * directly, so connect() must have run before any job starts.
     */
    private BluetoothGatt mGatt = null;
    /**
     * Filled by onServicesDiscovered. A send returns false while its characteristic is null.
     * notifyChar is cleared on disconnect, which also suppresses the delayed CONNECT_FINISH
     * report.
     */
    private BluetoothGattCharacteristic notifyChar = null;
    private BluetoothGattCharacteristic rwChar = null;
    private BluetoothGattCharacteristic upgradeChar = null;
    private BluetoothGattCharacteristic pairChar = null;
    private BluetoothGattCharacteristic slCmdChar = null;
    private boolean setNetAndGroupSucess = false;

    static final int DEFAULT_NETID = -1;
    static final int DEFAULT_GROUPID = 0xffff;

    /**
     * Packet repeated by dmaSendData. Non-null means a repeat loop is running, and a new call then
     * only swaps the packet instead of starting a second loop.
     */
    private byte[] dmaData = null;

    /**
     * Remaining repeats and interval of the dmaSendData loop. The loop reads both on every tick,
     * so a new call changes them while the loop is running.
     */
    private int dmaTimes=0;
    private int dmaTimeout = 0;

    /**
     * The single pending job. It is set before each send and reset to DEV_JOB_TYPE_OTHER only by
     * some completions, so after other jobs the old value stays and still decides how later
     * notifications and timeouts are read.
     */
    private int jobType = DEV_JOB_TYPE_OTHER;

    /**
     * Reset to null for each device-list request, extended with jsonAddItem for every parsed
     * notification, and closed with jsonAddEnd when waitDataTimer fires.
     */
    private String getDevsJson;

    /**
     * Delay before reading the reply to a write. readDataLater doubles it for the timeout, so 500
     * gives a read at 500 ms and a timeout at 1000 ms.
     */
    private static final int sendPktTimeout = 500;
    private String getGroupsJson;
    private Handler dsHandler = new Handler();

    /**
     * Static, so upgradeStop reaches the most recent upgrade started by any instance.
     */
    private static UpgradeThread mUpgradeThread = null;
    /**
     * Set by the producer when the bridge has no packets left. The consumer reads it to tell
     * "done" apart from "producer still behind" when the queue is empty.
     */
    private boolean upgradePushDataFinish;
    /**
     * Packets waiting to be written. The queue is also the lock that guards upgradeState between
     * the producer, the consumer and onCharacteristicWrite.
     */
    private Queue<byte[]> upgradeQueue;
    /**
     * 0 means ready for the next write, 1 a write in flight, -1 failed or stopped, and -2 every
     * packet written. Any negative value ends the consumer and makes further queueing refuse.
     */
    private int upgradeState;
    private Handler dmaHandler = new Handler();
    /**
     * Packets waiting for setTimerDataTimer, sent in the order timerData, timerData1, timerData2.
     * For a get-timer job, timerData is null again after the request goes out and then holds the
     * first reply notification.
     */
    private byte [] timerData = null;
    private byte [] timerData1 = null;
    private byte [] timerData2 = null;
    /**
     * First notification of a debug-info reply, kept until the second one arrives and the two are
     * combined.
     */
    private byte [] debugData = null;

    /**
     * Becomes 1 once the last timer packet has been written. The notification branches for timer
     * jobs ignore replies until then, so a notification that arrives before the last packet is
     * sent is never used as the result.
     */
    private int timerSendDone = 0;
    /**
     * Step counter for the addDev loop: 0 is the optional address step, 1 to 3 are add packets,
     * and 4 is the final read.
     */
    private int addSends = 0;

    /**
     * Only stores references; no connection is made until connect() is called.
     */
    ELBtDev(Context context, SkBtDevice device,
            LedoBleSDK ledosdk, ELBtDevInterface devInterface) {
        mContext = context;
        mSkBtDevice = device;
        mLedoSdk = ledosdk;
        mDevInterface = devInterface;
        mELBtDev2= this;
    }

    /**
     * Starts a direct GATT connection (autoConnect false) with mGattCallback and keeps the
     * BluetoothGatt for all later writes and reads. The outcome arrives in
     * onConnectionStateChange.
     */
    BluetoothGatt connect() {
        mGatt = mSkBtDevice.getDev().connectGatt(mContext, false, mGattCallback);
        return mGatt;
    }

    String getDevMac(){
        return mSkBtDevice.getMac();
    }

    /**
     * Asks the stack to drop the link. The gatt is released later, in onConnectionStateChange on
     * STATE_DISCONNECTED, not here.
     */
    void disconnect() {
        if(mGatt != null) {
            debug.e("LedoBleSDK", "do disconnect !!!!");
            mGatt.disconnect();
        } else {
            debug.e("LedoBleSDK", "do disconnect  error!!!!");
        }
    }

    /**
     * Only disconnects; releasing the gatt happens in the disconnect branch of
     * onConnectionStateChange.
     */
    void close() {
        mGatt.disconnect();
    }

    /**
     * Compares MAC strings ignoring case, so upper- and lower-case forms of the same address both
     * match.
     */
    boolean isMe(String mac) {
        return mSkBtDevice.getMac().equalsIgnoreCase(mac);
    }

    /**
     * Sends the net ID packet on rwChar, reads rwChar at 500 ms and arms waitDataTimer at 1000 ms.
     * If the write cannot be started, FUN_CB_ADD is reported with 0 at once. The timer branch for
     * DEV_JOB_TYPE_ADDDEV reports FUN_CB_ADD with 0.
     */
    void addToNet(int netID) {
        byte[] data = ELBtBridge.getInstance().setSendNetIDData(netID);
        jobType = DEV_JOB_TYPE_ADDDEV;
        if(sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            readDataLater(500);
        } else {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_ADD, 0, null);
        }
    }

    /**
     * Runs a step loop on mHandler every 500 ms. It sends an optional address packet on rwChar
     * when devAddr is non-zero, then add packets 0, 1 and 2 on pairChar, then reads pairChar,
     * whose reply rspTlAdd parses. With devAddr 0 the first tick skips the address packet and
     * sends index 0 at once, so the read happens at 2000 ms instead of 2500 ms.
     */
    void addDev(final String uName, final String passwd, final String ltk, final int devAddr) {
        jobType = DEV_JOB_TYPE_ADDDEV;
        addSends = 0;
        mHandler.postDelayed(new Runnable() {

            public void run() {
                // After the address packet's tick, addSends is still 0 because the else-if is
                // skipped. The increment at the end of the tick moves it to 1, so the next tick
                // sends add index 0.
                if(devAddr != 0 && addSends == 0) {
                    debug.e("LedoBleSDK", "@@@@@@@@@@@@@@@@@@@@@ devAddr:"+devAddr);
                    byte[] data = ELBtBridge.getInstance().setTlDevAddrData(getDevMac(), devAddr);
                    debug.e("LedoBleSDK", "#####################");
                    sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if(addSends == 0) {
                    addSends++;
                }
                // addSends values 1 to 3 map to add packet indexes 0 to 2. Reaching 4 reads
                // pairChar and ends the loop without posting again.
                if(addSends > 0 && addSends < 4) {
                    debug.e("LedoBleSDK", "*********uName:"+ uName);
                    byte[] data = ELBtBridge.getInstance().setTlAddData(getDevMac(), (addSends-1), uName, passwd, ltk);
                    sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pairChar);
                } else if (addSends >= 4){
                    mGatt.readCharacteristic(pairChar);
                    mHandler.removeCallbacks(this);
                    return;
                }
                addSends++;
                mHandler.postDelayed(this, 500);
                debug.e("LedoBleSDK", "restart timer");
            }
        }, 500);
        // The read comes at 2500 ms at the latest; the wait ends 500 ms after it.
        mHandler.postDelayed(waitDataTimer, 3000);
    }

    /**
     * Writes the login packet to pairChar, reads pairChar 500 ms later through readRWHandler and
     * arms waitDataTimer at 1000 ms. The pair-read branch removes that timer and reports
     * STATE_LOGIN_SUCCESS unless rspTlLogin returns 0. The MAC is lower-cased before it goes into
     * the packet.
     */
    void login(String uName, String uPw) {
        byte[] data = ELBtBridge.getInstance().setTlLoginData(uName, uPw, mSkBtDevice.getMac().toLowerCase());
        jobType = DEV_JOB_TYPE_LOGIN;
        if(sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pairChar)) {
            readDataLater(500, pairChar);
        } else {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_LOGIN, 0, null);
        }
    }

    /**
     * The reply comes as a notification handled under DEV_JOB_TYPE_SETGROUP, which reports success
     * and removes waitDataTimer. If no notification arrives within 400 ms, the timer reports
     * failure.
     */
    void setGroup(int devAddr, int op, int groupId) {
        byte[] data = ELBtBridge.getInstance().setSendGroupIDData(getDevMac(), devAddr, op, groupId);
        jobType = DEV_JOB_TYPE_SETGROUP;
        if(!sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_SET_GROUP, 0, null);
        } else {
            mHandler.postDelayed(waitDataTimer, 400);
        }
    }

    /**
     * Uses the same reply handling as setGroup. The packet also carries the connected device's own
     * address and the whole group list.
     */
    void setGroupList(int devAddr, int[] group_list) {
        byte[] data = ELBtBridge.getInstance().setGrplist(getDevMac(), devAddr, mSkBtDevice.getDevAddr(),group_list);
        jobType = DEV_JOB_TYPE_SETGROUP;
        if(!sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_SET_GROUP, 0, null);
        } else {
            mHandler.postDelayed(waitDataTimer, 400);
        }
    }

    boolean isSetNetAndGroupSucess() {
        return setNetAndGroupSucess;
    }

    /**
     * Works like login, except that the delayed pairChar read goes through a new handler on the
     * main looper instead of readRWHandler.
     */
    void loginAgain(String uName, String uPw) {
        byte[] data = ELBtBridge.getInstance().setTlLoginData(uName, uPw, mSkBtDevice.getMac().toLowerCase());
        jobType = DEV_JOB_TYPE_LOGIN;
        if(!sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pairChar)) {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_LOGIN, 0, null);
        } else {
            final Handler h = new Handler(mContext.getMainLooper());

            h.postDelayed(new Runnable() {
                public void run() {
                    mGatt.readCharacteristic(pairChar);
                }
            } , 500);

            mHandler.postDelayed(waitDataTimer, 1000);
        }
    }

    /**
     * Reads rwChar after timeout ms on the main looper and arms waitDataTimer at twice that.
     * Earlier waitDataTimer posts stay queued, but the first one to fire removes the rest.
     */
    private void readDataLater(int timeout) {
        final Handler h = new Handler(mContext.getMainLooper());

        h.postDelayed(new Runnable() {
            public void run() {
                mGatt.readCharacteristic(rwChar);
                h.removeCallbacks(this);
            }
        } , timeout);

        mHandler.postDelayed(waitDataTimer, timeout*2);
    }

    /**
     * Variant that reads the given characteristic through readRWHandler, that is, on the thread
     * that built this object.
     */
    private void readDataLater(int timeout, final BluetoothGattCharacteristic gattChar) {
        readRWHandler.postDelayed(new Runnable() {
            public void run() {
                mGatt.readCharacteristic(gattChar);
                readRWHandler.removeCallbacks(this);
            }
        } , timeout);

        mHandler.postDelayed(waitDataTimer, timeout*2);
    }

    /**
     * A timeout is the normal end of this job. Example: the request goes out at 0 with the timer
     * at 1000; notifications at 300 and 600 move the timer to 700 and then 1000; when it fires,
     * both items are reported as success.
     */
    void getDevList(int devAddr) {
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] data = mELBtBridge.setSendGetNetGroupData(getDevMac(), devAddr);
        jobType = DEV_JOB_TYPE_GETDEV;
        getDevsJson = null;
        if(sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            mHandler.postDelayed(waitDataTimer, 1000);
        } else {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_GET_DEV, 0, null);
        }
    }

    /**
     * Sends the version request without checking the write result. waitDataTimer has no GETVER
     * branch, so the 1000 ms timer makes no callback.
     */
    void getVersion() {
        ELBtBridge mElBtBridge = ELBtBridge.getInstance();
        byte[] data = mElBtBridge.setSendGetVersionData();
        jobType = DEV_JOB_TYPE_GETVER;
        sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        mHandler.postDelayed(waitDataTimer, 1000);
    }

    /**
     * Starts a new upgrade thread and stores it in the static field, which replaces the reference
     * to any earlier thread without stopping that thread.
     */
    void upgrade(InputStream fis, int time) {
        jobType = DEV_JOB_TYPE_UPGRADE;
        upgradediscont = false;
        mUpgradeThread = new UpgradeThread(fis, time);
        mUpgradeThread.start();
    }

    /**
     * mUpgradeThread is static, so this stops the latest upgrade started by any ELBtDev. stopMe
     * ends the push loop; the consumer sends what is queued, then ends the transfer as failed.
     */
    public static void upgradeStop() {
        mUpgradeThread.stopMe();
    }

    /**
     * Producer side of the upgrade. It loads the whole image into ELBtBridge, queues packets at
     * about the consumer's rate, then blocks on a semaphore until the main-looper consumer ends,
     * and reports the outcome.
     */
    private class UpgradeThread extends Thread {
        private final String UPGRADE_PERSENT_NAME = "UPGRADE_PERSENT";
        private final String UPGRADE_FLG_NAME = "UPGRADE_FLG";
        private int time;
        private Handler handler;
        private InputStream fis;
        /**
         * Cleared by stopMe or by the consumer when it ends. The producer loop checks it before
         * each packet.
         */
        private boolean runFlag = true;
        UpgradeThread(InputStream fis, int time) {
            this.fis = fis;
            // The interval is at least 55 ms: a request for 30 becomes 55, while 80 stays 80. It
            // sets the consumer's write period and, minus 5 ms, the producer's sleep.
            this.time = time<55? 55 : time;
        }

        public void stopMe() {
            runFlag = false;
        }

        public void run() {
            upgradeState = 0;
            Semaphore sem = new Semaphore(0);
            try {
                // available() is taken as the full image length. The buffer is filled by one read
                // call and passed to setUpgradeInitData only if that read did not report end of
                // stream. The stream is closed either way.
                int filelength = fis.available();
                byte[] buffer = new byte[filelength];
                try {
                    if(fis.read(buffer) != (-1)){
                        ELBtBridge.getInstance().setUpgradeInitData(buffer, filelength);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // buf is a 20-byte work array passed to setUpgradeSendData on every call. Each
                // call returns the next packet, or null when none is left.
                byte[] buf = new byte[20];
                byte[] senddata = null;

                senddata = ELBtBridge.getInstance().setUpgradeSendData(buf);

                // Runs on the main looper and turns messages into callbacks. Flag 1 carries a
                // percentage for upgradeCallBack; any other flag goes to devDefaultCallBack as the
                // upgrade result.
                handler = new Handler(Looper.getMainLooper())
                {
                    public void handleMessage(Message msg)
                    {
                        Bundle b = msg.getData();
                        int flg = b.getInt(UPGRADE_FLG_NAME);
                        if(flg==1)
                        {
                            int upgradePercent = b.getInt(UPGRADE_PERSENT_NAME);
                            mLedoSdk.ledoCb.upgradeCallBack(1, upgradePercent);
                        }
                        else
                        {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_UPGRADE, flg, null);
                        }
                    }
                };

                // A fresh queue for each run. The consumer, the producer and onCharacteristicWrite
                // all lock on this object, so it has to exist before any of them runs.
                upgradeQueue = new LinkedList<byte[]>();
                upgradeQueue.clear();

                // The first packet is queued before the consumer starts. If queueing fails, ret is
                // false and the producer loop below never runs.
                boolean ret = upgardeSendData(senddata, true);
                upgradePushDataFinish = false;
                // Writes queued packets to the upgrade characteristic one per interval.
                handler.postDelayed(new Runnable(){
                    int sendlen = 0;
                    int upgradePercent = 0;
                    int lastPercent = 0;
                    @Override
                    public void run()
                    {
                        // Holding the queue lock makes the state check, the poll and the state
                        // change atomic with respect to onCharacteristicWrite, which sets
                        // upgradeState back to 0 when a write is confirmed.
                        synchronized(upgradeQueue) {
                            // Only state 0 may start a write. State 1 means the previous write is
                            // still unconfirmed, so this tick does nothing and the next tick
                            // checks again.
                            if(upgradeState==0)
                            {

                                byte[] senddata=upgradeQueue.poll();
                                // An empty queue before upgradePushDataFinish only means the
                                // producer is behind, so the tick just retries. After the last
                                // push it marks the transfer done with -2; after stopMe, failed
                                // with -1.
                                if(senddata==null) {
                                    if(upgradePushDataFinish) {
                                        upgradeState = -2;
                                    } else if(!runFlag) {
                                        upgradeState = -1;
                                    }
                                    debug.e("LedoBleSDK", "queue empty!");
                                }
                                else
                                {
                                    if(mGatt!=null&&upgradeChar!=null) {
                                        // Writes without response. Completion still arrives
                                        // through onCharacteristicWrite, which sets the state to 0
                                        // or -1.
                                        upgradeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                        ELBtTools.printByte("LedoBleSDK", senddata);
                                        upgradeChar.setValue(senddata);

                                        // Marks a write as in flight. If the stack refuses to
                                        // start the write, the whole transfer fails at once with
                                        // -1.
                                        upgradeState=1;
                                        if(!mGatt.writeCharacteristic(upgradeChar)) {
                                            upgradeState=-1;
                                        }
                                        else
                                        {
                                            // Progress counts 16 per packet against the image
                                            // length and posts a message only when the whole
                                            // percentage changes. With a 3200-byte image, the
                                            // first packet gives 16*100/3200 = 0 and no message;
                                            // the second gives 32*100/3200 = 1 and one message.
                                            sendlen+=16;
                                            lastPercent = upgradePercent;
                                            upgradePercent = sendlen*100/filelength;
                                            if(lastPercent !=upgradePercent) {
                                                Bundle b = new Bundle();
                                                Message msg = new Message();
                                                b.putInt(UPGRADE_PERSENT_NAME, upgradePercent);
                                                b.putInt(UPGRADE_FLG_NAME, 1);
                                                msg.setData(b);
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    }
                                }
                            }
                            // Any non-negative state keeps the ticks going. A negative state wakes
                            // the producer thread through the semaphore and stops the loop.
                            if(upgradeState>=0)
                                handler.postDelayed(this, time);
                            else {
                                sem.release();
                                runFlag = false;
                            }
                        }

                    }
                }, time);

                // Produces packets until the bridge runs out (which marks the push as finished),
                // until queueing fails because upgradeState went negative, or until stopMe clears
                // runFlag. Sleeping time-5 ms keeps production slightly ahead of the consumer:
                // with time 55 it queues every 50 ms while writes start at most every 55 ms.
                while(ret&&runFlag) {
                    byte[] senddata1 = null;
                    senddata1 = ELBtBridge.getInstance().setUpgradeSendData(buf);
                    if(senddata1 == null) {
                        upgradePushDataFinish = true;
                        break;
                    }
                    if(!upgardeSendData(senddata1, true))
                        break;

                    try {
                        Thread.sleep(time-5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Blocks until the consumer releases the semaphore, so the final report is
                    // sent only after the last write tick.
                    sem.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!runFlag){
                    debug.e("LedoBleSDK", "upgrade runflag==false=================");
                }
                Bundle b = new Bundle();
                Message msg = new Message();
                // -2 means all queued packets were written and the bridge had none left; it is
                // reported as flag 2. Any other ending, including stopMe or a failed write, is
                // reported as flag 0.
                if(upgradeState==-2) {
                    b.putInt(UPGRADE_FLG_NAME, 2);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                else
                {
                    b.putInt(UPGRADE_FLG_NAME, 0);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }

            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

    }

    /**
     * If the gatt already lists services, reports CONNECT_FINISH without a new discovery, so the
     * characteristic fields keep what an earlier discovery set. Otherwise it arms a 5000 ms timer
     * whose handler disconnects and reports STATE_DISCOVERED_ERROR, then starts discovery.
     * onServicesDiscovered and a disconnect cancel that timer.
     */
    private void discoverGattServicesAfter(int timeout) {
        mHandler.postDelayed(new Runnable() {

            public void run() {
                if(mGatt.getServices() != null && mGatt.getServices().size() > 0) {
                    debug.e("LedoBleSDK", " had gatt services!!!!");
                    mDevInterface.connectCallBack(STATE_CONNECT_FINISH);
                } else {
                    debug.e("LedoBleSDK", "do discoverServices!!!!");
                    // The no-argument Handler binds to the looper of the thread running this
                    // runnable, which is mHandler's thread.
                    dsElTimer = new ELBtTimer(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            debug.e("LedoBleSDK", "discoverServices Timeout 2!!!!" +
                                    " notifyChar="+(notifyChar == null));
                            mGatt.disconnect();
                            mDevInterface.connectCallBack(STATE_DISCOVERED_ERROR);
                            super.handleMessage(msg);
                        }
                    }, 5000);

                    mGatt.discoverServices();
                    mHandler.removeCallbacks(this);
                }
            }
        }, timeout);
    }

    /**
     * Writes to rwChar with the given write type. Returns false without writing when the gatt or
     * rwChar is missing; otherwise it returns the result of writeCharacteristic, which only says
     * whether the write was started.
     */
    boolean sendData(byte[] data, boolean showlog, int type) {
        boolean ret = false;
        if(mGatt != null && rwChar != null) {
            rwChar.setWriteType(type);
            rwChar.setValue(data);

            ret = mGatt.writeCharacteristic(rwChar);
            if(showlog) {
                debug.e("LedoBleSDK", "Send data:"+ret);
                ELBtTools.printByte("LedoBleSDK", data);
            }
        }
        return ret;
    }

    /**
     * For callers that name the target and write type by Net2BtArg codes. The pair, command and
     * notify codes map to pairChar, rwChar and notifyChar, and the default and no-respond codes
     * map to the platform write types. Any other code, or null data, returns false with nothing
     * sent.
     */
    boolean sendData(byte[] data, int type, int uuid) {
        boolean rst = false;
        if(data == null) {
            debug.e("LedoBleSDK", "sendData ba i i data == null");
            return rst;
        }
        BluetoothGattCharacteristic gattchar= null;
        int sendtype = 0;
        switch(uuid) {
            case Net2BtArg.ST_LAN2BT_UUID_PAIR:
                gattchar = pairChar;
                break;
            case Net2BtArg.ST_LAN2BT_UUID_CMD:
                gattchar = rwChar;
                break;
            case Net2BtArg.ST_LAN2BT_UUID_NOTIFY:
                gattchar = notifyChar;
                break;
            default:
                return rst;
        }
        switch(type) {
            case Net2BtArg.ST_LAN2BT_WRITE_TYPE_DEFAULT:
                sendtype = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                break;
            case Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND:
                sendtype = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                break;
            default:
                return rst;
        }
        rst = sendData(data, true, sendtype, gattchar);
        return rst;
    }

    /**
     * Same write as the rwChar variant, but to the given characteristic. A null characteristic or
     * gatt returns false with nothing sent.
     */
    private boolean sendData(byte[] data, boolean showlog, int type, BluetoothGattCharacteristic gattChar) {
        boolean ret = false;
        if(mGatt != null && gattChar != null) {
            gattChar.setWriteType(type);
            gattChar.setValue(data);

            ret = mGatt.writeCharacteristic(gattChar);
            if(showlog) {
                debug.e("LedoBleSDK", "Send data2:"+ret);
                ELBtTools.printByte("LedoBleSDK", data);
            }
        }
        return ret;
    }

    /**
     * Only queues the packet for the consumer; nothing is written here. It refuses when the gatt
     * or upgradeChar is missing or upgradeState is negative, which is how a failed or stopped
     * transfer ends the producer loop.
     */
    private boolean upgardeSendData(byte[] data, boolean showlog) {
        boolean ret = false;
        if(mGatt != null && upgradeChar != null) {
            synchronized(upgradeQueue) {

                if(upgradeState>=0)
                    ret = upgradeQueue.offer(data);
            }
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    void dmaSendData(byte[] data, int times, final int timeout) {
        dmaTimes = times;
        dmaTimeout = timeout;
        if(dmaData == null) {
            dmaData = data;
            sendData(dmaData, true, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            dmaHandler.postDelayed(new Runnable() {
                @SuppressLint("InlinedApi")
                public void run() {
                    dmaTimes--;
                    if(dmaTimes < 0) {
                        dmaHandler.removeCallbacks(this);
                        dmaData = null;
                        dmaTimes = 0;
                        dmaTimeout = 0;
                        debug.e("LedoBleSDK", "DMA Send finish!");
                    } else {
                        sendData(dmaData, false, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        dmaHandler.postDelayed(this, dmaTimeout);
                    }
                }
            },timeout);
        }else {
            // While a loop is running, only the packet is swapped. The counters assigned above
            // have already restarted, so the loop continues with the new data, count and interval.
            dmaData = data;
        }
    }

    /**
     * Writes the single byte 0x01 to notifyChar itself rather than to rwChar, with a default
     * write; the write result is not checked.
     */
    void autoDetect() {
        byte[] b = {0x01};
        sendData(b,true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,notifyChar);
    }

    /**
     * Unlike the device list, group notifications do not move the timeout, so the collected groups
     * are reported as success 1000 ms after the request, whatever has arrived by then.
     */
    void getGroups(int groupID) {
        final ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] data = mELBtBridge.setGetGrp(getDevMac(), groupID, 0);
        jobType = DEV_JOB_TYPE_GETGROUPS;
        getGroupsJson = null;
        if(sendData(data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            mHandler.postDelayed(waitDataTimer, 1000);
        } else {
            mLedoSdk.devDefaultCallBack(this, LedoBleSDK.FUN_CB_GET_GROUP, 0, null);
        }
    }

    /**
     * The write result is ignored; the rwChar read at 500 ms drives the exchange.
     * onCharacteristicRead passes each reply to procSwitchReadResult and, until that returns a
     * result string, sends the follow-up packet and reads again. waitDataTimer has no branch for
     * this job, so no timeout callback comes from it.
     */
    void switchRead(int keyID, int keyFunc) {
            jobType = DEV_JOB_TYPE_SWITCHREAD;
            ELBtBridge mELBtBridge = ELBtBridge.getInstance();
            byte[] snd_dt = mELBtBridge.initSwitchRead(getDevMac(), keyID, keyFunc);

            sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            readDataLater(sendPktTimeout);
    }

    /**
     * Each rwChar reply goes to procSwitchWrite. A returned packet is sent and read again 500 ms
     * later; null reports FUN_CB_SWITCHWRITE with success.
     */
    void switchWrite(int keyID, int keyFunc, int target, int cmdCount, String [] cmd) {
            jobType = DEV_JOB_TYPE_SWITCHWRITE;
            ELBtBridge mELBtBridge = ELBtBridge.getInstance();
            byte[] snd_dt = mELBtBridge.initSwitchWrite(getDevMac(), keyID, keyFunc, target, cmdCount, cmd);

            sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            readDataLater(sendPktTimeout);
    }

    /**
     * Scene variant of switchWrite. The scene lists go to initSwitchWriteByScene, and replies
     * follow the same DEV_JOB_TYPE_SWITCHWRITE path.
     */
    void switchWriteScene(int keyID, int keyFunc, int scCount, int scId, int[] scTargetLst, int[] scRLst, int[] scGLst, int[] scBLst,
                          int[] scWLst) {
        jobType = DEV_JOB_TYPE_SWITCHWRITE;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.initSwitchWriteByScene(getDevMac(), keyID, keyFunc, scId, scCount, scTargetLst, scRLst, scGLst,
                scBLst, scWLst);

        sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        readDataLater(sendPktTimeout);
    }

    /**
     * When the target is a different device from the connected one, the request waits in timerData
     * for setTimerDataTimer at 400 ms; otherwise it is sent now. In both cases the notification
     * branch accepts replies only once timerSendDone is 1, and collects them in timerData, which
     * is null again by then.
     */
    void getTimer(int devAddr, int index, int target) {
        jobType = DEV_JOB_TYPE_GETTIMER;
        timerData = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.getAlarmData(getDevMac(), devAddr, mSkBtDevice.getDevAddr(),
                index, target);
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt, snd_dt.length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mHandler.postDelayed(waitDataTimer, 1000);
            timerSendDone = 1;
        }
    }

    /**
     * Uses the same routing as getTimer. The reply notification is checked by LastCmdRst with
     * DEV_DELTIMER_FUN.
     */
    void delTimer(int devAddr,int index) {
        jobType = DEV_JOB_TYPE_DELTIMER;
        timerData = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.delAlarmData(getDevMac(), devAddr, index, mSkBtDevice.getDevAddr());
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt, snd_dt.length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mHandler.postDelayed(waitDataTimer, 1000);
            timerSendDone = 1;
        }
    }

    /**
     * The bridge returns three packets. For another device, all three wait, and setTimerDataTimer
     * sends them at 400, 900 and 1400 ms, with the timeout at 2400. For the connected device,
     * packet 0 goes now, the other two go at 500 and 1000 ms, and the timeout comes at 2000.
     */
    void setTimer(int no, int repeat, int hour, int min, int act, int target,
                  int r, int g, int b, int br, int devAddr, int version) {
        jobType = DEV_JOB_TYPE_SETTIMER;
        timerData = null;
        timerData1 = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[][] snd_dt = mELBtBridge.setTimer(getDevMac(), no, repeat, hour, min, 0, act, target, r, g, b, br, devAddr, mSkBtDevice.getDevAddr(),version);
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt[0], snd_dt[0].length);
            timerData1 = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData2 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt[0], true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            timerData = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData1 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 500);
        }
    }

    /**
     * Follows the same three-packet schedule as setTimer; rmin is passed to setTimerWithGradual in
     * addition.
     */
    void setTimerWithGradual(int no, int repeat, int hour, int min, int act, int target,
                             int r, int g, int b, int br, int rmin, int devAddr, int version) {
        jobType = DEV_JOB_TYPE_SETTIMER;
        timerData = null;
        timerData1 = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[][] snd_dt = mELBtBridge.setTimerWithGradual(getDevMac(), no, repeat, hour, min, 0, act, target, r, g, b, br, rmin, devAddr, mSkBtDevice.getDevAddr(), version);
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt[0], snd_dt[0].length);
            timerData1 = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData2 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt[0], true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            timerData = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData1 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 500);
        }
    }

    /**
     * Follows the same three-packet schedule as setTimer, with the flick repeat count and speed
     * passed to the bridge.
     */
    void setTimerWithFlick(int no, int repeat, int hour, int min, int act, int target,
                           int r, int g, int b, int br, int frepeat, int speed, int devAddr, int version) {
        jobType = DEV_JOB_TYPE_SETTIMER;
        timerData = null;
        timerData1 = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[][] snd_dt = mELBtBridge.setTimerWithFlick(getDevMac(), no, repeat, hour, min, act, target, r, g, b, br, frepeat, speed, devAddr, mSkBtDevice.getDevAddr(), version);
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt[0], snd_dt[0].length);
            timerData1 = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData2 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt[0], true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            timerData = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData1 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 500);
        }
    }

    /**
     * Follows the same three-packet schedule as setTimer; af_sec goes to the bridge in place of
     * setTimer's colour values.
     */
    void setTimerWithTriggle(int no, int repeat, int hour, int min, int af_sec, int act, int target,
                             int devAddr, int version) {
        jobType = DEV_JOB_TYPE_SETTIMER;
        timerData = null;
        timerData1 = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[][] snd_dt = mELBtBridge.setTimerWithTriggle(getDevMac(), no, repeat, hour, min, af_sec, act, target, devAddr, mSkBtDevice.getDevAddr(), version);
        if(devAddr != mSkBtDevice.getDevAddr()) {
            timerData = Arrays.copyOf(snd_dt[0], snd_dt[0].length);
            timerData1 = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData2 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 400);
        } else {
            sendData(snd_dt[0], true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            timerData = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
            timerData1 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
            mHandler.postDelayed(setTimerDataTimer, 500);
        }
    }

    /**
     * Four packets: packet 0 now, and packets 1 to 3 from setTimerDataTimer at 500, 1000 and 1500
     * ms. The timeout follows at 2500 ms, and the first notification after that last send decides
     * the result.
     */
    void setSun(double lon, double lat, int devAddr, int version) {
        jobType = DEV_JOB_TYPE_SETSUN;
        timerData = null;
        timerData1 = null;
        timerData2 = null;
        timerSendDone = 0;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[][] snd_dt = mELBtBridge.setSunRSData(getDevMac(), lon, lat,  devAddr, mSkBtDevice.getDevAddr(), version);
        sendData(snd_dt[0], true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        timerData = Arrays.copyOf(snd_dt[1], snd_dt[1].length);
        timerData1 = Arrays.copyOf(snd_dt[2], snd_dt[2].length);
        timerData2 = Arrays.copyOf(snd_dt[3], snd_dt[3].length);
        mHandler.postDelayed(setTimerDataTimer, 500);
    }

    /**
     * Fire and forget: jobType and the timers are left unchanged, and the write result is not
     * checked.
     */
    void setUTC(int utc) {
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.setUTC(getDevMac(), utc);
        sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Needs slCmdChar, which is set only when the command service exists. Without it,
     * RF_RESET_ERROR_LOW_VERSION is reported at once. With it, the reply is read from slCmdChar
     * 500 ms later; waitDataTimer has no branch for this job.
     */
    void rfReset(boolean only_pwd) {
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.rfReset(only_pwd);
        if(slCmdChar != null) {
            jobType = DEV_JOB_TYPE_RFRESET;
            sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, slCmdChar);
            readDataLater(sendPktTimeout, slCmdChar);
        }
        else
        {
            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_RFRESET, 0, String.valueOf(RF_RESET_ERROR_LOW_VERSION));
        }
    }

    /**
     * State of an SS write or read: the number of write packs buffered in the bridge, the next
     * pack index, the target they belong to, and how many times ssRdTimer has resent.
     */
    private int ssPackCount = 0;
    private int ssCurIdx = 0;
    private int ssTarget = 0;
    private int ssRdRetryCount = 0;

    final public int ST_SS_READ_ALL =0x0000;
    final public int ST_SS_READ_BY_SENSOR_ID = 0x0001;
    final public int ST_SS_READ_BY_SENSOR_TYPE = 0x0002;
    final public int ST_SS_READ_BY_SENSOR_ID_TYPE = 0x0003;

    /**
     * Limits and delays for SS jobs: three resends for a read, 1000 ms between resends, and 500 ms
     * between write packs.
     */
    final private int ST_SS_READ_RETRY = 3;
    final int SS_READ_RETRY_INERVAL = 1000;
    final int SS_SEND_DATA_INTERVAL = 500;
    final int SS_DATA_TIMEOUT = 1000;

    /**
     * SSSaveEventNodeToBuff buffers the event in the bridge and returns the pack count. A count of
     * zero or less returns false and sends nothing. Otherwise ssWriteTimer sends one pack every
     * 500 ms: with 3 packs they go at 500, 1000 and 1500, and the timeout comes at 2500.
     */
    boolean writeSS(int target, int eventIdx, int[] conditionIdxLst, int[] operationIdxLst) {
        boolean ret = false;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        int cmd_count =  mELBtBridge.SSSaveEventNodeToBuff(eventIdx, conditionIdxLst, operationIdxLst, mSkBtDevice.getDevAddr());
        if(cmd_count >0) {
            debug.e("LedoBleSDK", "writeSS : "+target);
            jobType = DEV_JOB_TYPE_SSWRT;
            ssPackCount = cmd_count;
            ssCurIdx = 0;
            ssTarget = target;
            mHandler.postDelayed(ssWriteTimer, SS_SEND_DATA_INTERVAL);
            ret = true;
        }
        return ret;
    }

    /**
     * Replays, from index 0, the packs still buffered from the last writeSS. This happens only for
     * the same target and when that call produced packs; otherwise it returns false and sends
     * nothing.
     */
    boolean writeSSRetry(int target) {
        boolean ret = false;
        if(ssPackCount > 0 && target == ssTarget){
            jobType = DEV_JOB_TYPE_SSWRT;
            ssCurIdx = 0;
            mHandler.postDelayed(ssWriteTimer, SS_SEND_DATA_INTERVAL);
            ret = true;
        }
        return ret;
    }

    /**
     * The reply is a notification checked by SSWrtieRsp under DEV_JOB_TYPE_SSDEL. Returns true
     * whether or not the write started.
     */
    boolean delSSSwitchEvent(int target, int swId, int keyId) {
        byte[] tosend = ELBtBridge.getInstance().SSDelSwitchEventReq(mSkBtDevice.getMac(), mSkBtDevice.getDevAddr(), target, swId, keyId);
        jobType = DEV_JOB_TYPE_SSDEL;
        sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mHandler.postDelayed(waitDataTimer, 1000);
        return true;
    }

    private String ssRdJason;
    /**
     * Sends the request and arms ssRdTimer at 1000 ms. If no notification arrives, resends come at
     * 1000, 2000 and 3000 ms, and failure is reported at 4000. Results are gathered in ssRdJason.
     */
    boolean readSSEvent(int target, int reqType, int ssID, int ssType) {
        byte[] tosend = ELBtBridge.getInstance().SSReadReq(mSkBtDevice.getMac(), target, mSkBtDevice.getDevAddr(), reqType, ssID, ssType);
        jobType = DEV_JOB_TYPE_SSRD;
        ssRdJason = null;
        ssRdRetryCount = 0;
        sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mHandler.postDelayed(ssRdTimer, 1000);
        return true;
    }

    /**
     * Only hands the values to ELBtBridge; this method writes nothing itself and returns true.
     */
    boolean setDynamicState(int target, int r, int g, int b, int br, int tobr, int ms100) {
        ELBtBridge.getInstance().setDynamicState(getDevMac(), target, r, g, b, br, tobr, ms100);
        return true;
    }

    /**
     * Starts the camera Wi-Fi setup exchange: it sends the first packet on rwChar, reads rwChar
     * 500 ms later, and lets the SETSSID branch of onCharacteristicRead keep sending packets and
     * polling. Both camera counters restart at 0. When initSetSSID returns null, it returns false
     * and leaves jobType unchanged.
     */
    boolean setCammerSSID(String ssid, String pwd, int pwd_type, String Campwd) {
        debug.e("LedoBleSDK", "ssid :" + ssid + ",type" +  pwd_type);
        byte[] tosend = ELBtBridge.getInstance().initSetSSID(getDevMac(), ssid, pwd, pwd_type, Campwd);
        boolean ret = false;
        if(tosend != null) {
            jobType = DEV_JOB_TYPE_SETSSID;
            camSetSSID_Read = 0;
            camSetSSID_WaitConnect = 0;
            sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            readDataLater(sendPktTimeout, rwChar);
            ret = true;
        }
        return ret;
    }


     /**
      * Runs the same rwChar exchange as setCammerSSID, under DEV_JOB_TYPE_GETCAMUUID. The first
      * word of getSetSSIDUUID is reported once procSetSSID returns 1.
      */
     boolean getCamUUID() {
     byte[] tosend = ELBtBridge.getInstance().getCamUUID(getDevMac());
     boolean ret = false;
     if(tosend != null) {
     jobType = DEV_JOB_TYPE_GETCAMUUID;
        camSetSSID_Read = 0;
        camSetSSID_WaitConnect = 0;
        sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        readDataLater(sendPktTimeout, rwChar);
        ret = true;
        } else {
            ret = false;
        }
        return ret;
     }

    /**
     * Limit for camSetSSID_WaitConnect. Polls are spaced by 500 ms read delays, so reaching 120
     * takes at least about a minute.
     */
    private static final int CAMSETSSID_READ_MAX = 120;
    /**
     * Counts replies that called for no new packet. Once it is non-zero, later replies above 1
     * only trigger another read instead of getSetSSIDPck.
     */
    private int camSetSSID_Read = 0;
    /**
     * Counts polls after the camera answered with a status word other than 1 or 2. While it is
     * non-zero, a negative procSetSSID result keeps polling until the limit is reached.
     */
    private int camSetSSID_WaitConnect = 0;

    /**
     * The reply may span several notifications. electricityConsumptionAnalyze returns 0 while more
     * is coming, which pushes the timeout back to 1000 ms; it returns 1 when complete, which
     * reports the collected result. Other values leave the timer running.
     */
    boolean electricityConsumption(int devAddr,int type, int len, int year, int month, int day) {
        jobType = DEV_JOB_TYPE_ELECONSUMPTION;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.electricityConsumption(getDevMac(), devAddr,type,len,year,month,day, mSkBtDevice.getDevAddr());
        sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mHandler.postDelayed(waitDataTimer, 1000);
        return true;
    }

    /**
     * The reply is two notifications. The first is kept in debugData; the second is combined with
     * it by retDebugInfo and reported.
     */
    boolean signalTestGet(int devAddr,int method, int index) {
        jobType = DEV_JOB_TYPE_GETDEBUGINFO;
        debugData = null;
        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
        byte[] snd_dt = mELBtBridge.getDebugInfo(getDevMac(), devAddr, method, index, mSkBtDevice.getDevAddr());
        sendData(snd_dt, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mHandler.postDelayed(waitDataTimer, 1000);
        return true;
    }

    // Reports the pending job as failed or finished when no further reply arrives in time.
    private Runnable waitDataTimer = new Runnable() {

        // Each job type maps to its own callback. A job type with no branch only clears pending
        // copies of this timer.
        public void run() {
            if(jobType == DEV_JOB_TYPE_ADDDEV) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_ADD, 0, null);
            } else if(jobType == DEV_JOB_TYPE_LOGIN) {
                mDevInterface.loginCallback(STATE_BT_ERROR);
            } else if(jobType == DEV_JOB_TYPE_SETGROUP) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SET_GROUP, 0, null);
            } else if(jobType == DEV_JOB_TYPE_GETDEV) {
                // For device and group lists, the timeout is the success path: whatever items were
                // collected, possibly none, are closed into a list and reported with 1.
                getDevsJson = ELBtJsonTool.jsonAddEnd(getDevsJson);
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GET_DEV, 1, getDevsJson);
            } else if(jobType == DEV_JOB_TYPE_GETGROUPS) {
                getGroupsJson = ELBtJsonTool.jsonAddEnd(getGroupsJson);
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GET_GROUP, 1, getGroupsJson);
            } else if(jobType == DEV_JOB_TYPE_GETTIMER) {
                // timerData holds the first reply notification, if any. The read fails unless that
                // piece on its own is marked as the end.
                if(timerData == null) {
                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_READTIMER, 0, null);
                } else {
                    ELBtBridge mELBtBridge = ELBtBridge.getInstance();
                    boolean isEnd  = mELBtBridge.getAlarmDataIsEnd(getDevMac(), timerData);
                    if(!isEnd) {
                        mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_READTIMER, 0, null);
                    } else {
                        mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_READTIMER, 1, null);
                    }
                }
            } else if(jobType == DEV_JOB_TYPE_SETTIMER) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETTIMER, 0, null);
            } else if(jobType == DEV_JOB_TYPE_DELTIMER) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_DELTIMER, 0, null);
            } else if(jobType == DEV_JOB_TYPE_SETSUN) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSUN, 0, null);
            } else if(jobType == DEV_JOB_TYPE_SSWRT) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSWRT, 0, null);
            } else if(jobType == DEV_JOB_TYPE_SSDEL) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSDEL, 0, null);
            } else if(jobType == DEV_JOB_TYPE_ELECONSUMPTION) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_ELECONSUPTION, 0, null);
                // Only these last two branches reset jobType. The others leave it set, so later
                // notifications are still parsed under the timed-out job.
                jobType = DEV_JOB_TYPE_OTHER;
            }  else if (jobType == DEV_JOB_TYPE_GETDEBUGINFO) {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GETDEBUGINFO, 0, null);
                jobType = DEV_JOB_TYPE_OTHER;
            }

            // Removes other queued copies of this runnable, because several methods post it
            // without removing earlier posts.
            mHandler.removeCallbacks(this);
        }

    };

    /**
     * Sends the next pending timer packet, one per run, waiting 500 ms between packets. After the
     * last one it sets timerSendDone and arms waitDataTimer for 1000 ms.
     */
    private Runnable setTimerDataTimer = new Runnable() {

        public void run() {
            if(timerData != null) {
                sendData(timerData, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                timerData = null;
                // For a read, the request is the only packet. timerData is null now and becomes
                // the buffer for the first reply.
                if (jobType == DEV_JOB_TYPE_GETTIMER) {
                    mHandler.postDelayed(waitDataTimer, 1000);
                    timerSendDone = 1;
                } else {
                    if (timerData1 != null) {
                        mHandler.postDelayed(setTimerDataTimer, 500);
                    } else {
                        mHandler.postDelayed(waitDataTimer, 1000);
                        timerSendDone = 1;
                    }
                }

            } else if(timerData1 != null) {
                sendData(timerData1, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                timerData1 = null;
                if(timerData2 != null) {
                    mHandler.postDelayed(setTimerDataTimer, 500);
                } else {
                    mHandler.postDelayed(waitDataTimer, 1000);
                    timerSendDone = 1;
                }

            } else if (timerData2 != null) {
                sendData(timerData2, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                timerData2 = null;
                mHandler.postDelayed(waitDataTimer, 1000);
                timerSendDone = 1;
            } else {
                // Nothing is pending: marks the send as done without arming a timeout.
                timerSendDone = 1;
            }
        }
    };

    /**
     * Sends one SS write pack per tick while the job is still SSWRT; any other jobType stops the
     * chain. After the last pack only the 1000 ms timeout remains, and the first notification
     * under SSWRT ends the job through SSWrtieRsp.
     */
    private Runnable ssWriteTimer = new Runnable() {

        public void run() {
            if(jobType != DEV_JOB_TYPE_SSWRT) {
                return;
            }
            debug.e("LedoBleSDK", "ssWriteTimer,[" + mSkBtDevice.getMac()+"]:" + ssCurIdx +"/"+ ssPackCount);
            if(ssPackCount > 0 && ssCurIdx < ssPackCount) {
                byte[] tosend = ELBtBridge.getInstance().SSGetWritePack(mSkBtDevice.getMac(), ssTarget, ssCurIdx);
                sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ssCurIdx++;
                if(ssCurIdx < ssPackCount) {
                    mHandler.postDelayed(this, SS_SEND_DATA_INTERVAL);
                } else {
                    mHandler.postDelayed(waitDataTimer, 1000);
                }
            }
        }
    };

    /**
     * Resend path for an SS read: it calls SSReadProc with null data, resends the current read
     * pack and arms itself again. ssRdRetryCount is reset only by readSSEvent, so during one read
     * at most three firings resend, and the fourth reports failure.
     */
    private Runnable ssRdTimer = new Runnable() {

        public void run() {
            if(jobType != DEV_JOB_TYPE_SSRD) {
                return;
            }
            if(ssRdRetryCount < ST_SS_READ_RETRY) {
                ssRdRetryCount++;
                ELBtBridge.getInstance().SSReadProc(getDevMac(), null);
                byte[] tosend = ELBtBridge.getInstance().SSGetReadSendPack();
                sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mHandler.postDelayed(this, SS_READ_RETRY_INERVAL);
            } else {
                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSRD, 0, null);
            }
        }
    };

    /**
     * Bound to the constructing thread's looper. It is declared after the methods that use it, but
     * it is set with the other fields during construction, before any method can post to it.
     */
    final Handler readRWHandler = new Handler();

    /**
     * Receives every GATT event for this link and routes it by characteristic and jobType to the
     * parsers and callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Reports GATT_CONNECTED first, then checks for services 200 ms later.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                debug.e("LedoBleSDK", "onConnectionStateChange:"+"STATE_CONNECTED");
                mDevInterface.connectCallBack(STATE_GATT_CONNECTED);
                discoverGattServicesAfter(200);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cancels the discovery timeout, flags an interrupted upgrade, releases the gatt
                // and clears notifyChar, which suppresses the delayed CONNECT_FINISH report. Job
                // timers already posted on mHandler stay queued.
                debug.e("LedoBleSDK", "onConnectionStateChange:"+"STATE_DISCONNECTED");
                debug.e("LedoBleSDK", "!!!!!!!!!!!!!!!!!removeCallbacks");
                if(dsElTimer != null)
                    dsElTimer.cancel();
                if(jobType == DEV_JOB_TYPE_UPGRADE)
                    upgradediscont = true;
                gatt.close();
                notifyChar = null;
                mDevInterface.connectCallBack(STATE_GATT_DISCONNECT);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            debug.e("LedoBleSDK", "onServicesDiscovered:"+status);
            dsElTimer.cancel();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Tries three service UUIDs in order and uses the first one that is present.
                BluetoothGattService gattService = gatt.getService(UUID.fromString(ELBtGATT.GATT_SERVICE_UUID_NEW));
                if (gattService == null) {
                    gattService = gatt.getService(UUID.fromString(ELBtGATT.GATT_SERVICE_UUID_NEW2));
                    if (gattService == null) {
                        gattService = gatt.getService(UUID.fromString(ELBtGATT.GATT_SERVICE_UUID_OLD));
                    }
                }
                if (gattService != null) {
                    List<BluetoothGattCharacteristic> list = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic c : list) {
                        debug.e("LedoBleSDK", "GattCharacteristi:" + c.getUuid().toString());
                        debug.e("LedoBleSDK", "GattCharacteristi getProperties:" + c.getProperties());
                        debug.e("LedoBleSDK", "GattCharacteristi getPermissions:" + c.getPermissions());
                    }
                    // Each role is looked up with findOrAddGattCharacteristic, using its own
                    // property constant and the shared permission constant.
                    notifyChar = ELBtGATT.findOrAddGattCharacteristic(gattService, ELBtGATT.GATT_CHAR_NOTIFY_PRO, ELBtGATT.GATT_CHAR_PERMISSIONS);
                    rwChar = ELBtGATT.findOrAddGattCharacteristic(gattService, ELBtGATT.GATT_CHAR_RW_PRO, ELBtGATT.GATT_CHAR_PERMISSIONS);
                    upgradeChar = ELBtGATT.findOrAddGattCharacteristic(gattService, ELBtGATT.GATT_CHAR_UPGRADE_PRO, ELBtGATT.GATT_CHAR_PERMISSIONS);
                    pairChar = ELBtGATT.findOrAddGattCharacteristic(gattService, ELBtGATT.GATT_CHAR_PAIR_PRO, ELBtGATT.GATT_CHAR_PERMISSIONS);

                    // The command service is optional. Without it, slCmdChar stays null and
                    // rfReset reports RF_RESET_ERROR_LOW_VERSION.
                    gattService = gatt.getService(UUID.fromString(ELBtGATT.GATT_SERVICE_SLCMD_UUID));
                    if(gattService == null){
                        slCmdChar = null;
                    } else {
                        List<BluetoothGattCharacteristic> list2 = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic c : list2) {
                            debug.e("LedoBleSDK", "GattCharacteristi:" + c.getUuid().toString());
                            debug.e("LedoBleSDK", "GattCharacteristi getProperties:" + c.getProperties());
                            debug.e("LedoBleSDK", "GattCharacteristi getPermissions:" + c.getPermissions());
                        }
                        UUID char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_SLCMD_UUID);
                        slCmdChar = gattService.getCharacteristic(char_uuid);
                    }

                } else {
                    debug.e("LedoBleSDK", "Can not find skytone gatt");
                    List<BluetoothGattService> list = gatt.getServices();
                    for (int i = 0; i < list.size(); i++) {
                        debug.e("LedoBleSDK", "UUID(" + i + "):" + list.get(i).getUuid().toString());
                    }
                }
                // The notify, rw and upgrade characteristics are required. pairChar and slCmdChar
                // may be null and affect only the jobs that use them.
                if (notifyChar == null || rwChar == null || upgradeChar == null) {
                    gatt.disconnect();
                    mDevInterface.connectCallBack(STATE_CONNECT_ERROR);
                    return;
                }

                // Enables notifications on notifyChar, then waits 300 ms before reporting
                // CONNECT_FINISH. A disconnect in between clears notifyChar and suppresses the
                // report.
                gatt.setCharacteristicNotification(notifyChar, true);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (notifyChar != null) {
                            mDevInterface.connectCallBack(STATE_CONNECT_FINISH);
                        }
                        mHandler.removeCallbacks(this);
                    }
                }, 300);
            } else {
                // Discovery returned a non-success status: the link is dropped and
                // STATE_DISCOVERED_ERROR is reported.
                gatt.disconnect();
                mDevInterface.connectCallBack(STATE_DISCOVERED_ERROR);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            debug.e("LedoBleSDK", "*************onCharacteristicRead:" + status);
            debug.e("LedoBleSDK", "UUID:" + characteristic.getUuid().toString());
            byte[] b = characteristic.getValue();
            ELBtTools.printByte("LedoBleSDK", b);
            // A read with status 133 is treated as a link failure. The link is dropped, a pending
            // add, login, group or upgrade job is reported as failed, and waitDataTimer is removed
            // so it does not report again. Any other status, success or not, goes on to parse the
            // value.
            if(status == 133) {
                disconnect();
                if(jobType == DEV_JOB_TYPE_ADDDEV) {
                    mELBtDev2.disconnect();
                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_ADD, 0, null);
                } else if(jobType == DEV_JOB_TYPE_LOGIN) {
                    mDevInterface.loginCallback(STATE_BT_ERROR);
                } else if(jobType == DEV_JOB_TYPE_SETGROUP) {
                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SET_GROUP, 0, null);
                } else if(jobType == DEV_JOB_TYPE_UPGRADE) {
                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_UPGRADE, 0, null);
                } else {
                    debug.e("LedoBleSDK", "status == 133");
                }
                mHandler.removeCallbacks(waitDataTimer);
            } else {
                int r = 0;
                String rtnMac = gatt.getDevice().getAddress();
                debug.e("LedoBleSDK", "onCharacteristicRead rtnMac===============" + rtnMac + ",job:" + jobType);
                byte[] data = characteristic.getValue();
                // Pair replies answer a login or an add. Both remove waitDataTimer so the timeout
                // cannot report a second result; other job types read here are ignored.
                if(characteristic.equals(pairChar))
                {
                    if(jobType == DEV_JOB_TYPE_LOGIN) {
                        r = ELBtBridge.getInstance().rspTlLogin(rtnMac, data);
                        if(r == 0)
                            mDevInterface.loginCallback(STATE_LOGIN_FAIL);
                        else
                            mDevInterface.loginCallback(STATE_LOGIN_SUCCESS);
                    }else if(jobType == DEV_JOB_TYPE_ADDDEV) {
                        r = ELBtBridge.getInstance().rspTlAdd(rtnMac, data);
                        mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_ADD, r == 0 ? 0: 1, null);
                    }
                    mHandler.removeCallbacks(waitDataTimer);
                    return;
                } else if (characteristic.equals(rwChar)) {
                    // procSwitchReadResult returns null until the full result has arrived; each
                    // null sends the follow-up packet and schedules another read 500 ms later.
                    if(jobType == DEV_JOB_TYPE_SWITCHREAD) {
                        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
                        String read_result = mELBtBridge.procSwitchReadResult(mELBtDev2.getDevMac(), data);
                        if(read_result != null) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SWITCHREAD, 1, read_result);
                        } else {
                            byte[] send_data = mELBtBridge.procSwitchReadAfterResult();
                            sendData(send_data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            readDataLater(sendPktTimeout, rwChar);
                        }
                    } else if(jobType == DEV_JOB_TYPE_SWITCHWRITE){
                        ELBtBridge mELBtBridge = ELBtBridge.getInstance();
                        byte[] send_data = mELBtBridge.procSwitchWrite(mELBtDev2.getDevMac(), data);
                        if(send_data != null) {
                            sendData(send_data, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            readDataLater(sendPktTimeout);
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SWITCHWRITE, 1, null);
                        }
                    } else if(jobType == DEV_JOB_TYPE_GETCAMUUID) {
                        debug.e("LedoBleSDK", "jobType == DEV_JOB_TYPE_GETCAMUUID");
                        // procSetSSID result: a negative value is an error, reported as failure
                        // with code 2. 1 means complete, and getSetSSIDUUID then holds a
                        // space-separated string whose first word is reported. Anything else means
                        // the exchange goes on.
                        int ret = ELBtBridge.getInstance().procSetSSID(data);
                        debug.e("LedoBleSDK", "read DEV_JOB_TYPE_SETSSID" + ret + "  ");
                        if (ret >= 0) {
                            if (ret == 1) {

                                String p = ELBtBridge.getInstance().getSetSSIDUUID();
                                debug.e("LedoBleSDK", "get ok uuid :" + p);
                                String[] pp;
                                pp = p.split(" ");
                                debug.e("LedoBleSDK", "get ok uuid2 :" + pp[0]+"  rst:"+pp[1]);

                                jobType = DEV_JOB_TYPE_OTHER;
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GETCAMUUID, 1, pp[0]);
                            } else {
                                // A reply above 1 sends the next packet, but only while
                                // camSetSSID_Read is 0. Otherwise the counter grows, and the
                                // device is read again after 500 ms.
                                if (ret > 1 && camSetSSID_Read == 0) {
                                    byte[] tosend = ELBtBridge.getInstance().getSetSSIDPck();
                                    sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                } else {
                                    camSetSSID_Read++;
                                }
                                readDataLater(500);
                            }
                        } else {
                            jobType = DEV_JOB_TYPE_OTHER;
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GETCAMUUID, 0, String.valueOf(2));
                        }
                    } else if (jobType == DEV_JOB_TYPE_SETSSID) {
                        debug.e("LedoBleSDK", "jobType == DEV_JOB_TYPE_SETSSID");
                        int ret = ELBtBridge.getInstance().procSetSSID(data);
                        debug.e("LedoBleSDK", "read DEV_JOB_TYPE_SETSSID" + ret + "  ");
                        if (ret >= 0) {
                            if (ret == 1) {

                                String p = ELBtBridge.getInstance().getSetSSIDUUID();
                                debug.e("LedoBleSDK", "get ok uuid :" + p);
                                String[] pp;
                                pp = p.split(" ");
                                debug.e("LedoBleSDK", "get ok uuid2 :" + pp[0]+"  rst:"+pp[1]);
                                // The second word is the camera's status. "1" reports success and
                                // "2" reports failure, both with the first word. Any other value
                                // counts a wait and polls again.
                                if(pp[1].equals("1"))
                                {
                                    jobType = DEV_JOB_TYPE_OTHER;
                                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSSID, 1, pp[0]);
                                }
                                else if(pp[1].equals("2")) {
                                    jobType = DEV_JOB_TYPE_OTHER;
                                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSSID, 0, pp[0]);
                                }
                                else
                                {
                                    camSetSSID_WaitConnect++;
                                    readDataLater(500);
                                }
                            }
                            else {
                                if (ret > 1 && camSetSSID_Read == 0) {
                                    byte[] tosend = ELBtBridge.getInstance().getSetSSIDPck();
                                    sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                } else {
                                    camSetSSID_Read++;
                                }
                                readDataLater(500);
                            }
                        } else {
                            // Worked limits: with camSetSSID_WaitConnect at 5, a negative reply
                            // polls again and the counter becomes 6. At 120 the last first word is
                            // reported as failure. At 0, no wait has started, and -2 is reported
                            // as code 2 while other negatives are reported as code 1.
                            if(camSetSSID_WaitConnect > 0 && camSetSSID_WaitConnect < CAMSETSSID_READ_MAX) {
                                debug.e("LedoBleSDK", "-----------------camSetSSID read again  " + camSetSSID_WaitConnect);
                                camSetSSID_WaitConnect++;
                                readDataLater(500);
                            } else if(camSetSSID_WaitConnect > 0) {

                                String p = ELBtBridge.getInstance().getSetSSIDUUID();
                                debug.e("LedoBleSDK", "get ok uuid :" + p);
                                String[] pp;
                                pp = p.split(" ");
                                jobType = DEV_JOB_TYPE_OTHER;
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSSID, 0, pp[0]);
                            } else {
                                jobType = DEV_JOB_TYPE_OTHER;
                                if(ret == -2) {
                                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSSID, 0, String.valueOf(2));
                                } else {
                                    mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSSID, 0, String.valueOf(1));
                                }
                            }
                        }
                    }
                } else if (jobType == DEV_JOB_TYPE_RFRESET && characteristic.equals(slCmdChar)) {
                    // The job is cleared before parsing. A positive rfResetResult is success; any
                    // other value is reported as failure with that value as text.
                    ELBtBridge mELBtBridge = ELBtBridge.getInstance();
                    jobType = DEV_JOB_TYPE_OTHER;
                    int ret = mELBtBridge.rfResetResult(data);
                    if (ret > 0) {
                        mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_RFRESET, 1, null);
                    } else {
                        mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_RFRESET, 0, String.valueOf(ret));
                    }
                } else {
                    debug.e("LedoBleSDK", characteristic.getUuid().toString());
                    debug.e("LedoBleSDK", "**********onCharacteristicRead unhandel@@@@@@");
                }
            }
        }

        @Override
        @SuppressLint("InlinedApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            debug.e("LedoBleSDK", "**********onCharacteristicChanged:");
            // Only notifyChar notifications are parsed. getOnlineState is tried first, and a
            // non-null result is broadcast as an online state while the job branches are skipped
            // for that notification.
            if(characteristic.equals(notifyChar)) {
                byte[] data = characteristic.getValue();

                if(data != null) {
                    ELBtTools.printByte("LedoBleSDK", data);
                    String rtnDataMac = gatt.getDevice().getAddress();
                    debug.e("LedoBleSDK", "onCharacteristicChanged rtnDataMac===========" + rtnDataMac);
                    String j = ELBtBridge.getInstance().getOnlineState(rtnDataMac, data);
                    if(j != null) {
                        mLedoSdk.ledoCb.detectCallback(j);
                        mLedoSdk.broadcastOnlinetState(j);
                    } else if(jobType == DEV_JOB_TYPE_GETDEV) {
                        byte[] rtndata = ELBtBridge.getInstance().setRtnDevListParseData(rtnDataMac, data, data.length);
                        if(rtndata != null) {
                            String recJson = new String(rtndata);
                            mLedoSdk.broadcastLightState(recJson);
                            getDevsJson = ELBtJsonTool.jsonAddItem(getDevsJson, recJson);
                        }
                        // Each device-list notification pushes the end 400 ms out, so the list is
                        // reported 400 ms after the last item arrives.
                        mHandler.removeCallbacks(waitDataTimer);
                        mHandler.postDelayed(waitDataTimer, 400);
                    } else if(jobType == DEV_JOB_TYPE_SETGROUP){
                        byte [] rtndata = ELBtBridge.getInstance().setRtnDevListParseData(rtnDataMac, data, data.length);
                        if(rtndata != null) {
                            String recJson = new String(rtndata);
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SET_GROUP, 1, recJson);
                        }
                        else
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SET_GROUP, 1, null);
                        // Whether or not the reply parses, the group change is reported as success
                        // and the timeout is removed.
                        mHandler.removeCallbacks(waitDataTimer);
                    } else if(jobType == DEV_JOB_TYPE_GETGROUPS) {
                        byte[] rtndata = ELBtBridge.getInstance().setRtnDevListParseData(rtnDataMac, data, data.length);
                        if(rtndata != null) {
                            String recJson = new String(rtndata);
                            mLedoSdk.broadcastGrpList(recJson);
                            getGroupsJson = ELBtJsonTool.jsonAddItem(getGroupsJson, recJson);
                        }
                    } else if(jobType == DEV_JOB_TYPE_GETTIMER && timerSendDone == 1) {
                        // The reply spans notifications: the first is stored, and each later one
                        // is combined with that first piece. An end marker in the later one
                        // reports success with no data. Otherwise a non-null combined config is
                        // reported. With neither, the job keeps waiting with the first piece
                        // unchanged.
                        if(timerData == null){
                            timerData =  Arrays.copyOf(data, data.length);
                        } else {
                            String config = ELBtBridge.getInstance().combineAlarmData(rtnDataMac, timerData, data);
                            boolean isEnd = ELBtBridge.getInstance().getAlarmDataIsEnd(rtnDataMac, data);
                            if(isEnd) {
                                mHandler.removeCallbacks(waitDataTimer);
                                jobType = DEV_JOB_TYPE_OTHER;
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_READTIMER, 1, null);
                            } else if(config != null) {
                                mHandler.removeCallbacks(waitDataTimer);
                                jobType = DEV_JOB_TYPE_OTHER;
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_READTIMER, 1, config);
                            }
                        }
                    } else if(jobType == DEV_JOB_TYPE_SETTIMER && timerSendDone == 1) {
                        // The first notification after the last packet decides the result:
                        // LastCmdRst at or above 0 is success with the value as text, and a
                        // negative value is failure.
                        mHandler.removeCallbacks(waitDataTimer);
                        int ret = ELBtBridge.getInstance().LastCmdRst(rtnDataMac, data, DEV_SETTIMER_FUN);
                        jobType = DEV_JOB_TYPE_OTHER;
                        if(ret >= 0) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETTIMER, 1, String.valueOf(ret));
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETTIMER, 0, String.valueOf(ret));
                        }
                    } else if(jobType == DEV_JOB_TYPE_DELTIMER && timerSendDone == 1) {
                        mHandler.removeCallbacks(waitDataTimer);
                        int ret = ELBtBridge.getInstance().LastCmdRst(rtnDataMac, data,DEV_DELTIMER_FUN);
                        jobType = DEV_JOB_TYPE_OTHER;
                        if(ret >= 0) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_DELTIMER, 1, String.valueOf(ret));
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_DELTIMER, 0, String.valueOf(ret));
                        }
                    } else if(jobType == DEV_JOB_TYPE_SETSUN && timerSendDone == 1) {
                        mHandler.removeCallbacks(waitDataTimer);
                        int ret = ELBtBridge.getInstance().LastCmdRst(rtnDataMac, data,DEV_SETSUN_FUN);
                        jobType = DEV_JOB_TYPE_OTHER;
                        if(ret >= 0) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSUN, 1, null);
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SETSUN, 0, null);
                        }
                    } else if(jobType == DEV_JOB_TYPE_SSWRT) {
                        // Any notification ends the write. Both the pack timer and the timeout are
                        // removed, so packs not yet sent are dropped.
                        mHandler.removeCallbacks(waitDataTimer);
                        mHandler.removeCallbacks(ssWriteTimer);
                        int ret = ELBtBridge.getInstance().SSWrtieRsp(rtnDataMac, data);
                        if(ret >= 0) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSWRT, 1, null);
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSWRT, 0, null);
                        }
                    } else if(jobType == DEV_JOB_TYPE_SSDEL) {
                        mHandler.removeCallbacks(waitDataTimer);
                        int ret = ELBtBridge.getInstance().SSWrtieRsp(rtnDataMac, data);
                        if(ret >= 0) {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSDEL, 1, null);
                        } else {
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSDEL, 0, null);
                        }
                    } else if(jobType == DEV_JOB_TYPE_SSRD) {
                        // Example results: 0x0006 (HAS_RETURN plus OP_FINISH) appends the result,
                        // closes the list and reports success. 0x0003 sends the next pack,
                        // appends, and arms ssRdTimer again. 0x0101 is an error with
                        // CONTINUE_TO_SEND, which arms ssRdTimer. 0x0100 on its own reports
                        // failure.
                        mHandler.removeCallbacks(ssRdTimer);
                        String ssRet;
                        int ret = ELBtBridge.getInstance().SSReadProc(rtnDataMac, data);
                        if((ret & ST_SS_ERROR) != 0) {
                            debug.e("LedoBleSDK", "ST_SS_ERROR");
                            if((ret & ST_SS_CONTINUE_TO_SEND) != 0) {
                                mHandler.postDelayed(ssRdTimer, SS_READ_RETRY_INERVAL);
                            } else {
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSRD, 0, null);
                            }
                        } else {
                            if((ret & ST_SS_CONTINUE_TO_SEND) != 0){
                                byte[] tosend = ELBtBridge.getInstance().SSGetReadSendPack();
                                sendData(tosend, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                debug.e("LedoBleSDK", "ST_SS_CONTINUE_TO_SEND");
                            }
                            if((ret & ST_SS_HAS_RETURN) != 0){
                                debug.e("LedoBleSDK", "ST_SS_HAS_RETURN");
                                ssRet = ELBtBridge.getInstance().SSGetReadJason();
                                ssRdJason = ELBtJsonTool.jsonAddItem(ssRdJason, ssRet);
                                debug.e("LedoBleSDK", ssRet);
                            }
                            // Zero means no flag is set: there is nothing to send or return yet.
                            // OP_FINISH is also unset, so the resend timer is armed again below.
                            if(ret == ST_SS_CONTINUE_TO_GET) {
                                debug.e("LedoBleSDK", "ST_SS_CONTINUE_TO_GET");
                            }
                            if((ret & ST_SS_OP_FINISH) != 0){
                                debug.e("LedoBleSDK", "ST_SS_OP_FINISH");
                                ssRdJason = ELBtJsonTool.jsonAddEnd(ssRdJason);
                                mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_SSRD, 1, ssRdJason);
                            } else {
                                mHandler.postDelayed(ssRdTimer, SS_READ_RETRY_INERVAL);
                            }
                        }
                    } else if(jobType == DEV_JOB_TYPE_ELECONSUMPTION) {
                        // Results other than 0 and 1 are ignored, and the timeout keeps running
                        // from its last arming.
                        int ret = ELBtBridge.getInstance().electricityConsumptionAnalyze(rtnDataMac, data);
                        debug.e("LedoBleSDK", "DEV_JOB_TYPE_ELECONSUMPTION  ret = " + ret);
                        if(ret == 0) {
                            mHandler.removeCallbacks(waitDataTimer);
                            mHandler.postDelayed(waitDataTimer,1000);
                        } else if(ret == 1) {
                            String config = ELBtBridge.getInstance().electricityConsumptionGet();
                            mHandler.removeCallbacks(waitDataTimer);
                            jobType = DEV_JOB_TYPE_OTHER;
                            mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_ELECONSUPTION, 1, config);
                        }
                    }else if (jobType == DEV_JOB_TYPE_GETDEBUGINFO) {
                        // Any notification under this job is taken as half of the reply. The pair
                        // is combined only when the second one arrives, and debugData is then
                        // cleared for the next request.
                        if(debugData == null){
                            debug.e("LedoBleSDK", "hello world1!");
                            debugData =  Arrays.copyOf(data, data.length);
                        } else {
                            debug.e("LedoBleSDK", "hello world2!");
                            String config = ELBtBridge.getInstance().retDebugInfo(rtnDataMac, debugData, data, debugData.length, data.length);
                            debugData = null;
                            debug.e("LedoBleSDK", "ret debug info success!");
                            mHandler.removeCallbacks(waitDataTimer);
                            jobType = DEV_JOB_TYPE_OTHER;
                                 mLedoSdk.devDefaultCallBack(mELBtDev2, LedoBleSDK.FUN_CB_GETDEBUGINFO, 1, config);
                        }
                    }
                }
            } else {
                debug.e("LedoBleSDK", "program come in onCharacteristicChanged,but no equals notifyChar");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status){
            // Only upgrade writes are tracked. GATT_SUCCESS sets upgradeState to 0 so the next
            // consumer tick may write; any other status sets -1, which ends the transfer on that
            // tick.
            if(characteristic.equals(upgradeChar)) {
                synchronized(upgradeQueue) {
                    if(status!=BluetoothGatt.GATT_SUCCESS){
                        upgradeState=-1;
                        debug.e("LedoBleSDK", "upgrade onCharacteristicWrite "+status);
                    }
                    else
                        upgradeState=0;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,int status){
            // Logs only; descriptor write results change no state.
            debug.e("LedoBleSDK", "onDescriptorWrite"+status);
        }

    };

}
