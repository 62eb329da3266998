package com.zennolor.audioconnect.gaia.data

/**
 * Auto power-off setting of the headset: MODE_1 has a fixed behaviour, MODE_2 uses an
 * AutoPowerOffTime.
 */
enum class AutoPowerOffMode(val rawValue: Int) {
    UNSET(-1),
    MODE_1(1),
    MODE_2(2);

    companion object {
        fun from(rawValue: Int): AutoPowerOffMode {
            return values().find { it.rawValue == rawValue } ?: UNSET
        }
    }
}
