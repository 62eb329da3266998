/*
 * Reads and changes the A2DP codec of a Bluetooth device through the A2DP profile obtained from
 * BaristaAPI. Every read goes through getCodecStatus and every write goes through setCodecConfig.
 * Both call the hidden getCodecStatus and setCodecConfigPreference methods by reflection, passing
 * the device from Android P on and leaving it out before that. Failures are logged and become
 * null, a default value, an empty list or no change, so a missing profile or a failed call does
 * not reach the caller as an exception.
 */
package com.zennolor.audioconnect.gaia.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.bluetooth.BluetoothDevice
import android.os.Build

import com.zennolor.audioconnect.gaia.data.CodecInfo
import com.zennolor.audioconnect.util.MyLogger

import jp.melvalia.lib.baristacore.BaristaAPI

object BluetoothA2dpConfig {

    private const val TAG = "BluetoothA2dpConfig"

    /**
     * コーデック情報（Codec情報）を取得
     * @param device BluetoothDevice
     * @return コーデック情報
     */
    fun getCodecInfo(device: BluetoothDevice): CodecInfo {
        // A missing status gives a CodecInfo built with its no-argument constructor instead of
        // null.
        return getCodecStatus(device)?.let {
            CodecInfo(it.codecConfig)
        } ?: CodecInfo()
    }

    fun getCodecConfig(device: BluetoothDevice): BluetoothCodecConfig? {
        return getCodecStatus(device)?.codecConfig
    }

    /**
     * コーデック設定
     * @param codecType CodecType
     * @param device BluetoothDevice
     */
    fun setCodecType(codecType: CodecInfo.CodecType, device: BluetoothDevice) {
        // Only a codec listed in the selectable capabilities can be chosen. If none maps to
        // codecType, or the status cannot be read, nothing is sent.
        getCodecStatus(device)?.let { codecStat ->
            // スペックの検索
            codecStat.codecsSelectableCapabilities.find { codec ->
                CodecInfo.CodecType.from(codec) == codecType
            }?.let { targetConfig ->

                // 優先度計算
                val newPriority = 1000000

                // 優先度変更
                targetConfig.setCodecPriority(newPriority)

                // 設定値セット
                setCodecConfig(targetConfig, device)
            }
        }
    }

    /**
     * LDAC再生品質設定
     */
    fun setLDACPlaybackQuality(codecSpecific1: CodecInfo.LDACPlaybackQuality, device: BluetoothDevice) {
        // The new config copies every field of the current one and replaces only codecSpecific1
        // with the quality value, so codec type, priority, sample rate, bit depth and channel mode
        // stay as they are.
        getCodecConfig(device)?.let { config ->

            val newConfig = BluetoothCodecConfig(
                    config.codecType,
                    config.codecPriority,
                    config.sampleRate,
                    config.bitsPerSample,
                    config.channelMode,
                    codecSpecific1.value,
                    config.codecSpecific2,
                    config.codecSpecific3,
                    config.codecSpecific4
            )

            setCodecConfig(newConfig, device)
        }
    }

    /**
     * LDAC再生品位を取得
     * @return LDAC再生品位
     */
    fun getLDACPlaybackQuality(device: BluetoothDevice): CodecInfo.LDACPlaybackQuality {
        // Falls back to LDAC_DEFAULT when no config can be read, for example when the A2DP profile
        // is unavailable.
        return getCodecConfig(device)?.let { config ->
            CodecInfo.LDACPlaybackQuality.from(config)
        } ?: run {
            CodecInfo.LDACPlaybackQuality.LDAC_DEFAULT
        }
    }

    /**
     * Any exception from the method lookup or the invoke is caught and logged at level 40, so a
     * rejected preference leaves the codec unchanged and the caller is not told.
     */
    fun setCodecConfig(codecConfig: BluetoothCodecConfig, device: BluetoothDevice) {
        getBluetoothA2dp()?.let { bluetoothA2dp ->
            try {
                // From Android P the hidden method takes the target device; before that it takes
                // only the config, so the device argument is not passed in that branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val method = bluetoothA2dp.javaClass.getMethod(
                            "setCodecConfigPreference",
                            BluetoothDevice::class.java,
                            BluetoothCodecConfig::class.java
                    )
                    method.invoke(bluetoothA2dp, device, codecConfig)
                } else {
                    val method = bluetoothA2dp.javaClass.getMethod(
                            "setCodecConfigPreference",
                            BluetoothCodecConfig::class.java
                    )
                    method.invoke(bluetoothA2dp, codecConfig)
                }
            } catch (e: Exception) {
                MyLogger.getInstance().debugLog(40, "Failed: ${e.message}")
            }
        }
    }

    /**
     * 選択可能なコーデックを取得する（Bluetooth A2dpからほしい情報だけとってきて中継しているだけ）
     */
    fun getSelectableCodecList(device: BluetoothDevice): List<CodecInfo> {
        val result = mutableListOf<CodecInfo>()
        // Each selectable capability becomes one CodecInfo, in capability order; with no status
        // the returned list stays empty.
        getCodecStatus(device)?.let { status ->
            status.codecsSelectableCapabilities.forEach { capability ->
                result.add(CodecInfo(capability))
            }
        }
        return result
    }

    fun getBluetoothA2dp(): BluetoothA2dp? {
        // May be null, and every caller in this object treats null as no codec information.
        return BaristaAPI.Bluetooth().getA2dpProfile()
    }

    private fun getCodecStatus(device: BluetoothDevice): BluetoothCodecStatus? {
        // A null result means either no A2DP profile or a failed reflective call. A null return
        // from invoke fails the cast, and the catch also turns that into null.
        return getBluetoothA2dp()?.let { bluetoothA2dp ->
            var bluetoothCodecStatus: BluetoothCodecStatus? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val method = bluetoothA2dp.javaClass.getMethod(
                            "getCodecStatus",
                            BluetoothDevice::class.java
                    )
                    bluetoothCodecStatus = method.invoke(bluetoothA2dp, device) as BluetoothCodecStatus
                } else {
                    val method = bluetoothA2dp.javaClass.getMethod("getCodecStatus")
                    bluetoothCodecStatus = method.invoke(bluetoothA2dp) as BluetoothCodecStatus
                }
            } catch (e: Exception) {
                MyLogger.getInstance().debugLog(40, "Failed: ${e.localizedMessage}")
            }
            bluetoothCodecStatus
        }
    }
}
