/*
 * Lets an app control Bluetooth lighting devices, either directly over a BLE connection held in
 * mainDev or through a LAN bridge client held in m_Net2BtClient. Most public requests first take
 * the static sdkLock busy flag, send the request over whichever link is present, and report the
 * outcome later through the LedoBleSDKInterface callbacks. Most of those asynchronous results come
 * back through devDefaultCallBack, which clears the flag. Add, upgrade and radio-reset requests
 * aimed at a device other than the connected one open a short-lived second connection in tmpDev,
 * which runs its own connect-then-login sequence. Light, switch and curtain commands are built as
 * byte packets by ELBtBridge and sent without the lock. init or setKey must run before connecting,
 * logging in, scanning for bridges or starting the bridge server, because they supply the key used
 * for those steps.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Works as a process-wide singleton: the constructor stores itself in ledoSdk, and most connection
 * state is static, so every caller shares one link, one busy flag and one callback sink.
 */
public class LedoBleSDK {
	protected static final String TAG = "LedoBleSDK";
	/**
	 * Repeat count passed to dmaSendData by the command setters, together with SEND_TIMEOUT;
	 * sendPck forwards the same pair as its times and interval arguments.
	 */
	private static final int SEND_TIMES = 3;
	private static final int SEND_TIMEOUT = 200;
	private Context mContext;
	protected LedoBleSDKInterface ledoCb;

	/**
	 * Request type values that onNet2BtServerRequest accepts from the bridge server.
	 */
	public static final int ST_LAN2BT_ONLINESTATE = 0x1;
	public static final int ST_LAN2BT_LIGHTSTATE = 0x03;
	public static final int ST_LAN2BT_GRPLIST = 0x02;

	public static final int INIT_NOT_SUPPORT = 0x00;
	public static final int INIT_FINISH = 0x01;
	public static final int INIT_BLE_ON = 0x02;
	public static final int INIT_BLE_NOT_READY = 0x03;

	public static final int SCAN_TIMEOUT = 0x00;
	public static final int SCAN_RESULT = 0x01;
	public static final int SCAN_FINISH = 0x02;

	public static final int STATE_CONNECT_ERROR = 0x00;
	public static final int STATE_BT_ERROR = 15;
	public static final int STATE_GATT_CONNECTED = 0x01;
	public static final int STATE_CONNECT_FINISH = 0x02;
	public static final int STATE_GATT_DISCONNECT = 0x03;
	/**
	 * Login results come only from device callbacks; connect and the add flow turn them into
	 * EL_RESULT_* codes before they reach the app, so STATE_LOGIN_FAIL becomes EL_RESULT_LIMITED.
	 */
	protected static final int STATE_LOGIN_SUCCESS = 0x04;
	protected static final int STATE_LOGIN_FAIL = 0x05;
	public static final int STATE_DISCOVERED_ERROR = 0x06;

	public static final int UPGRADE_ERROR = 0x00;
	public static final int UPGRADE_SUCCESS = 0x02;
	public static final int UPGRADE_DATA = 0x01;

	/**
	 * Outcome codes passed to app callbacks; the early rejections in this class always use
	 * EL_RESULT_FAIL.
	 */
	public static final int EL_RESULT_FAIL = 0;
	public static final int EL_RESULT_SUCCESS = 1;
	public static final int EL_RESULT_LIMITED = 2;

	/**
	 * SCAN_BT_ONLY runs only the BLE scan, SCAN_WIFI_ONLY only the LAN bridge scan, and SCAN_BOTH
	 * runs both and merges their lists.
	 */
	public static final int SCAN_BT_ONLY = 0;
	public static final int SCAN_WIFI_ONLY = 1;
	public static final int SCAN_BOTH = 2;

	/**
	 * Kind tags passed as the first argument of ssWrtIdxCallback, so the app can tell which node
	 * builder produced the returned index.
	 */
	protected static final int SS_CB_EVENT_IDX		= 1;
	protected static final int SS_CB_CONDITION_IDX	= 2;
	protected static final int SS_CB_OPERATION_IDX	= 3;

	/**
	 * Operation codes received by devDefaultCallBack, which maps each one to the app callback that
	 * gets the result; FUN_CB_SSWRT and FUN_CB_SSDEL share one callback.
	 */
	protected static final int FUN_CB_ADD			= 0;
	protected static final int FUN_CB_LOGIN			= 1;
	protected static final int FUN_CB_SET_GROUP		= 2;
	protected static final int FUN_CB_GET_GROUP		= 3;
	protected static final int FUN_CB_GET_DEV		= 4;
	protected static final int FUN_CB_UPGRADE		= 5;
	protected static final int FUN_CB_SWITCHREAD	= 6;
	protected static final int FUN_CB_SWITCHWRITE	= 7;
	protected static final int FUN_CB_READTIMER		= 8;
	protected static final int FUN_CB_SETTIMER		= 9;
	protected static final int FUN_CB_DELTIMER		= 10;
	protected static final int FUN_CB_SETSUN		= 11;
	protected static final int FUN_CB_RFRESET		= 12;
	protected static final int FUN_CB_SSWRT			= 13;
	protected static final int FUN_CB_SSRD			= 14;
	protected static final int FUN_CB_SSDEL			= 15;
	protected static final int FUN_CB_SETSSID		= 16;
	protected static final int FUN_CB_GETCAMUUID	= 17;
	protected static final int FUN_CB_ELECONSUPTION	= 18;
	protected static final int FUN_CB_GETDEBUGINFO		= 19;

	/**
	 * Login name sent with every BLE login and add request.
	 */
	private static final String skName = "Smart Light";
	private static final String skLtk = null;
	/**
	 * Set by init and setKey. It is used as the login password, as the key given to addDev, and as
	 * the identifier handed to the bridge server and the bridge scan, so it must be set before any
	 * of those calls.
	 */
	private static String skPw = null;
	private static int netID = 0;
	/**
	 * Password for the first login to a device that is being added or upgraded; when that login
	 * fails, both flows retry once with skPw.
	 */
	private static final String DEFAULT_PW = "123";
	/**
	 * Address requested for the device being added; 0 means the address reported by the scanned
	 * device is used once login succeeds.
	 */
	private static int tmpDevAddr = 0;
	/**
	 * Connection opened by connect and kept until disconnect or a lost link; when it is set, every
	 * command method takes the BLE path.
	 */
	protected static ELBtDev mainDev = null;
	/**
	 * Short-lived connection used by add, upgrade and rfReset on a device other than mainDev;
	 * devDefaultCallBack closes and clears it when that device reports.
	 */
	private static ELBtDev tmpDev = null;
	private static ELBtDev switchDev = null;
	private static LedoBleSDK ledoSdk = null;
	private SocketServer ss;

	/**
	 * One busy flag shared by all requests. setSdkLock(true) fails while it is set, and whichever
	 * callback ends the operation clears it.
	 */
	private static boolean sdkLock = false;
	/**
	 * True while a tmpDev session is running, so a GATT disconnect in that window is reported as a
	 * failure; once the operation finishes or fails it is cleared, and later disconnects are
	 * ignored.
	 */
	private static boolean needConnect = false;
	/**
	 * Upgrade retry guards: upNeedLogin marks that the first login used DEFAULT_PW, and
	 * upCanLoginAgain allows one retry with skPw; each upgradeFirmware attempt sets it back to
	 * true.
	 */
	private static boolean upNeedLogin = false;
	private static boolean upCanLoginAgain = true;
	/**
	 * Same pair of retry guards for the add flow, reset by each addDev attempt.
	 */
	private static boolean addNeedLogin = false;
	private static boolean addCanLoginAgain = true;
	/**
	 * Upper-cased MAC of the BLE target, or Net2BtArg.FAKE_MAC for a LAN connection; the protected
	 * effect senders build their packets for this value.
	 */
	protected static String connectMac = null;

	/**
	 * Non-null whenever a LAN bridge connection exists; isNetMode checks only this field, so net
	 * mode holds even if mainDev is also set.
	 */
	private static Net2BtClient m_Net2BtClient = null;
	/**
	 * Binder to the local bridge server, filled in asynchronously by onServiceConnected; the push
	 * and broadcast methods do nothing until it is set.
	 */
	private Net2BtServer.Net2BtServerBinder m_Net2BtServBinder = null;
	private ServiceConnection m_Net2BtServerCon = null;

	/**
	 * Starts the three background services and publishes itself through ledoSdk; only getInstance
	 * calls it, and only while ledoSdk is null.
	 */
	private LedoBleSDK(Context context, LedoBleSDKInterface cb){
		mContext = context;
		ledoCb = cb;
		debug.e(TAG,"LedoBleSDK create start");
		Intent in = new Intent(mContext,ELBtService.class);
		mContext.startService(in);

		Intent intent = new Intent(mContext, MusicService.class);
		mContext.startService(intent);

		Intent intent2 = new Intent(mContext, RecordService.class);
		mContext.startService(intent2);
		ledoSdk = this;
		debug.e(TAG,"LedoBleSDK create end");
	}
	
