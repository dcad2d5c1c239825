/*
 * Reads a whole file into a String in the named charset; an unknown charset name throws
 * UnsupportedEncodingException.
 */
package jp.co.dalrizo.openrec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {
    private FileUtil() {
    }

    public static String readFile(String path, String charsetName) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), charsetName);
    }
}
