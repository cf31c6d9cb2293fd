/*
 * Receives BLE scan status codes with the found devices as JSON.
 */
package com.mivato;

interface ELBtServiceInterface {
	void scanCallBack(int status,String json);	
}
