/*
 * Exposes the recording kit as static calls: most forward unchanged to one shared OpenRecManager,
 * while frame rate, bit rate, key frame, skip count, debug flag and developer key go straight into
 * static SdkConfig fields. initActivity builds the manager from the activity and the string array
 * returned by the native Init. UI visibility and face-camera events go either to the manager alone
 * when SdkConfig.bridgeMode is 3, or to the registered RecxListener and then to NativeInterface.
 * Upload events with integer video types are converted through VideoType.valueOf and then reach
 * the manager.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;

import unnamed.Logger;
import unnamed.OpenRecManager;
import unnamed.SdkConfig;

/**
 * Static facade over one OpenRecManager. Methods that use the manager throw NullPointerException
 * until initActivity has run. The SdkConfig getters and setters do not need it.
 */
public class Openrec {
    /**
     * Plain int constants; the methods here take view positions and return support levels as bare
     * ints and do not check them against these values.
     */
    public static final int BLACK_LIST_DEVICE = 0;
    public static final int BOTH_NO = 2;
    public static final int BOTTOM_CENTER = 5;
    public static final int LEFT_BOTTOM = 2;
    public static final int LEFT_CENTER = 6;
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_BOTTOM = 3;
    public static final int RIGHT_CENTER = 7;
    public static final int RIGHT_TOP = 1;
    public static final int TOP_CENTER = 4;
    public static final int WHITE_LIST_DEVICE = 1;
    private static OpenRecManager manager = null;
    private static long startTime = 0;
    /**
     * Public and static, so it can be set directly as well as through setRecxListener; null means
     * no Java listener is called.
     */
    public static RecxListener mRecxListener = null;

    public interface RecxListener {
        void recxFaceCameraSettingHidden(String needRecordFaceCamera);

        void recxFaceCameraSettingShown();

        void recxHidden();

        void recxShown();
    }

    /**
     * The returned string array is passed straight to the OpenRecManager constructor.
     */
    private static native String[] Init();

    static {
        // Only OPENREC is loaded here; NativeInterface loads it too, together with NativeFBO.
        System.loadLibrary("OPENREC");
    }

    public static void setRecxListener(RecxListener recxListener) {
        mRecxListener = recxListener;
    }

    public static void initActivity(Activity activity) {
        // A second call with the same activity keeps the current manager; a first call or a
        // different activity builds a new one.
        if (manager == null || manager.getActivity() != activity) {
            // Clearing the field first means that if the constructor throws, manager stays null
            // instead of keeping the manager of the old activity.
            manager = null;
            manager = new OpenRecManager(activity, Init());
        }
    }

    public static void initKey(String key) {
        // A null or blank key keeps the previous devKey, but refreshUploads still runs.
        if (key != null && key.trim().length() > 0) {
            SdkConfig.devKey = key;
        }
        manager.refreshUploads();
    }

    public static void setNiconicoInfo(String clientId, String clientSecret) {
        Logger.debug("niconico info : " + clientId);
        // Both values are trimmed, so a null id or secret throws NullPointerException; the array
        // holds the id, the secret and a fixed callback address, in that order.
        manager.setNiconicoKeys(new String[]{clientId.trim(), clientSecret.trim(), "https://www.openrec.tv/api/share/nv/callback"});
    }

    public static void showVideoView() {
        manager.showPostVideoView();
    }

    public static void showHomePage() {
        manager.showHomeView();
    }

    public static void showVideoWithFilter(Condition condition) {
        manager.showHomeViewFor(condition);
    }

    public static void showVideoWithJsonFilter(String jsonCondition) {
        manager.showHomeViewWithConditions(jsonCondition);
    }

    public static boolean isRecording() {
        return manager.isRecording();
    }

    public static boolean isPaused() {
        return manager.isPaused();
    }

    public static void pauseRecording() {
        manager.pauseRecording();
    }

    public static void setOutPutVideoSize(int width, int height) {
        manager.resetFrameSize(width, height);
    }

    public static void setGameViewRect(int x, int y, int width, int height) {
        manager.resetViewport(x, y, width, height);
    }

    public static void setSampleRate(int sampleRate) {
        manager.setSampleRate(sampleRate);
    }

    public static void setChannelCount(int channelCount) {
        manager.setChannelCount(channelCount);
    }

    public static void resumeRecording() {
        manager.resumeRecording();
    }

