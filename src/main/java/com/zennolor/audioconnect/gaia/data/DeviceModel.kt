/*
 * Keeps a single shared model of the connected device: it sends Basics, Equalizer and vendor
 * commands and receives the replies as listener callbacks. Each decoded reply is stored in one of
 * the observable holders: static info, dynamic info, configuration or upgrade state. Reads are
 * sent in batches from coroutines. Most setters send a command, and the matching onSet callback
 * then issues a read, so stored values follow what the device reports. Connection validity is
 * worked out again on every read from the GAIA and A2DP addresses and the sync status, and
 * observers check it again whenever a connection or the sync state changes.
 */
package com.zennolor.audioconnect.gaia.data

import android.os.Build
import android.util.Log
import com.zennolor.audioconnect.gaia.service.DisconnectBlockIntentService
import com.zennolor.audioconnect.gaia.util.NotificationHelper
import com.zennolor.audioconnect.manager.DeviceManager
import com.zennolor.audioconnect.util.MyLogger
import io.reactivex.disposables.CompositeDisposable
import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorCommand
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorListener
import jp.melvalia.lib.baristacore.BaristaAPI
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object DeviceModel: PanoemVendorListener(), BaristaAPI.BasicsListener, BaristaAPI.EqualizerListener {
    private const val TAG = "DeviceModel"

    internal val basicsCommand = BaristaAPI.Basics()
    private val equalizerCommand = BaristaAPI.Equalizers()
    internal val panoemCommand = PanoemVendorCommand()

    /**
     * Looked up through DataStore.getInstance() on every access instead of being cached here.
     */
    private val dataStore: DataStore
        get() = DataStore.getInstance()

    val connectionState = DeviceConnectionState()
    val staticInfo = DeviceStaticInfo()
    val dynamicInfo = DeviceDynamicInfo()
    val configuration = DeviceConfiguration()
    val upgradeState = DeviceUpgradeState()

    /**
     * The getter decides the value from current state. A battery below 31 gives false, otherwise
     * only TRANSFER_COMPLETE gives true. For example, at 30 with the transfer complete it is
     * false, and at 31 it is true.
     */
    var upgradable: Boolean = false
        get() {
            return if (dynamicInfo.batteryRemaining.value < 31) {
                false
            } else {
                upgradeState.state.value == UpgradeState.TRANSFER_COMPLETE
            }
        }

    // Valid only when GAIA and A2DP are connected to the same device and sync has completed
    var validConnection: Boolean = false
        get() = BaristaAPI.Gaia().connectedGaiaDevice?.address
            ?.let { gaia -> BaristaAPI.Bluetooth().connectedA2dpDevice?.address
            ?.let { a2dp -> (gaia == a2dp) && staticInfo.isSyncCompleted() } } ?: false

    var setConnectionMode = false

    /**
     * Each of the three observers checks validConnection again, so onEnabled can run several
     * times. For example, it runs once after A2DP connects and again when sync completes, if both
     * find the connection valid. The emitted state itself is not used.
     */
    fun observeValidConnectionEnabled(
        disposables: CompositeDisposable,
        onEnabled: () -> Unit
    ) {
        connectionState.observeA2dpConnection(disposables) { state ->
            if(validConnection) {
                onEnabled()
            }
        }
        connectionState.observeGaiaConnection(disposables) { state ->
            if(validConnection) {
                onEnabled()
            }
        }
        staticInfo.observeSyncCompleted(disposables) { completed ->
            if(validConnection) {
                onEnabled()
            }
        }
    }

    /**
     * Runs onDisabled when either link reports it is disconnected. An A2DP disconnect is ignored
     * while DisconnectBlockIntentService.blockingDisconnection is set, but a GAIA disconnect is
     * never suppressed.
     */
    fun observeValidConnectionDisabled(
        disposables: CompositeDisposable,
        onDisabled: () -> Unit
    ) {
        connectionState.observeA2dpConnection(disposables) { state ->
            if(!state.connected) {
                if(!DisconnectBlockIntentService.blockingDisconnection) {
                    onDisabled()
                }
            }
        }
        connectionState.observeGaiaConnection(disposables) { state ->
            if(!state.connected) {
                onDisabled()
            }
        }
    }

    /**
     * Asks the device for change notifications on battery, stream info, noise cancelling, ambient
     * enhancer and prompt language.
     */
    fun subscribeUpdate() {
        panoemCommand.subscribeBatteryRemainingChanged()
        panoemCommand.subscribeA2DPAudioStreamInfoChanged()
        panoemCommand.subscribeNoiseCancellingModeChanged()
        panoemCommand.subscribeAmbientEnhancerSettingChanged()
        panoemCommand.subscribeVoicePromptLanguageChanged()
    }

    /**
     * Runs the three batches one after another. Each await only waits for the block that sends the
     * requests; the stored values are filled in later by the matching onGet callbacks, not by
     * these blocks.
     */
    fun updateAll() {
        GlobalScope.launch {
            DeviceModel.updateStaticInfo().await()
            DeviceModel.updateDynamicInfo().await()
            DeviceModel.updateConfiguration().await()
            Log.d(TAG, "UpdateAll requested")
        }
    }

    fun updateStaticInfo(): Deferred<Unit> = GlobalScope.async {
        Log.d(TAG, "updateStaticInfo")
        basicsCommand.getApplicationVersion()
        panoemCommand.getModelId()
        panoemCommand.getModelColor()
    }

    fun updateDynamicInfo(): Deferred<Unit> = GlobalScope.async {
        Log.d(TAG, "updateDynamicInfo")
        panoemCommand.getBatteryRemaining()
        panoemCommand.getA2DPStreamCodecInfo()
    }

    fun updateConfiguration(): Deferred<Unit> = GlobalScope.async {
        Log.d(TAG, "updateConfiguration")
        basicsCommand.getAudioPromptLanguage()
        panoemCommand.getA2DPOptionCodecs()
        panoemCommand.getNoiseCancellingMode()
        panoemCommand.getAmbientEnhancerSetting()
        panoemCommand.getAutoPowerOffSetting()
    }

    /**
     * Reads the allowed option codecs and the current stream codec again, for example after the
     * codec setting changes.
     */
    fun updateAudioCodec(): Deferred<Unit> = GlobalScope.async {
        Log.d(TAG, "updateAudioCodec")
        panoemCommand.getA2DPOptionCodecs()
        panoemCommand.getA2DPStreamCodecInfo()
    }

    /**
     * Hands off to each holder's own reset. The connection state is not included here.
     */
    fun reset() {
        staticInfo.reset()
        dynamicInfo.reset()
        configuration.reset()
        upgradeState.reset()
    }

    /**
     * Throws a plain Exception when the connection is not valid. The !! requires an identity to
     * exist. A nickname is only written when the current one is blank and the model is known,
     * using the model's context-dependent string.
     */
    fun setDeviceNickNameIfNeeded() {
        if(!validConnection) {
            throw Exception("setDeviceNickNameIfNeeded: InvalidCondition")
        }
        if(DeviceIdentity.identity!!.nickName.isBlank()) {
            val modelId = staticInfo.modelId.value
            if(modelId != ModelId.UNKNOWN) {
                setDeviceNickName(modelId.toString(dataStore.context))
            }
        }
    }

    /**
     * Below Android O the DeviceManager notification is also updated, passing an empty address
     * when no GAIA device is connected.
     */
    fun setDeviceNickName(name: String) {
        DeviceIdentity.identity?.updateNickName(name)
        NotificationHelper.updateServiceNotification(dataStore.context)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DeviceManager.getInstance().changeDispServiceNotification(
                    true, BaristaAPI.Gaia().connectedGaiaDevice?.address ?: "", name, null)
        }
    }

    fun setModelColor(modelColor: ModelColor) {
        panoemCommand.setModelColor(modelColor.rawValue)
    }

    fun setA2DPOptionCodecs(codecs: List<A2DPOptionCodecs>) {
        // Turns the list into the single Int the command takes; onGetA2DPOptionCodecs turns it
        // back with toList.
        panoemCommand.setA2DPOptionCodecs(A2DPOptionCodecs.toFlags(codecs))
    }

    fun setBassBoost(enabled: Boolean) {
        equalizerCommand.setBassBoostControl(enabled)
    }

    fun setAmbientEnhancerSetting(enabled: Boolean) {
        panoemCommand.setAmbientEnhancerSetting(enabled)
    }

    fun setNoiseCancellingMode(mode: NoiseCancelling) {
        // UNSET is logged and dropped, so no command reaches the device.
        if(mode == NoiseCancelling.UNSET) {
            MyLogger.getInstance().debugLog(30, "setNoiseCancellingMode: invalid mode")
            return
        }
        panoemCommand.setNoiseCancellingMode(mode.rawValue)
    }

    /**
     * Mode and time must both be defined, or nothing is sent.
     */
    fun setAutoPowerOffMode(mode: AutoPowerOffMode, time: AutoPowerOffTime) {
        if(mode == AutoPowerOffMode.UNSET) {
            MyLogger.getInstance().debugLog(30,
                    "setAutoPowerOffMode: invalid mode")
            return
        }
        if(time == AutoPowerOffTime.UNDEFINED) {
            MyLogger.getInstance().debugLog(30,
                    "setAutoPowerOffMode: invalid time")
            return
        }
        panoemCommand.setAutoPowerOffSetting(mode.rawValue, time.rawValue)
    }

    fun setAudioPromptLanguage(language: AudioPromptLanguage) {
        // UNSET is dropped silently, with no log, unlike the other setters.
        if(language == AudioPromptLanguage.UNSET) return
        basicsCommand.setAudioPromptLanguage(language.rawValue)
    }

    /**
     * The version is only stored when the string is non-null and FirmwareVersion.from can parse
     * it. productId and buildNumber are stored in every case.
     */
    override fun onGetApplicationVersion(productId: Int, productVersion: String?, buildNumber: Long) {
        productVersion?.let { s ->
            FirmwareVersion.from(s)?.let { v ->
                staticInfo.applicationVersion.update(v)
            }
        }
        staticInfo.productId.update(productId)
        staticInfo.buildNumber.update(buildNumber)
    }

    override fun onGetAudioPromptLanguage(number: Int) {
        Log.d(TAG, "onGetAudioPromptLanguage: ${number}")
        // Numbers for which from returns null are dropped, and the previous language stays in
        // place.
        AudioPromptLanguage.from(number)?.let {
            configuration.audioPromptLanguage.update(it)
        }
    }

    /**
     * Same pattern as the other onSet callbacks: once the device confirms a write, the value is
     * read back so the configuration holds what the device reports.
     */
    override fun onSetAudioPromptLanguage() {
        Log.d(TAG, "onSetAudioPromptLanguage")
        basicsCommand.getAudioPromptLanguage()
    }

    /**
     * The re-read answer arrives through onGetBassBoost.
     */
    override fun onSetBassBoostControl() {
        Log.d(TAG, "onSetBassBoostControl")
        equalizerCommand.getBassBoostControl()
    }

    override fun onGetBassBoost(enable: Boolean) {
        Log.d(TAG, "onGetBassBoost: ${enable}")
        configuration.bassBoostEnabled.update(enable)
    }

    override fun onGetModelId(modelId: Int) {
        Log.d(TAG, "onGetModelId: ${modelId}")
        val model = ModelId.from(modelId)
        staticInfo.modelId.update(model)
    }

    override fun onGetModelColor(modelColor: Int) {
        Log.d(TAG, "onGetModelColor: ${modelColor}")
        configuration.modelColor.update(ModelColor.from(modelColor))
    }

    override fun onSetModelColor() {
        Log.d(TAG, "onSetModelColor")
        panoemCommand.getModelColor()
    }

    override fun onGetA2DPOptionCodecs(codecs: Int) {
        Log.d(TAG, "onGetA2DPOptionCodecs: ${codecs}")
        configuration.optionCodec.update(A2DPOptionCodecs.toList(codecs))
    }

    /**
     * Unlike the other setters, no read-back is issued here; updateAudioCodec reads the codecs
     * again.
     */
    override fun onSetA2DPOptionCodecs() {
        Log.d(TAG, "onSetA2DPOptionCodecs")
    }

    override fun onGetNoiseCancellingMode(mode: Int) {
        Log.d(TAG, "onGetNoiseCancellingMode: $mode")
        configuration.noiseCancellingMode.update(NoiseCancelling.from(mode))
    }

    override fun onSetNoiseCancellingMode() {
        Log.d(TAG, "onSetNoiseCancellingMode")
        panoemCommand.getNoiseCancellingMode()
    }

    /**
     * The preset is stored as the raw number the device sent, with no conversion.
     */
    override fun onGetPresetEQ(number: Int) {
        Log.d(TAG, "onGetPresetEQ: $number")
        configuration.presetEQ.update(number)
    }

    override fun onSetPresetEQ() {
        Log.d(TAG, "onSetPresetEQ")
        panoemCommand.getPresetEQ()
    }

    override fun onGetAmbientEnhancerSetting(enabled: Boolean) {
        Log.d(TAG, "onGetAmbientEnhancerSetting: $enabled")
        configuration.ambientEnhancerFunction.update(enabled)
    }

    override fun onSetAmbientEnhancerSetting() {
        Log.d(TAG, "onSetAmbientEnhancerSetting")
        panoemCommand.getAmbientEnhancerSetting()
    }

    override fun onGetAutoPowerOffSetting(mode: Int, time: Int) {
        Log.d(TAG, "onGetAutoPowerOffSetting mode: ${mode}, timeout: ${time}")
        // Mode and time are stored together as one pair, so observers always see them as a
        // matching set.
        configuration.autoPowerOffMode.update(Pair(AutoPowerOffMode.from(mode), AutoPowerOffTime.from(time)))
    }

    override fun onSetAutoPowerOffSetting() {
        Log.d(TAG, "onSetAutoPowerOffSetting")
        panoemCommand.getAutoPowerOffSetting()
    }

    /**
     * The vendor codec info is wrapped in CodecInfo before it is stored.
     */
    override fun onGetA2DPStreamCodecInfo(codecInfo: GAIAExPanoem.A2DPStreamCodecInfo) {
        Log.d(TAG, "onGetA2DPStreamCodecInfo: ${codecInfo.codec}")
        dynamicInfo.streamCodecInfo.update(CodecInfo(codecInfo))
    }

    /**
     * upgradable is read before and after the battery update. upgradableSubject only gets false on
     * a change from true to false. For example, with the transfer complete, a drop from 40 to 25
     * sends false, while a rise never sends true here.
     */
    override fun onGetBatteryRemaining(batteryRemaining: Int) {
        Log.d(TAG, "onGetBatteryRemaining: $batteryRemaining")
        val upgradableOld = upgradable
        dynamicInfo.batteryRemaining.update(batteryRemaining)
        if(!upgradable && upgradableOld) {
            upgradeState.upgradableSubject.onNext(false)
        }
    }

    /**
     * This and the following listener callbacks have empty bodies, so those events change nothing
     * in this model.
     */
    override fun onBatteryLevelUpdate(level: Int) { }

    override fun onGet3DEnhancementControl(enable: Boolean) { }

    override fun onGetApiVersion(highestVersion: Int, majorVersion: Int, minorVersion: Int) { }

    override fun onGetCurrentBatteryLevel(level: Int) { }

    override fun onGetEQControl(enable: Boolean) { }

    override fun onGetEQParameter(band: Int, value: Int) { }

    override fun onGetLedControl(enable: Boolean) { }

    override fun onGetMasterGain(value: Int) { }

    override fun onGetUserEQControl(enable: Boolean) { }

    override fun onSet3DEnhancementControl() { }

    override fun onSetEQControl() { }

    override fun onSetEQParameter() { }

    override fun onSetLedControl() { }

    override fun onSetUserEQControl() { }

    override fun onUserActionNotification(actionId: Int) { }
}
