/*
 * A started service that plays the audio at musicUrl with MediaPlayer and reads FFT captures
 * through a Visualizer. Each capture is reduced to a single level from 0 to 255. A 50 ms timer
 * task then sends any pending level to the light device as a music packet. Broadcasts registered
 * in onStartCommand trigger init-and-play and pause. Start, pause, completion and setup failure
 * are reported to LedoBleSDK's musicCallback as status bytes. mVisualizerData links the capture
 * callback to the timer task, and the value -1 means no level is waiting. getSongList separately
 * builds a JSON list of local tracks from the media store.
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 半导体ws2811音乐控制的服务
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, Visualizer.OnDataCaptureListener {

	public MediaPlayer mp;
	public Visualizer mVisualizer;
	public Equalizer mEqualizer;

	/**
	 * Number of magnitude bins taken from the start of each FFT capture into the model array.
	 */
	private int _visualizerCount = 20;

	/**
	 * ScanTask period, and the repeat interval of each send, in milliseconds.
	 */
	private final int SLEEP_TIME = 50;

	/**
	 * Status codes passed to musicCallback: 0x04 when playback starts, 0x06 when it completes, and
	 * 0x05 when it pauses or setup fails.
	 */
	private static final byte MUSIC_START = 0X04;
	private static final byte MUSIC_COMPLETE = 0X06;
	public static final byte MUSIC_STOP = 0X05;

	/**
	 * Latest level from onFftDataCapture. -1 means nothing is pending, and both ScanTask (after a
	 * send) and stopTimer reset it to -1.
	 */
	private static int mVisualizerData = -1;
	private ScanTask mScanTask = null;
	private Timer mScanTimer;
	/**
	 * Set while ScanTask builds and sends a packet; a tick that finds it set sends nothing.
	 */
	private static boolean lockData = false;
	private ServiceReceiver receiver;
	/**
	 * stopTimer tears down the timer and task only while this is true.
	 */
	private static boolean isStartTimer = false;
	public static ArrayList<AudioInfo> audioInfoList = new ArrayList<AudioInfo>(); // 本地音乐信息

	/**
	 * Playback target, which must be set before the init broadcast. initMusic reads the URL, and
	 * ScanTask reads the type, group, address and filter.
	 */
	static String musicUrl;
	static int musicType;
	static int musicGroupID;
	static int musicDevAddr;
	static int musicDevFilter;

	private int tmpSrc = 0, tmpCount = 0, tmpMin = 255, tmpMax = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Each start unregisters any earlier receiver before registering a new one, so repeated starts
	 * do not stack receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Parameter.SERVICE_MUSIC_INIT_AND_PLAY);
		filter.addAction(Parameter.SERVICE_MUSIC_PLAY_NOW);
		filter.addAction(Parameter.SERVICE_MUSIC_PAUSE);
		registerReceiver(receiver, filter);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (null != receiver)
			unregisterReceiver(receiver);

		stopTimer();
		if (mVisualizer != null)
			mVisualizer.release();
		if (mEqualizer != null)
			mEqualizer.release();
		if (mp != null)
			mp.release();

		debug.e("LedoBleSDK", "--------------my service destroy");
	}

	@SuppressLint("NewApi")
	private void initMusic() { // 设置mp，并开始播放

		// The player must be prepared before setupVisualizerFxAndUI, which binds the equalizer to
		// mp's audio session. After that, playback starts and then the timer that sends levels.
		debug.e("LedoBleSDK", "-------------come in-my initMusic");

		// Releases the previous player and its effects before building a new one.
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}

			if (mVisualizer != null) {
				mVisualizer.setEnabled(false);
				mVisualizer.release();
				mVisualizer = null;
			}

			if (mEqualizer != null) {
				mEqualizer.setEnabled(false);
				mEqualizer.release();
				mEqualizer = null;
			}
			mp.release();
			mp = null;
		}

		debug.e("LedoBleSDK", "music url:" + musicType + "," + musicGroupID
				+ "," + musicDevAddr + "," + musicUrl);

		// A failure in setDataSource or prepare drops the player and reports the music stopped.
		try {
			mp = new MediaPlayer();
			mp.reset();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(musicUrl);

			mp.setOnErrorListener(this);
			mp.setOnCompletionListener(this);
			mp.setScreenOnWhilePlaying(true);
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
			mp = null;
			LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
			return;
		}

		setupVisualizerFxAndUI(); // 使visualizer可用

		// Enabled Visualizer
		mEqualizer.setEnabled(true);
		// The visualizer is null if its creation failed. Playback still goes ahead, but
		// mVisualizerData then stays -1 and ScanTask never sends.
		if (mVisualizer != null)
			mVisualizer.setEnabled(true);
		play(); // 开始播放音乐
		startTimer();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion. An error therefore ends like a finished
	 * track: MUSIC_COMPLETE is reported and the timer stops.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		debug.e("LedoBleSDK", "-----------onError----what:" + what);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer MP) {
		debug.e("LedoBleSDK", "---------------MediaPlayer onCompletion");

		mp.stop();
		LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_COMPLETE);
		stopTimer();
	}

	private void play() {
		debug.e("LedoBleSDK", "---------------play() mp" + mp);
		debug.e("LedoBleSDK",
				"LedoBleSDK.getInstance" + LedoBleSDK.getInstance());
		mp.start();
		LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_START);
	}

	private void pause() {
		debug.e("LedoBleSDK", "---------------come in pause");
		mp.pause();
		LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
		stopTimer();
	}

	/**
	 * Stops any existing timer first so only one ScanTask runs. The daemon timer ticks immediately
	 * and then every SLEEP_TIME.
	 */
	private void startTimer() {
		stopTimer();
		mScanTimer = new Timer(true);
		mScanTask = new ScanTask();
		mScanTimer.schedule(mScanTask, 0, SLEEP_TIME);
		isStartTimer = true;
	}

	/**
	 * Resetting mVisualizerData to -1 drops any level that has not been sent yet.
	 */
	private void stopTimer() {
		if (isStartTimer) {
			if (mScanTimer != null) {
				mScanTimer.cancel();
				mScanTimer = null;
			}

			if (mScanTask != null) {
				mScanTask.cancel();
				mScanTask = null;
			}
			isStartTimer = false;
			mVisualizerData = -1;
		}
	}

	/**
	 * Visualizer session 0 captures the global output mix. The capture size is the largest
	 * allowed, and only FFT data is requested, at the maximum rate. Any failure leaves mVisualizer
	 * null.
	 */
	private void setupVisualizerFxAndUI()// 创建mEqualizer和mVisualizer，并通过setDataCaptureListener回调onFftDataCapture。
	{
		mEqualizer = new Equalizer(0, mp.getAudioSessionId());

		try {
			mVisualizer = new Visualizer(0);
			mVisualizer.setEnabled(false);
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			mVisualizer
					.setDataCaptureListener(this, Visualizer
							.getMaxCaptureRate(), false, true); // 这句会回调onFftDataCapture函数
			// Enabled Visualizer
			mVisualizer.setEnabled(true);

			if (mVisualizer == null) {
				debug.e("LedoBleSDK", "create visualizer error");
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			mVisualizer = null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mVisualizer = null;
		}
	}

	// 获取全部本地音乐
	public static String getSongList(ContentResolver cr) {
		// 只保留0.8M以上或1分钟以上的本地音乐
		String result = null;

		if (!audioInfoList.isEmpty())
			audioInfoList.clear();

		// The list is cleared first so each call holds only this query's rows. The query reads
		// every column of external audio, sorted by title key.
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // 本地存储中的媒体库URI
				null, // 返回全部字段
				null, // selection
				null, // where里的？需要的数组
				MediaStore.Audio.Media.TITLE_KEY); // sortOrder

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				AudioInfo audioinfo;
				audioInfoList = new ArrayList<AudioInfo>();
				do {
					audioinfo = new AudioInfo();
					// 根据音频文件的id、歌名、歌手、文件地址、文件大小、时间单位毫秒构造一个集合（序列化的音乐类）
					audioinfo.songID = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Audio.Media._ID));
					audioinfo.title = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.TITLE));
					audioinfo.size = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Media.SIZE));
					audioinfo.time = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Media.DURATION));
					audioinfo.url = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.DATA));
					audioinfo.artist = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.ARTIST));

					// A track is dropped only when it is both under 0.8 MB (838860.8 bytes) and
					// under 60 s. For example, 500000 bytes with 90000 ms is kept because of its
					// length.
					if (!((audioinfo.size < 838860.8) && (audioinfo.time < 60000)))
						audioInfoList.add(audioinfo);
				} while (cursor.moveToNext());
				cursor.close();// 查询完，别忘了关闭游标。
			} else {
				cursor.close();
				debug.e("LedoBleSDK", "cursor=null");
			}
		}

		// Returns null when the cursor is null, has no rows, or no track passes the filter.
		if (!audioInfoList.isEmpty())
			result = ELBtJsonTool.getSongListFromJson(audioInfoList);

		return result;
	}

	/**
	 * The level is built in place. Each of the first captureSize-1 bytes becomes the magnitude of
	 * itself and the next byte, which has not been overwritten yet. These magnitudes are summed as
	 * unsigned values.
	 */
	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate){

		// 等分采样
		byte model[] = new byte[_visualizerCount];// 采样宽度
		int j = 2;// 比较跨度
		model[0] = (byte) Math.abs(fft[1]);
		for (int i = 1; i < _visualizerCount; i++) {// for 内循环
			model[i] = (byte) Math.hypot(fft[j], fft[j + 1]);// 运用 这个方法h=根号下x*x+b*b
			j += 2;
		}

		int data_Processor = 0;
		int visualizerData = 0;
		int byte_fft;
		// Uses the smallest capture size, so only the low end of the larger capture set in setup
		// is read.
		int captureSize = Visualizer.getCaptureSizeRange()[0];

		for (int i = 0; i < captureSize - 1; i++) {

			fft[i] = (byte) Math.hypot(fft[i], fft[i + 1]);
			visualizerData = visualizerData + (fft[i] & 0xFF);

			byte_fft = (fft[i] & 0xFF) * 2;
			if (data_Processor < byte_fft) {
				data_Processor = byte_fft;
			}
		}
		int tmpData;
		// Gain depends on the integer average. For example, with captureSize 128 and a sum of
		// 1000, the average is 7, so the level is 1000*8/128 = 62.
		if ((visualizerData / captureSize) < 6) {
			tmpData = (visualizerData * 5) / captureSize;
		} else if ((visualizerData / captureSize) < 10) {
			tmpData = (visualizerData * 8) / captureSize;
		} else {
			tmpData = (visualizerData * 10) / captureSize;
		}

		if (tmpData > 255) {
			tmpData = 255;
		}
		// The level is left pending; the next ScanTask tick sends it, and none is sent once the
		// timer is stopped.
		mVisualizerData = tmpData;
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
			int samplingRate) {
	}

	/**
	 * Runs on the timer thread. It sends only when a level is pending and then marks it consumed,
	 * so ticks with no new capture send nothing.
	 */
	class ScanTask extends TimerTask {

		@SuppressLint("InlinedApi")
		@Override
		public void run() {

			if (!lockData && -1 != mVisualizerData) {
				lockData = true;

				byte [] sendData;
				// Type 0x01 addresses musicGroupID with device address 0; any other type addresses
				// musicDevAddr with group 0.
				if(musicType == 0x01)
					sendData = ELBtBridge.getInstance().setSendMusicData(
							LedoBleSDK.connectMac, musicGroupID, 0, mVisualizerData,musicDevFilter);
				else
					sendData = ELBtBridge.getInstance().setSendMusicData(
							LedoBleSDK.connectMac, 0, musicDevAddr, mVisualizerData,musicDevFilter);
				
				if (sendData != null)
					LedoBleSDK.sendPck(sendData, 2, SLEEP_TIME);

				mVisualizerData = -1;
				lockData = false;
			}
		}
	}

	/**
	 * Init-and-play rebuilds the player from the static fields. Pause disables the effects and
	 * pauses; with no player, it only reports MUSIC_STOP so the caller still gets a status.
	 */
	@SuppressLint("NewApi")
	class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Parameter.SERVICE_MUSIC_INIT_AND_PLAY)) {
				debug.e("LedoBleSDK", "-------------------initMusic");
				initMusic();
			} else if (intent.getAction().equals(Parameter.SERVICE_MUSIC_PAUSE)) {
				debug.e("LedoBleSDK",
						"-------------------SERVICE_MUSIC_PAUSE");
				if (mp != null) {
					if (mVisualizer != null)
						mVisualizer.setEnabled(false);
					mEqualizer.setEnabled(false);
					pause();
				} else {
					LedoBleSDK.getInstance().ledoCb.musicCallback(MUSIC_STOP);
				}
			}
		}
	}
}