    /**
     * Starts and binds the local bridge server once; while m_Net2BtServerCon is non-null, later
     * calls return true without doing anything. It returns false only when no local IP is
     * available, and then nothing is started. A failed bindService is only logged and the
     * connection object stays set, so later calls still return early.
     */
    public boolean startNet2BtServer(){
	    boolean ret = true;
	    if (m_Net2BtServerCon == null){
		    debug.e(TAG,"startNet2BtServer====>>>>>>========");
		    Intent intent = new Intent();
		    // skPw goes into the intent under MESH_ID_NAME, so it holds whatever init or setKey
		    // last stored.
		    intent.putExtra(Net2BtArg.MESH_ID_NAME,skPw);

		    //Get LocalIp
		    String ip = ELBtTools.getlocalip(mContext);
		    if (ip==null){
			    debug.e(TAG,"get ip error");
			    ret =  false;
		    }
		    else{
			    m_Net2BtServerCon= new ServiceConnection() {
				    @Override
				    public void onServiceDisconnected(ComponentName name) {
					    debug.e(TAG,"onServiceDisconnected");
					    m_Net2BtServBinder = null;
				    }

				    @Override
				    public void onServiceConnected(ComponentName name, IBinder service) {
					    debug.e(TAG,"onServiceConnected");
					    m_Net2BtServBinder =(Net2BtServer.Net2BtServerBinder)service;
				    }
			    };
			    debug.e(TAG,"ip"+ip);
			    intent.putExtra(Net2BtArg.LOCAL_IP_NAME, ip);
			    intent.setClass(mContext, Net2BtServer.class);
			    mContext.startService(intent);
			    // bindService follows startService, so the server keeps running until it is both
			    // unbound and stopped, which is what stopNet2BtServer does.
			    if (!mContext.bindService(intent, m_Net2BtServerCon, Context.BIND_AUTO_CREATE)) {
				    debug.e(TAG,"startNet2BtServer bind error");
			    }
		    }
	    }
	    return ret;
    }

    /**
     * Unbinds and stops the bridge server if this class started it. The binder is cleared here
     * because an explicit unbindService does not call onServiceDisconnected.
     */
    public void stopNet2BtServer(){
	    if (m_Net2BtServerCon != null){
		    Intent intent = new Intent();
		    intent.setClass(mContext, Net2BtServer.class);
		    mContext.unbindService(m_Net2BtServerCon);
		    debug.e(TAG,"stopNet2BtServer========");
		    m_Net2BtServerCon = null;
		    m_Net2BtServBinder = null;
		    mContext.stopService(intent);
	    }
    }

    /**
     * Each push method hands its arguments to the server binder and returns the binder's result,
     * or false while the server is not bound yet.
     */
    public boolean sendJasonToClient(int client_id,int req_type,String js){
	    boolean ret = false;
	    if (m_Net2BtServBinder!=null){
		   ret = m_Net2BtServBinder.pushJasonToClient(client_id,req_type,js);
	    }
	    return ret;
    }

    public boolean pusOnlineStateToNetClient(int client_id,String js){
	    boolean ret = false;
	    if (m_Net2BtServBinder!=null){
		    ret = m_Net2BtServBinder.pushOnlineSateToClient(client_id,js);
	    }
	    return ret;
    }

    public boolean pushLightStateToNetClient(int client_id,String js){
	    boolean ret = false;
	    if (m_Net2BtServBinder!=null){
		    ret = m_Net2BtServBinder.pushLightStateToClient(client_id,js);
	    }
	    return ret;
    }

    public boolean pushGrpListToClient(int client_id,String js){
	    boolean ret = false;
	    if (m_Net2BtServBinder!=null){
		    ret = m_Net2BtServBinder.pushGrpList(client_id,js);
	    }
	    return ret;
    }

    /**
     * The broadcast methods return nothing and are skipped without notice while the binder is
     * null.
     */
    public void broadcastOnlinetState(String js){
	    if (m_Net2BtServBinder != null){
		    m_Net2BtServBinder.broadcastOnlineState(js);
	    }

    }

	public void broadcastLightState(String js){
		if (m_Net2BtServBinder != null){
			m_Net2BtServBinder.broadcastLightState(js);
		}

	}

	public void broadcastGrpList(String js){
		if (m_Net2BtServBinder != null){
			m_Net2BtServBinder.broadcastGrpList(js);
		}

	}

	/**
	 * Returns the existing instance when there is one and ignores the context and callback passed
	 * in, so the callback from the first call stays in effect.
	 */
	public static LedoBleSDK getInstance(Context context, LedoBleSDKInterface cb){
		if(ledoSdk == null)
			new LedoBleSDK(context, cb);
		return ledoSdk;
	}

	/**
	 * Returns null until the two-argument getInstance has run.
	 */
	public static LedoBleSDK getInstance(){
		if(ledoSdk == null)
			return null;
		return ledoSdk;
	}
	/**
	 * Stores the numeric key in netID and skPw, then returns the value of ELBtService.isBLE
	 * unchanged.
	 */
	public int init(String passwd){
		// throws NumberFormatException on a non-numeric key
		netID = Integer.parseInt(passwd);
		skPw = passwd;
		return ELBtService.getIntance().isBLE();
	}

	/**
	 * Same key update as init but without querying the adapter; parseInt runs first, so a
	 * non-numeric key throws before skPw changes.
	 */
	public void setKey(String key) {
		netID = Integer.parseInt(key);
		skPw = key;
	}

