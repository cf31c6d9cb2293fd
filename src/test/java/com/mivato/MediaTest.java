/*
 * Runs the music, microphone, volume and speaker calls on WAV files written into a temporary
 * folder. The two wav helpers build a complete 16-bit PCM file that carries a LIST INFO title.
 * loudest polls a lamp's level so the test catches the peak the music gave it. Songs play through
 * a logged-in host, and the tests read the level and brightness the lamps receive along with the
 * musicCallBack codes.
 */
package com.mivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import standin.AppCanHost;

/** Music, microphone, volume and speaker jobs, with sound files made here. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * A fresh folder for each test, removed afterwards; the song list test also uses it as the
     * host's library.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 16-bit PCM .wav of noise that swells and fades, with an INFO title. */
    private File wav(String name, double seconds, int rate, int channels, String title) throws IOException {
        // A fixed seed gives the same noise on every run.
        Random random = new Random(1);
        // Noise scaled by an envelope between 0 and 20000 at 1.5 cycles a second, so a two-second
        // song swells and fades three times.
        return wav(name, seconds, rate, channels, title,
                i -> (short) (20000 * (0.5 + 0.5 * Math.sin(2 * Math.PI * 1.5 * i / rate)) * (random.nextDouble() * 2 - 1)));
    }

    /** The same with the samples given. */
    private File wav(String name, double seconds, int rate, int channels, String title, IntUnaryOperator sample)
            throws IOException {
        // Frames, not samples: each frame holds one sample per channel, so 2 seconds at 8000 Hz
        // makes 16000.
        int frames = (int) (seconds * rate);
        // The INFO entry: its tag, four bytes for a size filled in below, the title, and the
        // title's closing zero.
        byte[] info = ("INAM" + "\0\0\0\0" + title + "\0").getBytes(StandardCharsets.US_ASCII);
        // RIFF chunks have even lengths, so an odd entry gets one pad byte; a four-letter title
        // makes 13 bytes, padded to 14.
        int infoLen = info.length + (info.length & 1);
        // 44 bytes for the RIFF, fmt and data chunk headers, 12 for the LIST header and INFO, then
        // the entry and the samples.
        ByteBuffer b = ByteBuffer.allocate(44 + 12 + infoLen + frames * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus its first 8 bytes. The fmt chunk is 16 bytes of
        // PCM format 1, with a byte rate of rate*2*channels and a block size of 2*channels.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * 2 * channels).putShort((short) (2 * channels))
                .putShort((short) 16);
        // The LIST size counts INFO's four bytes plus the padded entry.
        b.put("LIST".getBytes()).putInt(4 + infoLen).put("INFO".getBytes());
        int at = b.position();
        // Writes the title length plus its zero into the size slot four bytes into the entry,
        // without moving the position, then skips past the pad byte if there is one.
        b.put(info).putInt(at + 4, title.length() + 1).position(at + infoLen);
        b.put("data".getBytes()).putInt(frames * 2 * channels);
        for (int i = 0; i < frames; i++) {
            short v = (short) sample.applyAsInt(i);
            // Every channel gets the same sample, so a stereo file is the mono signal twice.
            for (int c = 0; c < channels; c++) {
                b.putShort(v);
            }
        }
        File f = folder.newFile(name);
        // Writes the whole buffer; its capacity equals the bytes put in, so the file has no
        // trailing zeros.
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.write(b.array());
        }
        return f;
    }

    /** The highest music level lamp addr got while ms passed (at least its latest). */
    private static int loudest(AppCanHost host, int addr, int ms) {
        int max = 0;
        // Polls every 20 ms and takes one more reading once the time is up, so the latest level
        // always counts; an unset level counts as 0.
        for (long end = System.currentTimeMillis() + ms; ; host.waitMs(20)) {
            Object level = host.mesh.lampAt(addr).get("level");
            max = Math.max(max, level == null ? 0 : (Integer) level);
            if (System.currentTimeMillis() >= end) {
                return max;
            }
        }
    }

    @Test
    public void songListLeavesOutSongsBothSmallAndShort() throws IOException {
        // At 16 bits, 61 s at 8000 Hz mono is 976000 bytes, 5 s at 44100 Hz stereo is 882000, and
        // 3 s at 8000 Hz mono is 48000. The list drops only Short, the one that is both small and
        // short.
        wav("long.wav", 61, 8000, 1, "Long");
        wav("big.wav", 5, 44100, 2, "Big");
        wav("short.wav", 3, 8000, 1, "Short");
        AppCanHost host = AppCanHost.start(true);
        host.audio.library = folder.getRoot();
        host.call("getSongList");
        // Turns each escaped slash in the paths back into a plain slash so the folder path can be
        // compared.
        String list = host.waitFor("getSongListCallBack", 500).replace("\\\\/", "/");
        String dir = folder.getRoot().getPath();
        assertEquals("javascript:uexELBtSDK.getSongListCallBack(0,0,'[{\"name\":\"Big\",\"url\":\"" + dir + "/big.wav\","
                + "\"artist\":\"<unknown>\",\"time\":5},{\"name\":\"Long\",\"url\":\"" + dir + "/long.wav\","
                + "\"artist\":\"<unknown>\",\"time\":61}]');", list);
    }

    @Test
    public void musicForAGroupDrivesItsLampsUntilTheSongEnds() throws IOException {
        File song = wav("song.wav", 2, 8000, 1, "Song");
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("startMusic", "1", "1", song.getPath());
        // Code 4 arrives when playback starts; code 6 later marks the song's end.
        assertEquals("javascript:uexELBtSDK.musicCallBack(4);", host.waitFor("musicCallBack", 500));
        assertTrue(loudest(host, 2, 1000) > 0);
        // Both lamps of group 1 are read under one lock on the mesh and must hold the same level;
        // lamp 3, outside the group, never gets one.
        synchronized (host.mesh) {
            assertEquals(host.mesh.lampAt(2).get("level"), host.mesh.lampAt(1).get("level"));
        }
        assertNull(host.mesh.lampAt(3).get("level"));
        assertEquals("javascript:uexELBtSDK.musicCallBack(6);", host.waitFor("musicCallBack", 2000));
    }

    @Test
    public void musicForOneLampDrivesItsBrightness() throws IOException {
        File song = wav("song.wav", 2, 8000, 1, "Song");
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("startMusic", "0", "2", song.getPath());
        assertEquals("javascript:uexELBtSDK.musicCallBack(4);", host.waitFor("musicCallBack", 500));
        assertTrue(loudest(host, 2, 1000) > 0);
        int level = (Integer) host.mesh.lampAt(2).get("level");
        // Brightness is the level scaled from 0–255 to 0–100 with integer division: a level of 200
        // gives 78.
        assertEquals(level * 100 / 255, host.mesh.lampAt(2).get("br"));
        assertNull(host.mesh.lampAt(1).get("level"));

        // a loud square tone: each level the lamp gets stays above zero
        host.call("startMusic", "0", "2", wav("tone.wav", 2, 8000, 1, "Tone", i -> i / 16 % 2 == 0 ? 32767 : -32767).getPath());
        host.waitFor("musicCallBack(4", 500);
        // The pause lets the new song take over before the ten readings, 50 ms apart, begin.
        host.waitMs(300);
        for (int k = 0; k < 10; k++, host.waitMs(50)) {
            assertTrue((Integer) host.mesh.lampAt(2).get("level") > 0);
        }
    }

    @Test
    public void stopMusicPausesItOrTellsThereIsNone() throws IOException {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("stopMusic");
        // With nothing playing, stop still answers 5.
        assertEquals("javascript:uexELBtSDK.musicCallBack(5);", host.waitFor("musicCallBack", 500));
        // a song the phone cannot open does not start
        host.call("startMusic", "1", "1", new File(folder.getRoot(), "none.wav").getPath());
        assertEquals("javascript:uexELBtSDK.musicCallBack(5);", host.waitFor("musicCallBack", 500));
        host.call("startMusic", "1", "1", wav("song.wav", 3, 8000, 1, "Song").getPath());
        host.waitFor("musicCallBack(4", 500);
        host.call("stopMusic");
        assertEquals("javascript:uexELBtSDK.musicCallBack(5);", host.waitFor("musicCallBack", 500));
        // After the stop, no end code 6 arrives within the 3-second song's length.
        assertNull(host.waitFor("musicCallBack(6", 3500));
    }

    @Test
    public void lightsFollowTheMicrophoneUntilItStops() throws IOException {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.audio.setMicrophone(wav("room.wav", 2, 8000, 1, "Room"));
        host.call("startRecord", "0", "2");
        String level = host.waitFor("recordCallBack", 1000);
        assertNotNull(level);
        // Any level other than 0 shows that recording started; 0 is what stop answers.
        assertFalse(level.equals("javascript:uexELBtSDK.recordCallBack(0);"));
        assertTrue(loudest(host, 2, 500) > 0);
        host.call("stopRecord");
        assertEquals("javascript:uexELBtSDK.recordCallBack(0);", host.waitFor("recordCallBack(0)", 1000));
    }

    @Test
    public void volumeSetThenRead() {
        AppCanHost host = AppCanHost.start(true);
        host.call("setVolume", "7");
        host.call("getVolume");
        assertEquals("javascript:uexELBtSDK.getVolumeCallback(7);", host.waitFor("getVolumeCallback", 500));
    }

    @Test
    public void speakerPairingLinksTheSpeakerFound() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.call("doSpeakerPair");
        // The wait matches any callback with Speaker in its name, so a scan answer would show up
        // here too.
        assertEquals("javascript:uexELBtSDK.connectSpeakerCallback(2);", host.waitFor("Speaker", 2000));
        assertTrue(host.speaker.playing());
    }

    @Test
    public void speakerPairingWithNoSpeakerAroundTellsNone() {
        AppCanHost host = AppCanHost.start(true);
        host.call("init", "1234");
        host.speaker.inRange = false;
        host.call("doSpeakerPair");
        assertEquals("javascript:uexELBtSDK.scanSpeakerCallback(0);", host.waitFor("Speaker", 2000));
        host.call("doSpeakerPair");
        // A second pairing with no speaker around gives the same answer, and after it nothing more
        // arrives.
        assertEquals("javascript:uexELBtSDK.scanSpeakerCallback(0);", host.waitFor("Speaker", 2000));
        assertNull(host.waitFor("Speaker", 300));
    }

    @Test
    public void loudspeakerModeZeroEndsTheSpeakerLink() {
        AppCanHost host = Phone.loggedIn(Phone.LAMP1);
        host.call("doSpeakerPair");
        host.waitFor("connectSpeakerCallback", 2000);
        assertTrue(host.speaker.linked());
        // Mode 0 for lamp 2 ends the link that the pairing made.
        host.call("setBtLoudspeaker", "0", "2", "0", "0", "0");
        assertFalse(host.speaker.linked());
    }
}
