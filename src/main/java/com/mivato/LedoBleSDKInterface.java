package com.mivato;

/**
 * Callbacks through which the SDK reports results to the app. Most pass a command code plus a JSON
 * string, and the others pass status codes or counts.
 */
public interface LedoBleSDKInterface {
	void detectCallback(String jsonData); //探测返回数据
	void signalTestCallback(String jsonData); //信号测试返回数据
	void scanCallBack(int cmd, String jsonData); //扫描返回数据
	void getDevInfoCallBack(int cmd, String jsonData); //获取设备信息返回数据
	void delTimerCallback(int cmd, String jsonData);//删除定时器返回数据
	void getTimerCallback(int cmd, String jsonData);//获取定时器返回数据
	void setTimerCallback(int cmd, String jsonData); //设置定时器返回数据
    void addCallBack(int cmd, int uuid); //网络登录设备返回数据
    void connectCallBack(int status); //连接状态回调
    void upgradeCallBack(int status, int succ); //升级回调
    void recordCallBack(int status); //音响录音回调
    void getVolumeCallBack(int size); //音响获取音量回调
    void loginCallBack(int status);//设备登录回调
    void netReqCallback(int cmd, int uid, int _rcount); //网络登录设备返回数据
    void rfResetCallback(int cmd, String jsonData); //重置rf芯片
    void revConfigCallback( int cmd, String jsonData);//获取路由器无线配置信息
    void electricityConsumptionCallback(int cmd, String jsonData);//获取设备电量信息
    void switchWriteCallback(int sta);// 设备开关网络写回调    Writes whether the switch is on
    void switchReadCallback(int sta,String jsonData );//设备开关网络读回调   Socket device switch status returns
    void ssWrtDataCallback(int sta); //写透传数据
    void ssRdDataCallback(int sta,String jsonData); //读获取透传数据
    void ssWrtIdxCallback(int sta,int idx); //写透传数据返回的序列号
    void connectSpeakerCallBack(int devSize); //连接中
    void scanSpeakerCallBack(int devSize); //扫描音响设备返回    
    /**
     * MusicService passes 0x04 when playback starts, 0x05 on pause or when there is no player to
     * pause, and 0x06 when a track completes.
     */
    void musicCallback(int type);   //半导体ws2811相应音乐返回   
    void setGroupCallBack(int cmd, String jsonData); //设置分组
    void getGroupCallback(int cmd, String jsonData); //获取分组
    void setSunCallback(int cmd); //设置阳光
    void getCamUUIDCallback(int cmd, String uuid); //获取摄像头UUID
    void camSetSSIDCallback(int cmd, String cmd_callback);//向服务器发送摄像头SSID设置cmd返回
}
