package unnamed;

import android.util.Log;

/**
 * The SDK's log, quiet unless SdkConfig.debug is set.
 */
public final class Logger {
    private static final String TAG = "OpenRecSdk";

    private Logger() {
    }

    public static void log(String message) {
        if (SdkConfig.debug) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (SdkConfig.debug) {
            Log.d(TAG, message);
        }
    }
}
