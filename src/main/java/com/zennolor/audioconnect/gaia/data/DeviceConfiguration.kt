/*
 * Groups the device's configurable settings as Variable holders, each created with a starting
 * value such as UNSET, OFF, zero or false. reset calls reset on all eight holders together.
 */
package com.zennolor.audioconnect.gaia.data

/**
 * Object contains ALL the configurable settings for the device
 *
 * They exposed by observable.
 */
class DeviceConfiguration {
    val audioPromptLanguage = Variable(AudioPromptLanguage.UNSET)
    val optionCodec = Variable<List<A2DPOptionCodecs>>(ArrayList())
    val modelColor = Variable(ModelColor.UNSET)
    val noiseCancellingMode = Variable(NoiseCancelling.OFF)
    val presetEQ = Variable(0)
    val ambientEnhancerFunction = Variable(false)
    /**
     * Mode and time share one pair, so both change in a single update.
     */
    val autoPowerOffMode = Variable(Pair(AutoPowerOffMode.UNSET, AutoPowerOffTime.NONE))

    val bassBoostEnabled = Variable(false)

    fun reset() {
        audioPromptLanguage.reset()
        optionCodec.reset()
        modelColor.reset()
        noiseCancellingMode.reset()
        presetEQ.reset()
        ambientEnhancerFunction.reset()

        autoPowerOffMode.reset()

        bassBoostEnabled.reset()
    }
}
