package jp.co.dalrizo.openrec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * The SDK's screens keep the game's orientation: it is saved when a screen is opened from the
 * game, and each screen sets it on itself.
 */
public final class ActivityRotationUtil {
    private static final String PREFS = "db_openrec";
    private static final String KEY_LANDSCAPE = "openrec_game_landscape";

    private ActivityRotationUtil() {
    }

    public static void saveRotationInfo(Activity activity) {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LANDSCAPE, landscape).commit();
    }

    public static boolean isLandscape(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LANDSCAPE, false);
    }

    public static void setRotation(Activity activity) {
        activity.setRequestedOrientation(isLandscape(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
