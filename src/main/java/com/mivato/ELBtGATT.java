/*
 * Holds GATT service and characteristic UUID strings and property masks, and finds or creates the
 * matching characteristic on a BluetoothGattService. findOrAddGattCharacteristic picks a
 * characteristic UUID from the service UUID plus the exact property mask. It returns the service's
 * existing characteristic if there is one, and otherwise adds a new one and reads it back.
 * getGattUUID hands out service UUIDs as an array.
 */
package com.mivato;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

class ELBtGATT {
	
	
	//可控硅新协议服务GATT
	static final String GATT_SERVICE_UUID_NEW = "19100d0c-0b0a-0908-0706-050403020100";
	//智联新协议服务GATT2
	static final String GATT_SERVICE_UUID_NEW2 = "00010203-0405-0607-0809-0a0b0c0d1910";
	//旧服务
	static final String GATT_SERVICE_UUID_OLD = "00001910-0000-1000-8000-00805f9b34fb";
	
	//新服务GATT读写特征
	static final String GATT_CHAR_RW_UUID_NEW = "2b110d0c-0b0a-0908-0706-050403020100";
	//智联新协议GATT2读写特征
	static final String GATT_CHAR_RW_UUID_NEW2 = "00010203-0405-0607-0809-0a0b0c0d1912";
	//旧的GATT读写特征
	static final String GATT_CHAR_RW_UUID_OLD = "00002b11-0000-1000-8000-00805f9b34fb";		
	
	//新服务GATT通知特征
	static final String GATT_CHAR_NOTIFY_UUID_NEW = "2b100d0c-0b0a-0908-0706-050403020100";
	//智联新协议GATT2通知特征
	static final String GATT_CHAR_NOTIFY_UUID_NEW2 = "00010203-0405-0607-0809-0a0b0c0d1911";
	//旧的GATT通知特征
	static final String GATT_CHAR_NOTIFY_UUID_OLD = "00002b10-0000-1000-8000-00805f9b34fb";
	
	//新服务GATT升级特征
	static final String GATT_CHAR_UPGRADE_NEW = "2b120d0c-0b0a-0908-0706-050403020100";
	//智联新协议GATT2升级特征
	static final String GATT_CHAR_UPGRADE_NEW2 = "00010203-0405-0607-0809-0a0b0c0d1913";
	//旧的GATT升级特征
	static final String GATT_CHAR_UPGRADE_UUID_OLD = "00002b12-0000-1000-8000-00805f9b34fb";
	
	//智联新服务GATT配对特征
	static final String GATT_CHAR_PAIR_NEW2 = "00010203-0405-0607-0809-0a0b0c0d1914";
	
	//可控硅GATT
	static final String GATT_SERVICE_SLCMD_UUID = "19200d0c-0b0a-0908-0706-050403020100";
	//可控硅GATT特征
	static final String GATT_CHAR_SLCMD_UUID = "19210d0c-0b0a-0908-0706-050403020100";
	
	static final int GATT_CHAR_PERMISSIONS = 0;
	/**
	 * These masks also act as selectors: findOrAddGattCharacteristic compares the passed mask for
	 * equality, so a combination matching none of them picks the read-write characteristic, or the
	 * pairing one on the second new service.
	 */
	static final int GATT_CHAR_RW_PRO = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ;
	static final int GATT_CHAR_NOTIFY_PRO = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
	static final int GATT_CHAR_UPGRADE_PRO = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ;
	static final int GATT_CHAR_PAIR_PRO = BluetoothGattCharacteristic.PROPERTY_BROADCAST | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
	
	static BluetoothGattCharacteristic findOrAddGattCharacteristic(BluetoothGattService Service, int prop, int perms){
		BluetoothGattCharacteristic Characteristic = null;
		UUID char_uuid;
		// UUID.toString() yields lowercase hyphenated text, which is the form of the constants,
		// and any service that is neither NEW nor NEW2 takes the old UUIDs. Example: service NEW
		// with GATT_CHAR_UPGRADE_PRO selects GATT_CHAR_UPGRADE_NEW.
		if(Service.getUuid().toString().equals(ELBtGATT.GATT_SERVICE_UUID_NEW)){
			if(prop == ELBtGATT.GATT_CHAR_NOTIFY_PRO){ //notify
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_NOTIFY_UUID_NEW);
			}
			else if (prop == ELBtGATT.GATT_CHAR_UPGRADE_PRO){
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_UPGRADE_NEW);
			}
			else{
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_RW_UUID_NEW);
			}
		}
		else if(Service.getUuid().toString().equals(ELBtGATT.GATT_SERVICE_UUID_NEW2)){
			if(prop == ELBtGATT.GATT_CHAR_NOTIFY_PRO){ //notify
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_NOTIFY_UUID_NEW2);
			}
			else if (prop == ELBtGATT.GATT_CHAR_UPGRADE_PRO){
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_UPGRADE_NEW2);
			}
			else if (prop ==ELBtGATT.GATT_CHAR_RW_PRO){
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_RW_UUID_NEW2);
			}
			else{
				// An unmatched mask here, including GATT_CHAR_PAIR_PRO, selects the pairing
				// characteristic, which is then created with the upgrade mask instead of the one
				// passed in.
				prop = ELBtGATT.GATT_CHAR_UPGRADE_PRO;
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_PAIR_NEW2);
			}
		}
		else{
			if(prop == ELBtGATT.GATT_CHAR_NOTIFY_PRO){ //notify
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_NOTIFY_UUID_OLD);
			}
			else if (prop == ELBtGATT.GATT_CHAR_UPGRADE_PRO){
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_UPGRADE_UUID_OLD);
			}
			else{
				char_uuid = UUID.fromString(ELBtGATT.GATT_CHAR_RW_UUID_OLD);
			}
		}
		
		if( char_uuid == null){
			return null;
		}
		
		// An existing characteristic is returned unchanged; prop and perms only take effect when a
		// new one is added.
		Characteristic = Service.getCharacteristic(char_uuid);
		
		if(Characteristic == null){
			BluetoothGattCharacteristic Characteristics = new BluetoothGattCharacteristic(char_uuid,prop,perms);
			Service.addCharacteristic(Characteristics);
			// Re-reads from the service so the caller gets the instance the service holds; if it
			// is still absent an error is logged and null is returned.
			Characteristic = Service.getCharacteristic(char_uuid);
			if(Characteristic == null){
				debug.e("LedoBleSDK", "findOrAddGattCharacteristic Error:"+char_uuid.toString());
			}
			else{
				Log.d("LedoBleSDK", "@@@ Create Characteristic success");
			}
		}
		
		return Characteristic;
	}

	/**
	 * Builds a new array on each call with the NEW and OLD service UUIDs, in that order.
	 */
	static UUID[] getGattUUID(){
		final UUID[] serviceUuids = {
				UUID.fromString(GATT_SERVICE_UUID_NEW),
				UUID.fromString(GATT_SERVICE_UUID_OLD)
		  };
		  
		return serviceUuids;
	}

}
