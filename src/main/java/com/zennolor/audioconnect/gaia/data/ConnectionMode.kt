package com.zennolor.audioconnect.gaia.data

/**
 * What the codec settings favour: sound quality or a stable connection (NONE: neither set).
 * Each mapping is offered as a plain function and as an extension; the JVM names differ.
 */
enum class ConnectionMode {
    SOUND_QUALITY,
    CONNECTIVITY,
    NONE;

    companion object {
        fun getCodecMode(codecs: List<A2DPOptionCodecs>?): ConnectionMode {
            return when (codecs?.let { A2DPOptionCodecs.toFlags(it) }) {
                A2DPOptionCodecs.toFlags(A2DPOptionCodecs.prioritySoundQuality) -> SOUND_QUALITY
                A2DPOptionCodecs.toFlags(A2DPOptionCodecs.priorityConnectivity) -> CONNECTIVITY
                else -> NONE
            }
        }

        @JvmName("codecModeOf")
        fun List<A2DPOptionCodecs>?.getCodecMode(): ConnectionMode = getCodecMode(this)

        /**
         * LDAC only: optimized-for-audio is SOUND_QUALITY, the default quality NONE, any other
         * CONNECTIVITY.
         */
        fun getLDACMode(codecInfo: CodecInfo?): ConnectionMode {
            if (codecInfo?.type != CodecInfo.CodecType.CODEC_TYPE_LDAC) return NONE
            return when (codecInfo.ldacPlaybackQuality) {
                CodecInfo.LDACPlaybackQuality.LDAC_OPTIMIZED_AUDIO -> SOUND_QUALITY
                CodecInfo.LDACPlaybackQuality.LDAC_DEFAULT -> NONE
                else -> CONNECTIVITY
            }
        }

        @JvmName("ldacModeOf")
        fun CodecInfo?.getLDACMode(): ConnectionMode = getLDACMode(this)
    }
}
