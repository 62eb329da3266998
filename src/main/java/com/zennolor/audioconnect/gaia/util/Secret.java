/*
 * Holds two fixed integer constants, 31 and 122, for other code.
 */
package com.zennolor.audioconnect.gaia.util;

public final class Secret {
    public static final int firmware_key = 31;
    public static final int firmware_iv = 122;
}
