/*
 * Lets script in a web view drive a mesh of Bluetooth devices through the shared LedoBleSDK object
 * held in ledo. Each public method takes the string array the script passed, parses its fields
 * into numbers and forwards them to ledo. Most replies arrive later through the listener
 * registered in the constructor, which builds a javascript call string and hands it to onCallback
 * on an instance kept in a static field. elBtSDK is the default receiver, elDetect takes detect
 * and signal results, and elMusic takes music results. doCallback uses elBtSDK directly, so some
 * entry point that assigns it, usually init, must run before any reply comes back.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.zywx.wbpalmstar.base.BUtility;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class ELBtSDK extends EUExBase {
	private static final String TAG = "LedoBleSDK";
	/**
	 * Shared by every instance and reassigned by every constructor; which listener the SDK keeps
	 * across several instances depends on LedoBleSDK.getInstance.
	 */
	private static LedoBleSDK ledo;
	/**
	 * Default receiver of callbacks. Nearly every command points it at the instance that issued
	 * it, so replies go to the most recent caller; cleanBLEData sets it to null just before the
	 * process is killed.
	 */
	private static ELBtSDK elBtSDK=null;
	/**
	 * Preferred receiver for doCallback3 once a music method has run; this class never resets it,
	 * so it keeps precedence over elBtSDK from then on.
	 */
	private static ELBtSDK elMusic=null;
	/**
	 * Once autoDetect has run, doCallback2 sends device info, detect and signal test replies here
	 * instead of to elBtSDK; this class never clears it.
	 */
	private static ELBtSDK elDetect=null;
	/**
	 * Each constant names the script function to call; doCallback appends the argument list as
	 * "(args);", so the finished string is a complete javascript: statement.
	 */
	private static final String init_func_on_callback = "javascript:uexELBtSDK.initCallBack";
	private static final String scan_func_on_callback = "javascript:uexELBtSDK.scanCallBack";
	private static final String autoDetect_func_on_callback = "javascript:uexELBtSDK.autoDetectCallBack";
	private static final String signalTest_func_on_callback = "javascript:uexELBtSDK.signalTestCallback";
	private static final String connect_func_on_callback = "javascript:uexELBtSDK.connectCallBack";
	private static final String login_func_on_callback = "javascript:uexELBtSDK.loginCallBack";
	private static final String addDev_func_on_callback = "javascript:uexELBtSDK.addDevCallBack";
	private static final String setDevGroup_func_on_callback = "javascript:uexELBtSDK.setDevGroupCallBack";
	private static final String getGroups_func_on_callback = "javascript:uexELBtSDK.getGroupsCallBack";
	private static final String getDevList_func_on_callback = "javascript:uexELBtSDK.getDevCallBack";
	private static final String upGrade_func_on_callback = "javascript:uexELBtSDK.upgradeFirewareCallBack";
	private static final String getVersion_func_on_callback = "javascript:uexELBtSDK.getVersionCallBack";
	private static final String isConnected_func_on_callback = "javascript:uexELBtSDK.isConnectedCallBack";
	private static final String getTimer_func_on_callback = "javascript:uexELBtSDK.getTimerCallBack";
	private static final String setTimer_func_on_callback = "javascript:uexELBtSDK.setTimerCallBack";
	private static final String delTimer_func_on_callback = "javascript:uexELBtSDK.delTimerCallBack";
	private static final String setLocation_func_on_callback = "javascript:uexELBtSDK.setLocationCallBack";
	private static final String switchRead_func_on_callback = "javascript:uexELBtSDK.switchReadCallBack";
	private static final String switchWrite_func_on_callback = "javascript:uexELBtSDK.switchWriteCallBack";
	private static final String musicCallBack_func_on_callback = "javascript:uexELBtSDK.musicCallBack";
	private static final String getHouseInfo_func_on_callback = "javascript:uexELBtSDK.getHouseInfoCallBack";
	private static final String rfReset_func_on_callback = "javascript:uexELBtSDK.rfResetCallBack";
	private static final String sendconfig_func_on_callback = "javascript:uexELBtSDK.sendConfigCallBack";
	private static final String camSetSSID_func_on_callback = "javascript:uexELBtSDK.camSetSSIDCallback";
	private static final String getCamUUID_func_on_callback = "javascript:uexELBtSDK.getCamUUIDCallback";
	private static final String revconfig_func_on_callback = "javascript:uexELBtSDK.recConfigCallBack";
	private static final String ssEventIdx_func_on_callback = "javascript:uexELBtSDK.ssEventIdxCallBack";
	private static final String ssCodiontionIdx_func_on_callback = "javascript:uexELBtSDK.ssCodiontionIdxCallBack";
	private static final String ssOperationIdx_func_on_callback = "javascript:uexELBtSDK.ssOperationIdxCallBack";
	private static final String ssWrtToDev_func_on_callback = "javascript:uexELBtSDK.ssWrtToDevCallBack";
	private static final String ssRdData_func_on_callback = "javascript:uexELBtSDK.ssRdDataCallBack";
	/**
	 * Holds only a function name and is used with jsCallback in getSongList, not with onCallback
	 * like the other constants.
	 */
	private static final String getSongList_func_on_callback = "uexELBtSDK.getSongListCallBack";
	private static final String connectSpeaker_func_on_callback = "javascript:uexELBtSDK.connectSpeakerCallback";
	private static final String scanSpeaker_func_on_callback = "javascript:uexELBtSDK.scanSpeakerCallback";
	private static final String electricityConsumption_func_on_callback = "javascript:uexELBtSDK.electricityConsumptionCallback";
	private static final String getVolume_func_on_callback = "javascript:uexELBtSDK.getVolumeCallback";
	private static final String record_func_on_callback = "javascript:uexELBtSDK.recordCallBack";
	private static final String netReq_func_on_callback = "javascript:uexELBtSDK.netReqCallBack";
	/**
	 * Single stream shared by the firmware methods: getVersion opens and closes one raw resource
	 * after another, while upgradeFireware opens one and hands it to ledo without closing it here.
	 */
	private static InputStream fis = null;
	/**
	 * Rate-limit state for getHouseInfo, loaded from ELBtBridge in init and written back after
	 * each counted lookup, so the limit survives restarts.
	 */
	private static long getHouseTime=0;
	private static int getHouseNum=0;

	public ELBtSDK(Context context, EBrowserView inParent) {
		super(context, inParent);
		ledo = LedoBleSDK.getInstance(context,new LedoBleSDKInterface() {
			@Override
			public void upgradeCallBack(int i, int j) {

				// j is an int, so it is quoted without escaping; the script receives it as a
				// string, while i stays a number.
				doCallback(upGrade_func_on_callback, i+",'"+j+"'");
			}

			@Override
			public void setGroupCallBack(int i, String str) {
				doCallback(setDevGroup_func_on_callback, i+",'"+jsText(str)+"'");
			}

			@Override
			public void scanCallBack(int i, String str) {
				doCallback(scan_func_on_callback, i+",'"+jsText(str)+"'");
			}

			@Override
			public void loginCallBack(int i) {
				doCallback(login_func_on_callback, i+"");
			}

			@Override
			public void getGroupCallback(int i, String str) {
				doCallback(getGroups_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void getDevInfoCallBack(int i, String str) {
				// Uses doCallback2, so after autoDetect these replies reach elDetect rather than
				// the instance that asked for the device list.
				doCallback2(getDevList_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void detectCallback(String str) {
				// str is inserted with no quotes or escaping, so the SDK must supply text that is
				// already a valid script argument list.
				doCallback2(autoDetect_func_on_callback,str+"");
			}

			@Override
			public void signalTestCallback(String str) {
				doCallback2(signalTest_func_on_callback, str+"");
			}

			@Override
			public void connectCallBack(int i) {
				doCallback(connect_func_on_callback, i+"");
			}

			@Override
			public void addCallBack(int i,int j) {

				doCallback(addDev_func_on_callback, i+","+j);
			}

			@Override
			public void revConfigCallback(int i,String str) {
				if(i==1){
					str=ELBtTools.getlocalip(mContext);
				}else if(i==0){
					str=null;
				}
				debug.e(TAG, "config===="+str);
				if(str==null){
					doCallback(revconfig_func_on_callback, "0,'"+str+"'");
				}else{
					doCallback(revconfig_func_on_callback,i+",'"+jsText(str)+"'");
				}
			}

			@Override
			public void musicCallback(int i) {
				// Music status goes through doCallback3, so it reaches elMusic once a music method
				// has been called.
				doCallback3(musicCallBack_func_on_callback, i+"");
			}

			@Override
			public void switchReadCallback(int i, String str) {
				doCallback(switchRead_func_on_callback, i+",'"+jsText(str)+"'");
			}

			@Override
			public void switchWriteCallback(int i) {
				doCallback(switchWrite_func_on_callback, i+"");
			}

			@Override
			public void getTimerCallback(int i, String str) {
				doCallback(getTimer_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void setTimerCallback(int i, String str) {
				doCallback(setTimer_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void delTimerCallback(int i, String str) {
				doCallback(delTimer_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void setSunCallback(int i) {
				doCallback(setLocation_func_on_callback,i+"");
			}

			@Override
			public void netReqCallback(int i, int j, int add) {
				doCallback(netReq_func_on_callback, i+","+j+","+add);
			}

			@Override
			public void rfResetCallback(int i, String str) {
				doCallback(rfReset_func_on_callback,i+",'"+jsText(str)+"'");
			}
			@Override
			public void ssWrtIdxCallback(int i,int j) {
				// The first value selects the scene step whose stored index j is reported: 1
				// event, 2 condition, 3 operation. Any other value sends nothing to the script.
				switch(i){
				case 1:
					doCallback(ssEventIdx_func_on_callback,j+"");
					break;
				case 2:
					doCallback(ssCodiontionIdx_func_on_callback,j+"");
					break;
				case 3:
					doCallback(ssOperationIdx_func_on_callback,j+"");
					break;
				}
			}
			@Override
			public void ssWrtDataCallback(int i) {
				doCallback(ssWrtToDev_func_on_callback,i+"");
			}

			@Override
			public void ssRdDataCallback(int i, String str) {
				// str is appended raw, not quoted or escaped, so the SDK's text becomes extra
				// script arguments directly.
				doCallback(ssRdData_func_on_callback,i+","+str+"");
			}
			@Override
			public void camSetSSIDCallback(int i, String str) {
				doCallback(camSetSSID_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void getCamUUIDCallback(int i, String str) {
				doCallback(getCamUUID_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void electricityConsumptionCallback(int i, String str) {
				doCallback(electricityConsumption_func_on_callback,i+",'"+jsText(str)+"'");
			}

			@Override
			public void scanSpeakerCallBack(int flag) {
				doCallback(scanSpeaker_func_on_callback,""+flag);
			}

			@Override
			public void connectSpeakerCallBack(int flag) {
				doCallback(connectSpeaker_func_on_callback,""+flag);
			}

			@Override
			public void getVolumeCallBack(int flag) {
				doCallback(getVolume_func_on_callback,""+flag);
			}

			@Override
			public void recordCallBack(int flag) {
				doCallback(record_func_on_callback, ""+flag);
			}
		});
	}

	/**
	 * Returns false and releases nothing; the static receivers and the SDK keep running after this
	 * instance goes away.
	 */
	@Override
	protected boolean clean() {
		return false;
	}


	/**
	 * Takes frame 3 of the current stack trace as the entry point name for log lines. The result
	 * depends on the runtime's frame layout and on calling this directly from the entry point,
	 * since an extra helper in between shifts which name is reported.
	 */
	private String getMethodName() {
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		StackTraceElement element = traces[3];
		String methodName = element.getMethodName();
		return methodName;
	}


	/**
	 * Must come first: it binds elBtSDK, initialises the SDK with parm[0], registers the same
	 * value with ELBtBridge and restores the house-lookup counters before any reply can arrive.
	 */
	public void init(String[] parm){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		elBtSDK=this;
		int ret=ledo.init(parm[0]);
		
		ELBtBridge.getInstance().hashMeshIdToBroadcast(parm[0]);

		getHouseTime=ELBtBridge.getInstance().getUseHouseTime(mContext);
		getHouseNum=ELBtBridge.getInstance().getUseHouseNum(mContext);
		// Both outcomes send the raw return value, so the script decides what a positive or
		// non-positive result means.
		if(ret>0){
			doCallback(init_func_on_callback,ret+"");
		}else{
			doCallback(init_func_on_callback,ret+"");
		}
	}

	/**
	 * Shuts the SDK down without any callback and without clearing the static receivers.
	 */
	public void exitSDK(String[] parm) {
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.exitSDK();
	}

	/**
	 * Only logs parm[0], so script code can write to the device log; an empty array throws.
	 */
	public void widgetPrint(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "widgetPrint ========="+parm[0].toString());
	}

	public void sendData(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());

	}

	public void resumeSDK(){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());

	}

	/**
	 * parm[0] is the scan timeout and an optional parm[1] overrides the vendor, which defaults to
	 * 529. For example, ["10"] calls scan(10,0,529) and ["10","300"] calls scan(10,0,300). A false
	 * result is only logged as busy, and found devices arrive through scanCallBack.
	 */
	public void scan(String[] parm) {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		int timeout=Integer.parseInt(parm[0]);
		int vendor=529;
		if(parm.length>1){
			vendor=Integer.parseInt(parm[1]);
		}
		debug.e(TAG, "vendor ====>>>>>>========" + vendor);
		boolean ret=ledo.scan(timeout, 0, vendor);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	public void stop(String[] parm) {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.stopScan();
	}


	/**
	 * The MAC is upper-cased first, so the script may send it in either case; the outcome arrives
	 * through connectCallBack, and a refused request is only logged.
	 */
	public void connect(String[] parm) {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		String mac=parm[0].toUpperCase();
		boolean ret=ledo.connect(mac);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}

	}

	/**
	 * Takes no arguments; the result comes back through loginCallBack with a single status number.
	 */
	public void login(String[] parm) {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		boolean ret=ledo.login();
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	public void disconnect(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.disconnect();

	}


	/**
	 * Upper-cases the MAC; a second element gives the device address and without it 0 is sent.
	 * Success or failure comes back through addCallBack as two numbers.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public void addDev(String[] parm) throws JSONException {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		String addDevMac = parm[0].toUpperCase();
		int tmpDevAddr=0;
		if(parm.length>=2){
			tmpDevAddr=Integer.parseInt(parm[1]);
		}
		boolean ret=ledo.addDev(addDevMac,tmpDevAddr);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	/**
	 * Needs three integer elements: device address, group id and an operation code that is passed
	 * on unchanged.
	 */
	public void setDevGroup(String[] parm) throws JSONException {
		elBtSDK=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		int devAddr=Integer.parseInt(parm[0]);
		int setGroupID=Integer.parseInt(parm[1]);
		int op=Integer.parseInt(parm[2]);
		boolean ret=ledo.setGroup(devAddr, setGroupID,op);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	/**
	 * Takes a device address and a comma-separated group list. An empty string becomes an empty
	 * array because splitting "" would give one empty entry; "1,2" becomes {"1","2"}. Unlike most
	 * commands it leaves elBtSDK as it is.
	 */
	public void setGrpList(String[] parm){
		int devAddr=Integer.parseInt(parm[0]);
		String[] grp_list;
		if(parm[1].equals("")){
			grp_list=new String[0];
		}else{
			grp_list=parm[1].split(",");
		}
		boolean ret=ledo.setGroupList(devAddr, grp_list);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	/**
	 * Without an argument the device address is 0; the reply travels through doCallback2, so
	 * elDetect gets it once autoDetect has run.
	 */
	public void getDevList(String[] parm) {
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		int devAddr=0;
		if(parm.length>0){
			devAddr=Integer.parseInt(parm[0]);
		}
		debug.e(TAG, "devAddr ====>>>>>>========" + devAddr);
		boolean ret=ledo.getDevInfo(devAddr);
		if(!ret){
			debug.e(TAG, "api busy:" + getMethodName());
		}
	}

	/**
	 * Like the other lighting commands guarded by isConnected, it does nothing at all when there
	 * is no link: no callback, no log, and elBtSDK is not updated.
	 */
	public void setDefindMosquito(String[] parm) {//设置防蚊灯
		if(ledo.isConnected()){
			elBtSDK=this;
			int gID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int br_level=Integer.parseInt(parm[2]);
			ledo.setDefindMosquito(gID, devAddr, br_level);
		}
	}

	public void setRainbow(String[] parm) {//设置流光
		if(ledo.isConnected()){
			elBtSDK=this;
			int gID=0;
			// Only the group id and device address accept null and turn it into 0; the remaining
			// four fields must parse as integers or the call throws.
			if(parm[0]==null){
				gID=0;
			}else{
				gID=Integer.parseInt(parm[0]);
			}
			int i=0;
			if(parm[1]==null){
				i=0;
			}else{
				i=Integer.parseInt(parm[1]);
			}
			int br=Integer.parseInt(parm[2]);
			int speed=Integer.parseInt(parm[3]);
			int mode=Integer.parseInt(parm[4]);
			int loop=Integer.parseInt(parm[5]);
			ledo.setRainbow(gID, i, br, speed, mode, loop);
		}
	}

	/**
	 * Takes twelve integers: group, device, then colour and brightness for the first and second
	 * state, speed and loop count, passed on in the same order.
	 */
	public void setFlicker(String[] parm) {//设置闪光灯
		if(ledo.isConnected()){
			elBtSDK=this;
			int gID=Integer.parseInt(parm[0]);
			int devaddr=Integer.parseInt(parm[1]);
			int r1=Integer.parseInt(parm[2]);
			int g1=Integer.parseInt(parm[3]);
			int b1=Integer.parseInt(parm[4]);
			int br1=Integer.parseInt(parm[5]);
			int r2=Integer.parseInt(parm[6]);
			int g2=Integer.parseInt(parm[7]);
			int b2=Integer.parseInt(parm[8]);
			int br2=Integer.parseInt(parm[9]);
			int speed=Integer.parseInt(parm[10]);
			int loop=Integer.parseInt(parm[11]);
			ledo.setFlicker(gID, devaddr, r1, g1, b1, br1, r2, g2, b2, br2, speed, loop);
		}
	}

	public void setGradient(String[] parm) {//设置渐变灯
		if(ledo.isConnected()){
			elBtSDK=this;
			int gID=Integer.parseInt(parm[0]);
			int devaddr=Integer.parseInt(parm[1]);
			int to_red=Integer.parseInt(parm[2]);
			int to_green=Integer.parseInt(parm[3]);
			int to_blue=Integer.parseInt(parm[4]);
			int to_br=Integer.parseInt(parm[5]);
			int interval=Integer.parseInt(parm[6]);
			ledo.setGradient(gID, devaddr, to_red, to_green, to_blue, to_br, interval);
		}
	}

	/**
	 * parm[0] is not read; the colour comes from elements 1 to 5 and the device address from
	 * parm[6], so seven elements are needed.
	 */
	public void setDevState(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int red = Integer.parseInt(parm[1]);
			int green = Integer.parseInt(parm[2]);
			int blue = Integer.parseInt(parm[3]);
			int bright = Integer.parseInt(parm[4]);
			int isDefault = Integer.parseInt(parm[5]);
			int devAddr=Integer.parseInt(parm[6]);
			ledo.setDevState(devAddr, red, green, blue, bright,isDefault);
		}
	}

	/**
	 * The target comes first here, followed by colour, starting brightness, final brightness and a
	 * duration value, all sent in array order.
	 */
	public void setDynamicState(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int target = Integer.parseInt(parm[0]);
			int red = Integer.parseInt(parm[1]);
			int green = Integer.parseInt(parm[2]);
			int blue = Integer.parseInt(parm[3]);
			int bright = Integer.parseInt(parm[4]);
			int brto = Integer.parseInt(parm[5]);
			int ms100 = Integer.parseInt(parm[6]);
			ledo.setDynamicState(target, red, green, blue, bright, brto, ms100);
		}
	}

	public void setRelayState(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int target = Integer.parseInt(parm[0]);
			int red = Integer.parseInt(parm[1]);
			int green = Integer.parseInt(parm[2]);
			int blue = Integer.parseInt(parm[3]);
			int bright = Integer.parseInt(parm[4]);
			int relay_sec = Integer.parseInt(parm[5]);

			ledo.setRelayState(target, red, green, blue, bright, relay_sec);
		}
	}


	public void setGroupState(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			debug.e(TAG, "parm[0]=========="+parm[0]);
			int groupID = Integer.parseInt(parm[0]);
			debug.e(TAG, "parm[1]=========="+parm[1]);
			int red = Integer.parseInt(parm[1]);
			debug.e(TAG, "parm[2]=========="+parm[2]);
			int green = Integer.parseInt(parm[2]);
			debug.e(TAG, "parm[3]=========="+parm[3]);
			int blue = Integer.parseInt(parm[3]);
			debug.e(TAG, "parm[4]=========="+parm[4]);
			int bright = Integer.parseInt(parm[4]);
			debug.e(TAG, "parm[5]=========="+parm[5]);
			int isDefault = Integer.parseInt(parm[5]);
			ledo.setGroupState(groupID, red, green, blue, bright, isDefault);
		}
	}

	/**
	 * Same layout as setGroupState plus a filter in parm[6], which selects the seven-argument
	 * setGroupState overload.
	 */
	public void setGroupStateWithFilter(String[] parm){
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID = Integer.parseInt(parm[0]);
			int red = Integer.parseInt(parm[1]);
			int green = Integer.parseInt(parm[2]);
			int blue = Integer.parseInt(parm[3]);
			int bright = Integer.parseInt(parm[4]);
			int isDefault = Integer.parseInt(parm[5]);
			int filter = Integer.parseInt(parm[6]);
			ledo.setGroupState(groupID, red, green, blue, bright, isDefault,filter);
		}
	}


	/**
	 * With any argument, reads the version of eight bundled firmware images and reports a JSON
	 * array with ten entries; types 26, 25 and 24 all share the lamp image, as in upgradeFireware.
	 * With no argument only the lamp image is read and a bare number is sent.
	 */
	public void getVersion(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "getVersion=============="+(parm.length>0?parm[0]:""));
		int upgIDLamp;
		int upgIDSwitch ;
		int upgIDWallPS;
		int upgIDCamera;
		int upIDDimmer;
		int upIDStrip;
		int upIDSSwitch;
		int upIDCurtain;
		if(parm.length>0){
			upgIDLamp = EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade");
			upgIDSwitch=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade3");
			upgIDWallPS = EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade75");
			upgIDCamera=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade0");
			upIDDimmer=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade23");
			upIDStrip=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade27");
			upIDSSwitch=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade22");
			upIDCurtain=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade1");
			int verLamp = -1;
			int verSwitch = -1;
			int verWallPS = -1;
			int verCamera = -1;
			int verDimmer = -1;
			int verStrip = -1;
			int verSSwitch = -1;
			int verCurtain = -1;
			// One try covers every resource, so an IOException on one image leaves that version
			// and all later ones at -1 while earlier versions are still reported.
			try {
				fis = mContext.getResources().openRawResource(upgIDLamp);
				verLamp = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upgIDSwitch);
				verSwitch = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upgIDWallPS);
				verWallPS = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upgIDCamera);
				verCamera = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upIDDimmer);
				verDimmer = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upIDStrip);
				verStrip = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upIDSSwitch);
				verSSwitch = ledo.getVersion(fis);
				fis.close();
				fis = mContext.getResources().openRawResource(upIDCurtain);
				verCurtain = ledo.getVersion(fis);
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Builds the reply with plain numbers, e.g. a lamp version of 5 gives entries
			// {"type":26,"version":5} through {"type":24,"version":5}; an image that failed shows
			// -1.
			String ver = String.format("[{\"type\":26,\"version\":%d},{\"type\":25,\"version\":%d},{\"type\":24,\"version\":%d},{\"type\":3,\"version\":%d},{\"type\":75,\"version\":%d},{\"type\":0,\"version\":%d},{\"type\":23,\"version\":%d},{\"type\":27,\"version\":%d},{\"type\":22,\"version\":%d},{\"type\":1,\"version\":%d}]", verLamp, verLamp, verLamp, verSwitch, verWallPS, verCamera, verDimmer, verStrip, verSSwitch, verCurtain);
			debug.e(TAG, "ver1============"+ver);
			doCallback(getVersion_func_on_callback, ver+"");
		}else{
			int upgID = EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade");
			int  ver=-1;
			try {
				fis = mContext.getResources().openRawResource(upgID);
				ver = ledo.getVersion(fis);
				debug.e(TAG, "ver2============"+ver);
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			doCallback(getVersion_func_on_callback, ver+"");
		}
	}

	/**
	 * parm[0] is the target MAC, parm[2] the device type that picks the firmware image and parm[3]
	 * a time value; parm[1] is not read. A type outside the listed ones leaves upgID at 0.
	 * Progress is reported through upgradeCallBack.
	 */
	public void upgradeFireware(String[] parm){
		elBtSDK=this;
		int index=Integer.parseInt(parm[2]);
		int time=Integer.parseInt(parm[3]);
		int upgID=0;
		if(index ==26||index ==24 || index==25){
			debug.e(TAG, "index======="+index);
			upgID = EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade");
		}else if(index==3){//开关
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade3");
		}else if(index==75){
			upgID =  EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade75");
		}else if(index==0){
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade0");
		}else if(index==23){
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade23");
		}else if(index==27){
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade27");
		}else if(index==22){
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade22");
		}else if(index==1){
			upgID=EUExUtil.getResRawID("plugin_uex_elbtsdk_upgrade1");
		}
		// The stream is handed to ledo and left open here, so ledo is responsible for reading and
		// closing it.
		fis = mContext.getResources().openRawResource(upgID);
		String upMac=parm[0].toUpperCase();
		ledo.upgradeFirmware(fis,upMac,time);
	}

	/**
	 * Turns Bluetooth off through ELBtService, opens the system app details page for the Bluetooth
	 * package and then kills this app's own process, so nothing after it runs and no callback is
	 * sent.
	 */
	public void cleanBLEData(String[] parm) {//清除蓝牙缓存
		elBtSDK=this;
		ELBtService.closeBluetooth();
		Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		String pkg = "com.android.settings";String cls = "com.android.settings.applications.InstalledAppDetails";
		i.setComponent(new ComponentName(pkg, cls));
		i.setData(Uri.parse("package:" + "com.android.bluetooth"));
		startActivity(i);
		elBtSDK=null;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Makes this instance the receiver of all doCallback2 replies from now on, including later
	 * device-info and signal-test results.
	 */
	public void autoDetect(String[] parm){
		elDetect=this;
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.autoDetect();
	}

	/**
	 * Without an argument the request uses group 0xFFFF; results arrive through getGroupCallback.
	 */
	public void getGroups(String[] parm) {
		elBtSDK=this;
		int groupID=0XFFFF;
		if(parm.length>0){
			groupID=Integer.parseInt(parm[0]);
		}
		ledo.getGroups(groupID);
	}

	public void getTimer(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "parm[0]======="+parm[0]);
		int devAddr=Integer.parseInt(parm[0]);
		debug.e(TAG, "parm[1]======="+parm[1]);
		int index=Integer.parseInt(parm[1]);
		debug.e(TAG, "parm[2]======="+parm[2]);
		int target=Integer.parseInt(parm[2]);
		ledo.getTimer(devAddr, index, target);
	}

	/**
	 * Needs twelve elements. The device address arrives first in the array but is passed near the
	 * end of ledo.setTimer, and the last element is the version number.
	 */
	public void setTimer(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "parm[0]======="+parm[0]);
		int devAddr=Integer.parseInt(parm[0]);
		debug.e(TAG, "parm[1]======="+parm[1]);
		int timerId=Integer.parseInt(parm[1]);
		debug.e(TAG, "parm[2]======="+parm[2]);
		int repeat=Integer.parseInt(parm[2]);
		debug.e(TAG, "parm[3]======="+parm[3]);
		int hour=Integer.parseInt(parm[3]);
		debug.e(TAG, "parm[4]======="+parm[4]);
		int min=Integer.parseInt(parm[4]);
		debug.e(TAG, "parm[5]======="+parm[5]);
		int act=Integer.parseInt(parm[5]);
		debug.e(TAG, "parm[6]======="+parm[6]);
		int target=Integer.parseInt(parm[6]);

		debug.e(TAG, "parm[7]======="+parm[7]);
		int r=Integer.parseInt(parm[7]);
		debug.e(TAG, "parm[8]======="+parm[8]);
		int g=Integer.parseInt(parm[8]);
		debug.e(TAG, "parm[9]======="+parm[9]);
		int b=Integer.parseInt(parm[9]);
		debug.e(TAG, "parm[10]======="+parm[10]);
		int br=Integer.parseInt(parm[10]);
		debug.e(TAG, "parm[11]======="+parm[11]);
		int version=Integer.parseInt(parm[11]);

		ledo.setTimer(timerId, repeat, hour, min, act,target,r,g,b,br,devAddr,version);
	}

	/**
	 * Same layout as setTimer with a repeat count and speed in elements 11 and 12, which moves the
	 * version to parm[13].
	 */
	public void setTimerWithFlick(String[] parm){
		elBtSDK=this;
		int devAddr=Integer.parseInt(parm[0]);
		int timerId=Integer.parseInt(parm[1]);
		int repeat=Integer.parseInt(parm[2]);
		int hour=Integer.parseInt(parm[3]);
		int min=Integer.parseInt(parm[4]);
		int act=Integer.parseInt(parm[5]);
		int target=Integer.parseInt(parm[6]);
		
		int r=Integer.parseInt(parm[7]);
		int g=Integer.parseInt(parm[8]);
		int b=Integer.parseInt(parm[9]);
		int br=Integer.parseInt(parm[10]);
		
		int frepeat=Integer.parseInt(parm[11]);
		int speed=Integer.parseInt(parm[12]);
		int version=Integer.parseInt(parm[13]);

		ledo.setTimerWithFlick(timerId, repeat, hour, min, act, target,r,g,b,br,frepeat,speed,devAddr,version);
	}

	/**
	 * Adds one duration field in parm[11] after the colour, so the version is read from parm[12].
	 */
	public void setTimerWithGradual(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "parm[0]======="+parm[0]);
		int devAddr=Integer.parseInt(parm[0]);
		debug.e(TAG, "parm[1]======="+parm[1]);
		int timerId=Integer.parseInt(parm[1]);
		debug.e(TAG, "parm[2]======="+parm[2]);
		int repeat=Integer.parseInt(parm[2]);
		debug.e(TAG, "parm[3]======="+parm[3]);
		int hour=Integer.parseInt(parm[3]);
		debug.e(TAG, "parm[4]======="+parm[4]);
		int min=Integer.parseInt(parm[4]);
		debug.e(TAG, "parm[5]======="+parm[5]);
		int act=Integer.parseInt(parm[5]);
		debug.e(TAG, "parm[6]======="+parm[6]);
		int target=Integer.parseInt(parm[6]);

		debug.e(TAG, "parm[7]======="+parm[7]);
		int r=Integer.parseInt(parm[7]);
		debug.e(TAG, "parm[8]======="+parm[8]);
		int g=Integer.parseInt(parm[8]);
		debug.e(TAG, "parm[9]======="+parm[9]);
		int b=Integer.parseInt(parm[9]);
		debug.e(TAG, "parm[10]======="+parm[10]);
		int br=Integer.parseInt(parm[10]);
		

		debug.e(TAG, "parm[11]======="+parm[11]);
		int rmin=Integer.parseInt(parm[11]);
		debug.e(TAG, "parm[12]======="+parm[12]);
		int version=Integer.parseInt(parm[12]);

		ledo.setTimerWithGradual(timerId, repeat, hour, min, act,target,r,g,b,br,rmin,devAddr,version);
	}
	/**
	 * Carries no colour; a seconds value in parm[7] replaces it and the version moves to parm[8].
	 */
	public void setTimerWithTriggle(String[] parm){
		elBtSDK=this;
		int devAddr=Integer.parseInt(parm[0]);
		int timerId=Integer.parseInt(parm[1]);
		int repeat=Integer.parseInt(parm[2]);
		debug.e(TAG, "hour======="+parm[3]);
		int hour=Integer.parseInt(parm[3]);
		debug.e(TAG, "min======="+parm[4]);
		int min=Integer.parseInt(parm[4]);
		int act=Integer.parseInt(parm[5]);
		int target=Integer.parseInt(parm[6]);
		debug.e(TAG, "sec======="+parm[7]);
		int sec=Integer.parseInt(parm[7]);
		debug.e(TAG, "setTimerWithTriggle == timer: "+hour+min);
		int version=Integer.parseInt(parm[8]);

		ledo.setTimerWithTriggle(timerId, repeat, hour, min, act,target,sec,devAddr,version);
	}
	/**
	 * Longitude comes before latitude in the array and is passed to setSun in that order; the
	 * reply arrives through setSunCallback as setLocationCallBack.
	 */
	public void setLocation(String[] parm){
		elBtSDK=this;
		debug.e(TAG, "parm[0]======="+parm[0]);
		int devAddr=Integer.parseInt(parm[0]);
		debug.e(TAG, "parm[1]======="+parm[1]);
		double lon=Double.parseDouble(parm[1]);
		debug.e(TAG, "parm[2]======="+parm[2]);
		double lat=Double.parseDouble(parm[2]);
		int version=Integer.parseInt(parm[3]);
		ledo.setSun(devAddr, lon, lat,version);
	}

	/**
	 * Sends a single integer parsed from parm[0] and expects no reply.
	 */
	public void setUtc(String[] parm){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		int utc=Integer.parseInt(parm[0]);
		ledo.setUtc(utc);
	}
	public void delTimer(String[] parm){
		elBtSDK=this;
		int devAddr=Integer.parseInt(parm[0]);
		int lindex=Integer.parseInt(parm[1]);
		ledo.delTimer(devAddr, lindex);
	}

	/**
	 * Answers at once with 1 or 0 but still through doCallback, so the reply goes to whichever
	 * instance last set elBtSDK, since this method does not set it.
	 */
	public void isConnected(String[] parm){
		doCallback(isConnected_func_on_callback, (ledo.isConnected()?"1":"0"));
	}

	/**
	 * Does not set elBtSDK, so switchReadCallback goes to the last instance that did.
	 */
	public void switchRead(String[] parm){
		ledo.switchRead(Integer.parseInt(parm[0]),Integer.parseInt(parm[1]));
	}
	/**
	 * parm[4] holds comma-separated commands; cmdCount is passed separately and is not compared
	 * with the number of pieces split out.
	 */
	public void switchWrite(String[] parm){
		elBtSDK=this;
		int keyID=Integer.parseInt(parm[0]);
		int keyFunc=Integer.parseInt(parm[1]);
		int target=Integer.parseInt(parm[2]);
		int cmdCount=Integer.parseInt(parm[3]);
		String[] cmd=parm[4].split(",");
		ledo.switchWrite(keyID, keyFunc, target, cmdCount, cmd);
	}
	/**
	 * parm[4] to parm[8] are passed to the SDK as unparsed strings.
	 */
	public void switchWriteByScene(String[] parm){
		elBtSDK=this;
		int keyID=Integer.parseInt(parm[0]);
		int keyFunc=Integer.parseInt(parm[1]);
		int scId=Integer.parseInt(parm[2]);
		int scCount=Integer.parseInt(parm[3]);
		ledo.switchwriteByScene(keyID, keyFunc, scId, scCount, parm[4], parm[5], parm[6], parm[7],parm[8]);
	}

	public void startNet2BtServer(String[] parm){
		debug.e(TAG, "startNet2BtServer========");
		ledo.startNet2BtServer();
	}
	public void stopNet2BtServer(String[] parm){
		debug.e(TAG,"stopNet2BtServer");
		ledo.stopNet2BtServer();
	}
	/**
	 * Passes the JSON text in parm[2] on unchanged, together with a client id and request type
	 * parsed from the first two elements.
	 */
	public void sendToClient(String[] parm){
		int client_id=Integer.parseInt(parm[0]);
		int req_type=Integer.parseInt(parm[1]);
		String json=parm[2];
		ledo.sendJasonToClient(client_id,req_type,json);
	}


	/**
	 * parm[1] goes through Boolean.parseBoolean, so only "true" in any letter case gives true;
	 * anything else, including null, is false.
	 */
	public void rfReset(String[] parm) {//无线恢复出厂
		elBtSDK=this;
		String upMac=parm[0].toUpperCase();
		boolean only_pwd=Boolean.parseBoolean(parm[1]);
		ledo.rfReset(upMac,only_pwd);
	}
	public void factoryReset(String[] parm) {//回到出厂设置
		elBtSDK=this;
		int devAddr=Integer.parseInt(parm[0]);
		ledo.factoryReset(devAddr);
	}

	/**
	 * With an explicit house id, lookups are limited. If more than 24 hours have passed since the
	 * last counted lookup, the count restarts at 0; otherwise it rises by one up to 50, and each
	 * counted lookup refreshes the time. At 50, calls return with no reply until a full day passes
	 * without a counted lookup. Without an argument the current house id is used and no limit
	 * applies.
	 */
	public void getHouseInfo(String[] parm){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		elBtSDK=this;
		int id=0;
		if(parm.length>0){
			long time=(new Date()).getTime();
			if(time-getHouseTime>24*60*60*1000L){
				getHouseTime=time;
				getHouseNum=0;
			}else{
				if(getHouseNum<50){
					getHouseTime=time;
					getHouseNum++;
				}else{
					return;
				}
			}
			// Stores the updated counters before parsing the id, so a call with an unparsable id
			// still uses up an allowed lookup.
			ELBtBridge.getInstance().setUseHouseNum(mContext, getHouseNum);
			ELBtBridge.getInstance().setUseHouseTime(mContext, getHouseTime);
			id=Integer.parseInt(parm[0]);
		}else{
			id=ledo.getHouseID();
		}
		// The id is turned into a value through the same ELBtBridge call that init uses on its
		// key.
		int hm= ELBtBridge.getInstance().hashMeshIdToBroadcast(id+"");
		debug.e(TAG, "hm=========="+hm);

		String cbString=getHouseInfo_func_on_callback+"("+id+","+hm+");";
		if(id!=0){
			debug.e(TAG, "get hm："+hm);
		}else{
			debug.e(TAG, "get hm："+"00");
		}
		// Both id and hm are numbers, so the string is built directly and sent to elBtSDK without
		// jsText.
		elBtSDK.onCallback(cbString);
	}
	public void setKey(String[] parm){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());

		ledo.setKey(parm[0]);
		
	}
	/**
	 * First of the scene steps: switch event, then time condition, then BLE operation, then
	 * saveSSToDev. The SDK reports each stored index through ssWrtIdxCallback.
	 */
	public void createSSSwitchEvent(String[] parm){//添加到场景第一步
		int SwitchId=Integer.parseInt(parm[0]);
		int keyId=Integer.parseInt(parm[1]);
		int timesMax=Integer.parseInt(parm[2]);
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.ssCreateSwitchEventNode(SwitchId, keyId, timesMax);
	}
	public void createSSTimeCondtion(String[] parm){//添加到场景第二步
		int weekMark=Integer.parseInt(parm[0]);
		int startHour=Integer.parseInt(parm[1]);
		int startMin=Integer.parseInt(parm[2]);
		int startSec=Integer.parseInt(parm[3]);
		int durationSec=Integer.parseInt(parm[4]);
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.ssCreateTimeCondtionNode(weekMark, startHour, startMin, startSec, durationSec);
	}
	public void createSSBLEOperation(String[] parm){//添加到场景第三步
		int target=Integer.parseInt(parm[0]);
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName());
		ledo.ssCreateBleOperationNode(target, parm[1]);
	}
	/**
	 * The log line reads parm[0] to parm[3] before parsing, so four elements are required even for
	 * logging.
	 */
	public void saveSSToDev(String[] parm){
		debug.e(TAG, "come  in ====>>>>>>========" + getMethodName()+","+parm[0]+","+parm[1]+","+parm[2]+","+parm[3]);
		int target=Integer.parseInt(parm[0]);
		int eventIdx=Integer.parseInt(parm[1]);
		ledo.ssWrtTodev(target, eventIdx, parm[2], parm[3]);
	}
	/**
	 * Asks the SDK to write the scene data to the target again; the outcome comes back through
	 * ssWrtDataCallback.
	 */
	public void saveSSRetry(String[] parm){//重新写一遍
		int target=Integer.parseInt(parm[0]);
		ledo.ssWrtRetry(target);
	}
	public void delSSSwitchNode(String[] parm){//删除开关节点
		int target=Integer.parseInt(parm[0]);
		int swId=Integer.parseInt(parm[1]);
		int keyId=Integer.parseInt(parm[2]);
		ledo.ssDelSwitchEvent(target, swId, keyId);
	}
	public void readSSEventNode(String[] parm){//读取开关节点
		int target=Integer.parseInt(parm[0]);
		int reqType=Integer.parseInt(parm[1]);
		int ssID=Integer.parseInt(parm[2]);
		int ssType=Integer.parseInt(parm[3]);
		ledo.ssRdEventNode(target, reqType, ssID, ssType);
	}
	/**
	 * pwd_type must parse as an integer. When only three elements are given, a camera password
	 * built into this method is sent instead of parm[3].
	 */
	public void camSetSSID(String[] parm) {//设置wifi密码
		elBtSDK=this;
		String SSID=parm[0];
		String pwd=parm[1];
		int pwd_type=Integer.parseInt(parm[2]);

		String Campwd="123456";
		if(parm.length>3){
			Campwd=parm[3];
		}
		ledo.camSetSSID(SSID, pwd, pwd_type,Campwd);
	}
	public void getCamUUID(String[] parm) {//获取wifi UUid
		elBtSDK=this;
		ledo.getCamUUID();
	}

	/**
	 * Unlike the neighbouring device commands it has no isConnected guard, so the request goes to
	 * the SDK even without a link.
	 */
	public void setWallSwitchBr(String[] parm) {//无线开关
		elBtSDK=this;
		int groupID=Integer.parseInt(parm[0]);
		int devAddr=Integer.parseInt(parm[1]);
		int bright=Integer.parseInt(parm[2]);
		ledo.setWallSwitchBr(groupID, devAddr, bright);
	}
	/**
	 * The first value is a group id, then four integer settings and a filter, sent only while
	 * connected.
	 */
	public void setGroupWallPS(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int p1=Integer.parseInt(parm[1]);
			int p2=Integer.parseInt(parm[2]);
			int p3=Integer.parseInt(parm[3]);
			int p4=Integer.parseInt(parm[4]);
			int filter=Integer.parseInt(parm[5]);
			ledo.setGroupWallPS(groupID,p1, p2, p3, p4,filter);
		}
	}

	public void setCurtainRaiseOrFall(String[] parm) {//窗帘升降
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int id=Integer.parseInt(parm[2]);
			int filter=Integer.parseInt(parm[3]);
			ledo.setCurtainRaiseOrFall(groupID, devAddr, id, filter);
		}
	}
	public void setCurtainMaxValue(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int inside=Integer.parseInt(parm[2]);
			int outside=Integer.parseInt(parm[3]);
			int filter=Integer.parseInt(parm[4]);
			ledo.setCurtainMaxValue(groupID, devAddr, inside, outside, filter);
		}
	}
	/**
	 * Six integers: group, device, method, id, value and filter, sent only while connected.
	 */
	public void setCurtainValue(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int method=Integer.parseInt(parm[2]);
			int id=Integer.parseInt(parm[3]);
			int value=Integer.parseInt(parm[4]);
			int filter=Integer.parseInt(parm[5]);
			ledo.setCurtainValue(groupID,devAddr, method, id, value, filter);
		}
	}
	/**
	 * The device address is the last element here although it is the first argument of
	 * ledo.setWallPS.
	 */
	public void setWallPS(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int p1=Integer.parseInt(parm[0]);
			int p2=Integer.parseInt(parm[1]);
			int p3=Integer.parseInt(parm[2]);
			int p4=Integer.parseInt(parm[3]);
			int devAddr=Integer.parseInt(parm[4]);
			ledo.setWallPS(devAddr, p1, p2, p3, p4);
		}
	}
	/**
	 * Sends six integers: device, type, length and a year, month and day; the data comes back
	 * through electricityConsumptionCallback.
	 */
	public void electricityConsumption(String [] parm){//电耗
		if(ledo.isConnected()){
			elBtSDK=this;
			int devAddr=Integer.parseInt(parm[0]);
			int type=Integer.parseInt(parm[1]);
			int len=Integer.parseInt(parm[2]);
			int year=Integer.parseInt(parm[3]);
			int month=Integer.parseInt(parm[4]);
			int day=Integer.parseInt(parm[5]);
			debug.e(TAG, "============type:"+type);
			debug.e(TAG, "============len:"+len);
			debug.e(TAG, "============year:"+year);
			debug.e(TAG, "============month:"+month);
			debug.e(TAG, "============day:"+day);
			ledo.electricityConsumption(devAddr, type, len, year, month, day);
		}
	}
	public void setBtLoudspeaker(String[] parm) {//音响
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int type=Integer.parseInt(parm[2]);
			int value=Integer.parseInt(parm[3]);
			int filter=Integer.parseInt(parm[4]);
			ledo.setBtLoudspeaker(groupID,devAddr,type,value,filter);
		}
	}
	public void setUdimmerOnOff(String[] parm) {//udimmer 开关
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int onoff=Integer.parseInt(parm[2]);
			debug.e(TAG, "setUdimmerOnOff======"+onoff);
			ledo.setUdimmerOnOff(groupID, devAddr, onoff);
		}
	}
	public void setUdimmerRollback(String[] parm) {//udimmers 渐变开关
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			ledo.setUdimmerRollback(groupID, devAddr);
		}
	}
	/**
	 * Passes the plugin context so the SDK can start pairing; the outcome comes back through the
	 * speaker callbacks.
	 */
	public void doSpeakerPair(String[] parm){ //进入配对模式
		elBtSDK=this;
		debug.e(TAG, "doSpeakerPair======");
		ledo.doSpeakerPair(mContext);
	}
	public void manufCheckMac(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int sfun=Integer.parseInt(parm[0]);
			String mac1=parm[1];
			String mac2=parm[2];
			ledo.manufCheckMac(sfun, mac1,mac2);
		}
	}
	/**
	 * Sends a version and a second number for the manufacturing check, only while connected.
	 */
	public void manufCheckVer(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int ver=Integer.parseInt(parm[0]);
			int svn=Integer.parseInt(parm[1]);
			ledo.manufCheckVer(ver, svn);
		}
	}
	public void manufCheckType(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int sfun=Integer.parseInt(parm[0]);
			int type=Integer.parseInt(parm[1]);
			int stype=Integer.parseInt(parm[2]);
			ledo.manufCheckType(sfun, type, stype);
		}
	}
	/**
	 * Neither checks the connection nor sets elBtSDK; there is no reply.
	 */
	public void setVolume(String[] parm) {
		int index=Integer.parseInt(parm[0]);
		ledo.setVolume(index);
	}
	/**
	 * The volume comes back through getVolumeCallBack to the instance set here.
	 */
	public void getVolume(String[] parm) {
		elBtSDK=this;
		debug.e(TAG, "==========getVolume=========");
		ledo.getVolume();
	}
	public void setSpecialEffects(String[] parm) {//特效
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int func=Integer.parseInt(parm[2]);
			int speed=Integer.parseInt(parm[3]);
			int loop=Integer.parseInt(parm[4]);
			int mode=Integer.parseInt(parm[5]);
			ledo.setSpecialEffects(groupID, devAddr, func, speed, loop, mode);
		}
	}
	public void setFindme(String[] parm) {//findme
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=Integer.parseInt(parm[0]);
			int devAddr=Integer.parseInt(parm[1]);
			int how_fast=Integer.parseInt(parm[2]);
			int how_long=Integer.parseInt(parm[3]);
			ledo.setFindme(groupID, devAddr, how_fast, how_long);
		}
	}
	/**
	 * The group is always 0 here; the script supplies only the device address and the clear flag.
	 */
	public void signalTestSend(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int groupID=0;
			int devAddr=Integer.parseInt(parm[0]);
			int clear=Integer.parseInt(parm[1]);
			ledo.signalTestSend(groupID, devAddr,clear);
		}
	}
	/**
	 * Method and index are always 0; readings come back through signalTestCallback, which goes
	 * through doCallback2.
	 */
	public void signalTestGet(String[] parm) {
		if(ledo.isConnected()){
			elBtSDK=this;
			int devAddr=Integer.parseInt(parm[0]);
			int method=0;
			int index=0;
			ledo.signalTestGet(devAddr, method,index);
		}
	}



	/**
	 * Only calls the base class and logs; the static receivers still point at this instance if it
	 * was the last caller.
	 */
	@Override
	public void destroy() {
		super.destroy();
		debug.e(TAG, "come in destroy()=============");
	}

	/**
	 * Reads the list at once and returns it through jsCallback after BUtility.transcoding, not
	 * through the onCallback path the other replies use.
	 */
	public void getSongList(String[] parm){
		elMusic=this;
		debug.e(TAG, "getSongList=============");
		String song=ledo.getSongList();
		debug.e(TAG, "song============="+song);
		elMusic.jsCallback(getSongList_func_on_callback, 0, 0, BUtility.transcoding(song));
	}
	/**
	 * Type 0 sends obj as the second SDK argument with 0 as the third; any other type swaps them.
	 * The filter is read from parm[3] only when exactly four elements arrive; otherwise it is 0.
	 * parm[2] is passed as the url.
	 */
	public void startMusic(String[] parm){
		elMusic=this;
		int type=Integer.parseInt(parm[0]);
		int obj=Integer.parseInt(parm[1]);
		int fliter=0;
		if(parm.length==4)
			fliter=Integer.parseInt(parm[3]);
		String url=parm[2];
		if(type==0){
			ledo.startMusic(type,obj,0,url,fliter);
		}else{
			ledo.startMusic(type,0,obj,url,fliter);
		}


	}
	public void stopMusic(String[] parm){
		elMusic=this;
		ledo.stopMusic();
	}


	/**
	 * The SDK result is returned at once and forwarded as a bare value through sendConfigCallBack.
	 */
	public void sendConfig(String[] parm){
		elBtSDK=this;
		String ip=parm[0];
		String config=parm[1];
		debug.e(TAG, "ip==========["+ip+"]");
		debug.e(TAG, "config=========="+config);
		doCallback(sendconfig_func_on_callback, ""+ledo.sendConfig(ip, config));
	}
	/**
	 * The result arrives later through revConfigCallback, which may replace it with the local IP.
	 */
	public void recConfig(String[] parm){
		elBtSDK=this;
		int start=Integer.parseInt(parm[0]);
		ledo.recConfig(start);
	}

	/**
	 * Follows startMusic: type 0 puts obj in the second position and other types in the third, and
	 * the filter is read only when exactly three elements arrive.
	 */
	public void startRecord(String[] parm){
		elBtSDK=this;
		int type=Integer.parseInt(parm[0]);
		int obj=Integer.parseInt(parm[1]);
		int fliter=0;
		if(parm.length==3){
			fliter=Integer.parseInt(parm[2]);
		}
		if(type==0){
			ledo.startRecord(type,obj,0,fliter);
		}else{
			ledo.startRecord(type,0,obj,fliter);
		}
	}
	public void stopRecord(String[] parm){
		elBtSDK=this;
		ledo.stopRecord();
	}



	private static String jsText(String s){
		String v=String.valueOf(s);
		StringBuilder sb=new StringBuilder(v.length()+16);
		for(int k=0;k<v.length();k++){
			char c=v.charAt(k);
			// Covers quotes, backslash, HTML markup characters, control characters and
			// U+2028/U+2029, which can end a script string; % is escaped because a javascript: URL
			// may be percent-decoded before it runs.
			if(c=='\\'||c=='\''||c=='"'||c=='<'||c=='>'||c=='%'||c=='&'||c<0x20||c==0x2028||c==0x2029){
				sb.append(String.format("\\u%04x",(int)c));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Always targets elBtSDK, whatever instance the listener was created in.
	 */
	private void doCallback(String func,String args){
		String cbString=func+"("+args+");";
		debug.e(TAG, "~~~"+cbString);
		elBtSDK.onCallback(cbString);
	}
	/**
	 * Sends to elDetect once autoDetect has set it, otherwise to elBtSDK.
	 */
	private void doCallback2(String func,String args){
		String cbString=func+"("+args+");";
		debug.e(TAG, "~~~"+cbString);
		if(elDetect!=null){
			elDetect.onCallback(cbString);
		}else{
			elBtSDK.onCallback(cbString);
		}
	}
	/**
	 * Sends to elMusic once a music method has set it, otherwise to elBtSDK.
	 */
	private void doCallback3(String func,String args){
		String cbString=func+"("+args+");";
		debug.e(TAG, "~~~"+cbString);
		if(elMusic!=null){
			elMusic.onCallback(cbString);
		}else{
			elBtSDK.onCallback(cbString);
		}
	}

}
