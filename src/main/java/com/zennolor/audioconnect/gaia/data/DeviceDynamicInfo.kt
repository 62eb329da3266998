package com.zennolor.audioconnect.gaia.data

/**
 * Dynamic device info contains update of device dynamic states update.
 *
 * They exposed by observable.
 */
class DeviceDynamicInfo {
    val batteryLevel = Variable(0)
    val batteryRemaining = Variable(0)

    val streamCodecInfo = Variable(CodecInfo())

    /**
     * Each Variable declared above needs a matching reset call here.
     */
    fun reset() {
        batteryLevel.reset()
        batteryRemaining.reset()
        streamCodecInfo.reset()

    }
}
