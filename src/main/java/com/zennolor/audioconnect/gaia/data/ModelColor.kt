/*
 * Converts raw integer color codes to enum constants via from(), and constants to localized labels
 * via toString(Context).
 */
package com.zennolor.audioconnect.gaia.data

import android.content.Context

import com.zennolor.audioconnect.R

enum class ModelColor(val rawValue: Int) {
    UNSET(0), A_BLUE(1), B(2), C(3), D_ORANGE(4), E(5),
    F(6), G_GREEN(7), H_GRAY(8), I(9), J(10), K_BLACK(11),
    L(12), M(13), N_GOLD(14), O(15), P_PINK(16), Q(17),
    R_RED(18), S_SILVER(19), T_BROWN(20), U(21),  V_VIOLET(22),
    W_WHITE(23), X(24), Y_YELLOW(25), Z_OTHER(26);

    fun toString(context: Context): String {
        // Only UNSET, K_BLACK and T_BROWN have dedicated labels; all other colors resolve to
        // R.string.empty.
        return when(this) {
            UNSET -> context.getString(R.string.model_color_unset)
            K_BLACK -> context.getString(R.string.model_color_black)
            T_BROWN -> context.getString(R.string.model_color_brown)
            else -> context.getString(R.string.empty)
        }
    }

    companion object {
        /**
         * Linear search over the constants; a code with no match, such as 27, falls back to UNSET.
         */
        fun from(modelColor: Int): ModelColor {
            return values().find { it.rawValue == modelColor } ?: UNSET
        }
    }
}
