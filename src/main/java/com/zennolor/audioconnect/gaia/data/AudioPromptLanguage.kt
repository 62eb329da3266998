package com.zennolor.audioconnect.gaia.data

/**
 * Voice-prompt language of the headset; rawValue is the device's language number.
 */
enum class AudioPromptLanguage(val rawValue: Int) {
    UNSET(-1),
    JAPANESE(0),
    ENGLISH(1),
    GERMAN(2),
    FRENCH(3);

    companion object {
        /**
         * Null for a number no language has.
         */
        fun from(rawValue: Int): AudioPromptLanguage? {
            return values().find { it.rawValue == rawValue }
        }
    }
}
