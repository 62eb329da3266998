package com.zennolor.audioconnect.gaia.data

import android.content.Context

import com.zennolor.audioconnect.R

/**
 * Voice-prompt language of the headset; rawValue is the device's language number.
 */
enum class AudioPromptLanguage(val rawValue: Int) {
    UNSET(-1),
    JAPANESE(0),
    ENGLISH(1),
    GERMAN(2),
    FRENCH(3);

    fun toString(context: Context): String {
        return when(this) {
            JAPANESE -> context.getString(R.string.language_jp)
            ENGLISH -> context.getString(R.string.language_en)
            GERMAN -> context.getString(R.string.language_de)
            FRENCH -> context.getString(R.string.language_fr)
            else -> context.getString(R.string.empty)
        }
    }

    companion object {
        /**
         * Null for a number no language has.
         */
        fun from(rawValue: Int): AudioPromptLanguage? {
            return values().find { it.rawValue == rawValue }
        }
    }
}
