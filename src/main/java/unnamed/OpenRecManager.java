/*
 * Acts as the host-facing front of a gameplay recorder. It collects player and video metadata,
 * drives a TextureMovieEncoder to start, pause and stop recording, and opens the SDK's screens by
 * calling static methods looked up by class name through reflection. Events go back to the host
 * through the UnityPlayer UnitySendMessage method when SdkConfig.bridgeMode is 3, and through
 * NativeInterface otherwise; upload events reach an optional VideoUploadProgressListener first.
 * The "db_openrec" shared preferences hold the record start time and export path, which later
 * calls read to delete the previous recording. A device support level is derived from whether a
 * GLES 3 library is present and from a white/black list JSON that the constructor downloads in the
 * background.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.Condition;
import jp.co.dalrizo.openrec.FileUtil;
import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.TextureMovieEncoder;
import jp.co.dalrizo.openrec.VideoType;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpenRecManager {

    /**
     * Shared by all instances because it is static. writeCriAudioSamples reads it and clears it on
     * the first audio frame that arrives while recording.
     */
    public static boolean firstFrame = true;

    /**
     * keys is applied only when it has exactly three entries: S3 access key, S3 secret key, and a
     * base URL that gets "devices_list/white_black_list_android_" appended. A null or differently
     * sized array leaves SdkConfig unchanged. The list is downloaded when the local file is
     * missing, or when the saved "upload_version_date" is empty or differs from today's yyyy-MM-dd
     * string. The date is saved only after a successful download, so a failed attempt is retried
     * at the next construction.
     */
    public OpenRecManager(Activity activity, String[] keys) {
        this.title = "";
        this.nickname = "";
        this.score = -1;
        this.level = -1;
        this.metaData = null;
        this.playerId = "";
        this.metaTags = "";
        this.niconicoKeys = new String[] { "", "", "" };
        this.unityClass = null;
        this.unitySendMessage = null;
        this.cameraViewPosition = Openrec.LEFT_TOP;
        this.recordStatusEnabled = true;
        this.statusViewPosition = Openrec.RIGHT_TOP;
        this.progressListener = null;
        this.cameraEnabled = false;
        this.voiceOverlayEnabled = false;
        this.libLoadAttempted = false;
        this.libAvailable = false;
        this.activity = activity;
        this.recorder = RecorderConfig.getInstance();
        this.encoder = new TextureMovieEncoder(activity, this);
        if (keys != null && keys.length == 3) {
            SdkConfig.s3AccessKey = keys[0];
            SdkConfig.s3SecretKey = keys[1];
            SdkConfig.whiteBlackListBaseUrl = keys[2] + "devices_list/white_black_list_android_";
        }
        this.initUnityBridge();
        // Locale.US keeps the date digits ASCII, so the string compares equal to the one
        // VersionCheckTask stored earlier, whatever the device locale.
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()));
        final PrefsHolder prefsHolder = new PrefsHolder(activity);
        final String versionDate = prefsHolder.prefs.getString("upload_version_date", null);
        final String whiteBlackListPath = this.getWhiteBlackListPath();
        // Makes the folder the list is downloaded into before the download starts.
        this.prepareExportPath();
        if (!new File(whiteBlackListPath).exists() || TextUtils.isEmpty(versionDate) || !versionDate.equals(today)) {
            final VersionCheckTask versionCheckTask = new VersionCheckTask(prefsHolder, today);
            // The URL ends with the SDK version followed by ".json". For a version V the request
            // goes to the base URL plus "V.json", and the result is written to the list path.
            versionCheckTask.execute(SdkConfig.whiteBlackListBaseUrl + this.getSdkVersion() + ".json", whiteBlackListPath);
        }
    }

    public final Activity getActivity() {
        return this.activity;
    }
    public final void setTitle(final String title) {
        Logger.log("meta info : " + title);
        this.title = title;
    }
    public final void setNickname(final String nickname) {
        this.nickname = nickname;
    }
    public final void setLevel(final int level) {
        this.level = level;
    }
    public final void setScore(final long score) {
        this.score = score;
    }
    /**
     * Stores {"displayValue": displayValue, "numericValue": numericValue} under displayKey,
     * creating the metaData object lazily. Reusing a key replaces its earlier entry. For example,
     * ("Stage", "3-2", 32) adds "Stage":{"displayValue":"3-2","numericValue":32}. A JSONException
     * is printed and the entry is skipped.
     */
    public final void addMetaData(final String displayKey, final String displayValue, final int numericValue) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("displayValue", displayValue);
            jsonObject.put("numericValue", numericValue);
            if (this.metaData == null) {
                this.metaData = new JSONObject();
            }
            this.metaData.put(displayKey, jsonObject);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same as the three-argument overload but without a numericValue field, so the entry carries
     * only displayValue.
     */
    public final void addMetaData(final String displayKey, final String displayValue) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("displayValue", displayValue);
            if (this.metaData == null) {
                this.metaData = new JSONObject();
            }
            this.metaData.put(displayKey, jsonObject);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * With metaData null, showPostVideoView sends an empty "meta_data" string until addMetaData is
     * called again.
     */
    public final void clearMetaData() {
        this.metaData = null;
    }
    public final void setPlayerId(final String playerId) {
        this.playerId = playerId;
    }
    /**
     * Passes the S3 keys currently held in SdkConfig to RetryUploadService.onObtainKeys. Nothing
     * happens if that class or method cannot be found.
     */
    public final void obtainKeys() {
        Logger.log("show home page : " + SdkConfig.devKey);
        this.invokeOnClass("jp.co.dalrizo.openrec.service.RetryUploadService", "onObtainKeys", new Class[] { String.class, String.class }, new Object[] { SdkConfig.s3AccessKey, SdkConfig.s3SecretKey });
    }

    // Bridge mode 3 routes callbacks through UnitySendMessage; otherwise the native interface is used.
    private void initUnityBridge() {
        // bridgeMode is set to 3 only when both UnityPlayer and its public
        // UnitySendMessage(String, String, String) are found. If the class exists but the method
        // does not, bridgeMode keeps whatever value it had before.
        try {
            this.unityClass = loadClass("com.unity3d.player.UnityPlayer");
            if (this.unityClass != null) {
                this.unitySendMessage = getMethod(this.unityClass, "UnitySendMessage", new Class[] { String.class, String.class, String.class });
                if (this.unitySendMessage != null) {
                    SdkConfig.bridgeMode = 3;
                }
            }
            else {
                SdkConfig.bridgeMode = 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends RecxRecordingStarted or RecxRecordingStopped to the "RecordController" object with an
     * empty argument. It does nothing outside bridge mode 3 and only prints a failing invocation.
     */
    void notifyRecordingState(final boolean started) {
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", started ? "RecxRecordingStarted" : "RecxRecordingStopped", "");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tells the "RecordController" object whether the SDK view is shown or hidden. The message is
     * sent only in bridge mode 3.
     */
    public final void notifyRecxVisibility(final boolean shown) {
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", shown ? "recxShown" : "recxHidden", "");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * The needRecordFaceCamera string is forwarded unchanged as the message argument.
     */
    public final void notifyFaceCamSettingHidden(final String needRecordFaceCamera) {
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", "recxFaceCameraSettingHidden", needRecordFaceCamera);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public final void notifyFaceCamSettingShown() {
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", "recxFaceCameraSettingShown", "");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * A null array or one with fewer than three entries is ignored, so the previous keys stay. The
     * array reference itself is kept, not a copy. Index 1 is written to the log as "***" while
     * indexes 0 and 2 appear in clear.
     */
    public final void setNiconicoKeys(final String[] niconicoKeys) {
        if (niconicoKeys != null && niconicoKeys.length >= 3) {
            this.niconicoKeys = niconicoKeys;
            Logger.log("niconico key : " + this.niconicoKeys[0] + "," + "***" + "," + this.niconicoKeys[2]);
        }
    }
    /**
     * Builds the Bundle that HomeActivity.showHomeView receives. A null nickname becomes "", while
     * playerId and level go in as they are (level stays -1 until setLevel is called).
     */
    public final void showHomeView() {
        Logger.log("show home page : " + SdkConfig.devKey);
        final Bundle bundle = new Bundle();
        bundle.putString("dev_key", SdkConfig.devKey);
        String nickname = this.nickname;
        if (nickname == null) {
            nickname = "";
        }
        bundle.putString("nickname", nickname);
        bundle.putString("player_id", this.playerId);
        bundle.putInt("level", this.level);
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.HomeActivity", "showHomeView", new Class[] { Context.class, Bundle.class }, new Object[] { this.activity, bundle });
    }
    /**
     * Re-detects the bridge first, so a UnityPlayer loaded after construction switches the mode to
     * 3. A forced upload retry runs only when the bridge is not mode 3.
     */
    public final void refreshUploads() {
        this.initUnityBridge();
        if (SdkConfig.bridgeMode != 3) {
            this.forceRetryUpload();
        }
    }
    public final void forceRetryUpload() {
        this.invokeOnClass("jp.co.dalrizo.openrec.service.RetryUploadService", "uploadForceRetry", new Class[] { Context.class }, new Object[] { this.activity });
    }
    public final void showHomeViewFor(final Condition condition) {
        this.showHomeViewWithConditions(condition.toString());
    }
    /**
     * Same Bundle as showHomeView plus a "conditions" string; showHomeViewFor supplies it from
     * Condition.toString().
     */
    public final void showHomeViewWithConditions(final String conditions) {
        Logger.log("show home page : " + SdkConfig.devKey);
        final Bundle bundle = new Bundle();
        bundle.putString("dev_key", SdkConfig.devKey);
        String nickname = this.nickname;
        if (nickname == null) {
            nickname = "";
        }
        bundle.putString("nickname", nickname);
        bundle.putString("player_id", this.playerId);
        bundle.putInt("level", this.level);
        bundle.putString("conditions", conditions);
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.HomeActivity", "showHomeView", new Class[] { Context.class, Bundle.class }, new Object[] { this.activity, bundle });
    }
    /**
     * Every string field except player_id is replaced by "" when null. score goes in as a long and
     * meta_data as the JSON text of metaData. The log line masks both secret values with "***".
     */
    public final void showPostVideoView() {
        Logger.log("show video page : " + SdkConfig.devKey + ", " + SdkConfig.s3AccessKey + " , " + "***" + " , " + this.niconicoKeys[0] + " , " + "***" + " , " + this.niconicoKeys[2] + " , " + this.title + ", metatags: " + this.metaTags);
        final Bundle bundle = new Bundle();
        bundle.putString("dev_key", SdkConfig.devKey == null ? "" : SdkConfig.devKey);
        bundle.putString("s3_access_key", SdkConfig.s3AccessKey == null ? "" : SdkConfig.s3AccessKey);
        bundle.putString("s3_secret_key", SdkConfig.s3SecretKey == null ? "" : SdkConfig.s3SecretKey);
        bundle.putString("nico_client_id", this.niconicoKeys[0] == null ? "" : this.niconicoKeys[0]);
        bundle.putString("nico_client_secret", this.niconicoKeys[1] == null ? "" : this.niconicoKeys[1]);
        bundle.putString("nico_callback_url", this.niconicoKeys[2] == null ? "" : this.niconicoKeys[2]);
        bundle.putString("title", this.title == null ? "" : this.title);
        bundle.putString("nickname", this.nickname == null ? "" : this.nickname);
        bundle.putString("metaTags", this.metaTags == null ? "" : this.metaTags);
        bundle.putString("player_id", this.playerId);
        bundle.putLong("score", this.score);
        bundle.putInt("level", this.level);
        bundle.putString("meta_data", this.metaData == null ? "" : this.metaData.toString());
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.PostVideoActivity", "showPostVideoView", new Class[] { Context.class, Bundle.class }, new Object[] { this.activity, bundle });
    }

    /**
     * Returns null when ExternalCall or its getVersion(Context) cannot be found, or when the call
     * throws. Otherwise the result is cast to String.
     */
    public final String getSdkVersion() {
        final Class externalCall = loadClass("jp.co.dalrizo.openrec.util.ExternalCall");
        Method method = null;
        if (externalCall != null) {
            method = getMethod(externalCall, "getVersion", new Class[] { Context.class });
        }
        Object version = null;
        if (method != null) {
            try {
                version = method.invoke(externalCall, this.activity);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return (String)version;
    }

    /**
     * The folder name is the decimal hashCode of the package name, so each host app gets its own
     * subfolder under "openrec" on external storage. prepareExportPath builds the same folder.
     */
    public final String getWhiteBlackListPath() {
        return Environment.getExternalStorageDirectory() + "/openrec/" + String.valueOf(this.activity.getPackageName().hashCode()) + File.separator + "white_black_list_android.json";
    }

    // Returns 0 when GLES 3 is missing or the device is blacklisted, 1 when it is whitelisted, 2 otherwise.
    public final int getDeviceSupportLevel() {
        // The first path that exists decides the result, because loadNativeLib caches its outcome
        // after one load attempt. If none of the three files exists, support is 0.
        if (!this.loadNativeLib("/system/lib/libGLESv3.so") && !this.loadNativeLib("/vendor/lib/egl/libGLESv3.so") && !this.loadNativeLib("/system/lib/egl/libGLESv3.so")) {
            return 0;
        }
        final String whiteBlackListPath = this.getWhiteBlackListPath();
        // When no list has been downloaded, ExternalCall.copyPhoneInfosToSdcard is asked to write
        // one at the same path. Any failure only leaves the file missing, which the read below
        // turns into level 2.
        if (!new File(whiteBlackListPath).exists()) {
            final Class externalCall = loadClass("jp.co.dalrizo.openrec.util.ExternalCall");
            Method method = null;
            if (externalCall != null) {
                method = getMethod(externalCall, "copyPhoneInfosToSdcard", new Class[] { Context.class, String.class });
            }
            if (method != null) {
                try {
                    method.invoke(externalCall, this.activity, whiteBlackListPath);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // A missing file, bad JSON, a missing key, or a version that is neither "*" nor an
            // integer throws. The catch below turns that into level 2.
            final JSONObject jsonObject = new JSONObject(FileUtil.readFile(whiteBlackListPath, "utf-8"));
            final JSONArray whiteList = jsonObject.getJSONArray("white list");
            final JSONArray blackList = jsonObject.getJSONArray("black list");
            // The black list is scanned before the white list, so a device matching an entry in
            // both gets 0.
            for (int i = 0; i < blackList.length(); ++i) {
                final JSONObject entry = blackList.getJSONObject(i);
                final String brand = entry.getString("brand");
                final String device = entry.getString("device");
                final String model = entry.getString("model");
                final String minVersion = entry.getString("min version");
                final String maxVersion = entry.getString("max version");
                // An entry matches when brand, device and model are non-empty and each is "*" or
                // equal to the Build value, and the SDK level lies within the min and max version,
                // where "*" leaves that bound open. For example, brand "*", device "*", model
                // equal to Build.MODEL, min "21", max "*" matches that model on API 21 and above.
                if (!TextUtils.isEmpty(brand) && (brand.equals("*") || brand.equals(Build.BRAND)) && !TextUtils.isEmpty(device) && (device.equals("*") || device.equals(Build.DEVICE)) && !TextUtils.isEmpty(model) && (model.equals("*") || model.equals(Build.MODEL)) && (minVersion.equals("*") || Integer.parseInt(minVersion) <= Build.VERSION.SDK_INT) && (maxVersion.equals("*") || Integer.parseInt(maxVersion) >= Build.VERSION.SDK_INT)) {
                    return 0;
                }
            }
            for (int j = 0; j < whiteList.length(); ++j) {
                final JSONObject entry = whiteList.getJSONObject(j);
                final String brand = entry.getString("brand");
                final String device = entry.getString("device");
                final String model = entry.getString("model");
                final String minVersion = entry.getString("min version");
                final String maxVersion = entry.getString("max version");
                // Unlike the black-list check, empty min or max versions never match here.
                if (!TextUtils.isEmpty(brand) && (brand.equals("*") || brand.equals(Build.BRAND)) && !TextUtils.isEmpty(device) && (device.equals("*") || device.equals(Build.DEVICE)) && !TextUtils.isEmpty(model) && (model.equals("*") || model.equals(Build.MODEL)) && !TextUtils.isEmpty(minVersion) && !TextUtils.isEmpty(maxVersion) && (minVersion.equals("*") || Integer.parseInt(minVersion) <= Build.VERSION.SDK_INT) && (maxVersion.equals("*") || Integer.parseInt(maxVersion) >= Build.VERSION.SDK_INT)) {
                    return 1;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 2;
    }

    /**
     * A null or empty name, or any failure of Class.forName, yields null instead of an exception.
     */
    private static Class loadClass(final String className) {
        Class clazz = null;
        if (className != null && className.length() > 0) {
            try {
                clazz = Class.forName(className);
            }
            catch (Exception ex) {
                clazz = null;
            }
        }
        return clazz;
    }
    /**
     * Class.getMethod finds only public methods, including inherited ones. A missing method is
     * printed and yields null.
     */
    private static Method getMethod(final Class clazz, final String methodName, final Class[] parameterTypes) {
        Method method = null;
        if (clazz != null && methodName != null && methodName.length() > 0) {
            try {
                method = clazz.getMethod(methodName, parameterTypes);
            }
            catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
        }
        return method;
    }
    /**
     * The class object is passed as the receiver, which Method.invoke ignores for static methods,
     * so targets are static entry points. A missing class or method, or an exception from the
     * call, leaves the call a no-op apart from a printed stack trace.
     */
    private void invokeOnClass(final String className, final String methodName, final Class[] parameterTypes, final Object[] args) {
        final Class clazz = loadClass(className);
        if (clazz != null) {
            final Method method = getMethod(clazz, methodName, parameterTypes);
            if (method != null) {
                try {
                    method.invoke(clazz, args);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public final boolean isRecording() {
        return this.encoder.isRecording();
    }
    public final boolean isPaused() {
        return this.encoder.isPaused();
    }
    public final void stopDraw() {
        this.encoder.stopDraw();
    }
    /**
     * id and timestamp are passed to the encoder unchanged; writeCriAudioSamples uses id -1 and
     * timestamp 0.
     */
    public final void writeAudioSamples(final int id, final byte[] data, final long timestamp) {
        this.encoder.writeAudioSamples(id, data, timestamp);
    }
    public final void setSampleRate(final int sampleRate) {
        this.recorder.setSampleRate(sampleRate);
    }
    public final void setChannelCount(final int channelCount) {
        this.recorder.setChannelCount(channelCount);
    }
    public final void startDraw() {
        this.encoder.startDraw();
    }
    /**
     * The encoder is asked to stop with a RecordStopCallback bound to this manager before
     * PlayingRecFragment.stopRec is called on the activity.
     */
    public final void stopRecording() {
        this.encoder.stop(new RecordStopCallback(this));
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "stopRec", new Class[] { Activity.class }, new Object[] { this.activity });
    }
    public final void resumeRecording() {
        this.encoder.resume();
    }
    public final void resetFrameSize(final int width, final int height) {
        this.encoder.resetFrameSize(width, height);
    }
    public final void resetViewport(final int x, final int y, final int width, final int height) {
        this.encoder.resetViewport(x, y, width, height);
    }

    /**
     * The host is told recording started before the encoder starts. needRecordAudio is not read
     * here.
     */
    void notifyRecordingStarted(final boolean needRecordAudio) {
        if (SdkConfig.bridgeMode == 3) {
            this.notifyRecordingState(true);
        } else {
            NativeInterface.recxRecordingStarted();
        }
        this.encoder.startRecording();
    }

    public final void pauseRecording() {
        this.encoder.pause();
    }
    public final void setVoiceOverlayEnabled(final boolean voiceOverlayEnabled) {
        this.voiceOverlayEnabled = voiceOverlayEnabled;
    }
    public final void setCameraEnabled(final boolean cameraEnabled, final int cameraViewPosition) {
        this.cameraEnabled = cameraEnabled;
        this.cameraViewPosition = cameraViewPosition;
    }
    public final void setRecordStatusEnabled(final boolean recordStatusEnabled, final int statusViewPosition) {
        this.recordStatusEnabled = recordStatusEnabled;
        this.statusViewPosition = statusViewPosition;
    }
    public final void writeCriAudioSamples(final byte[] samples, final int sampleRate, final int channelCount, final long timestamp) {
        // firstFrame is static, so the first frame seen while recording clears it for every
        // instance. That frame only sets the sample rate and channel count and is not encoded.
        // Nothing in this class sets the flag back to true.
        if (this.encoder.isRecording() && firstFrame) {
            this.setSampleRate(sampleRate);
            this.setChannelCount(channelCount);
            firstFrame = false;
            return;
        }
        this.writeAudioSamples(-1, samples, 0L);
    }
    /**
     * Derives the face camera file names from the stored export path. For a path ending
     * "X_export.mp4" it deletes "X_playing_facecam.mp4" and "X_playing_facecam-0.mp4" when they
     * exist. The '.' in the pattern is a regex wildcard.
     */
    private void deleteTempFacecamFiles() {
        final String recordPath = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("openrec_record_path", null);
        final Pattern exportSuffix = Pattern.compile("_export.mp4");
        if (recordPath != null) {
            final Matcher matcher = exportSuffix.matcher(recordPath);
            final File facecamFile = new File(matcher.replaceFirst("_playing_facecam.mp4"));
            if (facecamFile.exists()) {
                facecamFile.delete();
            }
            final File facecamSegment = new File(matcher.replaceFirst("_playing_facecam-0.mp4"));
            if (facecamSegment.exists()) {
                facecamSegment.delete();
            }
        }
    }
    /**
     * Writes the time as 14 digits, yyyyMMddHHmmss. prepareExportPath reads this value to name the
     * next export file "<start time>_export.mp4". commit writes synchronously, so the value is
     * stored before the method returns.
     */
    private String saveRecordStartTime() {
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        final String startTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("openrec_record_start_time", startTime);
        edit.commit();
        return startTime;
    }
    /**
     * Order matters: the previous recording and its face camera files are deleted using the stored
     * path before a new start time is saved, and the fragment is started before the encoder.
     */
    public final void beginRecording() {
        this.deleteRecordedFile();
        this.deleteTempFacecamFiles();
        this.saveRecordStartTime();
        this.startRecFragment(this.cameraEnabled, this.voiceOverlayEnabled, this.cameraViewPosition, this.recordStatusEnabled, this.statusViewPosition);
        // With the camera, the start notice and encoder start are left to the worker thread.
        // Otherwise they happen here, on the calling thread.
        if (this.cameraEnabled) {
            new Thread(new RecordWorker(this)).start();
        }
        else {
            this.notifyRecordingStarted(SdkConfig.needRecordAudio);
        }
    }
    /**
     * The settings are stored in fields and SdkConfig, so they also apply to later calls of
     * beginRecording and showPlayingRecViewWithDismiss.
     */
    public final void beginRecordingWith(final boolean needRecordAudio, final boolean cameraEnabled, final int cameraViewPosition, final boolean recordStatusEnabled, final int statusViewPosition) {
        SdkConfig.needRecordAudio = needRecordAudio;
        this.cameraEnabled = cameraEnabled;
        this.cameraViewPosition = cameraViewPosition;
        this.recordStatusEnabled = recordStatusEnabled;
        this.statusViewPosition = statusViewPosition;
        this.beginRecording();
    }
    /**
     * Passes a null dismiss listener, so closing this view does not start recording.
     */
    public final void showPlayingRecView() {
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "showPlayingRecView", new Class[] { Activity.class, DialogInterface.OnDismissListener.class }, new Object[] { this.activity, null });
    }
    /**
     * Prepares files and settings like beginRecording but leaves cameraEnabled untouched. It
     * defers the actual start to PlayingRecDismissListener, which runs when the shown dialog is
     * dismissed.
     */
    public final void showPlayingRecViewWithDismiss(final boolean needRecordAudio, final int cameraViewPosition, final boolean recordStatusEnabled, final int statusViewPosition) {
        this.deleteRecordedFile();
        this.deleteTempFacecamFiles();
        this.saveRecordStartTime();
        SdkConfig.needRecordAudio = needRecordAudio;
        this.cameraViewPosition = cameraViewPosition;
        this.recordStatusEnabled = recordStatusEnabled;
        this.statusViewPosition = statusViewPosition;
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "showPlayingRecView", new Class[] { Activity.class, DialogInterface.OnDismissListener.class }, new Object[] { this.activity, new PlayingRecDismissListener() });
    }

    private void startRecFragment(final boolean cameraEnabled, final boolean voiceOverlayEnabled, final int cameraViewPosition, final boolean needRecordStatus, final int statusViewPosition) {
        // The camera takes precedence over the voice overlay: face camera if cameraEnabled, else
        // voice if voiceOverlayEnabled, else the game alone.
        int mode = PlayingRecFragment.RECORDING_PLAY_ONLY;
        if (cameraEnabled) {
            mode = PlayingRecFragment.RECORDING_PLAY_AND_FACECAM;
        } else if (voiceOverlayEnabled) {
            mode = PlayingRecFragment.RECORDING_PLAY_AND_VOICE;
        }
        // Both positions are converted to Gravity flags before the reflective call. The boxed
        // Integer and Boolean values match the primitive parameter types, because Method.invoke
        // unboxes them.
        this.invokeOnClass("jp.co.dalrizo.openrec.ui.PlayingRecFragment", "startRec", new Class[] { Activity.class, Integer.TYPE, Integer.TYPE, Boolean.TYPE, Integer.TYPE }, new Object[] { this.activity, mode, toGravity(cameraViewPosition), needRecordStatus, toGravity(statusViewPosition) });
    }
    // Maps a position of the facade's (Openrec.LEFT_TOP and the others) to android.view.Gravity flags.
    private static int toGravity(final int position) {
        // LEFT_TOP and any value outside the positions fall to the default.
        switch (position) {
            default: {
                return Gravity.TOP | Gravity.LEFT;
            }
            // For example, BOTTOM_CENTER yields Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, which
            // places the view at the bottom middle.
            case Openrec.BOTTOM_CENTER: {
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            case Openrec.RIGHT_CENTER: {
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
            case Openrec.LEFT_CENTER: {
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            }
            case Openrec.TOP_CENTER: {
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            case Openrec.RIGHT_BOTTOM: {
                return Gravity.BOTTOM | Gravity.RIGHT;
            }
            case Openrec.LEFT_BOTTOM: {
                return Gravity.BOTTOM | Gravity.LEFT;
            }
            case Openrec.RIGHT_TOP: {
                return Gravity.TOP | Gravity.RIGHT;
            }
        }
    }
    public final void setMetaTags(final String metaTags) {
        this.metaTags = metaTags;
    }
    /**
     * "logcat -d" dumps the current buffer and exits, so the read loop ends. "-v time" adds
     * timestamps to each line. The output is copied to a file under "openrec/logs" on external
     * storage.
     */
    public static void dumpLogcat() {
        try {
            final ArrayList<String> list = new ArrayList<String>();
            list.add("logcat");
            list.add("-d");
            list.add("-v");
            list.add("time");
            final Process process = Runtime.getRuntime().exec(list.toArray(new String[list.size()]));
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            final File logDir = new File(externalStorageDirectory.getAbsolutePath() + "/openrec/logs/");
            // mkdir creates only the last folder, so the "openrec" parent must already exist or
            // the FileOutputStream below fails.
            logDir.mkdir();
            final Time time = new Time("Asia/Tokyo");
            time.setToNow();
            // Time.month counts from 0, hence the +1; the other fields are written unpadded. A
            // January clock reading therefore gives "_1_" in the name.
            final File logFile = new File(logDir, "log_" + time.year + "_" + (1 + time.month) + "_" + time.monthDay + "_" + time.hour + "_" + time.minute + "_" + time.second + ".txt");
            final FileOutputStream fileOutputStream = new FileOutputStream(logFile);
            try {
                final BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        bufferedWriter.write(line);
                        bufferedWriter.newLine();
                    }
                }
                finally {
                    bufferedWriter.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            finally {
                // Closes the file, the logcat reader and the process even when copying fails
                // partway.
                fileOutputStream.close();
                bufferedReader.close();
                process.destroy();
            }
        }
        catch (IOException ex) {
            // Failing to start logcat or to open the log file is silently ignored.
        }
    }

    /**
     * Returns false without touching the cache when the file is absent. The first path that exists
     * is loaded once, and its result is returned for every later existing path for the life of
     * this instance.
     */
    private boolean loadNativeLib(final String path) {
        if (!new File(path).exists()) {
            return false;
        }
        if (this.libLoadAttempted) {
            return this.libAvailable;
        }
        this.libLoadAttempted = true;
        try {
            System.load(path);
            return this.libAvailable = true;
        }
        catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            return this.libAvailable = false;
        }
    }

    public final void setProgressListener(final VideoUploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The listener, when set, is always called. After it, bridge mode 3 sends "videoWillUpload"
     * with "videoId;typeValue" and returns; other modes call NativeInterface instead. For example,
     * video "v1" of type value 2 sends "v1;2".
     */
    public final void notifyVideoWillUpload(final String videoId, final VideoType videoType) {
        if (this.progressListener != null) {
            this.progressListener.onVideoWillUpload(videoId, videoType);
        }
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", "videoWillUpload", String.format("%s;%s", videoId, String.valueOf(videoType.getIntValue())));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        NativeInterface.videoWillUpload(videoId, videoType.getIntValue());
    }

    /**
     * The payload adds the progress as a float string. For example, video "v1", type 2 and
     * progress 0.5 give "v1;2;0.5".
     */
    public final void notifyVideoUploadProgressed(final String videoId, final VideoType videoType, final float progress) {
        if (this.progressListener != null) {
            this.progressListener.onVideoUploadProgressed(videoId, videoType, progress);
        }
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", "videoUploadProgressed", String.format("%s;%s;%s", videoId, String.valueOf(videoType.getIntValue()), Float.toString(progress)));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        NativeInterface.videoUploadProgressed(videoId, videoType.getIntValue(), progress);
    }

    /**
     * success is sent as 1 or 0, so a failed upload of "v1" with type 2 gives "v1;2;0".
     */
    public final void notifyVideoFinishedUploading(final String videoId, final VideoType videoType, final boolean success) {
        if (this.progressListener != null) {
            this.progressListener.onVideoFinishedUploading(videoId, videoType, success);
        }
        if (SdkConfig.bridgeMode == 3) {
            try {
                if (this.unitySendMessage != null) {
                    this.unitySendMessage.invoke(this.unityClass, "RecordController", "videoFinishedUploading", String.format("%s;%s;%s", videoId, String.valueOf(videoType.getIntValue()), String.valueOf(success ? 1 : 0)));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        NativeInterface.videoFinishedUploading(videoId, videoType.getIntValue(), success);
    }
    /**
     * Creates the per-package folder under "openrec" and stores "<start time>_export.mp4" inside
     * it as "openrec_record_path". It returns the same path. deleteRecordedFile and
     * deleteTempFacecamFiles read that key later.
     */
    public final String prepareExportPath() {
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        sharedPreferences.getString("openrec_record_path", null);
        final File file = new File(Environment.getExternalStorageDirectory() + "/openrec/" + String.valueOf(this.activity.getPackageName().hashCode()));
        if (!file.exists()) {
            file.mkdirs();
        }
        final String exportPath = file + File.separator + this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("openrec_record_start_time", null) + "_export.mp4";
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("openrec_record_path", exportPath);
        edit.commit();
        return exportPath;
    }
    /**
     * Removes the file recorded under "openrec_record_path", if any. The stored path itself is
     * kept.
     */
    private void deleteRecordedFile() {
        final String recordPath = this.activity.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("openrec_record_path", null);
        if (recordPath != null) {
            final File file = new File(recordPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Attached by showPlayingRecViewWithDismiss. On dismissal it runs the start sequence that
     * beginRecording runs directly when the camera is off: the start notice and encoder start,
     * then the fragment start.
     */
    final class PlayingRecDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public final void onDismiss(final DialogInterface dialogInterface) {
            OpenRecManager.this.notifyRecordingStarted(SdkConfig.needRecordAudio);
            // The camera is passed as off, so the fragment records voice when voiceOverlayEnabled is
            // set and the game alone otherwise.
            OpenRecManager.this.startRecFragment(false, OpenRecManager.this.voiceOverlayEnabled, OpenRecManager.this.cameraViewPosition, OpenRecManager.this.recordStatusEnabled, OpenRecManager.this.statusViewPosition);
        }
    }

    /**
     * Downloads the device list off the main thread. It takes the URL and the target path as its
     * two parameters, in that order.
     */
    static final class VersionCheckTask extends AsyncTask<String, Void, Boolean> {

        private String versionDate;
        private PrefsHolder prefs;

        @Override
        protected final Boolean doInBackground(final String... urlAndPath) {
            return download(urlAndPath[0], urlAndPath[1]);
        }

        @Override
        protected final void onPostExecute(final Boolean downloaded) {
            super.onPostExecute(downloaded);
            if (downloaded) {
                final SharedPreferences.Editor edit = this.prefs.prefs.edit();
                edit.putString("upload_version_date", this.versionDate);
                edit.commit();
            }
        }

        public VersionCheckTask(final PrefsHolder prefs, final String versionDate) {
            this.versionDate = versionDate;
            this.prefs = prefs;
        }

        /**
         * Copies the response body to path in 1024-byte chunks. Any exception, including an HTTP
         * error surfacing from getInputStream, yields false. Both streams are closed in the
         * finally block whether or not the copy succeeded.
         */
        private static boolean download(final String url, final String path) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
                httpURLConnection.connect();
                inputStream = httpURLConnection.getInputStream();
                fileOutputStream = new FileOutputStream(path);
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }




    /**
     * Package-visible, unlike the other fields. Passed to the SDK screens and used for shared
     * preferences and the package name.
     */
    Activity activity;
    private RecorderConfig recorder;
    private TextureMovieEncoder encoder;
    private String title;
    private String nickname;
    /**
     * score and level start at -1 and are sent as they are when never set.
     */
    private long score;
    private int level;
    private JSONObject metaData;
    private String playerId;
    private String metaTags;
    /**
     * Three slots: client id, client secret and callback URL, all "" by default.
     */
    private String[] niconicoKeys;
    /**
     * Filled by initUnityBridge. Both stay null when UnityPlayer is absent, and every
     * UnitySendMessage call checks for null first.
     */
    private Class unityClass;
    private Method unitySendMessage;
    private int cameraViewPosition;
    private boolean recordStatusEnabled;
    private int statusViewPosition;
    private VideoUploadProgressListener progressListener;
    private boolean cameraEnabled;
    private boolean voiceOverlayEnabled;
    /**
     * Caches the result of loadNativeLib: once an existing library path has been tried,
     * libAvailable is returned without loading again.
     */
    private boolean libLoadAttempted;
    private boolean libAvailable;
}
