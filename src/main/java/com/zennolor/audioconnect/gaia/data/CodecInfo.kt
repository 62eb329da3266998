package com.zennolor.audioconnect.gaia.data

import android.bluetooth.BluetoothCodecConfig

import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem

/**
 * Codec of the A2DP link, read from Android's codec config (phone side) or from the headset's
 * vendor report. Equal values compare equal, so Variable.update drops repeats.
 */
data class CodecInfo(
    val type: CodecType = CodecType.CODEC_TYPE_INVALID,
    val ldacPlaybackQuality: LDACPlaybackQuality = LDACPlaybackQuality.LDAC_DEFAULT
) {
    constructor(config: BluetoothCodecConfig) : this(CodecType.from(config), LDACPlaybackQuality.from(config))

    /**
     * The headset reports its codec in BluetoothCodecConfig's numbering (0 SBC, 1 AAC, 2 aptX,
     * 3 aptX HD, 4 LDAC), the one the phone's codec config uses.
     */
    constructor(info: GAIAExPanoem.A2DPStreamCodecInfo) : this(
        CodecType.values().find { it.sourceCodecType == info.codec } ?: CodecType.CODEC_TYPE_INVALID
    )

    enum class CodecType(val sourceCodecType: Int) {
        CODEC_TYPE_INVALID(BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID),
        CODEC_TYPE_SBC(BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC),
        CODEC_TYPE_AAC(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC),
        CODEC_TYPE_APTX(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX),
        CODEC_TYPE_APTX_HD(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD),
        CODEC_TYPE_LDAC(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC);

        companion object {
            fun from(config: BluetoothCodecConfig): CodecType {
                return values().find { it.sourceCodecType == config.codecType } ?: CODEC_TYPE_INVALID
            }
        }
    }

    /**
     * LDAC playback quality, the value Android keeps in codecSpecific1.
     */
    enum class LDACPlaybackQuality(val value: Long) {
        LDAC_DEFAULT(0),
        LDAC_OPTIMIZED_AUDIO(1000),
        LDAC_BALANCED(1001),
        LDAC_OPTIMIZED_CONNECTION(1002),
        LDAC_BEST_EFFORT(1003);

        companion object {
            fun from(config: BluetoothCodecConfig): LDACPlaybackQuality {
                return values().find { it.value == config.codecSpecific1 } ?: LDAC_DEFAULT
            }
        }
    }
}
