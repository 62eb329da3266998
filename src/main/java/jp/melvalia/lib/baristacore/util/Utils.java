package jp.melvalia.lib.baristacore.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.melvalia.lib.baristacore.model.Preference;

/**
 * Logging and byte helpers of Barista.
 */
public class Utils {

    /**
     * Logs only while {@link Preference#DEBUG} is set.
     */
    public static void LogDebug(String tag, String message) {
        if (Preference.DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Hexadecimal form of the bytes, e.g. {0xFF, 0x01} gives "FF 01". Null gives "".
     */
    public static String getStringFromBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (builder.length() > 0) builder.append(' ');
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
