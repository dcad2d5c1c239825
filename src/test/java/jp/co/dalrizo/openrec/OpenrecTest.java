/*
 * Tests the Openrec facade as the example game uses it, under Robolectric with a local server and
 * pass-through shadow encoders. The encoders count the audio bytes that reach them and keep the
 * audio format they were configured with, so the tests can check what went into a recording.
 * Callbacks to the game are read from a log file the game appends to, taking only the part written
 * after setUp. Each test resets static state first, and most then start the game before calling
 * the facade.
 */
package jp.co.dalrizo.openrec;

import android.content.SharedPreferences;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import jp.dorvador.aol.ExampleGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;
import unnamed.SdkConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The facade as the example game uses it: start, recording and the callbacks to the game. */
@RunWith(RobolectricTestRunner.class)
public class OpenrecTest {
    /**
     * The server path of the device white and black list. The server counts requests to it in
     * hits.
     */
    private static final String LIST_PATH = "/devices_list/white_black_list_android_2.7.0.json";
    /**
     * The game log file, named by the OPENREC_GAME_LOG environment variable. new File throws
     * NullPointerException if that variable is unset.
     */
    private static final File GAME_LOG = new File(System.getenv("OPENREC_GAME_LOG"));
    private StandInServer server;
    /**
     * Input bytes that reached the audio encoder. The count is atomic because the encoder runs off
     * the test thread.
     */
    private final AtomicLong audioBytes = new AtomicLong();
    /**
     * Written on the encoder's thread and read by the test, hence volatile.
     */
    private volatile MediaFormat audioFormat;
    private final List<String> heard = new ArrayList<>();
    /**
     * The log length at setUp, so gameHeard returns only the lines this test added.
     */
    private long gameLogMark;