	/**
	 * Closes every open BLE link and the bridge server, then kills the current process, so no code
	 * after this call runs.
	 */
	public void exitSDK() {
		if(mainDev != null){
			mainDev.close();
		}
		if(tmpDev != null){
			tmpDev.close();			
		}
		if(switchDev != null){
			switchDev.close();
		}
		stopNet2BtServer();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Starts a BLE scan, a LAN bridge scan or both, as type selects; timeout is in seconds. The
	 * BLE scanner gets timeout*1000 ms and the LAN scan gets timeout-2 seconds, so timeout 10
	 * gives 10000 ms and 8 s. It returns false only when another request holds the lock. Both
	 * lists are cleared first so that each callback merges only this round's results, and the
	 * first callback from either scanner releases the lock.
	 */
	public boolean scan(int timeout, final int type) {
		debug.e(TAG,"come  in scan====>>>>>>========");
		boolean retval;
		if(setSdkLock(true) == false){
			retval = false;
		}
		else{
			retval = true;
			btDevList = null;
			netDevList = null;
			if(type != SCAN_WIFI_ONLY){
				ELBtService.startScan(timeout * 1000, new ELBtServiceInterface() {
					@Override
					public void scanCallBack(int flag, String list) {
						setSdkLock(false);
						btDevList = list;
						if(type == SCAN_BT_ONLY){
							ledoCb.scanCallBack(flag, "[" + btDevList + "]");
						}
						else{
							if(netDevList != null){
								ledoCb.scanCallBack(flag, "[" + btDevList + "," + netDevList + "]");
							}
							else{
								ledoCb.scanCallBack(flag, "[" + btDevList + "]");
							}
						}
					}
				});
			}
			if(type != SCAN_BT_ONLY){
				scanNet2Bt(timeout - 2, type);
			}
		}
		return retval;
	}

	/**
	 * Same flow as the two-argument scan, with vendor also passed to ELBtService.startScan.
	 */
	public boolean scan(int timeout, final int type, int vendor) {
		debug.e(TAG,"come  in scan====>>>>>>========");
		boolean retval;
		if(setSdkLock(true) == false){
			retval = false;
		}
		else{
			retval = true;
			btDevList = null;
			netDevList = null;
			if(type != SCAN_WIFI_ONLY){
				ELBtService.startScan(timeout * 1000, new ELBtServiceInterface() {
					@Override
					public void scanCallBack(int flag, String list) {
						setSdkLock(false);
						btDevList = list;
						if(type == SCAN_BT_ONLY){
							ledoCb.scanCallBack(flag, "[" + btDevList + "]");
						}
						else{
							if(netDevList != null){
								ledoCb.scanCallBack(flag, "[" + btDevList + "," + netDevList + "]");
							}
							else{
								ledoCb.scanCallBack(flag, "[" + btDevList + "]");
							}
						}
					}
				}, vendor);
			}
			if(type != SCAN_BT_ONLY){
				scanNet2Bt(timeout - 2, type);
			}
		}
		return retval;
	}

	/**
	 * Releases the lock and stops both scanners without checking which ones are running.
	 */
	public void stopScan(){
			setSdkLock(false);
			ELBtService.stopScan();
			Net2BtClient.stopScan();
	}

	/**
	 * Latest list string from each scanner; the callbacks in scan and scanNet2Bt each read the
	 * other scanner's value to build a merged reply.
	 */
	private String btDevList = null;
	private String netDevList = null;

	/**
	 * Searches for LAN bridge servers using skPw and the local IP; timeout is in seconds and is
	 * multiplied by 1000 here.
	 */
	public void scanNet2Bt(int timeout,final int type){
		String ip = ELBtTools.getlocalip(mContext);
		Net2BtClient.scanServer(skPw, ip, new ELBtServiceInterface() {
			@Override
			public void scanCallBack(int flag, String list) {
				setSdkLock(false);
				// In combined mode, SCAN_TIMEOUT and SCAN_FINISH events are dropped, so only other
				// events update netDevList and reach the app; in LAN-only mode every event is
				// passed on.
				if(type == SCAN_WIFI_ONLY || (flag != SCAN_TIMEOUT && flag != SCAN_FINISH)){
					netDevList = list;
					if(type == SCAN_WIFI_ONLY){
						ledoCb.scanCallBack(flag, "[" + netDevList + "]");
					}
					else{
						if(btDevList != null){
							ledoCb.scanCallBack(flag, "[" + btDevList + "," + netDevList + "]");
						}
						else{
							ledoCb.scanCallBack(flag, "[" + netDevList + "]");
						}
					}
				}
			}}, timeout * 1000);
	}

	/**
	 * Opens the single main connection. An address containing a dot is treated as host:port of a
	 * LAN bridge, and anything else as a BLE MAC looked up in ELBtService's scan results, so a
	 * scan must already have found it. It returns false only when busy; other failures arrive as
	 * connectCallBack(STATE_CONNECT_ERROR). The lock stays held until the device's connect or
	 * login callback fires.
	 */
	public boolean connect(String devMac) {		
		debug.e(TAG,"come  in connect====>>>>>>========"+ devMac);
		boolean retval;
		if(setSdkLock(true) == false){
			retval = false;
		}
		else{
			// Reconnecting to the MAC already in use first reports STATE_GATT_DISCONNECT to the
			// app for the current link.
			if(connectMac!=null && connectMac.equals(devMac)){
				if(isConnected())
					ledoCb.connectCallBack(STATE_GATT_DISCONNECT);
			}

	        // Any running bridge server is stopped before the new attempt; the callbacks below
	        // stop it again on link loss and on failed login.
	        stopNet2BtServer();
			retval = true;
			ELBtDevInterface devInterface = new ELBtDevInterface() {				
				@Override
				public void connectCallBack(int result) {
					setSdkLock(false);
					// After a lost link or failed service discovery, both link fields are cleared,
					// so isConnected turns false and later commands take their not-connected
					// branches.
					if(result == STATE_DISCOVERED_ERROR || result == STATE_GATT_DISCONNECT){
						if(mainDev!=null)
			    			stopNet2BtServer();
						m_Net2BtClient = null;
						mainDev = null;
					}
					ledoCb.connectCallBack(result);
				}

				@Override
				public void loginCallback(int result) {
					// Maps device login results to app codes: STATE_LOGIN_FAIL becomes
					// EL_RESULT_LIMITED, STATE_BT_ERROR becomes EL_RESULT_FAIL, and any other
					// value becomes EL_RESULT_SUCCESS; both failures also stop the bridge server.
					if(result == STATE_LOGIN_FAIL){
						ledoCb.loginCallBack(EL_RESULT_LIMITED);
						stopNet2BtServer();
					}
					else if(result == STATE_BT_ERROR){
						ledoCb.loginCallBack(EL_RESULT_FAIL);
						stopNet2BtServer();
					}
					else{
						ledoCb.loginCallBack(EL_RESULT_SUCCESS);
					}
					setSdkLock(false);
				}				
			};
			if(isNetAddr(devMac)){
				debug.e(TAG,"net2bt connect to devMac");
				// The address must have the form host:port: addr[0] is passed as the host and the
				// text after the colon is parsed as an int.
				String[] addr = devMac.split(":");
				// LAN links are recorded under FAKE_MAC, so the packet builders that take a MAC
				// still get a value.
				connectMac = Net2BtArg.FAKE_MAC;
		        m_Net2BtClient = new Net2BtClient(devInterface,this);
		        if (!m_Net2BtClient.connect(addr[0],Integer.parseInt(addr[1]))) {
		            ledoCb.connectCallBack(STATE_CONNECT_ERROR);
		            setSdkLock(false);
		            m_Net2BtClient = null;
		        }
			}
			else {
				// MACs are upper-cased before lookup and storage, so callers may pass either case.
				connectMac = devMac.toUpperCase();
				SkBtDevice mSkBtDevice = ELBtService.findDevice(connectMac);
				if (mSkBtDevice == null) {
					setSdkLock(false);
					ledoCb.connectCallBack(STATE_CONNECT_ERROR);
				} else {
					mainDev = new ELBtDev(mContext, mSkBtDevice, this, devInterface);
					mainDev.connect();
				}
			}
		}
		return retval;
	}
	
	/**
	 * Drops the BLE link if there is one, otherwise the LAN client; the lock and connectMac are
	 * left unchanged.
	 */
	public void disconnect(){		
		debug.e(TAG,"come  in disconnect====>>>>>>========");
		if(mainDev != null){
			mainDev.disconnect();
			mainDev = null;
		}
		else{
			if(m_Net2BtClient!=null){
				m_Net2BtClient.disconnect();
				m_Net2BtClient = null;
			}
		}
	}
	
	/**
	 * Logs in over whichever link exists: BLE sends skName and skPw, and LAN sends skPw only. With
	 * no link, the lock is released and loginCallBack(EL_RESULT_FAIL) fires at once; otherwise the
	 * result arrives through a device callback that releases the lock.
	 */
	public boolean login() {
		boolean retval;	
		if(setSdkLock(true) == false){
			retval = false;
			debug.e(TAG,"login is lock====>>>>>>========");
		}
		else {
			retval = true;
			if(mainDev != null){
				debug.e(TAG,"login =skName======="+"["+skName+"]");
				mainDev.login(skName, skPw);
			}
			else{
				if(m_Net2BtClient!=null){
					m_Net2BtClient.login(skPw);
				}
				else {
					debug.e(TAG, "device not connect!");
					setSdkLock(false);
					ledoCb.loginCallBack(EL_RESULT_FAIL);
				}
			}
		}
		return retval;
	}

	/**
	 * Runs the add operation on devMac with address newDevAddr. In LAN-only mode it fails at once
	 * but returns true, because the failure goes out by callback; it returns false only when busy.
	 * If the target is the connected main device, the add goes through it; otherwise the MAC is
	 * looked up, rescanned for 3 seconds if unknown, and reached through addDevConnect.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public boolean addDev(String devMac, int newDevAddr) {
		debug.e(TAG,"come  in addDev====>>>>>>========"+ sdkLock);		
		boolean retval;
		if(mainDev == null && m_Net2BtClient!=null){
			ledoCb.addCallBack(EL_RESULT_FAIL, 0);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else{
			final String addDevMac = devMac.toUpperCase();
			retval = true;
			tmpDevAddr = newDevAddr;
			if(mainDev != null && mainDev.isMe(addDevMac)){
				mainDev.addDev(skName, skPw, skLtk, tmpDevAddr);
			}
			else{				
				SkBtDevice mSkBtDevice = ELBtService.findDevice(addDevMac);
				if(mSkBtDevice == null){
					// This rescan callback acts only on SCAN_FINISH; a null list, or a MAC that is
					// still unknown, ends the add with EL_RESULT_FAIL and code 0.
					ELBtService.startScan(3 * 1000, new ELBtServiceInterface() {	
						@Override
						public void scanCallBack(int flag, String list) {
							if(flag == SCAN_FINISH){
								if(list != null){
									SkBtDevice mSkBtDevice = ELBtService.findDevice(addDevMac);
									if(mSkBtDevice == null){
										ledoCb.addCallBack(EL_RESULT_FAIL, 0);
										needConnect = false;
										setSdkLock(false);
									}else{
										// Resetting the guard gives each add attempt one retry
										// login with skPw.
										addCanLoginAgain = true;
										addDevConnect(mSkBtDevice, skName, DEFAULT_PW);
									}
								}
								else{
									ledoCb.addCallBack(EL_RESULT_FAIL, 0);
									needConnect = false;
									setSdkLock(false);
								}
							}
						}});
				}
				else{
					addCanLoginAgain = true;
					addDevConnect(mSkBtDevice, skName, DEFAULT_PW);
				}
			}
		}		
		return retval;
	}

	/**
	 * Group changes work over BLE only; LAN-only mode fails at once with a true return. op is
	 * passed to mainDev.setGroup before setGroupID.
	 */
	public boolean setGroup(int devAddr, int setGroupID, int op) {
		debug.e(TAG,"come  in setDevGroup====>>>>>>========"+ sdkLock);		
		boolean retval;	
		if(mainDev == null && m_Net2BtClient!=null){
			ledoCb.setGroupCallBack(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(mainDev != null){
				mainDev.setGroup(devAddr, op, setGroupID);
			}
			else{
				setSdkLock(false);
				ledoCb.setGroupCallBack(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}

	/**
	 * Converts the group strings to ints for mainDev.setGroupList; if any entry is not a number,
	 * the whole array becomes null, so {"1","x"} gives null while {"1","2"} gives [1,2].
	 */
	public boolean setGroupList(int devAddr,String[] grp_list){
		debug.e(TAG,"come  in setDevGroup====>>>>>>========"+ sdkLock);
		boolean retval;
		if(mainDev == null && m_Net2BtClient!=null){//net mode
			ledoCb.setGroupCallBack(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(mainDev != null){
				int[] grp_int_list = new int[grp_list.length];
				try{
					for (int i=0;i < grp_list.length;i++){
						grp_int_list[i] = Integer.parseInt(grp_list[i]);
					}
				} catch (NumberFormatException e) {
					grp_int_list = null;
				}
				mainDev.setGroupList(devAddr,grp_int_list);
			}
			else{
				setSdkLock(false);
				ledoCb.setGroupCallBack(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}

	/**
	 * Unlike most queries, this one also works in LAN mode, where WhichToQuery goes to the
	 * client's getLightState; with no link it fails at once and releases the lock.
	 */
	public boolean getDevInfo(int WhichToQuery){
		boolean retval = false;
		debug.e(TAG,"come  in getDevList====>>>>>>========"+ sdkLock);		
		if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(mainDev != null){
				mainDev.getDevList(WhichToQuery);
			}
			else
			{
				if(m_Net2BtClient!=null){
					m_Net2BtClient.getLightState(WhichToQuery);
				}
				else{
					setSdkLock(false);
					ledoCb.getDevInfoCallBack(EL_RESULT_FAIL, null);
				}
			}
		}		
		return retval;
	}

	/**
	 * Sends a colour and brightness state to one device without taking the lock or waiting for a
	 * reply. BLE comes first: with mainDev set the packet goes through dmaSendData, otherwise
	 * through the LAN client. isdefault 0 builds a live-state packet with setState2, and any other
	 * value builds a default-state packet.
	 */
	public void setDevState(int target,int r,int g,int b,int bright,int isdefault){
		debug.e(TAG,"setDevState isDefault========"+isdefault);
		debug.e(TAG,"setDevState devAddr========"+target);
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setDevState == no dev can send");
			return;
		}
		byte[] senddata;
		// A single-device command still carries a group field; it is fixed at 0xFFFF with target
		// as the address, whereas setGroupState passes the group and address 0x00.
		int tmpGid = 0xFFFF;

		if (isdefault == 0x00){
			senddata= ELBtBridge.getInstance().setState2(dev_mac,tmpGid,target,bright,r,g,b);
		}
		else{
			senddata= ELBtBridge.getInstance().setDefaultState(dev_mac,tmpGid,target,bright,r,g,b);
		}

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				// Single-device packets pass true as the second sendNetPack argument; the group
				// packets in this class pass false.
				m_Net2BtClient.sendNetPack(senddata, true, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);
			}
		}
	}

	/**
	 * Group version of setDevState: the packet carries tagetGid with address 0x00 and is routed
	 * the same BLE-first way.
	 */
	public void setGroupState(int tagetGid,int r,int g,int b,int bright,int isdefault){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		int tmpGid = tagetGid;
		if (isdefault == 0x00){
			senddata= ELBtBridge.getInstance().setState2(dev_mac,tmpGid,0x00,bright,r,g,b);
		}
		else{
			senddata= ELBtBridge.getInstance().setDefaultState(dev_mac,tmpGid,0x00,bright,r,g,b);
		}

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Builds the packet from the colour, stay_time and fade_time and routes it like the other
	 * setters, with no lock and no callback.
	 */
	public void setDynamicState(int tagetGid,int r,int g,int b,int bright,int stay_time,int fade_time){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setDynamicState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setDynamicState(dev_mac,tagetGid,r,g,b,bright,stay_time,fade_time);
		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}
	/**
	 * Same routing as setDynamicState, with relay_sec passed to the packet builder.
	 */
	public void setRelayState(int tagetGid,int r,int g,int b,int bright,int relay_sec){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setRelayState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setRelayState(dev_mac,tagetGid,r,g,b,bright,relay_sec);
		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Filtered version of setGroupState: endSet goes to the WithFilter builders, and isdefault
	 * still chooses between live and default state.
	 */
	public void setGroupState(int tagetGid,int r,int g,int b,int bright,int isdefault,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		if (isdefault == 0x00){
			senddata= ELBtBridge.getInstance().setStateWithFilter(dev_mac,tagetGid,0x00,bright,r,g,b,endSet);
		}
		else{
			senddata= ELBtBridge.getInstance().setDefaultStateWithFilter(dev_mac,tagetGid,0x00,bright,r,g,b,endSet);
		}

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Packs four switch settings into one value placed in the red slot of a filtered group packet;
	 * brightness, green and blue are 0.
	 */
	public void setGroupWallPS(int tagetGid,int sw_1,int sw_2,int sw_3,int sw_4,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		int bright = 0x00;

		// For each switch n from 1 to 4, value 1 sets both its high-nibble bit and its low-nibble
		// bit, value 0 sets only the high-nibble bit, and any other value sets neither. For
		// example, sw_1=1, sw_2=0, sw_3=2, sw_4=1 gives 0x11|0x20|0x88 = 0xB9.
		if (sw_1 == 0x01){
			bright |= (0x10|0x01);
		}
		else if( sw_1 == 0x00){
			bright |= (0x10);
		}
		if (sw_2 == 0x01){
			bright |= (0x20|0x02);
		}
		else if( sw_2 == 0x00){
			bright |= (0x20);
		}
		if (sw_3 == 0x01){
			bright |= (0x40|0x04);
		}
		else if( sw_3 == 0x00){
			bright |= (0x40);
		}
		if (sw_4 == 0x01){
			bright |= (0x80|0x08);
		}
		else if( sw_4 == 0x00){
			bright |= (0x80);
		}

		senddata= ELBtBridge.getInstance().setStateWithFilter(dev_mac,tagetGid,0x00,0x00,bright,0x00,0x00,endSet);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Sends max_in and max_out for one curtain through setMaxValueCurtain, with the constant 0x02
	 * as the fourth argument.
	 */
	public void setCurtainMaxValue(int tagetGid,int curtain_id,int curtain_max_in,int curtain_max_out,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		int max_in = curtain_max_in;
		int max_out = curtain_max_out;

		senddata= ELBtBridge.getInstance().setMaxValueCurtain(dev_mac,tagetGid,curtain_id,0x02,max_in,max_out,endSet);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Reuses the filtered state packet: curtain_id sits in the address slot and raisFallStateId in
	 * the green slot, with brightness, red and blue set to 0.
	 */
	public void setCurtainRaiseOrFall(int tagetGid,int curtain_id,int raisFallStateId,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setStateWithFilter(dev_mac,tagetGid,curtain_id,0x00,0x00,
				raisFallStateId,0x00,endSet);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Reuses the filtered state packet with data in the brightness slot, type in red and
	 * btn_pressed_duration in green.
	 */
	public void setCurtainValue(int tagetGid,int curtain_id,int type,int btn_pressed_duration,int data,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setStateWithFilter(dev_mac,tagetGid,curtain_id,data,type,
				btn_pressed_duration,0x00,endSet);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}
	/**
	 * Passes speaker scan and connect results from ELBtService straight to the app callbacks; no
	 * lock is taken.
	 */
	public void doSpeakerPair(Context context){
		ELBtService.getIntance().receiveDevice(context, new ELSpeakerInterface() {
			@Override
			public void scanSpeakerCallBack(int result) {
				ledoCb.scanSpeakerCallBack(result);
			}

			@Override
			public void connectSpeakerCallBack(int result) {
				ledoCb.connectSpeakerCallBack(result);
			}
		});
	}

	/**
	 * Reuses the curtain max-value builder with loudspeaker_id, mode and data, and 0 in its second
	 * value slot. Over BLE, mode 0 with data 0 also calls Bluetooth.close() after sending; the LAN
	 * path only sends.
	 */
	public void setBtLoudspeaker(int tagetGid,int loudspeaker_id,int mode,int data,int endSet){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setMaxValueCurtain(dev_mac,tagetGid,loudspeaker_id,mode,
				data,0x00,endSet);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
			if (mode == 0 && data == 0) {
				Bluetooth.close();
			}
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);
			}
		}
	}
	/**
	 * The udimmer, special-effect and find-me senders that follow differ only in the ELBtBridge
	 * builder they call; all use the same BLE-first routing with SEND_TIMES and SEND_TIMEOUT.
	 */
	public void setUdimmerOnOff(int tagetGid,int udimmer_addr,int onOff){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setUdimmerOnOff(dev_mac,tagetGid,udimmer_addr,onOff);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	public void setUdimmerRollback(int tagetGid,int udimmer_addr){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setUdimmerRollback(dev_mac,tagetGid,udimmer_addr);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	public void setSpecialEffects(int tagetGid,int udimmer_addr,int effectID, int args1, int args2, int args3){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setSpecailEffects == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setSpecialEffects(dev_mac,tagetGid,udimmer_addr,
				effectID, args1, args2, args3);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	public void setFindme(int tagetGid,int udimmer_addr,int how_fast,int how_long){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setSpecailEffects == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setFindme(dev_mac,tagetGid,udimmer_addr,
				how_fast, how_long);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Unlike the other setters, the BLE path sends once with sendData and WRITE_TYPE_NO_RESPONSE
	 * instead of dmaSendData; notSend is passed to the packet builder.
	 */
	public void signalTestSend(int tagetGid,int gw_addr,int notSend){
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"send pack to device for test lost pack == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().sendPack2Device(dev_mac,tagetGid,gw_addr,
				notSend);

		if(mainDev != null){
			mainDev.sendData(senddata, false, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Per-device version of setGroupWallPS: it builds the same switch value and puts it in the red
	 * slot of an unfiltered setState2 packet, with group 0xFFFF and target as the address.
	 */
	public void setWallPS(int target,int sw_1,int sw_2,int sw_3,int sw_4){
		debug.e(TAG,"setDevState devAddr========"+target);
		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setDevState == no dev can send");
			return;
		}
		byte[] senddata;
		int tmpGid = 0xFFFF;
		int bright = 0x00;

		if (sw_1 == 0x01){
			bright |= (0x10|0x01);
		}
		else if( sw_1 == 0x00){
			bright |= (0x10);
		}
		if (sw_2 == 0x01){
			bright |= (0x20|0x02);
		}
		else if( sw_2 == 0x00){
			bright |= (0x20);
		}
		if (sw_3 == 0x01){
			bright |= (0x40|0x04);
		}
		else if( sw_3 == 0x00){
			bright |= (0x40);
		}
		if (sw_4 == 0x01){
			bright |= (0x80|0x08);
		}
		else if( sw_4 == 0x00){
			bright |= (0x80);
		}

		senddata= ELBtBridge.getInstance().setState2(dev_mac,tmpGid,target,0x00,bright,0x00,0x00);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, true, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}

	/**
	 * Reads up to 10 header bytes and lets ELBtBridge extract the version; it returns -1 at end of
	 * stream or on IOException. The read consumes those bytes, so a stream passed to
	 * upgradeFirmware afterwards starts past them; a short read leaves the remaining header bytes
	 * at 0.
	 */
	public int getVersion(InputStream firmware) {
		byte[] headByte = new byte[10];
		try {
			if (firmware.read(headByte) != -1) {
				int newVersion = ELBtBridge.getInstance().getFwVer(headByte);
				debug.e(TAG, "new version:" + newVersion);
				return newVersion;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Flashes firmware onto devMac. LAN-only mode fails at once with code -3 and a true return,
	 * and a busy lock returns false. The connected main device is upgraded directly; any other
	 * target is looked up, rescanned for 3 seconds if unknown (code -1 if still missing), then
	 * reached through upgradeFirewareConnect. Progress and the final result arrive through
	 * upgradeCallBack.
	 */
	public boolean upgradeFirmware(final InputStream firmware, String devMac, final int version) {
		boolean retval;
			
		if(m_Net2BtClient!=null && mainDev == null){
			ledoCb.upgradeCallBack(EL_RESULT_FAIL,-3);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			final String upMac = devMac.toUpperCase();
			debug.e(TAG, "upgrade mac:" + upMac);
			if(mainDev != null && mainDev.isMe(upMac)){
				mainDev.upgrade(firmware, version);
			}
			else{					
				SkBtDevice mSkBtDevice = ELBtService.findDevice(upMac);
				if(mSkBtDevice == null){
					ELBtService.startScan(3 * 1000, new ELBtServiceInterface() {	
						@Override
						public void scanCallBack(int flag, String list) {
							if(flag == SCAN_FINISH){
								if(list != null){
									SkBtDevice mSkBtDevice = ELBtService.findDevice(upMac);
									if(mSkBtDevice == null){
										ledoCb.upgradeCallBack(EL_RESULT_FAIL,-1);
										needConnect = false;
										setSdkLock(false);
									}else{
										upCanLoginAgain = true;
										upgradeFirewareConnect(mSkBtDevice, firmware, version);
									}
								}
								else{
									ledoCb.upgradeCallBack(EL_RESULT_FAIL,-1);
									needConnect = false;
									setSdkLock(false);
								}
							}
						}});
				}
				else{
					upCanLoginAgain = true;
					upgradeFirewareConnect(mSkBtDevice, firmware, version);
				}
			}
		}			
		
		return retval;
	}
	
	/**
	 * Prefers the BLE link; takes no lock and does nothing without a connection.
	 */
	public void autoDetect(){
		if(mainDev != null){
			mainDev.autoDetect();
		}else if(m_Net2BtClient!=null){
			m_Net2BtClient.autoDetect();
		}
	}
	
	/**
	 * Group query: like getDevInfo, it also works in LAN mode, where the client's getGrpList is
	 * used; with no link it fails at once.
	 */
	public boolean getGroups(int WhichToQuery) {
		boolean retval;
		if(setSdkLock(true) == false){
			retval = false;
		}else{
			retval = true;
			if(mainDev != null){
				mainDev.getGroups(WhichToQuery);	
			}else{
				if(m_Net2BtClient!=null){
					m_Net2BtClient.getGrpList(WhichToQuery);
				}
				else{
					setSdkLock(false);
					ledoCb.getGroupCallback(EL_RESULT_FAIL, null);
				}
			}
		}
		return retval;
	}

	/**
	 * True when either link exists, without saying which, so the BLE-only methods rule out net
	 * mode before they rely on mainDev.
	 */
	public boolean isConnected() {
		return (m_Net2BtClient!=null||mainDev != null);
	}
	
	/**
	 * Reads switch data at gw_addr over BLE only; the result comes back as FUN_CB_SWITCHREAD
	 * through switchReadCallback.
	 */
	public boolean switchRead(int gw_addr,int delay){
		boolean retval;	
		if(m_Net2BtClient!=null && mainDev == null){
			ledoCb.switchReadCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			// The LAN-only case has already returned, so whenever isConnected() is true here,
			// mainDev is set.
			if(isConnected()){
				mainDev.switchRead(gw_addr,delay);
			}
			else{
				setSdkLock(false);
				ledoCb.switchReadCallback(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}

	/**
	 * BLE-only like switchRead; data is passed on without parsing.
	 */
	public boolean switchWrite(int gw_addr,int index,int count,int timeout,String[] data){
		boolean retval;
		if(m_Net2BtClient!=null && mainDev == null){
			ledoCb.switchWriteCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.switchWrite(gw_addr,index,count,timeout,data);
			}
			else{
				setSdkLock(false);
				ledoCb.switchWriteCallback(EL_RESULT_FAIL);
			}
		}
		return retval;
	}

	public boolean switchwriteByScene(int gw_addr,int event_index,int scId,int count,
									  String targetLst,String Rlst,String Glst,String Blst,String WLst){
		boolean retval;
		if(m_Net2BtClient!=null && mainDev == null){
			ledoCb.switchWriteCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			debug.e(TAG,"switchwriteByScene:"+targetLst+",r:"+Rlst+",g:"+Glst+",b:"+Blst+",w:"+WLst);
			if(isConnected()){
				int[] scTargetLst = new int[count];
				int[] scRLst = new int[count];
				int[] scGLst = new int[count];
				int[] scBLst = new int[count];
				int[] scWLst = new int[count];

				// split takes a regex, so the pipe is escaped. Each list must hold at least count
				// numeric entries: targetLst "3|5" with count 2 gives [3,5]. Fewer entries throw
				// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException, out
				// of this method.
				String[] tgls = targetLst.split("\\|");
				String[] rls = Rlst.split("\\|");
				String[] gls = Glst.split("\\|");
				String[] bls = Blst.split("\\|");
				String[] wls = WLst.split("\\|");


				for (int i=0;i<count;i++){
					scTargetLst[i] = Integer.parseInt(tgls[i]);
					scRLst[i] = Integer.parseInt(rls[i]);
					scGLst[i] = Integer.parseInt(gls[i]);
					scBLst[i] = Integer.parseInt(bls[i]);
					scWLst[i] = Integer.parseInt(wls[i]);
				}

				mainDev.switchWriteScene(gw_addr,event_index,count,scId,
						scTargetLst,scRLst,scGLst,scBLst,scWLst);
			}
			else{
				setSdkLock(false);
				ledoCb.switchWriteCallback(EL_RESULT_FAIL);
			}
		}
		return retval;
	}
	
	/**
	 * getTimer rejects only the LAN-only case, so it still runs when both links exist; delTimer
	 * and the setTimer methods use isNetMode and reject that case too.
	 */
	public boolean getTimer(int devAddr,int type, int index){
		boolean retval;		
		if(m_Net2BtClient!=null && mainDev == null){
			ledoCb.getTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.getTimer(devAddr,type, index);
			}
			else{
				setSdkLock(false);
				ledoCb.getTimerCallback(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}
	
	public boolean delTimer(int devAddr,int index){
		boolean retval;	
		if(isNetMode()){
			ledoCb.delTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.delTimer(devAddr,index);
			}
			else{
				setSdkLock(false);
				ledoCb.delTimerCallback(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}
	/**
	 * Passes every field unchanged to mainDev.setTimer; the result returns through
	 * setTimerCallback by way of devDefaultCallBack.
	 */
	public boolean setTimer(int index, int type, int hour, int minute, int week, int timeout,int loop,int swich, int percent,int whitePercent,int devAddr, int version){
		boolean retval;	
		if(isNetMode()){
			ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.setTimer(index,type,hour,minute,week,timeout,loop,swich,percent,whitePercent,devAddr,version);
			}
			else{
				setSdkLock(false);
				ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			}
		}		
		return retval;
	}

	public boolean setTimerWithGradual(int index, int type, int hour, int minute, int week, int timeout,int loop,int swich, int percent,int whitePercent,int time,int devAddr, int version){
		boolean retval;
		if(isNetMode()){
			ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.setTimerWithGradual(index,type,hour,minute,week,timeout,loop,
						swich,percent,whitePercent,time,devAddr,version);
			}
			else{
				setSdkLock(false);
				ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			}
		}
		return retval;
	}

	public boolean setTimerWithFlick(int index, int type, int hour, int minute, int week, int timeout,int loop,
									 int swich, int percent,int whitePercent,int frepeat,int time,int devAddr, int version){
		boolean retval;
		if(isNetMode()){
			ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.setTimerWithFlick(index,type,hour,minute,week,timeout,loop,
						swich,percent,whitePercent,frepeat,time,devAddr,version);
			}
			else{
				setSdkLock(false);
				ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			}
		}
		return retval;
	}

	/**
	 * sec is passed ahead of act and target, so the order in the call differs from this method's
	 * own parameter list.
	 */
	public boolean setTimerWithTriggle(int index, int type, int hour, int minute, int act, int target,
									   int sec,int devAddr, int version){
		boolean retval;
		if(isNetMode()){
			ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.setTimerWithTriggle(index,type,hour,minute,sec,act,target,
						devAddr,version);
			}
			else{
				setSdkLock(false);
				ledoCb.setTimerCallback(EL_RESULT_FAIL, null);
			}
		}
		return retval;
	}


	
	/**
	 * Longitude and latitude are passed before devAddr in the call to mainDev.setSun.
	 */
	public boolean setSun(int devAddr,double logi,double lat, int version){
		boolean retval;
		if(isNetMode()){
			ledoCb.setSunCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.setSun(logi,lat,devAddr, version);
			}
			else{
				setSdkLock(false);
				ledoCb.setSunCallback(EL_RESULT_FAIL);
			}
		}		
		return retval;
	}

	/**
	 * Sends and forgets: it sends only when a BLE main device exists and no LAN client does,
	 * always returns true, and takes no lock. factoryReset and the manufCheck methods follow the
	 * same pattern.
	 */
	public boolean setUtc(int utc){
		if(isConnected() && !isNetMode()){
			byte[] senddata;
			senddata= ELBtBridge.getInstance().setUTC(mainDev.getDevMac(),utc);
			mainDev.sendData(senddata, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		return true;
	}

	public boolean factoryReset(int target){
		if(isConnected() && !isNetMode()){
			byte[] senddata;
			senddata= ELBtBridge.getInstance().factoryReset(mainDev.getDevMac(),target);
			mainDev.sendData(senddata, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		return true;
	}
	/**
	 * Returns the string "null", not a Java null, when there is no resolver or no list, so callers
	 * must test for that text.
	 */
	public String getSongList() {
		ContentResolver resolver = mContext.getContentResolver();
		String songList = null;
		if(resolver != null){
			songList = MusicService.getSongList(resolver);
			return ((songList != null)? songList : "null");
		}
		return "null";
	}
	
	/**
	 * Parameters are stored in MusicService's static fields before the play broadcast is sent. In
	 * this overload, devFmt goes to musicDevAddr and interval to musicDevFilter; the other
	 * overload takes interval before fileName.
	 */
	public void startMusic(int devType, int devFmt, int groupID, String fileName, int interval) {
		MusicService.musicType = devType;
		MusicService.musicGroupID = groupID;
		MusicService.musicDevAddr = devFmt;
		MusicService.musicUrl = fileName;
		MusicService.musicDevFilter = interval;
		debug.e(TAG, "startMusic:" + fileName);
		mContext.sendBroadcast(new Intent(Parameter.SERVICE_MUSIC_INIT_AND_PLAY));
	}

	public void startMusic(int devType, int devAddr, int groupID, int interval, String fileName) {
		MusicService.musicType = devType;
		MusicService.musicGroupID = groupID;
		MusicService.musicDevAddr = devAddr;
		MusicService.musicUrl = fileName;
		MusicService.musicDevFilter = interval;
		debug.e(TAG, "startMusic:" + fileName);
		mContext.sendBroadcast(new Intent(Parameter.SERVICE_MUSIC_INIT_AND_PLAY));
	}
	
	public void stopMusic(){
		mContext.sendBroadcast(new Intent(Parameter.SERVICE_MUSIC_PAUSE));
	}

	/**
	 * Raw send over BLE only; returns false when there is no main device. With ndTrue, the packet
	 * first goes through ELBtBridge.encPkt with the device MAC. times and uuid go to the
	 * three-argument sendData, whose result is returned.
	 */
	public boolean sendBtpackByMainDev(byte[] btpack, boolean ndTrue, int uuid, int times){
		if(mainDev == null){
			return false;
		}
		byte[] data = btpack;
		if(ndTrue){
			data = ELBtBridge.getInstance().encPkt(mainDev.getDevMac(),btpack);
		}
		boolean retval = mainDev.sendData(data, times, uuid);
		return retval;
	}

	/**
	 * Static routing used by the effect senders: the LAN client wins when present, the reverse of
	 * the public setters, which prefer mainDev. times and interval reach dmaSendData only; the LAN
	 * path does not use them. With no link, nothing is sent.
	 */
	public static void sendPck(byte[] btpck, int times, int interval)
	{
		if(isNetMode()){
				m_Net2BtClient.sendNetPack(btpck, true, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);
		}
		else if(mainDev != null){
			mainDev.dmaSendData(btpck, times, interval);
		}
	}

	/**
	 * Runs the radio reset on devMac, passing only_pwd through; there is no LAN-mode check. An
	 * unknown MAC gets one 3-second rescan and fails with "-5" if still missing; other targets go
	 * through rfResetConnect, which skips login.
	 */
	public boolean rfReset(String devMac,boolean only_pwd) {
		boolean retval;
		if(setSdkLock(true) == false){
			retval = false;
		}
		else{
			retval = true;
			final String upMac = devMac.toUpperCase();
			debug.e(TAG, "rfReset mac:" + upMac);
			if(mainDev != null && mainDev.isMe(upMac)){
				mainDev.rfReset(only_pwd);
			}
			else{					
				SkBtDevice mSkBtDevice = ELBtService.findDevice(upMac);
				if(mSkBtDevice == null){
					ELBtService.startScan(3 * 1000, new ELBtServiceInterface() {
						@Override
						public void scanCallBack(int flag, String list) {
							if(flag == SCAN_FINISH){
								if(list != null){
									SkBtDevice mSkBtDevice = ELBtService.findDevice(upMac);
									if(mSkBtDevice == null){
										ledoCb.rfResetCallback(EL_RESULT_FAIL,String.valueOf(-5));
										needConnect = false;
										setSdkLock(false);
									}else{
										rfResetConnect(mSkBtDevice,only_pwd);
									}
								}
								else{
									ledoCb.rfResetCallback(EL_RESULT_FAIL,String.valueOf(-5));
									needConnect = false;
									setSdkLock(false);
								}
							}
						}});
				}
				else{
					rfResetConnect(mSkBtDevice,only_pwd);
				}
			}
		}	
		return retval;
	}


	/**
	 * The node builders run at once without the lock: ELBtBridge returns an index, which is
	 * reported straight away through ssWrtIdxCallback tagged with the builder's SS_CB_* kind.
	 */
	public void ssCreateSwitchEventNode(int msgType,int swID, int timeOut){
		int strIdx = 0;
		strIdx = ELBtBridge.getInstance().SSCreateSwitchEvent(msgType,swID,timeOut);
		debug.e(TAG,"ssCreateSwitchEventNode: " + msgType + " ," + swID + " , "+timeOut);
		ledoCb.ssWrtIdxCallback(SS_CB_EVENT_IDX,strIdx);
	}

	public void ssCreateTimeCondtionNode(int date,int hour, int min, int sec,int duration){
		int strIdx = 0;
		strIdx = ELBtBridge.getInstance().SSCreateTimeCondition(date,hour,min,sec,duration);
		ledoCb.ssWrtIdxCallback(SS_CB_CONDITION_IDX,strIdx);
	}

	public void ssCreateBleOperationNode(int type, String dataLst){
		int strIdx = 0;
		strIdx = ELBtBridge.getInstance().SSCreateBTOperation(type,dataLst);
		ledoCb.ssWrtIdxCallback(SS_CB_OPERATION_IDX,strIdx);
	}

	/**
	 * Expects comma-separated integer lists. Each list is parsed on its own, so a bad entry makes
	 * only that list null: "1,2" and "3,x" give [1,2] and null. Unlike most requests, a busy lock
	 * also fires the failure callback. A false return from writeSS releases the lock and fails at
	 * once; otherwise the result comes back as FUN_CB_SSWRT.
	 */
	public boolean ssWrtTodev(int taget,int index, String conditionLst,String operationLst){
		boolean retval;	
		if(isNetMode()){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				String[] str_sc =conditionLst.split(",");
				String[] str_so = operationLst.split(",");
				int[] sc_list = new int[str_sc.length];
				int[] so_list = new int[str_so.length];
				try {
					for (int i=0;i < str_sc.length;i++){
						sc_list[i] = Integer.parseInt(str_sc[i]);
					}
				} catch (NumberFormatException e) {
					sc_list = null;
				}
				try {
					for (int i=0;i < str_so.length;i++){
						so_list[i] = Integer.parseInt(str_so[i]);
					}
				} catch (NumberFormatException e) {
					so_list = null;
				}
				if(!mainDev.writeSS(taget,index,sc_list,so_list)) {
					setSdkLock(false);
					ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			}
		}
		return retval;
	}

	/**
	 * Same checks as ssWrtTodev; repeats the write for taget through writeSSRetry.
	 */
	public boolean ssWrtRetry(int taget){
		boolean retval;
		if(isNetMode()){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.writeSSRetry(taget)) {
					setSdkLock(false);
					ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			}
		}
		return retval;
	}

	public boolean ssDelSwitchEvent(int taget,int idx,int btn_name){
		boolean retval;
		if(isNetMode()){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.delSSSwitchEvent(taget,idx,btn_name)) {
					setSdkLock(false);
					ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.ssWrtDataCallback(EL_RESULT_FAIL);
			}
		}
		return retval;
	}

	public boolean ssRdEventNode(int taget, int index, int type,int size){
		boolean retval;
		if(isNetMode()){
			ledoCb.ssRdDataCallback(EL_RESULT_FAIL,null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.ssRdDataCallback(EL_RESULT_FAIL,null);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.readSSEvent(taget,index,type,size)) {
					setSdkLock(false);
					ledoCb.ssRdDataCallback(EL_RESULT_FAIL,null);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.ssRdDataCallback(EL_RESULT_FAIL,null);
			}
		}
		return retval;
	}


	/**
	 * The camera requests follow the same pattern: a false return from mainDev releases the lock
	 * and fails at once, and a true return leaves the lock for devDefaultCallBack to release.
	 */
	public boolean camSetSSID(String device_id,String pwd, int cmdId, String argument){
		boolean retval;
		if(isNetMode()){
			ledoCb.camSetSSIDCallback(EL_RESULT_FAIL,null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.camSetSSIDCallback(EL_RESULT_FAIL,null);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.setCammerSSID(device_id,pwd,cmdId,argument)) {
					setSdkLock(false);
					ledoCb.camSetSSIDCallback(EL_RESULT_FAIL,null);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.camSetSSIDCallback(EL_RESULT_FAIL,null);
			}
		}
		return retval;
	}
	public boolean getCamUUID(){
		boolean retval;
		if(isNetMode()){
			ledoCb.getCamUUIDCallback(EL_RESULT_FAIL,null);
			retval = true;
		}
		else if(setSdkLock(true) == false){
			ledoCb.getCamUUIDCallback(EL_RESULT_FAIL,null);
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.getCamUUID()) {
					setSdkLock(false);
					ledoCb.getCamUUIDCallback(EL_RESULT_FAIL,null);
				}
			}
			else{
				setSdkLock(false);
				ledoCb.getCamUUIDCallback(EL_RESULT_FAIL,null);
			}
		}
		return retval;
	}
	/**
	 * Builds a per-switch brightness packet and routes it BLE-first like the other setters.
	 */
	public void setWallSwitchBr(int tagetGid,int sw_id,int bright){

		String dev_mac = null;
		if(mainDev!=null){
			dev_mac = mainDev.getDevMac();
		}
		else if(m_Net2BtClient!=null){
			dev_mac = Net2BtArg.FAKE_MAC;
		}
		if(dev_mac == null){
			debug.e(TAG,"setGroupState == no dev can send");
			return;
		}
		byte[] senddata;
		senddata= ELBtBridge.getInstance().setWallSwitchBr(dev_mac,tagetGid,sw_id,bright);

		if(mainDev != null){
			mainDev.dmaSendData(senddata, SEND_TIMES, SEND_TIMEOUT);
		}
		else{
			if(m_Net2BtClient!=null) {
				m_Net2BtClient.sendNetPack(senddata, false, Net2BtArg.ST_LAN2BT_WRITE_TYPE_NO_RESPOND, Net2BtArg.ST_LAN2BT_UUID_CMD);

			}
		}
	}


	/**
	 * Net mode and a busy lock both return false with no callback. The lock is released right
	 * after the request is sent, so other requests can run while the reply is pending; a reply
	 * reported as FUN_CB_ELECONSUPTION reaches electricityConsumptionCallback.
	 */
	public boolean electricityConsumption(int addr,int period, int len, int year, int month, int day) {
		boolean retval;
		if(isNetMode()){
			retval = false;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				if(!mainDev.electricityConsumption(addr,period,len,year,month,day)) {
					setSdkLock(false);
				}
				setSdkLock(false);
			}
			else{
				setSdkLock(false);
				ledoCb.electricityConsumptionCallback(EL_RESULT_FAIL, null);
			}
		}
		return retval;
	}

	public boolean manufCheckMac(int dir,String mes1, String mes2){
		if(isConnected() && !isNetMode()){
			byte[] senddata;
			senddata= ELBtBridge.getInstance().manufCheckMac(mainDev.getDevMac(),dir,mes1,mes2);
			mainDev.sendData(senddata, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		return true;
	}

	public boolean manufCheckVer(int mes1,int mes2){
		if(isConnected() && !isNetMode()){
			byte[] senddata;
			senddata= ELBtBridge.getInstance().manufCheckVer(mainDev.getDevMac(),mes1,mes2);
			mainDev.sendData(senddata, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		return true;
	}

	public boolean manufCheckType(int dir,int mes1,int mes2){
		if(isConnected() && !isNetMode()){
			byte[] senddata;
			senddata= ELBtBridge.getInstance().manufCheckType(mainDev.getDevMac(),dir,mes1,mes2);
			mainDev.sendData(senddata, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		return true;
	}

	/**
	 * Sets the music stream volume with flags 0, so no system volume UI is shown; volume must be
	 * within the stream's own index range.
	 */
	public void setVolume(int volume) {
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	/**
	 * Reports the current music stream volume through getVolumeCallBack instead of returning it.
	 */
	public void getVolume() {
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int volume;
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		ledoCb.getVolumeCallBack(volume);
	}



	/**
	 * BLE only: in LAN-only mode it returns true with no callback, and with no link it just
	 * releases the lock. The reply arrives as FUN_CB_GETDEBUGINFO through signalTestCallback.
	 */
	public boolean signalTestGet(int tag,int sleep,int seq){
		boolean retval;
		if(m_Net2BtClient!=null && mainDev == null){
			retval = true;
		}
		else if(setSdkLock(true) == false){
			retval = false;
		}
		else {
			retval = true;
			if(isConnected()){
				mainDev.signalTestGet(tag,sleep,seq);
			}
			else{
				setSdkLock(false);
			}
		}
		return retval;
	}

	/**
	 * Returns 0 when there is no Wi-Fi info, no DHCP info or no BSSID.
	 */
	protected int getHouseID(){//get house_id from connected wifi;
		int houseID = 0;
		String wserviceName = Context.WIFI_SERVICE;
		WifiManager wm = (WifiManager)mContext.getSystemService(wserviceName);
		WifiInfo info = wm.getConnectionInfo();
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		if(info!=null && dhcpInfo!=null && info.getBSSID()!=null){
			// Combines the DHCP gateway turned into text by long2ip, the SSID, and the first 15
			// characters of the lower-cased BSSID; for a BSSID of the form aa:bb:cc:dd:ee:ff that
			// keeps aa:bb:cc:dd:ee:, dropping the last octet.
			houseID = ELBtBridge.getInstance().getHouseID(
					ELBtTools.long2ip(dhcpInfo.gateway),//gateway
					info.getSSID(),//SSID
					info.getBSSID().toLowerCase().substring(0, 15));
		}
		return houseID;
	}
	/**
	 * The effect senders build a packet for connectMac (FAKE_MAC in LAN mode) and hand it to
	 * sendPck; a null packet from the builder is skipped.
	 */
	protected void setDefindMosquito(int gID,int devAddr,int br_level){
		byte[] sendData;
		sendData = ELBtBridge.getInstance().setDefindMosquito(connectMac,gID,devAddr,br_level);
		if(sendData!=null){
			sendPck(sendData,SEND_TIMES, SEND_TIMEOUT);
		}
	}

	protected void setRainbow(int gID,int devaddr,int br,int speed,int mode,int loop){
		byte[] sendData;
		sendData = ELBtBridge.getInstance().setRainbow(connectMac,gID,devaddr,br,speed,mode,loop);
		if(sendData!=null){
			sendPck(sendData,SEND_TIMES, SEND_TIMEOUT);
		}
	}

	protected void setFlicker(int gID,int devaddr,int r1,int g1,int b1,int br1,
							  int r2,int g2,int b2,int br2,int speed,int loop){
		byte[] sendData;
		sendData = ELBtBridge.getInstance().setFlicker(connectMac,gID,devaddr,r1,g1,b1,br1,r2,g2,b2,br2,speed,loop);
		if(sendData!=null){
			sendPck(sendData,SEND_TIMES, SEND_TIMEOUT);
		}
	}
	protected void setGradient(int gID,int devaddr,int to_red,int to_green,int to_blue,int to_br,int interval){
		byte[] sendData;
		sendData = ELBtBridge.getInstance().setGradient(connectMac,gID,devaddr, to_red, to_green, to_blue, to_br, interval);
		if(sendData!=null){
			sendPck(sendData,SEND_TIMES, SEND_TIMEOUT);
		}
	}
	/**
	 * Sends config as one message to ip through a new SocketClient, closes it, and maps the
	 * boolean reply to EL_RESULT_SUCCESS or EL_RESULT_FAIL; it uses the same 41440 value that
	 * recConfig listens on.
	 */
	protected int sendConfig(String ip,String config){
		int rtn = EL_RESULT_FAIL;
		SocketClient sc = new SocketClient(ip,41440);
		Boolean rtnstr = sc.sendMsg(config);
		sc.closeSocket();
		if (rtnstr)
			rtn = EL_RESULT_SUCCESS;
		return rtn;
	}

	/**
	 * EL_RESULT_SUCCESS reports success to the app and starts the SocketServer once, keeping any
	 * server already running; any other value closes and drops a running server.
	 */
	protected void recConfig(int sw){
		if(sw == EL_RESULT_SUCCESS){
			ledoCb.revConfigCallback(EL_RESULT_SUCCESS,null);
			if (ss == null){
				ss = new SocketServer(41440);
				ss.beginListen();
			}
		}
		else if (ss != null){
			ss.closeSocket();
			ss = null;
		}
	}

	/**
	 * Stores the recording parameters in RecordService's static fields before the start broadcast
	 * is sent.
	 */
	public void startRecord(int type, int gwAddr, int groupID, int interval) {
		RecordService.recordType = type;
		RecordService.recordGroupID = groupID;
		RecordService.recordDevAddr = gwAddr;
		RecordService.recordDevFilter = interval;
		mContext.sendBroadcast(new Intent(Parameter.SERVICE_RECORD_START));

	}

	public void stopRecord(){
		mContext.sendBroadcast(new Intent(Parameter.SERVICE_RECORD_PAUSE));
	}

	/**
	 * Calls exitSDK when the instance is collected, which also kills the process; ledoSdk holds a
	 * static reference to the instance, so this cannot happen while that reference is held.
	 */
	@Override
	protected void finalize() {
		exitSDK();
	}

	/**
	 * Acquiring with true returns false when the flag is already held; releasing with false always
	 * succeeds, even when the flag is not held. Calling setSdkLock(true) twice returns true, then
	 * false.
	 */
	private boolean setSdkLock(boolean next_lock) {
		if(next_lock && sdkLock){
			debug.e(TAG,"busy now!");
			return false;
		}
		sdkLock = next_lock;
		return true;
	}	

	/**
	 * Runs the add on a temporary link: connect, log in with uName and passwd, then addDev.
	 * needConnect is set before connect so that a disconnect during the flow is reported. Error
	 * codes: -1 for connect or discovery failure, -2 for a lost link, 0 for a failed login.
	 */
	private void addDevConnect(final SkBtDevice mSkBtDevice, final String uName, final String passwd) {
		debug.e(TAG,"uName:" + uName);
		ELBtDevInterface devInterface = new ELBtDevInterface() {				
			@Override
			public void connectCallBack(int result) {
				if(result == STATE_CONNECT_FINISH){
					addNeedLogin = true;
					tmpDev.login(uName,passwd);
				}
				else if(result == STATE_CONNECT_ERROR || result == STATE_DISCOVERED_ERROR){					
					setSdkLock(false);
					debug.e(TAG,"4:" + result);
					needConnect = false;
					ledoCb.addCallBack(EL_RESULT_FAIL, -1);
				}
				else if(result == STATE_GATT_DISCONNECT){
					if(needConnect){
						setSdkLock(false);
						debug.e(TAG,"5:" + result);
						ledoCb.addCallBack(EL_RESULT_FAIL, -2);
					}					
				}
				else
				{
					debug.e(TAG,"add dev connectCallBack unhandel");
				}
			}

			@Override
			public void loginCallback(int result) {
				if(result == STATE_LOGIN_FAIL || result == STATE_BT_ERROR){
					// A retry happens only when the first login was sent, retries are still
					// allowed, and the failure was STATE_LOGIN_FAIL; STATE_BT_ERROR goes straight
					// to the failure branch. Both guards are cleared, so a second failure ends the
					// add.
					if(addCanLoginAgain && addNeedLogin && result == STATE_LOGIN_FAIL){
						tmpDev.loginAgain(skName, skPw);
						addNeedLogin = false;
						addCanLoginAgain = false;
						return;
					}
					
					tmpDev.disconnect();
					
					setSdkLock(false);
					needConnect = false;
					// STATE_LOGIN_FAIL maps to EL_RESULT_LIMITED and STATE_BT_ERROR to
					// EL_RESULT_FAIL.
					ledoCb.addCallBack((result==STATE_LOGIN_FAIL) ? EL_RESULT_LIMITED : EL_RESULT_FAIL, 0);
				}
				else{
					// tmpDevAddr 0 means no address was requested, so the device's current address
					// is used.
					if(tmpDevAddr == 0){
						tmpDevAddr = mSkBtDevice.getDevAddr();
					}
					tmpDev.addDev(skName, skPw, skLtk, tmpDevAddr);
				}
			}				
		};
		tmpDev = new ELBtDev(mContext, mSkBtDevice, this, devInterface);
		needConnect = true;
		tmpDev.connect();
	}

	/**
	 * Runs the upgrade on a temporary link: connect, log in if needed, then upgrade. Connect
	 * failures and a lost link call ELBtDev.upgradeStop and report -2; a login failure after the
	 * one retry reports -3.
	 */
	private void upgradeFirewareConnect(final SkBtDevice mSkBtDevice, final InputStream firmware,
										final int version) {
		ELBtDevInterface devInterface = new ELBtDevInterface() {

			@Override
			public void connectCallBack(int result) {
				if(result == STATE_CONNECT_FINISH){
					if(mSkBtDevice.getVersion() == 0){// version 0 upgrades without login
						tmpDev.upgrade(firmware, version);
					}
					else{
						// Other versions log in with DEFAULT_PW first; upNeedLogin records this so
						// that one retry with skPw is allowed.
						upNeedLogin = true;
						tmpDev.login(skName, DEFAULT_PW);
					}
				}
				else if(result == STATE_CONNECT_ERROR || result == STATE_DISCOVERED_ERROR){
					ledoCb.upgradeCallBack(EL_RESULT_FAIL,-2);
					needConnect = false;
					setSdkLock(false);
					debug.e(TAG,"upGrade:" + result);
					ELBtDev.upgradeStop();
				}
				else if(result == STATE_GATT_DISCONNECT){
					if(needConnect){
						setSdkLock(false);
						debug.e(TAG,"5:" + result);
						ledoCb.upgradeCallBack(EL_RESULT_FAIL,-2);	
						ELBtDev.upgradeStop();
					}					
				}
				else
				{
					debug.e(TAG,"upGrade not handel");
				}
			}

			@Override
			public void loginCallback(int result) {
				if(result == STATE_LOGIN_FAIL || result == STATE_BT_ERROR){
					// Unlike the add flow, both STATE_LOGIN_FAIL and STATE_BT_ERROR qualify for
					// the single retry, which calls login rather than loginAgain.
					if(upNeedLogin && upCanLoginAgain){
						tmpDev.login(skName, skPw);
						upCanLoginAgain = false;
						upNeedLogin = false;
						return;
					}
					
					tmpDev.disconnect();
					
					ledoCb.upgradeCallBack(EL_RESULT_FAIL,-3);
					needConnect = false;
					setSdkLock(false);
				}
				else{											
					tmpDev.upgrade(firmware, version);					
				}
			}				
		};
		tmpDev = new ELBtDev(mContext, mSkBtDevice, this, devInterface);
		needConnect = true;
		tmpDev.connect();
	}	


	/**
	 * Has no login step: rfReset is sent as soon as the link is up, and the loginCallback is
	 * empty. Failures report "-3"; the result arrives through devDefaultCallBack as
	 * FUN_CB_RFRESET.
	 */
	private void rfResetConnect(final SkBtDevice mSkBtDevice, final boolean only_pwd) {
		ELBtDevInterface devInterface = new ELBtDevInterface() {
			@Override
			public void connectCallBack(int result) {
				if(result == STATE_CONNECT_FINISH){
					tmpDev.rfReset(only_pwd);
				}
				else if(result == STATE_CONNECT_ERROR || result == STATE_DISCOVERED_ERROR){
					ledoCb.rfResetCallback(EL_RESULT_FAIL,String.valueOf(-3));
					needConnect = false;
					setSdkLock(false);
					debug.e(TAG,"rfResetConnect:" + result);
				}
				else if(result == STATE_GATT_DISCONNECT){
					if(needConnect){
						setSdkLock(false);
						debug.e(TAG,"rfResetConnect:" + result);
						ledoCb.rfResetCallback(EL_RESULT_FAIL,String.valueOf(-3));
					}
				}
				else
				{
					debug.e(TAG,"upGrade not handel==connectResult =" + result);
				}
			}

			@Override
			public void loginCallback(int result) {
			}
		};
		tmpDev = new ELBtDev(mContext, mSkBtDevice, this, devInterface);
		needConnect = true;
		tmpDev.connect();
	}
	/**
	 * Only the three ST_LAN2BT request types are passed to netReqCallback; any other type is
	 * dropped.
	 */
	void onNet2BtServerRequest(int clientid,int reqType,int add){
		if (reqType == ST_LAN2BT_ONLINESTATE || reqType == ST_LAN2BT_GRPLIST || reqType == ST_LAN2BT_LIGHTSTATE)
		    ledoCb.netReqCallback(clientid,reqType,add);
	}
	/**
	 * Common completion point for device operations: the lock is released first, even for codes
	 * not listed, and then func selects the app callback. Add, upgrade and rfReset also clear
	 * needConnect, so the temporary link's later disconnect is not reported as a failure. Finally,
	 * if the reporting device is tmpDev, it is closed and cleared; mainDev is left open.
	 */
	void devDefaultCallBack(ELBtDev device, int func, int retFlag, String retStr) {
		setSdkLock(false);
		switch (func) {
		case FUN_CB_ADD:
			needConnect = false;
			ledoCb.addCallBack(retFlag, 0);
			break;
		case FUN_CB_LOGIN:
			ledoCb.loginCallBack(retFlag);
			break;	
		case FUN_CB_SET_GROUP:
			ledoCb.setGroupCallBack(retFlag, retStr);
			break;
		case FUN_CB_GET_GROUP:
			ledoCb.getGroupCallback(retFlag, retStr);
			break;
		case FUN_CB_GET_DEV:			
			ledoCb.getDevInfoCallBack(retFlag, retStr);
			break;
		case FUN_CB_UPGRADE:
			needConnect = false;
			// Upgrade completion becomes a progress value: 100 when retFlag is UPGRADE_SUCCESS,
			// otherwise 0.
			ledoCb.upgradeCallBack(retFlag, (retFlag == UPGRADE_SUCCESS) ? 100 : 0);
			break;
		case FUN_CB_SWITCHREAD:
			ledoCb.switchReadCallback(retFlag, retStr);
			break;
		case FUN_CB_SWITCHWRITE:
			ledoCb.switchWriteCallback(retFlag);
			break;

		case FUN_CB_READTIMER:
			ledoCb.getTimerCallback(retFlag, retStr);
			break;

		case FUN_CB_SETTIMER:
			ledoCb.setTimerCallback(retFlag, retStr);
			break;
		case FUN_CB_DELTIMER:
			ledoCb.delTimerCallback(retFlag, retStr);
			break;

		case FUN_CB_SETSUN:
			ledoCb.setSunCallback(retFlag);
			break;

		case FUN_CB_RFRESET:
			needConnect = false;
			ledoCb.rfResetCallback(retFlag,retStr);
			break;
		case FUN_CB_SSWRT:
		case FUN_CB_SSDEL:
			ledoCb.ssWrtDataCallback(retFlag);
			break;
		case FUN_CB_SSRD:
			ledoCb.ssRdDataCallback(retFlag,retStr);
			break;
		case FUN_CB_SETSSID:
			ledoCb.camSetSSIDCallback(retFlag,retStr);
			break;
		case FUN_CB_GETCAMUUID:
			ledoCb.getCamUUIDCallback(retFlag,retStr);
			break;

		case FUN_CB_ELECONSUPTION:
			ledoCb.electricityConsumptionCallback(retFlag, retStr);
			break;

		case FUN_CB_GETDEBUGINFO:
			ledoCb.signalTestCallback(retStr);
			break;
		default:			
			break;
		}
		if (device != null && device.equals(tmpDev)) {
			tmpDev.close();
			tmpDev = null;
		}
	}

	/**
	 * Any dot marks a LAN address; a colon-separated BLE MAC contains no dot, so it never matches.
	 */
	private boolean isNetAddr(String addr) {
			return (addr.indexOf('.') != -1);
	}

	/**
	 * Static so that sendPck can use it; true whenever a LAN client exists, whether or not mainDev
	 * is set.
	 */
	private static boolean isNetMode() {
			return (m_Net2BtClient != null);
	}

}
