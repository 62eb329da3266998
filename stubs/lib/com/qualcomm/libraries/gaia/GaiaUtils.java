/*
 * Stand-in for the GAIA library's byte helpers (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib. "reverse" false means big-endian (most
 * significant byte first), true means little-endian.
 */
package com.qualcomm.libraries.gaia;

public final class GaiaUtils {
    private GaiaUtils() {}

    /** Four upper-case hex digits at least, e.g. 770 gives "0302". */
    public static String getHexadecimalStringFromInt(int value) {
        return String.format("%04X", value);
    }

    public static int extractIntFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        return (int) extractLongFromByteArray(source, offset, length, reverse);
    }

    public static long extractLongFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        long result = 0;
        for (int i = 0; i < length; i++) {
            int index = reverse ? offset + length - 1 - i : offset + i;
            result = (result << 8) | (source[index] & 0xFF);
        }
        return result;
    }

    public static void copyIntIntoByteArray(int value, byte[] target, int offset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            int shift = 8 * (reverse ? i : length - 1 - i);
            target[offset + i] = (byte) (value >>> shift);
        }
    }

    public static String getGAIACommandToString(int command) {
        return "0x" + getHexadecimalStringFromInt(command);
    }
}
