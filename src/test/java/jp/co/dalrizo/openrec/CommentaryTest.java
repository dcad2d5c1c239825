package jp.co.dalrizo.openrec;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.ui.MovieRecFragment;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;
import jp.co.dalrizo.openrec.ui.RecFragment;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;
import jp.co.dalrizo.openrec.ui.widget.RecordingCameraView;
import jp.dorvador.aol.ExampleGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commentary while playing: face camera, voice, the settings dialog and the native overlay. */
@RunWith(RobolectricTestRunner.class)
public class CommentaryTest {
    private ExampleGameActivity game;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Openrec.setCameraEnabled(false, 0);
        Openrec.setVoiceOverlayEnabled(false);
    }

    private static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Fragment fragment(String tag) {
        return game.getFragmentManager().findFragmentByTag(tag);
    }

    private String savedFaceCameraPath() {
        return game.getSharedPreferences("db_openrec", 0).getString("openrec_playing_facecam_movie_path", null);
    }

    private String exportPath() {
        return game.getSharedPreferences("db_openrec", 0).getString("openrec_record_path", null);
    }

    @Test
    public void faceCameraRecordsBesideTheGameWithTheRecIconAtItsGravity() throws Exception {
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        addFrontCamera();
        Openrec.setCameraEnabled(true, Openrec.LEFT_TOP);
        Openrec.setRecordStatusEnabled(true, Openrec.RIGHT_BOTTOM);
        Openrec.startCapture();
        idle();
        View icon = game.findViewById(R.id.playing_rec_recording_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) icon.getLayoutParams()).gravity);
        // The device's preview surface becomes ready, and the face camera starts recording.
        CameraPreview preview = (CameraPreview) ((ViewGroup) game.findViewById(R.id.rec_wrapper_layout)).getChildAt(0);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 120);
        assertTrue(Openrec.isRecording());

        Openrec.stopCapture();
        idle();
        assertEquals(exportPath().replace("_export.mp4", "_playing_facecam.mp4"), savedFaceCameraPath());
        assertNull(fragment(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC));
        // The overlay leaves the window, and the camera's crash handler gives way to the one before it.
        assertNull(game.findViewById(R.id.playing_rec_recording_icon));
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void voiceRecordsBesideTheGame() throws Exception {
        // The game's storage folder is named after its package, so its path has dots, and here a dash and 0.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("jp.dorvador.aol-0"));
        Openrec.setVoiceOverlayEnabled(true);
        Openrec.startCapture();
        idle();
        assertNotNull(fragment("rec_fragment"));
        // The microphone writes its one take beside the recording.
        File take = new File(exportPath().replace("_export.mp4", "_playing_facecam-0.mp4"));
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        Openrec.stopCapture();
        idle();
        assertEquals(exportPath().replace("_export.mp4", "_playing_facecam.mp4"), savedFaceCameraPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(savedFaceCameraPath()).toPath()));
    }

    @Test
    public void aRecordingFragmentStillThereIsNotStartedAgain() throws Exception {
        // As after the game's activity was made anew while recording.
        game.getFragmentManager().beginTransaction().add(new RecFragment(), "rec_fragment").commitNow();
        Openrec.setVoiceOverlayEnabled(true);
        Openrec.startCapture();
        idle();
        assertTrue(Openrec.isRecording());
        Openrec.stopCapture();
        idle();
    }

    @Test
    public void aCameraThatFailsToOpenGivesTheCantStartAlert() throws Exception {
        Openrec.setCameraEnabled(true, Openrec.LEFT_TOP);
        // The camera is there again by the time the overlay resumes.
        MovieRecFragment.setInitCallback(CommentaryTest::addFrontCamera);
        Openrec.startCapture();
        idle();
        MovieRecFragment.removeInitCallback();
        Fragment alert = fragment("alert_dialog");
        assertNotNull(alert);
        assertEquals(game.getString(R.string.edit_video_rec_invalid_start),
                ((TextView) alert.getView().findViewById(R.id.alert_dialog_message)).getText().toString());
        Openrec.stopCapture();
        idle();
        assertNull(savedFaceCameraPath());
    }

    @Test
    public void settingsDialogTellsTheGameAndItsDismissalStartsRecording() throws Exception {
        Openrec.setRecxListener(new Openrec.RecxListener() {
            public void recxFaceCameraSettingHidden(String needRecordFaceCamera) {
                heard.add("hidden " + needRecordFaceCamera);
            }

            public void recxFaceCameraSettingShown() {
                heard.add("shown");
            }

            public void recxHidden() {
            }

            public void recxShown() {
            }
        });
        Openrec.startRecording(true, Openrec.LEFT_TOP, false, Openrec.RIGHT_TOP);
        idle();
        assertEquals(List.of("shown"), heard);
        assertTrue(!Openrec.isRecording());
        View dialog = fragment("rec_dialog").getView();
        dialog.findViewById(R.id.rec_dialog_voice_rec_toggle).performClick();
        dialog.findViewById(R.id.rec_dialog_yes).performClick();
        idle();
        assertEquals(List.of("shown", "hidden 2"), heard);
        assertTrue(Openrec.isRecording());
        Openrec.stopCapture();
        idle();
    }

    @Test
    public void nativeGameOverlayRecordsTheFaceCamera() throws Exception {
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        addFrontCamera();
        PlayingRecFragment.startRecNative(game, PlayingRecFragment.RECORDING_PLAY_AND_FACECAM, Gravity.TOP | Gravity.LEFT, true, Gravity.TOP | Gravity.RIGHT);
        idle();
        assertNotNull(fragment(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC));
        // The overlays are windows over the game: the camera preview and the REC icon.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        assertEquals(3, windows.size());
        RecordingCameraView preview = (RecordingCameraView) ((ViewGroup) windows.get(1)).getChildAt(0);
        View recIcon = ((ViewGroup) windows.get(2)).getChildAt(0);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 120);
        PlayingRecFragment.stopRec(game);
        idle();
        assertNull(fragment(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC));
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews().size());
        assertEquals(exportPath().replace("_export.mp4", "_playing_facecam.mp4"), savedFaceCameraPath());
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());
        // The REC icon no longer blinks (its tag holds the blink phase).
        Object phase = recIcon.getTag();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(phase, recIcon.getTag());
        }
    }

    @Test
    public void nativeGameOverlayOnADeviceWithoutAFrontCamera() throws Exception {
        PlayingRecFragment.startRecNative(game, PlayingRecFragment.RECORDING_PLAY_AND_FACECAM, Gravity.TOP | Gravity.LEFT, false, Gravity.TOP | Gravity.RIGHT);
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        RecordingCameraView preview = (RecordingCameraView) ((ViewGroup) windows.get(1)).getChildAt(0);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 120);
        PlayingRecFragment.stopRec(game);
        idle();
        assertNull(fragment(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC));
    }
}
