/*
 * Listens for start and pause broadcasts, samples the microphone as 8000 Hz 16-bit mono, and turns
 * each read into a loudness level scaled against the loudest level seen so far. A 50 ms timer
 * sends the latest level to the callback and, through the bridge, to the lamps. The record thread
 * writes volumeCount and the timer reads it and resets it to -1, both under a spin flag, so -1
 * means no new reading.
 */
package com.mivato;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    private AudioRecord audioRecord;
    private Boolean isRecording = true;

    private int frequence = 8000; // 录制频率，可以为8000hz或者11025hz等，不同的频率生成的音频文件音质差别及大小
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize;
    private ServiceReceiver receiver;

    private int volume = 0;
    /**
     * Starts at 256 and only grows to the largest level seen, while defaultVolume keeps the
     * starting 256, so volumeCount runs from 0 to 256 relative to the loudest moment so far.
     */
    private int MaxVolume = 256;
    private final int defaultVolume = MaxVolume;
    private int volumeCount;

    public static int recordType;
    public static int recordGroupID;
    public static int recordDevAddr;
    public static int recordDevFilter;

    private PutDataTask mTask;
    private Timer mTimer;
    private final int SLEEP_TIME = 50;
    private volatile boolean isLockBufData = false;
    private boolean isRunTimer = false;

    /**
     * 轮询定时器处理：送出数据
     */
    class PutDataTask extends TimerTask {
        @Override
        public void run() {
            // A value of -1 means no new reading since the last send, so nothing is sent.
            if (volumeCount != -1) {
                LedoBleSDK.getInstance().ledoCb.recordCallBack(volumeCount);

                byte[] sendData = null;
                // Type 1 addresses a group with device address 0, and any other type addresses a
                // single device with group 0.
                if (recordType == 1) {
                  sendData = ELBtBridge.getInstance().setSendMusicData(LedoBleSDK.connectMac,recordGroupID, 0, volumeCount, recordDevFilter);
                }
                else {
                  sendData = ELBtBridge.getInstance().setSendMusicData(LedoBleSDK.connectMac,0, recordDevAddr, volumeCount, recordDevFilter);
                }
                if (sendData != null)
                    LedoBleSDK.sendPck(sendData , 2, SLEEP_TIME);
                waitLockBuf();
                volumeCount = -1;
                unLockBuf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command replaces the receiver, and unregistering the old one first
        // keeps the actions from being delivered twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Parameter.SERVICE_RECORD_START);
        filter.addAction(Parameter.SERVICE_RECORD_PAUSE);

        // From API 33 a flag is required for runtime receivers, and RECEIVER_NOT_EXPORTED accepts
        // only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // the record thread stops and releases the recorder as it leaves its loop
        isRecording = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        debug.e("LedoBleSDK", "--------------my service destroy");
    }

    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Parameter.SERVICE_RECORD_START)) {
                debug.e("LedoBleSDK", "-------------------SERVICE_RECORD_START");
                startRecord();
            } else if (intent.getAction().equals(Parameter.SERVICE_RECORD_PAUSE)) {
                debug.e("LedoBleSDK", "-------------------SERVICE_RECORD_PAUSE");
                stopRecord();
            }
        }
    }

    /**
     * 开始录音
     */
    private void startRecord() {
        isRecording = true;
        StartRecordThread recordThread = new StartRecordThread();
        recordThread.start();
    }

    class StartRecordThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence, channelConfig, audioEncoding, bufferSize);
                audioRecord.startRecording();

                while (isRecording) {
                    // Only a quarter of this buffer is filled by each read.
                    short[] buffer = new short[bufferSize / 2];
                    int bufferReadResult = audioRecord.read(buffer, 0, buffer.length / 4);
                    long v = 0;
                    for (int i = 0; i < bufferReadResult; i++) {
                        v += Math.abs(buffer[i]);
                    }
                    // average amplitude of the samples read
                    volume = (int) ((double) v / (bufferReadResult * 30));
                    // For example, a level of 300 raises MaxVolume to 300, so that reading scales
                    // to exactly 256.
                    if (MaxVolume < volume) {
                        MaxVolume = volume;
                    }
                    waitLockBuf();
                    // For example, a volume of 100 with MaxVolume 400 gives 100 × 256 / 400 = 64.
                    volumeCount = (int) (volume * defaultVolume / (MaxVolume * 1.0));
                    unLockBuf();

                    // The timer is started only after the first level has been computed.
                    if (!isRunTimer) {
                        startTimer();
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startTimer() {
        isRunTimer = true;
        mTimer = new Timer();
        mTask = new PutDataTask();
        mTimer.scheduleAtFixedRate(mTask, 0, SLEEP_TIME);
    }

    /**
     * 停止录音
     */
    private void stopRecord() {
        isRecording = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        LedoBleSDK.getInstance().ledoCb.recordCallBack(0);
    }

    private boolean isLockBuf() {
        return isLockBufData;
    }

    /**
     * Being synchronized, only one thread at a time can wait for the flag and then set it. The
     * flag is held through the 5 ms sleeps, and unLockBuf clears it without locking.
     */
    private synchronized void waitLockBuf() {
        while (isLockBuf()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isLockBufData = true;
    }

    private void unLockBuf() {
        isLockBufData = false;
    }
}
