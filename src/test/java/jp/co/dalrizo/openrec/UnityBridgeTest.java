/*
 * Checks that recording, upload and UI events raised through Openrec reach the Unity game in
 * order, each recorded as "object.method(args)" in the static messages list of the UnityPlayer
 * class loaded at run time. setUp registers encoders and clears the list before the activity
 * starts, so the assertion sees only this test's messages.
 */
package jp.co.dalrizo.openrec;

import java.util.List;

import jp.dorvador.aol.ExampleGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import static org.junit.Assert.assertEquals;

/** A Unity game hears the SDK through UnitySendMessage; run with the Unity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private List<?> messages;

    @Before
    public void setUp() throws Exception {
        // Robolectric's MediaCodec shadow finds an encoder for a MIME type only once one is added;
        // these pass-through encoders (4096-byte buffers, output equals input) cover AAC audio and
        // H.264 video.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Read by reflection, so this test compiles without the UnityPlayer class on its path; the
        // list is static and shared, hence the clear.
        messages = (List<?>) Class.forName("com.unity3d.player.UnityPlayer").getField("messages").get(null);
        messages.clear();
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
    }

    @Test
    public void recordingUploadAndUiNoticesGoToTheUnityGame() {
        Openrec.startCapture();
        Openrec.stopCapture();
        Openrec.onVideoWillUpload("7", 1);
        Openrec.onVideoUploadProgressed("7", 1, 50f);
        Openrec.onVideoFinishedUploading("7", 1, true);
        Openrec.onUiShown();
        // Upload arguments are joined with ';': the float 50f arrives as 50.0 and the success flag
        // true as 1.
        assertEquals(List.of("RecordController.RecxRecordingStarted()", "RecordController.RecxRecordingStopped()",
                "RecordController.videoWillUpload(7;1)", "RecordController.videoUploadProgressed(7;1;50.0)",
                "RecordController.videoFinishedUploading(7;1;1)", "RecordController.recxShown()"), messages);
    }
}
