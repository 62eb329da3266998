/*
 * A settings screen that lets the user pick a connection mode (sound quality or connectivity) and,
 * where the codec is LDAC, an LDAC playback quality. Each time the fragment resumes it sets up the
 * action bar and wires up the two radio buttons and the checkbox. It then subscribes three
 * observers to values held by DeviceModel and SourceDeviceInfo, and these subscriptions are
 * dropped again in onPause. Clicks write back through DeviceModel or BluetoothA2dpConfig. Two
 * observers, updateLDACEnabled and updateLDACConnectionMode, both write the same LDAC checkbox, so
 * the last one to run sets what it shows.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.bluetooth.BluetoothA2dpConfig
import com.zennolor.audioconnect.gaia.data.A2DPOptionCodecs
import com.zennolor.audioconnect.gaia.data.CodecInfo
import com.zennolor.audioconnect.gaia.data.ConnectionMode
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.SourceDeviceInfo
import com.zennolor.audioconnect.gaia.service.DisconnectBlockIntentService
import io.reactivex.disposables.CompositeDisposable
import kotlin.jvm.JvmStatic

class ConnectionModeFragment : Fragment() {

    /**
     * Holds only the subscriptions made in refresh. It is cleared in onPause and filled again on
     * each onResume, so observers stay live only while the fragment is resumed.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gaia_connection_mode, container, false)
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            show()
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            setCustomView(R.xml.custom_actionbar)
            activity?.findViewById<TextView>(R.id.tvTitle)?.apply {
                setText(R.string.title_setting_connection_mode)
                textSize = 18f
            }
            elevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Listeners are set again on every resume and replace the earlier ones, since a view keeps
        // just one click listener.
        requireView().findViewById<RadioButton>(R.id.radioButtonCodecSound).setOnClickListener { onClickConnectionModeSound() }
        requireView().findViewById<RadioButton>(R.id.radioButtonCodecConnection).setOnClickListener { onClickConnectionModeConnection() }
        requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound).setOnClickListener { onClickLDACModeSound() }

        refresh()
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
    }

    private fun refresh() {
        // The observers are registered before the updates below, so that the values those updates
        // produce can reach the views.
        DeviceModel.configuration.optionCodec.firstCheckObserve(disposables) { updateConnectionMode(it) }
        DeviceModel.dynamicInfo.streamCodecInfo.firstCheckObserve(disposables) { updateLDACEnabled(it) }
        SourceDeviceInfo.codecInfo.firstCheckObserve(disposables) { updateLDACConnectionMode(it) }
        // After asking DeviceModel to update the audio codec, the source-side codec info is read
        // from the current Bluetooth device and stored in SourceDeviceInfo.codecInfo, the value
        // observed above. Nothing is read when there is no identity or no device. activity!!
        // throws if the fragment is detached.
        DeviceModel.updateAudioCodec()

        DeviceIdentity.identity?.getBluetoothDevice(activity!!.applicationContext)?.also {
            SourceDeviceInfo.codecInfo.update(BluetoothA2dpConfig.getCodecInfo(it))
        }
    }

    /**
     * The setConnectionMode flag is set even when the click changes nothing. The current option
     * codecs are compared with the sound-quality preset by their flags. If they already match, the
     * method returns without a message or a write. optionCodec.value!! throws if no configuration
     * has been received yet.
     */
    private fun onClickConnectionModeSound() {
        DeviceModel.setConnectionMode = true

        if (A2DPOptionCodecs.toFlags(DeviceModel.configuration.optionCodec.value!!) ==
            A2DPOptionCodecs.toFlags(A2DPOptionCodecs.prioritySoundQuality)) {
            return
        }

        Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.message_setting_connection_mode, Snackbar.LENGTH_LONG).also {
            it.view.setBackgroundColor(ContextCompat.getColor(it.context, R.color.colorAccent))
        }.show()

        // The block-disconnection service is started before the new codec options are sent.
        DisconnectBlockIntentService.startActionSetBlockDisconnection(activity!!.applicationContext)
        DeviceModel.setA2DPOptionCodecs(A2DPOptionCodecs.prioritySoundQuality)
    }

    /**
     * Mirrors onClickConnectionModeSound, but uses the connectivity preset.
     */
    private fun onClickConnectionModeConnection() {
        DeviceModel.setConnectionMode = true

        if (A2DPOptionCodecs.toFlags(DeviceModel.configuration.optionCodec.value!!) ==
            A2DPOptionCodecs.toFlags(A2DPOptionCodecs.priorityConnectivity)) {
            return
        }

        Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.message_setting_connection_mode, Snackbar.LENGTH_LONG).also {
            it.view.setBackgroundColor(ContextCompat.getColor(it.context, R.color.colorAccent))
        }.show()

        DisconnectBlockIntentService.startActionSetBlockDisconnection(activity!!.applicationContext)
        DeviceModel.setA2DPOptionCodecs(A2DPOptionCodecs.priorityConnectivity)
    }

    /**
     * The CheckBox has already toggled itself when the click listener runs, so isChecked holds the
     * new state. Checked selects optimized audio and unchecked selects best effort. Nothing is
     * sent when no device can be resolved.
     */
    private fun onClickLDACModeSound() {
        DeviceIdentity.identity?.getBluetoothDevice(activity!!.applicationContext)?.also {
            if(requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound).isChecked) {
                BluetoothA2dpConfig.setLDACPlaybackQuality(CodecInfo.LDACPlaybackQuality.LDAC_OPTIMIZED_AUDIO, it)
            }
            else{
                BluetoothA2dpConfig.setLDACPlaybackQuality(CodecInfo.LDACPlaybackQuality.LDAC_BEST_EFFORT, it)
            }
        }
    }

    private fun updateConnectionMode(optionCodecs: List<A2DPOptionCodecs>) {
        Log.d(TAG, "updateCodecChecks")
        // The option codec list is reduced to a mode, which checks one radio button. NONE clears
        // the whole group, and any other mode leaves the radios as they are.
        when (ConnectionMode.getCodecMode(optionCodecs)) {
            ConnectionMode.SOUND_QUALITY -> {
                Log.d(TAG, "NORMAL SOUND_QUALITY")
                requireView().findViewById<RadioButton>(R.id.radioButtonCodecSound)?.also {
                    it.isChecked = true
                }
            }
            ConnectionMode.CONNECTIVITY -> {
                Log.d(TAG, "NORMAL CONNECTIVITY")
                requireView().findViewById<RadioButton>(R.id.radioButtonCodecConnection)?.also {
                    it.isChecked = true
                }
            }
            ConnectionMode.NONE -> {
                Log.d(TAG, "NONE")
                requireView().findViewById<RadioGroup>(R.id.radioGroupCodecMode)?.clearCheck()
            }
            else -> {}
        }
    }

    /**
     * Runs on each stream codec update. On API 29 (Q) and newer, the LDAC row stays at full
     * opacity while its checkbox is disabled and forced to checked, and a note is shown. On older
     * versions the note is cleared first.
     */
    private fun updateLDACEnabled(codec: CodecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "LDAC NONE because it's Android 10")
            requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                it.alpha = 1.0f
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isEnabled = false
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isChecked = true
            }
            requireView().findViewById<TextView>(R.id.textViewLDACAndroid10)?.also {
                it.text = getString(R.string.message_setting_ldac_android10_notes)
            }
            return
        } else {
            requireView().findViewById<TextView>(R.id.textViewLDACAndroid10)?.also {
                it.text = ""
            }
        }

        // The enabled state depends on the streaming codec passed in, but the checked state comes
        // from SourceDeviceInfo.codecInfo, which must already hold a value or value!! throws. NONE
        // unchecks the box.
        if (codec.type == CodecInfo.CodecType.CODEC_TYPE_LDAC) {
            Log.d(TAG, "LDAC enabled")
            requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                it.alpha = 1.0f
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isEnabled = true
            }
            when (ConnectionMode.getLDACMode(SourceDeviceInfo.codecInfo.value!!)) {
                ConnectionMode.SOUND_QUALITY -> {
                    Log.d(TAG, "LDAC enabled and SOUND_QUALITY")
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isChecked = true
                    }
                }
                ConnectionMode.CONNECTIVITY -> {
                    Log.d(TAG, "LDAC enabled and CONNECTIVITY")
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isChecked = false
                    }
                }
                ConnectionMode.NONE -> {
                    Log.d(TAG, "LDAC enabled but NONE then set SOUND_CONNECTIVITY")
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isChecked = false
                    }
                }
                else -> {}
            }
        }
        else{
            // A non-LDAC stream dims the row to 0.3 alpha and disables the checkbox. Its checked
            // state is left unchanged.
            Log.d(TAG, "LDAC DISABLED")
            requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                it.alpha = 0.3f
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isEnabled = false
            }
        }
    }

    /**
     * Runs on each source codec update and uses the same API 29 (Q) branch as updateLDACEnabled.
     * Below Q, the checkbox is enabled before the mode is known, and only the NONE case may
     * disable it again.
     */
    private fun updateLDACConnectionMode(codecInfo : CodecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "LDAC NONE because it's Android 10")
            requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                it.alpha = 1.0f
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isEnabled = false
            }
            requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                it.isChecked = true
            }
            requireView().findViewById<TextView>(R.id.textViewLDACAndroid10)?.also {
                it.text = getString(R.string.message_setting_ldac_android10_notes)
            }
            return
        } else {
            requireView().findViewById<TextView>(R.id.textViewLDACAndroid10)?.also {
                it.text = ""
            }
        }
        requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
            it.isEnabled = true
        }
        // SOUND_QUALITY checks the box and CONNECTIVITY unchecks it. Other values change nothing
        // beyond the enabling above.
        when(ConnectionMode.getLDACMode(codecInfo)){
            ConnectionMode.SOUND_QUALITY -> {
                Log.d(TAG, "LDAC SOUND_QUALITY")
                requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                    it.isChecked = true
                }
            }
            ConnectionMode.CONNECTIVITY -> {
                Log.d(TAG, "LDAC CONNECTIVITY")
                requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                    it.isChecked = false
                }
            }
            ConnectionMode.NONE -> {
                Log.d(TAG, "LDAC NONE")
                // The row is dimmed and disabled only when neither the source codec nor the
                // streaming codec is LDAC. If either one is LDAC, the row stays usable and
                // unchecked. streamCodecInfo.value!! throws if no stream codec has been received.
                if ( codecInfo.type != CodecInfo.CodecType.CODEC_TYPE_LDAC &&
                    DeviceModel.dynamicInfo.streamCodecInfo.value!!.type != CodecInfo.CodecType.CODEC_TYPE_LDAC ) {
                    Log.d(TAG, "LDAC DISABLED")
                    requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                        it.alpha = 0.3f
                    }
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isEnabled = false
                    }
                }
                else {
                    Log.d(TAG, "LDAC NONE but enabled")
                    requireView().findViewById<LinearLayout>(R.id.viewGroupLDACMode)?.also {
                        it.alpha = 1.0f
                    }
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isEnabled = true
                    }
                    requireView().findViewById<CheckBox>(R.id.checkBoxLDACSound)?.also {
                        it.isChecked = false
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * getInstance returns a new fragment with no arguments. TAG labels every log line from this
     * screen.
     */
    companion object {
        private val TAG = "ConnectionMode"

        @JvmStatic
        fun getInstance(): ConnectionModeFragment {
            return ConnectionModeFragment()
        }
    }
}
