/*
 * Plays one audio file in a background service and streams its loudness to Bluetooth devices
 * through the bridge. Broadcasts drive it: the init-and-play action tears down any previous
 * player, prepares a new MediaPlayer for the static musicUrl, attaches an equalizer and an
 * output-mix visualizer, then starts playback and a 150 ms timer. The pause action stops them. The
 * visualizer's FFT callback reduces each capture to a level from 0 to 255 and leaves it in a
 * shared static slot, which the timer task sends once and then empties. Start, stop and completion
 * go out through the SDK music callback, and a static helper builds the device song list as JSON.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"NewApi"})
public class MusicServiceBak extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, Visualizer.OnDataCaptureListener {
    // Status codes passed to the SDK music callback: 4 after play starts, 5 on pause or failed
    // preparation, 6 when the track ends.
    private static final byte MUSIC_COMPLETE = 6;
    private static final byte MUSIC_START = 4;
    public static final byte MUSIC_STOP = 5;
    // These statics choose the target of each send: musicType 1 addresses musicGroupID, any other
    // value addresses musicDevAddr. This class only reads them.
    static int musicDevAddr = 0;
    static int musicDevFilter = 0;
    static int musicGroupID = 0;
    static int musicType = 0;
    static String musicUrl;
    // Holds the latest level, 0 to 255, waiting to be sent, or -1 when none is pending. Both the
    // capture callback and the timer task check lockData before touching it.
    private static int mVisualizerData = -1;
    private static boolean lockData = false;
    // Lets stopTimer skip its work when no timer runs. Because it is static, every instance of the
    // service shares it.
    private static boolean isStartTimer = false;
    public static ArrayList<AudioInfo> audioInfoList = new ArrayList<AudioInfo>();
    public Equalizer mEqualizer;
    private Timer mScanTimer;
    public Visualizer mVisualizer;
    public MediaPlayer mp;
    private ServiceReceiver receiver;
    private int _visualizerCount = 20;
    private final int SLEEP_TIME = 150;
    private ScanTask mScanTask = null;
    private int tmpSrc = 0;
    private int tmpCount = 0;
    // Running statistics of the computed level, used only by the log line in onFftDataCapture.
    // Nothing resets them.
    private int tmpMin = 255;
    private int tmpMax = 0;

    // Sends the latest captured level to the group or the single device selected for music mode.
    class ScanTask extends TimerTask {
        /**
         * Runs on the timer thread every SLEEP_TIME ms. It acts only when a level is pending and
         * lockData is free.
         */
        public void run() {
            if (!lockData && mVisualizerData != -1) {
                lockData = true;
                byte[] sendData;
                // Group mode passes the group ID with address 0, and device mode passes the
                // address with group 0.
                if (musicType == 1) {
                    sendData = ELBtBridge.getInstance().setSendMusicData(LedoBleSDK.connectMac, musicGroupID, 0, mVisualizerData, musicDevFilter);
                } else {
                    sendData = ELBtBridge.getInstance().setSendMusicData(LedoBleSDK.connectMac, 0, musicDevAddr, mVisualizerData, musicDevFilter);
                }
                if (sendData != null) {
                    LedoBleSDK.sendPck(sendData, 2, SLEEP_TIME);
                }
                // The slot clears even when the bridge built no packet, so each captured level is
                // tried at most once.
                mVisualizerData = -1;
                lockData = false;
            }
        }
    }

    class ServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Parameter.SERVICE_MUSIC_INIT_AND_PLAY)) {
                debug.e("LedoBleSDK", "-------------------initMusic");
                initMusic();
            } else if (intent.getAction().equals(Parameter.SERVICE_MUSIC_PAUSE)) {
                debug.e("LedoBleSDK", "-------------------SERVICE_MUSIC_PAUSE");
                // With no player, the caller is still told that the music stopped.
                if (mp != null) {
                    if (mVisualizer != null) {
                        mVisualizer.setEnabled(false);
                    }
                    mEqualizer.setEnabled(false);
                    pause();
                } else {
                    LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering the old receiver first keeps repeated start commands from leaving a second
        // receiver registered.
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        this.receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Parameter.SERVICE_MUSIC_INIT_AND_PLAY);
        filter.addAction(Parameter.SERVICE_MUSIC_PLAY_NOW);
        filter.addAction(Parameter.SERVICE_MUSIC_PAUSE);
        registerReceiver(this.receiver, filter);
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        // The sender timer is cancelled first, and the effects are released before the player
        // whose session they are attached to.
        stopTimer();
        if (this.mVisualizer != null) {
            this.mVisualizer.release();
        }
        if (this.mEqualizer != null) {
            this.mEqualizer.release();
        }
        if (this.mp != null) {
            this.mp.release();
        }
        debug.e("LedoBleSDK", "--------------my service destroy");
    }

    @SuppressLint({"NewApi"})
    private void initMusic() {
        debug.e("LedoBleSDK", "-------------come in-my initMusic");
        // Tear down the previous player and its effects before building a new one for musicUrl.
        if (this.mp != null) {
            if (this.mp.isPlaying()) {
                this.mp.stop();
            }
            if (this.mVisualizer != null) {
                this.mVisualizer.setEnabled(false);
                this.mVisualizer.release();
                this.mVisualizer = null;
            }
            if (this.mEqualizer != null) {
                this.mEqualizer.setEnabled(false);
                this.mEqualizer.release();
                this.mEqualizer = null;
            }
            this.mp.release();
            this.mp = null;
        }
        debug.e("LedoBleSDK", "music url:" + musicType + "," + musicGroupID + "," + musicDevAddr + "," + musicUrl);
        try {
            this.mp = new MediaPlayer();
            this.mp.reset();
            this.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mp.setDataSource(musicUrl);
            this.mp.setOnErrorListener(this);
            this.mp.setOnCompletionListener(this);
            this.mp.setScreenOnWhilePlaying(true);
            // prepare() is synchronous, so start() in play() follows a completed prepare; a
            // failure drops the player and reports the music stopped.
            this.mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            this.mp.release();
            this.mp = null;
            LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
            return;
        }
        // The effects are built only after a successful prepare, because the equalizer needs the
        // player's audio session id. setupVisualizerFxAndUI leaves mVisualizer null when creation
        // fails, which is why only the visualizer is null-checked.
        setupVisualizerFxAndUI();
        this.mEqualizer.setEnabled(true);
        if (this.mVisualizer != null) {
            this.mVisualizer.setEnabled(true);
        }
        play();
        startTimer();
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        debug.e("LedoBleSDK", "-----------onError----what:" + what);
        // Returning false makes MediaPlayer call onCompletion next, so an error also reports
        // MUSIC_COMPLETE and stops the timer.
        return false;
    }

    public void onCompletion(MediaPlayer player) {
        debug.e("LedoBleSDK", "---------------MediaPlayer onCompletion");
        LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_COMPLETE);
        stopTimer();
    }

    private void play() {
        debug.e("LedoBleSDK", "---------------play() mp" + this.mp);
        debug.e("LedoBleSDK", "LedoBleSDK.getInstance" + LedoBleSDK.getInstance());
        this.mp.start();
        LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_START);
    }

    private void pause() {
        debug.e("LedoBleSDK", "---------------come in pause");
        this.mp.pause();
        LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
        stopTimer();
    }

    // Any earlier timer is cancelled first, so repeated inits never leave two senders running.
    private void startTimer() {
        stopTimer();
        // A daemon timer, so its thread does not keep the process alive. The first run happens at
        // once, then every 150 ms.
        this.mScanTimer = new Timer(true);
        this.mScanTask = new ScanTask();
        this.mScanTimer.schedule(this.mScanTask, 0, SLEEP_TIME);
        isStartTimer = true;
    }

    private void stopTimer() {
        if (isStartTimer) {
            if (this.mScanTimer != null) {
                this.mScanTimer.cancel();
                this.mScanTimer = null;
            }
            if (this.mScanTask != null) {
                this.mScanTask.cancel();
                this.mScanTask = null;
            }
            isStartTimer = false;
            // Dropping the pending level keeps a later timer from sending a value captured before
            // the stop.
            mVisualizerData = -1;
        }
    }

    private void setupVisualizerFxAndUI() {
        // The equalizer attaches to the player's own session at priority 0, while the visualizer
        // uses session 0, the global output mix.
        this.mEqualizer = new Equalizer(0, this.mp.getAudioSessionId());
        try {
            this.mVisualizer = new Visualizer(0);
            this.mVisualizer.setEnabled(false);
            // Requests the largest allowed capture size at the fastest rate, with FFT data only
            // (waveform false, fft true).
            this.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            this.mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), false, true);
            this.mVisualizer.setEnabled(true);
            if (this.mVisualizer == null) {
                debug.e("LedoBleSDK", "create visualizer error");
            }
        } catch (UnsupportedOperationException unSupported) {
            unSupported.printStackTrace();
            this.mVisualizer = null;
        } catch (RuntimeException excc) {
            excc.printStackTrace();
            this.mVisualizer = null;
        }
    }

    public static String getSongList(ContentResolver resolver) {
        if (!audioInfoList.isEmpty()) {
            audioInfoList.clear();
        }
        // Rows come sorted by TITLE_KEY. Each call rebuilds the list from scratch.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                audioInfoList = new ArrayList<AudioInfo>();
                do {
                    AudioInfo audioInfo = new AudioInfo();
                    audioInfo.songID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    audioInfo.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    audioInfo.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    audioInfo.time = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    audioInfo.url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    audioInfo.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // A track is kept if it reaches 838860.8 bytes or 60000 ms of duration, since
                    // MediaStore durations are in milliseconds. For example, a 500000-byte, 45 s
                    // clip is dropped, while a 500000-byte, 90 s clip is kept.
                    if (audioInfo.size >= 838860.8d || audioInfo.time >= 60000) {
                        audioInfoList.add(audioInfo);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
                debug.e("LedoBleSDK", "cursor=null");
            }
        }
        // Returns null when the query yielded no rows or no track passed the filter.
        if (!audioInfoList.isEmpty()) {
            return ELBtJsonTool.getSongListFromJson(audioInfoList);
        }
        return null;
    }

    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    }

    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        byte[] model = new byte[this._visualizerCount];
        model[0] = (byte) Math.abs(fft[1]);
        int j = 2;
        for (int i = 1; i < this._visualizerCount; i++) {
            model[i] = (byte) Math.hypot(fft[j], fft[j + 1]);
            j += 2;
        }
        int maxValue = 0;
        int sum = 0;
        // Runs i from 0 up to the minimum capture size minus 2. Each step overwrites fft[i] in
        // place with the magnitude of the byte pair at i and i+1, then adds it to sum as an
        // unsigned 0..255 value.
        for (int i = 0; i < Visualizer.getCaptureSizeRange()[0] - 1; i++) {
            fft[i] = (byte) Math.hypot(fft[i], fft[i + 1]);
            sum += fft[i] & 0xFF;
            int value = (fft[i] & 0xFF) * 2;
            if (maxValue < value) {
                maxValue = value;
            }
        }
        // Quieter input gets a smaller gain than louder input.
        int tmp;
        // The average sum / N, where N is the minimum capture size, picks the gain, and each
        // product is computed on the whole sum before dividing. For example, with N = 128, sum 500
        // gives average 3 and tmp = 2500 / 128 = 19. Sum 2000 gives average 15 and tmp = 20000 /
        // 128 = 156.
        if ((sum / Visualizer.getCaptureSizeRange()[0]) < 6) {
            tmp = 5 * sum / Visualizer.getCaptureSizeRange()[0];
        } else if ((sum / Visualizer.getCaptureSizeRange()[0]) < 10) {
            tmp = 8 * sum / Visualizer.getCaptureSizeRange()[0];
        } else {
            tmp = 10 * sum / Visualizer.getCaptureSizeRange()[0];
        }

        if (tmp > tmpMax) {
            tmpMax = tmp;
        }
        if (tmp < tmpMin) {
            tmpMin = tmp;
        }
        tmpSrc += tmp;
        tmpCount++;
        Log.e("wkw", "tmpCount="+tmpCount+",tmp="+tmpSrc / tmpCount+",tmpMax="+tmpMax+",tmpMin="+tmpMin);
        // The cap keeps the level within one unsigned byte, so an average of 30 gives 300 and is
        // stored as 255. The statistics above see the value before capping.
        if (tmp > 255) {
            tmp = 255;
        }
        // If the timer task is mid-send, this capture's level is dropped rather than waited for.
        // The next capture supplies a fresh one.
        if (!lockData) {
            lockData = true;
            mVisualizerData = tmp;
            lockData = false;
        }
    }
}
