package jp.co.dalrizo.openrec.util;

import android.os.Build;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
