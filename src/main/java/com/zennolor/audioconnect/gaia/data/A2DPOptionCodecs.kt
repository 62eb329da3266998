package com.zennolor.audioconnect.gaia.data

/**
 * Optional A2DP codecs the headset offers to the phone, one bit each in the Panoem vendor
 * setting (SBC is always on). Which of them are on decides the connection mode.
 */
enum class A2DPOptionCodecs(val flag: Int) {
    AAC(0x01),
    APTX(0x02),
    APTX_HD(0x04),
    LDAC(0x08);

    companion object {
        /** Every optional codec on. */
        val prioritySoundQuality: List<A2DPOptionCodecs> = listOf(AAC, APTX, APTX_HD, LDAC)
        /** Only the low-rate AAC besides SBC. */
        val priorityConnectivity: List<A2DPOptionCodecs> = listOf(AAC)

        fun toFlags(codecs: List<A2DPOptionCodecs>): Int {
            return codecs.fold(0) { flags, codec -> flags or codec.flag }
        }

        fun toList(flags: Int): List<A2DPOptionCodecs> {
            return values().filter { (flags and it.flag) != 0 }
        }
    }
}
