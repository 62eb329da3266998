/*
 * Builds the settings screen from the pref_gaia XML resource and binds each entry to device state
 * and to a sub-screen. On each resume, onResume sets up a custom action bar and then calls
 * refresh. refresh looks up every preference by key, sets its summary or switch state from
 * observable device values, and sets its click handler. Every observation is passed the shared
 * disposables, which onPause clears. The connection mode summary has three sources, the option
 * codec list, the source codec info and the stream codec info, and all of them end in one two-mode
 * formatter.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.bluetooth.BluetoothA2dpConfig
import com.zennolor.audioconnect.gaia.data.A2DPOptionCodecs
import com.zennolor.audioconnect.gaia.data.AutoPowerOffMode
import com.zennolor.audioconnect.gaia.data.AutoPowerOffTime
import com.zennolor.audioconnect.gaia.data.CodecInfo
import com.zennolor.audioconnect.gaia.data.ConnectionMode
import com.zennolor.audioconnect.gaia.data.ConnectionMode.Companion.getCodecMode
import com.zennolor.audioconnect.gaia.data.ConnectionMode.Companion.getLDACMode
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.ModelId
import com.zennolor.audioconnect.gaia.data.SourceDeviceInfo
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import io.reactivex.disposables.CompositeDisposable

class SettingsPreferenceFragment : PreferenceFragmentCompat() {
    companion object {
        private const val TAG = "SettingsPreference"
    }

    /**
     * Shared by every observation made in refresh. Because refresh runs on each resume and onPause
     * clears this container, observations are only active while the fragment is resumed.
     */
    private val disposables = CompositeDisposable()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_gaia)
        setHasOptionsMenu(true)
    }

    /**
     * Setup happens here rather than in onCreatePreferences so it is paired with the clear in
     * onPause and rebuilt on every return to this screen.
     */
    override fun onResume() {
        super.onResume()

        // custom actionbar
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            it.setCustomView(R.xml.custom_actionbar)

            // Looked up through the activity after setCustomView, so the inflated custom view can
            // be found. If it is missing, the safe calls skip the title text and size.
            val toolbarTextView = activity?.findViewById<TextView>(R.id.tvTitle)
            toolbarTextView?.setText(R.string.title_setting)
            toolbarTextView?.textSize = 18.0f

            // Set Elevation
            it.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, resources.displayMetrics)
            // Hide back button
            it.setDisplayHomeAsUpEnabled(false)
        }

        // Refresh UI
        refresh()
    }

    override fun onPause() {
        super.onPause()
        // clear, not dispose: the container stays usable, so the next onResume can add new
        // observations to it.
        disposables.clear()
    }

    private fun refresh() {
        // Online Manual
        findPreference<Preference>(getString(R.string.pref_key_online_manual))!!.run {
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                gotoWebOnlineManual()
            }
        }

        // Device Name
        findPreference<Preference>(getString(R.string.pref_key_device_name))!!.run {
            isIconSpaceReserved = false
            val identity = DeviceIdentity.identity
            // Null when no identity is stored, which leaves the summary empty.
            summary = identity?.nickName
            setOnPreferenceClickListener {
                gotoNextFragment(DeviceNameFragment.getInstance())
            }
        }

        // Connection Mode
        findPreference<Preference>(getString(R.string.pref_key_connection_mode))!!.run {
            isIconSpaceReserved = false

            // observe
            val connectionMode = DeviceModel.configuration.optionCodec
            // Three observers in this block all write the same summary, so whichever of the option
            // codec, source codec or stream codec emits last decides the text shown.
            connectionMode.observe(disposables) {
                summary = updateConnectionModeSummary(it)
            }

            val connectionModeCodec = connectionMode.value.getCodecMode()
            val audioCodec = SourceDeviceInfo.codecInfo
            audioCodec.observe(disposables) {
                summary = updateConnectionModeSummary(it)
            }

            // Bluetooth; the codec info below is only set up while a device is available
            val device = DeviceIdentity.identity?.getBluetoothDevice(activity!!.applicationContext)
                ?: return@run setOnPreferenceClickListener { gotoNextFragment(ConnectionModeFragment.getInstance()) }
            // Codec Info
            audioCodec.update(BluetoothA2dpConfig.getCodecInfo(device))
            val audioCodecCodec4 = audioCodec.value.getLDACMode()
            // Reached only when a Bluetooth device was found. Otherwise the return@run above ends
            // this block with just the click listener set, and the preferences after this block
            // are still configured.
            DeviceModel.dynamicInfo.streamCodecInfo.observe(disposables) {
                summary = updateLDACModeEnabled(it)
            }
            DeviceModel.updateAudioCodec()

            // Bluetooth
            val sourceDevice = DeviceIdentity.identity?.getBluetoothDevice(activity!!.applicationContext) ?: return
            // Codec Info
            SourceDeviceInfo.codecInfo.update(BluetoothA2dpConfig.getCodecInfo(sourceDevice))

            // On click preference
            setOnPreferenceClickListener {
                // Same target as the no-device branch above, so clicking behaves the same whether
                // or not codec info was set up.
                gotoNextFragment(ConnectionModeFragment.getInstance())
            }
        }

        // Noise Cancelling
        findPreference<Preference>(getString(R.string.pref_key_noise_cancelling))!!.run {
            isIconSpaceReserved = false

            val noise = DeviceModel.configuration.noiseCancellingMode
            noise.firstCheckObserve(disposables) {
                summary = it.toString(context)
            }

            // On click preference
            setOnPreferenceClickListener {
                gotoNextFragment(NoiseCancellingFragment.getInstance())
            }
        }

        // Voice Through
        findPreference<SwitchPreference>(getString(R.string.pref_key_voice_through))!!.run {
            isIconSpaceReserved = false

            // observe
            val function = DeviceModel.configuration.ambientEnhancerFunction
            function.firstCheckObserve(disposables) {
                // Keeps the switch in step with the device value, including changes that do not
                // come from a click here.
                isChecked = it
            }

            // onClick
            setOnPreferenceClickListener {
                // AndroidX toggles a SwitchPreference before calling its click listener, so
                // isChecked already holds the new state that is sent to the device.
                updateVoiceThroughState(this)
            }
        }

        // Auto Power Off
        findPreference<Preference>(getString(R.string.pref_key_auto_power_off))!!.run {
            isIconSpaceReserved = false

            val mode = DeviceModel.configuration.autoPowerOffMode
            mode.firstCheckObserve(disposables) {
                summary = updateAutoPowerOffSummary(it)
            }

            // On click preference
            setOnPreferenceClickListener {
                gotoNextFragment(AutoPowerOffFragment.getInstance())
            }
        }

        // Voice Language
        findPreference<Preference>(getString(R.string.pref_key_voice_language))!!.run {
            isIconSpaceReserved = false

            val language = DeviceModel.configuration.audioPromptLanguage
            language.firstCheckObserve(disposables) {
                summary = it.toString(context)
            }

            // On click preference
            setOnPreferenceClickListener {
                gotoNextFragment(VoiceLanguageFragment.getInstance())
            }
        }

        // Device Information
        findPreference<Preference>(getString(R.string.pref_key_device_info))!!.run {
            isIconSpaceReserved = false

            // On click preference
            setOnPreferenceClickListener {
                gotoNextFragment(DeviceInfoFragment.getInstance())
            }
        }

        // App Information
        findPreference<Preference>(getString(R.string.pref_key_app_info))!!.run {
            isIconSpaceReserved = false

            // On click preference
            setOnPreferenceClickListener {
                gotoNextFragment(AppInfoFragment.getInstance())
            }
        }
    }

    /**
     * Returns false when there is no fragment manager, so the click counts as unhandled and
     * nothing opens. Otherwise the settings container's content is replaced with fades for enter,
     * exit, pop-enter and pop-exit. It is added to the back stack so Back returns to this screen.
     * Returning true marks the click as handled.
     */
    private fun gotoNextFragment(fragment: Fragment): Boolean {
        fragmentManager?.let {
            it.beginTransaction()
                .setCustomAnimations(
                    android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out
                )
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, fragment)
                .commit()
        } ?: return false

        return true
    }

    /**
     * Appends a model path to the base manual URL. For any model other than the two RP_HD610N ids,
     * the return false inside the inline also block leaves the whole function, so no web page is
     * opened.
     */
    private fun gotoWebOnlineManual(): Boolean {
        val manual: String = StringBuilder(getString(R.string.url_web_manual))
            .also {
                when(DeviceModel.staticInfo.modelId.value) {
                    ModelId.RP_HD610N_F,
                    ModelId.RP_HD610N_J -> it.append("rp_hd610n/")
                    else -> return false
                }
            }.toString()
        // The double-bang throws if the fragment is detached when the click arrives.
        TransitionHelper.showWebActivity(activity!!, manual)
        return true
    }

    private fun isConnectionModeEnabled(codec: CodecInfo): Boolean {
        if (codec.type == CodecInfo.CodecType.CODEC_TYPE_SBC) {
            val codecOption = DeviceModel.configuration.optionCodec
            if (codecOption.value.getCodecMode() == ConnectionMode.SOUND_QUALITY) {
                return false
            }
        }

        return true
    }

    private fun updateVoiceThroughState(preference: SwitchPreference): Boolean {
        DeviceModel.setAmbientEnhancerSetting(preference.isChecked)
        return true
    }

    /**
     * MODE_1 maps to one fixed string. MODE_2 picks a string by its time, for example MODE_2 with
     * MINUTE_30 gives auto_power_off_mode2_time30. Any other mode or time uses R.string.empty, and
     * a detached fragment gives "".
     */
    fun updateAutoPowerOffSummary(mode: Pair<AutoPowerOffMode, AutoPowerOffTime>): String {
        return activity?.getString(
            when (mode.first) {
                AutoPowerOffMode.MODE_1 -> R.string.id_00031
                AutoPowerOffMode.MODE_2 -> when (mode.second) {
                    AutoPowerOffTime.MINUTE_5 -> R.string.auto_power_off_mode2_time5
                    AutoPowerOffTime.MINUTE_10 -> R.string.auto_power_off_mode2_time10
                    AutoPowerOffTime.MINUTE_30 -> R.string.auto_power_off_mode2_time30
                    AutoPowerOffTime.MINUTE_60 -> R.string.auto_power_off_mode2_time60
                    else -> R.string.empty
                }
                else -> R.string.empty
            }
        ) ?: ""
    }

    /**
     * Used when the option codec list changes. It pairs that list's codec mode with the LDAC mode
     * read from the current source codec info.
     */
    private fun updateConnectionModeSummary(optionCodec: List<A2DPOptionCodecs>): String {
        Log.d(TAG, "updateConnectionModeSummary A2DP")
        return updateConnectionModeSummary(
            optionCodec.getCodecMode(),
            SourceDeviceInfo.codecInfo.value.getLDACMode()
        )
    }

    /**
     * Used when the source codec info changes. The normal mode always comes from the option codec
     * list. When the codec is LDAC but its LDAC mode is NONE, both parts are forced. For example,
     * LDAC with NONE gives the sound quality label plus the LDAC connectivity label. Any other
     * codec keeps its own LDAC mode.
     */
    private fun updateConnectionModeSummary(codecInfo: CodecInfo): String {
        Log.d(TAG, "updateConnectionModeSummary LDAC")
        var cfc = DeviceModel.configuration.optionCodec.value.getCodecMode()
        var cfl = codecInfo.getLDACMode()

        if (codecInfo.type == CodecInfo.CodecType.CODEC_TYPE_LDAC) {
            if (codecInfo.getLDACMode() == ConnectionMode.NONE) {
                Log.d(TAG, "LDAC enabled but NONE then set CONNECTIVITY")
                cfc = ConnectionMode.SOUND_QUALITY
                cfl = ConnectionMode.CONNECTIVITY
            }
        }

        return updateConnectionModeSummary(cfc, cfl)
    }

    /**
     * Used for the stream codec info. When the stream codec is LDAC, the LDAC part comes from the
     * source codec info, not from the argument, and NONE there is shown as CONNECTIVITY. When it
     * is not LDAC, the argument's own LDAC mode is kept unchanged.
     */
    fun updateLDACModeEnabled(codecInfo: CodecInfo): String {
        Log.d(TAG, "updateConnectionModeSummary LDAC")
        var cfc = DeviceModel.configuration.optionCodec.value.getCodecMode()
        var cfl = codecInfo.getLDACMode()

        if (codecInfo.type == CodecInfo.CodecType.CODEC_TYPE_LDAC) {
            Log.d(TAG, "LDAC enabled")
            val ldac = SourceDeviceInfo.codecInfo.value.getLDACMode()
            when (ldac) {
                ConnectionMode.SOUND_QUALITY -> {
                    Log.d(TAG, "LDAC enabled and SOUND_QUALITY")
                    cfl = ConnectionMode.SOUND_QUALITY
                }
                ConnectionMode.CONNECTIVITY -> {
                    Log.d(TAG, "LDAC enabled and CONNECTIVITY")
                    cfl = ConnectionMode.CONNECTIVITY
                }
                ConnectionMode.NONE -> {
                    Log.d(TAG, "LDAC enabled but NONE then set CONNECTIVITY")
                    cfl = ConnectionMode.CONNECTIVITY
                }
            }
        } else {
            Log.d(TAG, "LDAC DISABLED")
        }

        return updateConnectionModeSummary(cfc, cfl)
    }

    /**
     * Maps each mode to its label: SOUND_QUALITY and CONNECTIVITY map to separate strings for the
     * normal and the LDAC part, and NONE maps to R.string.empty. Without an activity, both labels
     * stay "" and the result is "".
     */
    private fun updateConnectionModeSummary(mode: ConnectionMode, ldac: ConnectionMode): String {
        var cfn = ""
        var cfl = ""

        activity?.let {
            cfn = when(mode) {
                ConnectionMode.SOUND_QUALITY -> {
                    Log.d(TAG, "NORMAL SOUND_QUALITY")
                    it.applicationContext.getString(R.string.pref_title_connection_mode_mode_sound)
                }
                ConnectionMode.CONNECTIVITY -> {
                    Log.d(TAG, "NORMAL CONNECTIVITY")
                    it.applicationContext.getString(R.string.pref_title_connection_mode_mode_connection)
                }
                ConnectionMode.NONE -> {
                    Log.d(TAG, "NORMAL NONE")
                    it.applicationContext.getString(R.string.empty)
                }
            }
            cfl = when(ldac) {
                ConnectionMode.SOUND_QUALITY -> {
                    Log.d(TAG, "LDAC SOUND_QUALITY")
                    it.applicationContext.getString(R.string.pref_title_connection_mode_ldac_sound)
                }
                ConnectionMode.CONNECTIVITY -> {
                    Log.d(TAG, "LDAC CONNECTIVITY")
                    it.applicationContext.getString(R.string.pref_title_connection_mode_ldac_connection)
                }
                ConnectionMode.NONE -> {
                    Log.d(TAG, "LDAC NONE")
                    it.applicationContext.getString(R.string.empty)
                }
            }
        }

        // Labels that come out blank are dropped. For example, CONNECTIVITY with a blank LDAC
        // label gives only the connectivity label, two non-blank labels give "normal / LDAC", and
        // two blank ones give "".
        val cf = if (cfn.isBlank() || cfl.isBlank()) {
            if (cfn.isBlank().not()) {
                cfn
            } else if (cfl.isBlank().not()) {
                cfl
            } else {
                ""
            }
        } else {
            "$cfn / $cfl"
        }
        return cf
    }
}
