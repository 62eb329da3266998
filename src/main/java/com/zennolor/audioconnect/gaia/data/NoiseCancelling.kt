/*
 * Converts raw noise-cancelling values to enum constants and maps modes A, B and C to the high,
 * medium and low labels.
 */
package com.zennolor.audioconnect.gaia.data

import android.content.Context

import com.zennolor.audioconnect.R

enum class NoiseCancelling(val rawValue: Int) {
    /**
     * -1 keeps it distinct from OFF (0); from() also returns it for unmatched values such as 4,
     * and toString labels it R.string.empty.
     */
    UNSET(-1),
    OFF(0),
    MODE_A(1),
    MODE_B(2),
    MODE_C(3);

    fun toString(context: Context): String {
        return when(this) {
            OFF -> context.getString(R.string.noise_cancelling_mode_off)
            MODE_A -> context.getString(R.string.noise_cancelling_mode_high)
            MODE_B -> context.getString(R.string.noise_cancelling_mode_medium)
            MODE_C -> context.getString(R.string.noise_cancelling_mode_low)
            else -> context.getString(R.string.empty)
        }
    }

    companion object {
        fun from(rawValue: Int): NoiseCancelling {
            return values().find { it.rawValue == rawValue } ?: UNSET
        }
    }
}