    @Before
    public void setUp() throws Exception {
        FreshInstall.reset();
        server = StandInServer.fromSettings();
        // Registers encoders with 4096-byte buffers that copy input to output unchanged. The audio
        // encoder also counts bytes and keeps its configured format.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                audioBytes.addAndGet(in.remaining());
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // The recording's audio track takes the format its encoder is given.
                audioFormat = format;
            }
        }));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        gameLogMark = GAME_LOG.length();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private ExampleGameActivity startGame() {
        return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private List<String> gameHeard() throws Exception {
        byte[] all = GAME_LOG.exists() ? Files.readAllBytes(GAME_LOG.toPath()) : new byte[0];
        // Decodes only the bytes after the mark. An empty tail gives an empty list instead of one
        // empty line, and split drops a trailing empty entry.
        String text = new String(all, (int) gameLogMark, all.length - (int) gameLogMark, StandardCharsets.UTF_8);
        return text.isEmpty() ? new ArrayList<>() : List.of(text.split("\n"));
    }

    @Test
    public void initKeySetsTheDeveloperKeyAndABlankKeyKeepsIt() {
        startGame();
        assertEquals("example-game-key", SdkConfig.devKey);
        // A key that is only whitespace is ignored, and the key the game set stays.
        Openrec.initKey("  ");
        assertEquals("example-game-key", SdkConfig.devKey);
        Openrec.initKey("other-key");
        assertEquals("other-key", SdkConfig.devKey);
    }

    @Test
    public void deviceListIsFetchedFromTheServerOnceADay() throws Exception {
        // The black list matches every brand, device, model and version through wildcards.
        String list = "{\"white list\":[],\"black list\":[{\"brand\":\"*\",\"device\":\"*\",\"model\":\"*\",\"min version\":\"*\",\"max version\":\"*\"}]}";
        server.files.put(LIST_PATH, list.getBytes(StandardCharsets.UTF_8));
        ExampleGameActivity game = startGame();
        File file = new File(Openrec.getPhoneInfoPath());
        SharedPreferences prefs = game.getSharedPreferences("db_openrec", 0);
        // Polls up to 500 times at 20 ms each, about 10 s, for the date stamp. The main looper is
        // idled each time so the fetch's result can be applied.
        for (int i = 0; i < 500 && prefs.getString("upload_version_date", null) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(list, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), prefs.getString("upload_version_date", null));
        // The same day, a new start does not fetch again.
        startGame();
        // One hit after two starts shows that the date stamp stopped the second fetch.
        assertEquals(1, (int) server.hits.get(LIST_PATH));
        // This host has no GLES 3, so the device is not supported whatever the list says.
        assertEquals(0, Openrec.isSupported());
    }

    @Test
    public void aFailedFetchLeavesNoListAndNoStamp() throws Exception {
        ExampleGameActivity game = startGame();
        // The server has no list, so the fetch fails. The loop waits until the path has been
        // requested, then gives the failure 100 ms to settle before idling.
        for (int i = 0; i < 50 && server.hits.get(LIST_PATH) == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Openrec.getPhoneInfoPath()).exists());
        assertNull(game.getSharedPreferences("db_openrec", 0).getString("upload_version_date", null));
    }

    @Test
    public void captureWritesTheExportFileOfThisStartAndTellsTheGame() throws Exception {
        ExampleGameActivity game = startGame();
        byte[] pcm = new byte[1024];
        Openrec.startCapture();
        assertTrue(Openrec.isRecording());
        // The test feeds 20 frames while recording, 1 while paused and 1 after resume, so 21
        // frames of 1024 bytes should reach the encoder.
        for (int i = 0; i < 20; i++) {
            game.playFrame(pcm);
        }
        Openrec.pauseRecording();
        assertTrue(Openrec.isPaused());
        game.playFrame(pcm);
        Openrec.resumeRecording();
        assertFalse(Openrec.isPaused());
        game.playFrame(pcm);
        Openrec.stopCapture();
        assertFalse(Openrec.isRecording());

        SharedPreferences prefs = game.getSharedPreferences("db_openrec", 0);
        String path = prefs.getString("openrec_record_path", null);
        // The export file's name ends with the stored start time followed by _export.mp4.
        assertTrue(path.endsWith(prefs.getString("openrec_record_start_time", null) + "_export.mp4"));
        assertTrue(new File(path).length() > 0);
        // The paused frame's sound is left out.
        assertEquals(21 * pcm.length, audioBytes.get());
        assertEquals(List.of("recxRecordingStarted()", "recxRecordingStopped()"), gameHeard());
    }

    @Test
    public void criSoundIsRecordedInTheFormatOfItsFirstFrame() throws Exception {
        for (int[] format : new int[][]{{48000, 2}, {44100, 1}}) {
            // Each format is the first recording of a new run of the game.
            FreshInstall.reset();
            startGame();
            audioBytes.set(0);
            byte[] pcm = new byte[1024];
            Openrec.startCapture();
            for (int i = 0; i < 5; i++) {
                // Five frames are written with the same rate and channel count. Four of them, 4096
                // bytes, should be encoded.
                Openrec.writeAudioSamples_CRI(pcm, format[0], format[1], System.nanoTime());
            }
            Openrec.stopCapture();
            assertEquals(format[0], audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            assertEquals(format[1], audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            // The first frame only gives the format.
            assertEquals(4 * pcm.length, audioBytes.get());
        }
    }

    @Test
    public void aNewCaptureRemovesThePreviousRecording() throws Exception {
        ExampleGameActivity game = startGame();
        Openrec.startCapture();
        Openrec.stopCapture();
        File first = new File(game.getSharedPreferences("db_openrec", 0).getString("openrec_record_path", null));
        assertTrue(first.exists());
        // Waits over a second so the second capture gets a different start time, and so a
        // different file name than the first.
        Thread.sleep(1100);
        Openrec.startCapture();
        assertFalse(first.exists());
        Openrec.stopCapture();
    }

    /** A player of this song, as the device's extractor and player know it. */
    private static MediaPlayer playerOf(byte[] song) throws Exception {
        File file = File.createTempFile("song", ".m4a");
        Files.write(file.toPath(), song);
        FileInputStream in = new FileInputStream(file);
        DataSource source = DataSource.toDataSource(in.getFD(), 0, song.length);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), song);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(in.getFD(), 0, song.length);
        return player;
    }

    /** Stops the player as the game does, and tells whether stop() returned. */
    private static boolean stopReturns(MediaPlayer player) throws InterruptedException {
        // stop runs on a daemon thread, with a wait of at most 2 s. A thread still alive means
        // stop blocked, and a daemon thread does not keep the JVM running.
        Thread stop = new Thread(player::stop);
        stop.setDaemon(true);
        stop.start();
        stop.join(2000);
        return !stop.isAlive();
    }

    @Test
    public void aSongPlayedThroughThePlayerGoesWholeIntoTheRecordingAndStopAfterItsEndReturns() throws Exception {
        startGame();
        // The device's decoder gives the song's samples as they are.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Three full 4096-byte buffers plus 1000 bytes, 13288 in all, so the last buffer is only
        // partly filled.
        byte[] song = new byte[3 * 4096 + 1000];
        new Random(7).nextBytes(song);

        Openrec.startCapture();
        MediaPlayer player = playerOf(song);
        player.prepare();
        player.start();
        // Advances the main looper 500 ms to get playback going, then waits up to 100 rounds of 20
        // ms for every byte to reach the encoder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 100 && audioBytes.get() < song.length; i++) {
            Thread.sleep(20);
        }
        // The song ends, then the game stops the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(stopReturns(player));
        Openrec.stopCapture();
        assertEquals(song.length, audioBytes.get());
    }

    @Test
    public void stopReturnsWhenTheDecoderFails() throws Exception {
        startGame();
        // The decoder throws on its first buffer. stop must still return within 2 s.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            throw new IllegalStateException("decoder error");
        }));
        MediaPlayer player = playerOf(new byte[4096]);
        player.prepare();
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertTrue(stopReturns(player));
    }

    @Test
    public void uploadCallbacksReachTheListenerAndTheGame() throws Exception {
        startGame();
        Openrec.setVideoUploadListener(new VideoUploadProgressListener() {
            public void onVideoWillUpload(String videoId, VideoType videoType) {
                heard.add("will " + videoId + " " + videoType);
            }

            public void onVideoUploadProgressed(String videoId, VideoType videoType, float progress) {
                heard.add("progress " + videoId + " " + videoType + " " + progress);
            }

            public void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success) {
                heard.add("finished " + videoId + " " + videoType + " " + success);
            }
        });
        // Type 2 reaches the listener as YOUTUBE and type 3 as NICONICO. The game's log shows
        // progress 50f as 50.
        Openrec.onVideoWillUpload("7", 2);
        Openrec.onVideoUploadProgressed("7", 2, 50f);
        Openrec.onVideoFinishedUploading("7", 3, false);
        assertEquals(List.of("will 7 YOUTUBE", "progress 7 YOUTUBE 50.0", "finished 7 NICONICO false"), heard);
        assertEquals(List.of("videoWillUpload(7, 2)", "videoUploadProgressed(7, 2, 50)", "videoFinishedUploading(7, 3, false)"), gameHeard());
    }

    @Test
    public void uiVisibilityReachesTheRecxListenerAndTheGame() throws Exception {
        startGame();
        Openrec.setRecxListener(new Openrec.RecxListener() {
            public void recxFaceCameraSettingHidden(String needRecordFaceCamera) {
                heard.add("setting hidden " + needRecordFaceCamera);
            }

            public void recxFaceCameraSettingShown() {
                heard.add("setting shown");
            }

            public void recxHidden() {
                heard.add("hidden");
            }

            public void recxShown() {
                heard.add("shown");
            }
        });
        Openrec.onUiShown();
        Openrec.onUiHidden();
        assertEquals(List.of("shown", "hidden"), heard);
        assertEquals(List.of("recxShown()", "recxHidden()"), gameHeard());
    }

    @Test
    public void testLogWriteAppendsToItsFile() throws Exception {
        // The openrec folder on external storage is created first because TestLogWrite writes
        // javaLog.txt inside it.
        File folder = new File(Environment.getExternalStorageDirectory(), "openrec");
        folder.mkdirs();
        Openrec.TestLogWrite("one\n");
        Openrec.TestLogWrite("two\n");
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(folder, "javaLog.txt").toPath()), StandardCharsets.UTF_8));
    }
}
