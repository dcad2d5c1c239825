/*
 * Runs the example host under Robolectric. setUp builds the server from its settings and registers
 * encoders. play creates the Activity, whose onCreate configures the SDK, feeds 90 frames between
 * startCapture and stopCapture, then prints the recorded file's path and size. tearDown stops the
 * server.
 */
package jp.dorvador.aol;

import android.content.Context;
import android.os.Looper;

import java.io.File;

import jp.co.dalrizo.openrec.Openrec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host under Robolectric (README: "Start the example"): the stand-in server
 * answers, the game starts the SDK, records a few seconds and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fromSettings();
        // The server answers this path with an empty white list and an empty black list.
        server.files.put("/devices_list/white_black_list_android_2.7.0.json",
                "{\"white list\":[],\"black list\":[]}".getBytes("UTF-8"));
        // The device's encoders.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Both codecs take 4096-byte buffers and copy each input buffer to the output unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void play() throws Exception {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Openrec.startCapture();
        byte[] pcm = new byte[4096];
        for (int frame = 0; frame < 90; frame++) {
            // Only odd bytes are set, so in 16-bit little-endian samples the high byte holds a
            // sine of amplitude 40; adding frame * pcm.length keeps its phase running across
            // frames.
            for (int i = 0; i < pcm.length; i += 2) {
                pcm[i + 1] = (byte) (40 * Math.sin((frame * pcm.length + i) / 40.0));
            }
            game.playFrame(pcm);
        }
        Openrec.stopCapture();
        String path = game.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("openrec_record_path", null);
        ExampleGameActivity.print("recorded " + path + " (" + new File(path).length() + " bytes)");
        Openrec.onUiShown();
        Openrec.onUiHidden();
        // Runs what was posted to the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
