/*
 * Callbacks that report a speaker scan's device count and a connection status.
 */
package com.mivato;

interface ELSpeakerInterface
{
	void scanSpeakerCallBack(int devSize); //扫描音响设备返回
    void connectSpeakerCallBack(int status);//连接音响设备回调
}
