/*
 * Callback contract that reports a login result and a connection status, each as an int.
 */
package com.mivato;

interface ELBtDevInterface {

	void loginCallback(int errCode);

	void connectCallBack(int status);

}
