package jp.co.dalrizo.openrec.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalrizo.openrec.R;

/**
 * Called by the manager through reflection, and by the request headers.
 */
public final class ExternalCall {
    private ExternalCall() {
    }

    public static String getVersion(Context context) {
        return context.getString(R.string.sdk_version);
    }

    public static String getVersionString(Context context) {
        return "SDK/" + getVersion(context);
    }

    /**
     * Copies the device list that ships in raw to the given path, for when none was downloaded.
     */
    public static void copyPhoneInfosToSdcard(Context context, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.white_black_list_android);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
