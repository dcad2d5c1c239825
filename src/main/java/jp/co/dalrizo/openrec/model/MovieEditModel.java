/*
 * Keeps a recording's file paths and the edit screen's trim state in the private "db_openrec"
 * preferences. The static methods build each companion file's path from the path stored under
 * openrec_record_path, replacing its "_export.mp4" ending with a per-type suffix, and store or
 * forget the chosen paths. An instance holds the edit range in milliseconds; load and save copy it
 * from and to the same preferences. Every write uses commit, so it is stored when the call
 * returns.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The recording's files and the edit screen's state, kept in the "db_openrec" preferences. All
 * files of one recording sit beside its "<start time>_export.mp4" and share its start time.
 */
public class MovieEditModel {
    private static final String PREFS = "db_openrec";
    private static final String KEY_RECORD_PATH = "openrec_record_path";
    private static final String KEY_START_TIME = "openrec_record_start_time";
    private static final String KEY_GAME_PATH = "openrec_game_movie_path";
    private static final String KEY_PLAYING_REC_TYPE = "openrec_playing_rec_type";
    private static final String KEY_START = "openrec_edit_start_time";
    private static final String KEY_STOP = "openrec_edit_stop_time";
    private static final String KEY_CURRENT = "openrec_edit_current_time";
    private static final String KEY_DURATION = "openrec_edit_duration";
    private static final String KEY_RECORDED = "openrec_edit_recorded";
    private static final String EXPORT_SUFFIX = "_export.mp4";

    /** Commentary recorded on the edit screen (MOVIE, VOICE) or while playing (MOVIE_PLAYING). */
    public enum RecType {
        /**
         * Each type has the preference key that marks its file as chosen and the suffix of that
         * file.
         */
        MOVIE("openrec_facecam_movie_path", "_facecam.mp4"),
        VOICE("openrec_voice_data_path", "_voice.mp4"),
        MOVIE_PLAYING("openrec_playing_facecam_movie_path", "_playing_facecam.mp4");

        private final String prefKey;
        private final String suffix;

        RecType(String prefKey, String suffix) {
            this.prefKey = prefKey;
            this.suffix = suffix;
        }
    }

    /**
     * Times in milliseconds; resetRange sets the range to 0 through mDuration, and setRange stores
     * values as given.
     */
    private int mStartTime;
    private int mStopTime;
    private int mCurrentTime;
    private int mDuration;
    private boolean mRecorded;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The recording made while playing. */
    public static String getVideoPath(Context context) {
        return prefs(context).getString(KEY_RECORD_PATH, null);
    }

    private static String sibling(Context context, String suffix) {
        String videoPath = getVideoPath(context);
        // "/d/123_export.mp4" with "_voice.mp4" gives "/d/123_voice.mp4". A recording path must be
        // stored first, or getVideoPath returns null here.
        return videoPath.substring(0, videoPath.length() - EXPORT_SUFFIX.length()) + suffix;
    }

    public static String getOutputFilePath(Context context, RecType type) {
        return sibling(context, type.suffix);
    }

    /** Where the trimmed game clip goes. */
    public static String getGameOutputFilePath(Context context) {
        return sibling(context, "_game.mp4");
    }

    /** A folder of the app's own storage, made when missing. */
    public static String getOutputFilePathInternal(Context context, String dirName) {
        File dir = new File(context.getFilesDir(), dirName);
        // mkdirs also creates missing parent folders; the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Marks this commentary as the one to post. */
    public static void savePath(Context context, RecType type) {
        // Stores the derived path whether or not the file exists yet.
        prefs(context).edit().putString(type.prefKey, getOutputFilePath(context, type)).commit();
    }

    public static void saveGamePath(Context context) {
        prefs(context).edit().putString(KEY_GAME_PATH, getGameOutputFilePath(context)).commit();
    }

    public static void clearGamePath(Context context) {
        prefs(context).edit().remove(KEY_GAME_PATH).commit();
    }

    /** 0 for the game alone, 1 with the face camera, 2 with the voice. */
    public static void setPlayingRecType(Context context, int type) {
        prefs(context).edit().putInt(KEY_PLAYING_REC_TYPE, type).commit();
    }

    public static int getPlayingRecType(Context context) {
        // Without a stored value this reads 0, the game alone.
        return prefs(context).getInt(KEY_PLAYING_REC_TYPE, 0);
    }

    /** Removes the commentary files and forgets them. */
    public static void deleteRecFiles(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (RecType type : RecType.values()) {
            // Without a recording path no file name can be built, so only the keys are removed.
            if (getVideoPath(context) != null) {
                new File(getOutputFilePath(context, type)).delete();
            }
            editor.remove(type.prefKey);
        }
        // One commit removes the keys of all three types.
        editor.commit();
    }

    /** The recording's start time, which names its uploaded files. */
    public static String getTimestampFromPref(Context context) {
        return prefs(context).getString(KEY_START_TIME, null);
    }

    public static void deleteTimestampOfPref(Context context) {
        prefs(context).edit().remove(KEY_START_TIME).commit();
    }

    public void load(Context context) {
        SharedPreferences sp = prefs(context);
        // Missing keys read as 0 and false, so a fresh model is not prepared.
        mStartTime = sp.getInt(KEY_START, 0);
        mStopTime = sp.getInt(KEY_STOP, 0);
        mCurrentTime = sp.getInt(KEY_CURRENT, 0);
        mDuration = sp.getInt(KEY_DURATION, 0);
        mRecorded = sp.getBoolean(KEY_RECORDED, false);
    }

    public void save(Context context) {
        prefs(context).edit()
                .putInt(KEY_START, mStartTime)
                .putInt(KEY_STOP, mStopTime)
                .putInt(KEY_CURRENT, mCurrentTime)
                .putInt(KEY_DURATION, mDuration)
                .putBoolean(KEY_RECORDED, mRecorded)
                .commit();
    }

    /** Takes the clip's length in ms; the range becomes the whole clip. */
    public void prepare(int duration) {
        mDuration = duration;
        // prepare(90000) gives start 0, stop 90000 and current 0.
        resetRange();
    }

    public boolean isPrepared() {
        return mDuration > 0;
    }

    public void resetRange() {
        mStartTime = 0;
        mStopTime = mDuration;
        // The playback position goes back to the start as well.
        mCurrentTime = 0;
    }

    public void setRange(int start, int stop, int current) {
        mStartTime = start;
        mStopTime = stop;
        mCurrentTime = current;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public int getStopTime() {
        return mStopTime;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(int currentTime) {
        mCurrentTime = currentTime;
    }

    public boolean isRecorded() {
        return mRecorded;
    }

    public void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }
}