    @Deprecated
    public static void stopRecording() {
        // Calls the same manager method as stopCapture.
        manager.stopRecording();
    }

    public static void stopCapture() {
        manager.stopRecording();
    }

    public static void startDraw() {
        manager.startDraw();
    }

    public static void stopDraw() {
        manager.stopDraw();
    }

    public static void onUiHidden() {
        // In bridge mode 3 only the manager is told. Otherwise the Java listener and then the
        // native side are told.
        if (SdkConfig.bridgeMode == 3) {
            manager.notifyRecxVisibility(false);
            return;
        }
        if (mRecxListener != null) {
            mRecxListener.recxHidden();
        }
        NativeInterface.recxHidden();
    }

    public static void onUiShown() {
        // Same routing as onUiHidden, telling the manager the UI is visible.
        if (SdkConfig.bridgeMode == 3) {
            manager.notifyRecxVisibility(true);
            return;
        }
        if (mRecxListener != null) {
            mRecxListener.recxShown();
        }
        NativeInterface.recxShown();
    }

    public static void showFaceCameraSetting() {
        manager.showPlayingRecView();
    }

    public static void recxFaceCameraSettingHidden(String needRecordFaceCamera) {
        if (SdkConfig.bridgeMode == 3) {
            manager.notifyFaceCamSettingHidden(needRecordFaceCamera);
            return;
        }
        if (mRecxListener != null) {
            mRecxListener.recxFaceCameraSettingHidden(needRecordFaceCamera);
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric string, after the Java
        // listener has already been called.
        NativeInterface.recxFaceCameraSettingHidden(Integer.parseInt(needRecordFaceCamera));
    }

    public static void recxFaceCameraSettingShown() {
        // Same routing as onUiHidden.
        if (SdkConfig.bridgeMode == 3) {
            manager.notifyFaceCamSettingShown();
            return;
        }
        if (mRecxListener != null) {
            mRecxListener.recxFaceCameraSettingShown();
        }
        NativeInterface.recxFaceCameraSettingShown();
    }

    public static void writeAudioSamples(int id, byte[] data, long timestamp) {
        // A null buffer is dropped without reaching the manager.
        if (data != null) {
            manager.writeAudioSamples(id, data, timestamp);
        }
    }

    public static void writeAudioSamples(byte[] buffer, long timestamp) {
        // Once writeAudioSamples_CRI has run, useCriAudio stays true and this overload drops every
        // buffer; otherwise it writes with id -1.
        if (!SdkConfig.useCriAudio) {
            writeAudioSamples(-1, buffer, timestamp);
        }
    }

    public static void writeAudioSamples_CRI(byte[] buffer, int sampleRate, int channelCount, long timeNs) {
        // Sets the flag permanently, which makes the two-argument writeAudioSamples overload
        // ignore its input from then on.
        SdkConfig.useCriAudio = true;
        manager.writeCriAudioSamples(buffer, sampleRate, channelCount, 0L);
    }

    public static void writeAudioSamples(byte[] buffer, int sampleRate, int channels, long timestamp) {
        TestLogWrite("=============> method4,timestamp=" + timestamp + ",sampleRate=" + sampleRate);
    }

    public static void TestMethod(int testValue) {
        TestLogWrite("TestMethod was called\n");
    }

    public static void TestLogWrite(String content) {
        // Appends to openrec/javaLog.txt under external storage; if the file cannot be opened, for
        // example because the folder does not exist, the IOException is only printed.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/openrec/javaLog.txt";
        try {
            FileWriter filewriter = new FileWriter(filePath, true);
            filewriter.write(content);
            filewriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void enableDebug(boolean debug) {
        SdkConfig.debug = debug;
    }

    public static void setMetaInfo(String metaInfo) {
        manager.setTitle(metaInfo);
    }

    public static void setNickname(String nickname) {
        manager.setNickname(nickname);
    }

    public static void setLevel(int level) {
        manager.setLevel(level);
    }

    public static void setScore(long score) {
        manager.setScore(score);
    }

    public static void setMetadata(String displayKey, String displayValue, int numericValue) {
        manager.addMetaData(displayKey, displayValue, numericValue);
    }

    public static void setMetadata(String displayKey, String displayValue) {
        manager.addMetaData(displayKey, displayValue);
    }

    public static void clearMetadata() {
        manager.clearMetaData();
    }

    public static void setPlayerId(String playerId) {
        manager.setPlayerId(playerId);
    }

    @Deprecated
    public static void startRecording(boolean needRecordAudio, boolean needFaceCamera, int cameraViewPosition, boolean needRecordStatus, int statusViewPosition) {
        // Starts recording at once with the given audio, camera and status options.
        manager.beginRecordingWith(needRecordAudio, needFaceCamera, cameraViewPosition, needRecordStatus, statusViewPosition);
    }

    @Deprecated
    public static void startRecording(boolean needRecordAudio, int cameraViewPosition, boolean needRecordStatus, int statusViewPosition) {
        // Unlike the five-argument overload, this calls showPlayingRecViewWithDismiss on the
        // manager rather than beginRecordingWith.
        manager.showPlayingRecViewWithDismiss(needRecordAudio, cameraViewPosition, needRecordStatus, statusViewPosition);
    }

    public static void startCapture() {
        manager.beginRecording();
    }

    public static void setVoiceOverlayEnabled(boolean enabled) {
        manager.setVoiceOverlayEnabled(enabled);
    }

    public static void setCameraEnabled(boolean enabled, int cameraViewPosition) {
        manager.setCameraEnabled(enabled, cameraViewPosition);
    }

    public static void setRecordStatusEnabled(boolean enabled, int statusViewPosition) {
        manager.setRecordStatusEnabled(enabled, statusViewPosition);
    }

    public static void setMetaTags(String metaTags) {
        manager.setMetaTags(metaTags);
    }

    public static String getVersion() {
        return manager.getSdkVersion();
    }

    public static int isSupported() {
        // Returns the manager's int support level, not a boolean.
        return manager.getDeviceSupportLevel();
    }

    public static void getSupportedDevicesList() {
    }

    public static void dumpLog() {
        // A static call on OpenRecManager, so it works before initActivity.
        OpenRecManager.dumpLogcat();
    }

    public static void setVideoUploadListener(VideoUploadProgressListener progressListener) {
        manager.setProgressListener(progressListener);
    }

    public static void onVideoWillUpload(String videoId, int videoTypeIntValue) {
        // Each int overload converts the type and delegates to the VideoType overload, so both
        // kinds of caller reach the manager the same way.
        onVideoWillUpload(videoId, VideoType.valueOf(videoTypeIntValue));
    }

    public static void onVideoWillUpload(String videoId, VideoType videoType) {
        manager.notifyVideoWillUpload(videoId, videoType);
    }

    public static void onVideoUploadProgressed(String videoId, int videoTypeIntValue, float progress) {
        onVideoUploadProgressed(videoId, VideoType.valueOf(videoTypeIntValue), progress);
    }

    public static void onVideoUploadProgressed(String videoId, VideoType videoType, float progress) {
        manager.notifyVideoUploadProgressed(videoId, videoType, progress);
    }

    public static void onVideoFinishedUploading(String videoId, int videoTypeIntValue, boolean success) {
        onVideoFinishedUploading(videoId, VideoType.valueOf(videoTypeIntValue), success);
    }

    public static void onVideoFinishedUploading(String videoId, VideoType videoType, boolean success) {
        manager.notifyVideoFinishedUploading(videoId, videoType, success);
    }

    private static void requestS3Keys() {
        manager.obtainKeys();
    }

    public static void uploadForceRetry() {
        manager.forceRetryUpload();
    }

    public static void setFrameRate(int frameRate) {
        // These SdkConfig values are stored as given, with no range check; a value of 0 is kept as
        // 0.
        SdkConfig.frameRate = frameRate;
    }

    public static int getFrameRate() {
        return SdkConfig.frameRate;
    }

    public static void setBitRate(int bitRate) {
        SdkConfig.bitRate = bitRate;
    }

    public static int getBitRate() {
        return SdkConfig.bitRate;
    }

    public static void setKeyFrame(int keyFrame) {
        SdkConfig.keyFrame = keyFrame;
    }

    public static int getKeyFrame() {
        return SdkConfig.keyFrame;
    }

    public static String getPhoneInfoPath() {
        // Returns whatever path the manager reports for its device white and black list.
        return manager.getWhiteBlackListPath();
    }

    public static void setSkipFirstFrameCount(int skip) {
        // Stored as given, like the other SdkConfig setters.
        SdkConfig.skipFirstFrameCount = skip;
    }
}
