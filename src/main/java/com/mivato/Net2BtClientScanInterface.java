/*
 * Callback for a finished server scan, taking a found flag and a result string.
 */
package com.mivato;

interface Net2BtClientScanInterface
{
	void scanServerCB(int flag, String result);
}
