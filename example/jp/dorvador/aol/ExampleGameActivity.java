package jp.dorvador.aol;

import android.app.Activity;
import android.os.Bundle;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.VideoType;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;

/**
 * The example host: a game Activity that calls the SDK's facade as a game does and prints what
 * the game receives. Drawing and sound are the game's; here a frame draws nothing and the sound
 * is the PCM it is handed.
 */
public class ExampleGameActivity extends Activity implements VideoUploadProgressListener, Openrec.RecxListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Openrec.enableDebug(true);
        Openrec.setFrameRate(30);
        Openrec.setBitRate(2000000);
        Openrec.setKeyFrame(1);
        Openrec.setSkipFirstFrameCount(1);
        Openrec.initActivity(this);
        Openrec.initKey("example-game-key");
        Openrec.setRecxListener(this);
        Openrec.setVideoUploadListener(this);
        Openrec.setSampleRate(44100);
        Openrec.setChannelCount(2);
        print("sdk " + Openrec.getVersion() + ", isSupported " + Openrec.isSupported() + ", device list " + Openrec.getPhoneInfoPath());
    }

    /** One game frame: the drawing between startDraw and stopDraw, then its sound. */
    public void playFrame(byte[] pcm) {
        Openrec.startDraw();
        Openrec.stopDraw();
        Openrec.writeAudioSamples(pcm, System.nanoTime());
    }

    static void print(String line) {
        System.out.println("game: " + line);
    }

    @Override
    public void onVideoWillUpload(String videoId, VideoType videoType) {
        print("listener onVideoWillUpload(" + videoId + ", " + videoType + ")");
    }

    @Override
    public void onVideoUploadProgressed(String videoId, VideoType videoType, float progress) {
        print("listener onVideoUploadProgressed(" + videoId + ", " + videoType + ", " + progress + ")");
    }

    @Override
    public void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success) {
        print("listener onVideoFinishedUploading(" + videoId + ", " + videoType + ", " + success + ")");
    }

    @Override
    public void recxFaceCameraSettingHidden(String needRecordFaceCamera) {
        print("listener recxFaceCameraSettingHidden(" + needRecordFaceCamera + ")");
    }

    @Override
    public void recxFaceCameraSettingShown() {
        print("listener recxFaceCameraSettingShown()");
    }

    @Override
    public void recxHidden() {
        print("listener recxHidden()");
    }

    @Override
    public void recxShown() {
        print("listener recxShown()");
    }
}
