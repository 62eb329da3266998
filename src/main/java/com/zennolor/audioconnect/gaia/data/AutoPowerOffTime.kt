package com.zennolor.audioconnect.gaia.data

/**
 * Timeout of auto power-off MODE_2 in minutes; NONE is no timeout, UNDEFINED any value the app
 * does not know.
 */
enum class AutoPowerOffTime(val rawValue: Int) {
    NONE(0),
    UNDEFINED(-1),
    MINUTE_5(5),
    MINUTE_10(10),
    MINUTE_30(30),
    MINUTE_60(60);

    companion object {
        fun from(rawValue: Int): AutoPowerOffTime {
            return values().find { it.rawValue == rawValue } ?: UNDEFINED
        }
    }
}
