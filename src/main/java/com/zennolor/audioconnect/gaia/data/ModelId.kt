/*
 * Converts raw integer model identifiers to enum constants via from(), and constants to localized
 * model names via toString(Context).
 */
package com.zennolor.audioconnect.gaia.data

import android.content.Context

import com.zennolor.audioconnect.R

enum class ModelId(val modelId: Int) {
    UNKNOWN(0), RP_HD610N_J(1), RP_HD610N_F(2);

    fun toString(context: Context): String {
        return when(this) {
            UNKNOWN -> context.getString(R.string.empty)
            RP_HD610N_J -> context.getString(R.string.model_id_RP_HD610N_J)
            RP_HD610N_F -> context.getString(R.string.model_id_RP_HD610N_F)
            else -> context.getString(R.string.empty)
        }
    }

    companion object {
        /**
         * An identifier matching no constant, such as 3, yields UNKNOWN, which toString shows as
         * R.string.empty.
         */
        fun from(modelId: Int): ModelId {
            return values().find { it.modelId == modelId } ?: UNKNOWN
        }
    }
}
