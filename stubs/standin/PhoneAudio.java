/*
 * Stand-ins for the phone's media: the media library (a MediaStore audio provider listing the
 * .wav files of a folder), the audio output (what MediaPlayer plays, and the Visualizer's capture
 * fed with the FFT of the file's samples at the playing position) and the microphone (an
 * AudioRecord source fed from a .wav file, over and over, at its own pace; silence without one).
 *
 * Settings (system properties): music, the library's folder; mic, the microphone's sound file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PhoneAudio {
    private static final int CAPTURE_EVERY_MS = 50;

    /** The library's folder. */
    public File library;
    private short[] micSamples = new short[0];
    private int micRate = 8000;
    private int micPos;

    private MediaPlayer player;
    private Wav playing;
    private long lastCapture;

    PhoneAudio() {
        String music = System.getProperty("music", "");
        library = music.isEmpty() ? null : new File(music);
        String mic = System.getProperty("mic", "");
        if (!mic.isEmpty()) {
            setMicrophone(new File(mic));
        }
    }

    void install() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Library());
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player = mp;
            // as on a phone, a call in the wrong state (start() after a failed setDataSource) errs
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                return hear(buf, offset, size);
            }
        });
    }

    /** What the microphone hears from now on: the file, over and over (null: silence). */
    public synchronized void setMicrophone(File wav) {
        micPos = 0;
        Wav w = wav == null ? null : Wav.read(wav);
        micSamples = w == null ? new short[0] : w.samples;
        micRate = w == null ? 8000 : w.rate;
    }

    /** Fills buf as the microphone would, taking as long as that much sound lasts. */
    private int hear(short[] buf, int offset, int size) {
        synchronized (this) {
            for (int k = 0; k < size; k++) {
                buf[offset + k] = micSamples.length == 0 ? 0 : micSamples[micPos++ % micSamples.length];
            }
        }
        try {
            // The blocking flag is ignored: each read sleeps as long as size samples last at the
            // file's rate (160 at 8000 Hz: 20 ms) and always fills all of size, whereas Android's
            // non-blocking read returns at once with what is there.
            Thread.sleep(Math.max(1, size * 1000L / micRate));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /**
     * The length of what MediaPlayer is to play: the .wav file at that path. A path that is no
     * readable .wav makes setDataSource throw an IOException, as on a phone.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        Wav w = Wav.read(new File(path));
        // Only 16-bit PCM .wav files open here; an MP3 or other file that Android's MediaPlayer
        // would play makes setDataSource throw.
        if (w == null) {
            throw PhoneAudio.<RuntimeException>unchecked(new IOException("cannot open " + path));
        }
        playing = w;
        return new ShadowMediaPlayer.MediaInfo(w.durationMs(), 0);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E unchecked(Exception e) throws E {
        throw (E) e;
    }

    /** Run by the host as time passes: while the player plays, the Visualizer captures. */
    void pump() {
        Visualizer v = OutputVisualizerShadow.active;
        long now = System.currentTimeMillis();
        // Captures come only when the host calls pump, at most every 50 ms, whatever rate the app
        // gave setDataCaptureListener, unlike Android, which delivers at that rate.
        if (v == null || player == null || playing == null || now - lastCapture < CAPTURE_EVERY_MS) {
            return;
        }
        ShadowMediaPlayer mp = Shadow.extract(player);
        if (!mp.isReallyPlaying() || !v.getEnabled()) {
            return;
        }
        lastCapture = now;
        final byte[] fft = playing.fft(player.getCurrentPosition(), v.getCaptureSize());
        OutputVisualizerShadow shadow = Shadow.extract(v);
        shadow.setSource(new org.robolectric.shadows.ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                return playing.rate * 1000;
            }

            @Override
            public int getFft(byte[] out) {
                System.arraycopy(fft, 0, out, 0, Math.min(fft.length, out.length));
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
    }

    /** The MediaStore audio table: one row a .wav file of the library's folder. */
    public class Library extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection, args and sortOrder are ignored, so every query gets all seven
            // columns for every .wav file, ordered by title key, unlike MediaStore, which applies
            // them.
            String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE_KEY};
            MatrixCursor c = new MatrixCursor(cols);
            File[] files = library == null ? null : library.listFiles((d, n) -> n.toLowerCase().endsWith(".wav"));
            List<Object[]> rows = new ArrayList<>();
            for (File f : files == null ? new File[0] : files) {
                Wav w = Wav.read(f);
                if (w != null) {
                    rows.add(new Object[] {0, w.title, w.artist, f.length(), (long) w.durationMs(), f.getPath(),
                        w.title.toLowerCase()});
                }
            }
            rows.sort((a, b) -> ((String) a[6]).compareTo((String) b[6]));
            for (int k = 0; k < rows.size(); k++) {
                // IDs are positions in that order and shift when files are added or removed,
                // unlike MediaStore's lasting row IDs.
                rows.get(k)[0] = k + 1;
                c.addRow(rows.get(k));
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing here and insert gives null, whereas MediaStore adds, removes
            // and updates rows and insert returns the new row's Uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A 16-bit PCM .wav file: its samples (channels mixed), rate and INFO title and artist. */
    static final class Wav {
        short[] samples;
        int rate;
        String title;
        String artist = "<unknown>";

        static Wav read(File f) {
            try {
                ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
                    return null;
                }
                Wav w = new Wav();
                String name = f.getName();
                w.title = name.substring(0, name.lastIndexOf('.'));
                int channels = 1;
                for (int pos = 12; pos + 8 <= b.limit(); ) {
                    String id = new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
                    int len = b.getInt(pos + 4);
                    int body = pos + 8;
                    if (id.equals("fmt ")) {
                        channels = b.getShort(body + 2);
                        w.rate = b.getInt(body + 4);
                    } else if (id.equals("data")) {
                        int n = Math.min(len, b.limit() - body) / 2 / channels;
                        w.samples = new short[n];
                        for (int k = 0; k < n; k++) {
                            int sum = 0;
                            for (int ch = 0; ch < channels; ch++) {
                                sum += b.getShort(body + 2 * (k * channels + ch));
                            }
                            w.samples[k] = (short) (sum / channels);
                        }
                    } else if (id.equals("LIST") && new String(b.array(), body, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                        for (int p = body + 4; p + 8 <= body + len; ) {
                            String key = new String(b.array(), p, 4, StandardCharsets.US_ASCII);
                            int n = b.getInt(p + 4);
                            String text = new String(b.array(), p + 8, n, StandardCharsets.UTF_8).replace("\0", "");
                            if (key.equals("INAM")) {
                                w.title = text;
                            } else if (key.equals("IART")) {
                                w.artist = text;
                            }
                            p += 8 + n + (n & 1);
                        }
                    }
                    pos = body + len + (len & 1);
                }
                return w.samples == null || w.rate == 0 ? null : w;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        int durationMs() {
            return (int) (samples.length * 1000L / rate);
        }

        /**
         * The Visualizer's FFT of size n at the position: byte 0 the real part at 0 Hz, byte 1 at
         * half the sampling rate, then the real and imaginary part of each band, as signed bytes
         * of the samples' scale.
         */
        byte[] fft(int positionMs, int n) {
            int start = (int) ((long) positionMs * rate / 1000);
            double[] re = new double[n];
            double[] im = new double[n];
            for (int k = 0; k < n; k++) {
                int i = start + k;
                re[Integer.reverse(k) >>> (32 - Integer.numberOfTrailingZeros(n))] = i < samples.length ? samples[i] / 32768.0 : 0;
            }
            for (int len = 2; len <= n; len <<= 1) {
                double a = -2 * Math.PI / len;
                for (int i = 0; i < n; i += len) {
                    for (int k = 0; k < len / 2; k++) {
                        double c = Math.cos(a * k), s = Math.sin(a * k);
                        int p = i + k, q = i + k + len / 2;
                        double tr = re[q] * c - im[q] * s, ti = re[q] * s + im[q] * c;
                        re[q] = re[p] - tr;
                        im[q] = im[p] - ti;
                        re[p] += tr;
                        im[p] += ti;
                    }
                }
            }
            byte[] out = new byte[n];
            out[0] = (byte) clamp(re[0] * 256 / n);
            out[1] = (byte) clamp(re[n / 2] * 256 / n);
            for (int band = 1; band < n / 2; band++) {
                out[2 * band] = (byte) clamp(re[band] * 256 / n);
                out[2 * band + 1] = (byte) clamp(im[band] * 256 / n);
            }
            return out;
        }

        private static double clamp(double v) {
            return Math.max(-128, Math.min(127, Math.round(v)));
        }
    }
}
