package jp.melvalia.lib.baristacore.model;

/**
 * DEBUG is a mutable static shared by every user of this class.
 */
public class Preference {
    /**
     * Delay time for RSSI queries.
     */
    public static final int DELAY_TIME_FOR_RSSI = 1000;

    // for debug
    public static boolean DEBUG = false;
}
