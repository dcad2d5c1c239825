package jp.co.dalrizo.openrec.util;

import android.util.Log;

import unnamed.SdkConfig;

/**
 * The screens' and services' log, quiet unless SdkConfig.debug is set.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void LOGD(String tag, String message) {
        if (SdkConfig.debug) {
            Log.d(tag, message);
        }
    }

    public static void LOGD(String tag, String message, Throwable cause) {
        if (SdkConfig.debug) {
            Log.d(tag, message, cause);
        }
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
