/*
 * Android service holding static Bluetooth state for two jobs: a timed BLE scan, and finding a
 * speaker by name over classic discovery and then connecting it over A2DP. isBLE must run first,
 * because in this class only it assigns mBluetoothAdapter and, through new ScanCallBack(), the LE
 * callback and the main-looper handler. startScan clears the list, starts scanning and arms a
 * timeout. Each new advertisement becomes an SkBtDevice reported to ELBtServiceInterface with
 * status 1, and the timeout reports 2 with the list, or 0 if it is empty. receiveDevice drives the
 * speaker path through BluetoothReceiver, Bluetooth and mProfileServiceListener.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

// 可控硅（新协议）     GATT服务 UUID: 19100d0c-0b0a-0908-0706-050403020100
// 可控硅（新协议）　　　GATT 通知  UUID: 2b100d0c-0b0a-0908-0706-050403020100
// 可控硅（新协议）        GATT 读写　UUID: 2b110d0c-0b0a-0908-0706-050403020100

// 可控硅(SL系列)     GATT服务 UUID: 19200d0c-0b0a-0908-0706-050403020100
// 可控硅(SL系列)　　　GATT ＣＭＤ　UUID: 19210d0c-0b0a-0908-0706-050403020100

// 恒流(BF系列)　　　　GATT服务　UUID: 00001910-0000-1000-8000-00805f9b34fb
// 恒流(BF系列)    　　GATT 通知  UUID: 00002b10-0000-1000-8000-00805f9b34fb
// 恒流(BF系列)    　　GATT 读写　UUID: 00002b11-0000-1000-8000-00805f9b34fb

@SuppressLint({ "NewApi", "NewApi" })
public class ELBtService extends Service {

	// Set in onCreate; getIntance returns null until the service has been created.
	private static ELBtService mELBtService = null;
	
	static BluetoothManager bluetoothManager = null;
    
	static BluetoothAdapter mBluetoothAdapter = null;
    
	static ArrayList<SkBtDevice> skBtDevList = new ArrayList<SkBtDevice>();
	
	static ArrayList<BluetoothDevice>	speakerDevList = new ArrayList<BluetoothDevice>();
	
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private static boolean scanning = false;
    private static ELBtServiceInterface serviceInterface = null;
    
    private static ELSpeakerInterface speakerInterface = null;
    
    private static Handler mCallbackHandle = null;
    // Vendor code passed to SkBtDevice.Create for each new advertisement; set by startScan.
    private static int vendor = 0;
    
    // Set when the named speaker is found during discovery, so a discovery that ends without it
    // reports 0.
    private static boolean scanFlag = false;
    
    private final static int NOSUPPORT = 0;
    private final static int OPENEDBLE = 1;
    private final static int OPENBLE = 2;
    private final static int BANOPENBLE = 3;
	private static Bluetooth bluetooth;
    private BluetoothDevice device;
    private BluetoothReceiver receiver;
    private final String lockName = "TTZN-001";
    private BluetoothInfance cbIntance = null;
	private static Handler mHandler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate() {
		super.onCreate();

		mELBtService = this;
		
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	//返回蓝牙状态：不支持/已开启/正在开启
	private int isBtReady(){
		// Calls enable() when the adapter is off but does not wait for it, returning OPENBLE;
		// enabling completes asynchronously.
		int isReady = NOSUPPORT;	
		if (mBluetoothAdapter == null){
            //设备不支持蓝牙功能
			isReady = NOSUPPORT;
        }
		else if(!mBluetoothAdapter.isEnabled()){
        	//如果蓝牙未开启
        	mBluetoothAdapter.enable();
        	isReady = OPENBLE;
        }
		else{
			isReady = OPENEDBLE;
		}
                   
		
		return isReady;
		
	}
	
	// Returns NOSUPPORT when the BLE feature is missing or anything throws, and OPENEDBLE when the
	// adapter is already on. If the adapter was off, enable is requested, the calling thread
	// sleeps 2 seconds and the state is checked again. Still off gives BANOPENBLE and requests
	// enable once more; on by then gives OPENBLE.
	public int isBLE() {
		boolean has = true;
		int isreday = NOSUPPORT;
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE) == false) {
				has = false;
			}
			
		
			if (has == false) {	
				//设备不支持低功耗蓝牙功能
				isreday = NOSUPPORT;
			}
			else {
				
				// Creating ScanCallBack installs mLeScanCallback and mCallbackHandle as a side
				// effect; the object itself is not kept.
				new ScanCallBack();
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			isreday = isBtReady();
			if(isreday ==OPENBLE){
				Thread.sleep(2000);
				debug.e("LedoBleSDK", "sleep finish=============");
				if(isBtReady() != OPENEDBLE){
					isreday = BANOPENBLE;
				}

			}
			else{
				debug.e("LedoBleSDK", "isReady == OPENBLE else============="+isreday);	
			}			
		}
			
		} catch (Exception e) {
			isreday = NOSUPPORT;
			
		} 
		
		return isreday;	
	} 
	
	static void closeBluetooth(){
		mBluetoothAdapter.disable();
	}
	
	static ELBtService getIntance(){
		return mELBtService;
	}
	
    // Returns false and changes nothing if a scan is already running. Otherwise it uses vendor
    // 0x0211, clears earlier results and starts a scan that stops itself after timeout
    // milliseconds.
    static boolean startScan(int timeout,ELBtServiceInterface cbInterface){
    	boolean ret=true;
    	
    	if(scanning!=false)
    	{
    		ret=false;
    		return ret;
    	}
    	vendor = 0x0211;
    	serviceInterface = cbInterface;
    	skBtDevList.clear();
		scanDevice(true,timeout);
		
		return ret;
    }

    // Same as the other overload, but with a vendor code chosen by the caller.
    static boolean startScan(int timeout,ELBtServiceInterface cbInterface,int _vendor){
    	boolean ret=true;
    	
    	if(scanning!=false)
    	{
    		ret=false;
    		return ret;
    	}
    	vendor = _vendor;
    	serviceInterface = cbInterface;
    	skBtDevList.clear();
		scanDevice(true,timeout);
		
		return ret;
    }
    
    @SuppressLint("NewApi")
	static void stopScan()
    {
    	debug.e("LedoBleSDK", "stopScan:"+scanning);
    	//stopScanning 
    	if(scanning)
    	{
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    		scanning=false;
		}
    }

	//扫描蓝牙音响
	public void receiveDevice(Context context, ELSpeakerInterface cbInterface){
		// Resets the speaker list and the found flag before discovery, so results from an earlier
		// call do not count.
		Utils.setContext(context);
		speakerDevList.clear();
		scanFlag = false;
		speakerInterface = cbInterface;
		// Each call registers a new receiver in place of the last one.
		mBluetoothAdapter.startDiscovery();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new BluetoothReceiver();
		registerReceiver(receiver, mFilter);
	}


	private boolean isLock(BluetoothDevice device){
		boolean rtn = false;
		debug.e("LedoBleSDK", "name========"+device.getName());

		String name = device.getName();
		if(name!=null){
			// Matches only the exact name TTZN-001; a device with no name never matches.
			rtn = name.equals(lockName);
		}
		return rtn;
	}

	interface BluetoothInfance{
		void connectCallBack(int result);
	}

	private class BluetoothReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device2;
				device2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(isLock(device2)){
					// Repeated ACTION_FOUND broadcasts for the cached device are ignored, so one
					// speaker gets one connect attempt.
					if(device2.equals(device)){
						debug.e("LedoBleSDK", "found the same Speaker");
					}
					else{
					// 找到设备后缓存device
					scanFlag = true;
					device = device2;
					bluetooth = new Bluetooth(device,Utils.readState());
					cbIntance = new BluetoothInfance(){
						@Override
						public void connectCallBack(int result) {
							// Result 1 goes on to the A2DP step, 0 is reported to the caller, and
							// any other value is ignored.
							if(result == 1){	//连接成功后连接A2DP
								contectBuleDevices();
							}
							else if(result==0){
								speakerInterface.connectSpeakerCallBack(result);
							}
						}
					};
					bluetooth.connect(cbIntance);
					}
				}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				// Reports 0 only when no matching speaker was seen during this discovery.
				if(scanFlag==false){
					speakerInterface.scanSpeakerCallBack(0);
				}
			}
		}
	}


	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener(){
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if(profile==BluetoothProfile.A2DP){
				try {
					BluetoothA2dp A2dp = (BluetoothA2dp)proxy;
					// An already connected device produces no callback; after the connect call
					// succeeds the device is recorded and 2 is reported.
					if(A2dp.getConnectionState(device)!=BluetoothProfile.STATE_CONNECTED){
						// connect is not public on BluetoothA2dp, so it is looked up by
						// reflection. On failure the error is printed and 0 is reported.
						Method connect = A2dp.getClass().getMethod("connect", BluetoothDevice.class);
						connect.invoke(A2dp, device);
						speakerDevList.add(device);
						debug.e("LedoBleSDK", "请播放音乐》》》》》》》》");
						speakerInterface.connectSpeakerCallBack(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					speakerInterface.connectSpeakerCallBack(0);
				}
			}

		}

		@Override
		public void onServiceDisconnected(int profile) {

		}
	};

	public void contectBuleDevices(){
		// getProfileProxy returns at once; the A2DP work happens later, in
		// mProfileServiceListener.onServiceConnected.
		mBluetoothAdapter.getProfileProxy(this,mProfileServiceListener, BluetoothProfile.A2DP);
	}


	  @SuppressLint("NewApi")
      @TargetApi(18)
	static private void scanDevice(final boolean enable,int timeout)
      {
          if (enable)
          {
        	  // 在指定的时间后停止蓝牙扫描
        	  mHandler.removeCallbacksAndMessages(null);
        	  mHandler.postDelayed(new Runnable() {  
      	        @Override  
      	        public void run() {   	
    	        	// If the scan was already stopped, the timeout does nothing. Otherwise it
    	        	// reports 2 with the list, or 0 with null when nothing was found, and then
    	        	// stops the scan.
    	        	if (!scanning) {
    	    			mHandler.removeCallbacks(this);
    	    			return ;
    	    		} else {
    	    			debug.e("LedoBleSDK", "scan finish!"+"Count:"+skBtDevList.size());
    	    			if(skBtDevList.size()>0){
    	    				serviceInterface.scanCallBack(2, listToJson());	

						}
    	    			else{
    	    				serviceInterface.scanCallBack(0, null);
						} 
    	    			
        	        	stopScan();
        	        	mHandler.removeCallbacks(this);  
    	    		}
    	        	    	        		
      	        }  
      	    }, timeout);
        	  
              // Set before startLeScan, so results that arrive at once are reported with status 1.
              scanning = true;
              mBluetoothAdapter.startLeScan(mLeScanCallback);
              debug.e("LedoBleSDK", "start scan");
          }
          else
          {
              stopScan();
          }
        
      }
	
	// Joins the devices' JSON with commas and adds no brackets; an empty list gives "" and two
	// devices give "a,b".
	static private String listToJson(){
    	String json = "";
    	SkBtDevice mSkBtDevice;
		for(int i =0; i < skBtDevList.size(); i++){
			if(i != 0){
				json += ",";
			}
			mSkBtDevice = skBtDevList.get(i);
			json += mSkBtDevice.toJson();
		}
		
		return json;
    }

 
    
    // Carries one scan result through a Bundle from the scan callback to the main-looper handler.
    private class SerBtDev implements Serializable{
    	
		private static final long serialVersionUID = 2012186010600386262L;
		BluetoothDevice btdev;
    	int rssi;
    	byte[] scan_arg;
    	SerBtDev(BluetoothDevice dev,int _rssi,byte[] arg)
    	{
    		btdev=dev;
    		rssi=_rssi;
    		scan_arg=arg;
    	}
    	
    }

	static SkBtDevice findDevice(String mac){
		SkBtDevice mSkBtDevice;
		for(int i =0; i< skBtDevList.size(); i++){
			mSkBtDevice = skBtDevList.get(i);
			// Case-insensitive MAC match; returns the first hit, or null if none matches.
			if( mSkBtDevice.getMac().equalsIgnoreCase(mac) ){
				return mSkBtDevice;
			}
		}
		
		return null;
	}
    
    // Its constructor replaces the shared handler and LE callback. onLeScan only packs each result
    // into a Message, and the main-looper handler does all list work, so skBtDevList and the
    // callbacks are touched on the main thread.
    private class ScanCallBack {
    	static final String SCAN_BLEDEV_NAME = "SCAN_BLEDEV";
    	
    	@SuppressLint("NewApi")
		ScanCallBack(){
    		
    		mCallbackHandle = new Handler(Looper.getMainLooper()) {
    		@Override
    		public void handleMessage(Message msg) {
    					
    			
    			SerBtDev serdev = (SerBtDev) msg.getData()  
						.getSerializable(SCAN_BLEDEV_NAME); 
    			if(serdev != null)
    			{	
	    			BluetoothDevice Device = serdev.btdev;//获取扫描到的BluetoothDevice
	    			debug.e("LedoBleSDK", "==========="+Device.getName());

					// Repeat adverts do not add the same device again.
					if(Device.getName() != null&&Device.getName().equalsIgnoreCase("MI_SCALE")&&!speakerDevList.contains(Device)){
						speakerDevList.add(Device);
					}
	    			
	    			int rssi=serdev.rssi;
	    			byte[] scanRecord = serdev.scan_arg;//获取扫描到广播数据

	    			debug.e("LedoBleSDK", Device.getName()+"\n"+Device.getAddress()+"\n"+ rssi);
	    			ELBtTools.printByte("LedoBleSDK", scanRecord);

	    			// Only addresses not yet in skBtDevList are parsed; SkBtDevice.Create
	    			// returning null means the advertisement is skipped.
	    			SkBtDevice device = findDevice(Device.getAddress());
	    			if( device == null ){
	    				
	    				SkBtDevice myDev;
	    				myDev = SkBtDevice.Create(Device,scanRecord,rssi,vendor);	    				
	    				if(myDev!=null){
		    				skBtDevList.add(myDev);	
		    				// Results delivered after stopScan are still added to the list but are
		    				// not reported.
		    				if(scanning)
		    				{
			    				serviceInterface.scanCallBack(1, listToJson());	
		    				}
	    				}
	    			}

    			 }
		    	super.handleMessage(msg);
    		}
    		};
    		mLeScanCallback = 		new BluetoothAdapter.LeScanCallback() {
    	              @SuppressLint("UseValueOf")
					@Override
    	              public void onLeScan(BluetoothDevice Device, int rssi, byte[] scanRecord) {
    	               debug.e("LedoBleSDK", "scan");
    	        	   Message msg = new Message();  
    	        	   Bundle b = new Bundle();  
    	        	   SerBtDev serDev = new SerBtDev(Device,rssi,scanRecord);
    	        	   b.putSerializable(SCAN_BLEDEV_NAME, serDev);  
    	        	   msg.setData(b);  
    	        	   mCallbackHandle.sendMessage(msg);
    	               
                  }
    	    };		
        }
        
    }
    
}
