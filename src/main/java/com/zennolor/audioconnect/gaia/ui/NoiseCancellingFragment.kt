/*
 * Shows the headset's noise-cancelling mode as a radio group and keeps it in step with DeviceModel
 * in both directions. On each resume the fragment sets up the action bar, subscribes to the
 * configuration's noise-cancelling Variable and applies its current value to the buttons, then
 * installs a listener that turns the checked button back into a NoiseCancelling mode for
 * DeviceModel. The Rx subscription lives in the shared CompositeDisposable and is cleared on
 * pause, so only the fragment's resumed period receives updates.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.NoiseCancelling
import com.zennolor.audioconnect.gaia.data.Variable

import io.reactivex.disposables.CompositeDisposable

class NoiseCancellingFragment : Fragment() {

    /**
     * Holds the subscription made in refresh. It is cleared rather than disposed in onPause, so
     * the same container can take a new subscription on the next resume.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view= inflater.inflate(
            R.layout.fragment_noise_cancelling, container, false
        )
        return view
    }

    /**
     * The order matters. Refresh subscribes and syncs the buttons to the stored mode, and only
     * then does observe attach the listener that writes choices back.
     */
    override fun onResume() {
        super.onResume()
        setToolbar()
        refresh()
        observe()
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
    }

    private fun setToolbar(){
        (activity as? AppCompatActivity)?.supportActionBar?.let {
            it.show();
            // This replaces all display flags with DISPLAY_SHOW_CUSTOM alone, so the standard
            // title is hidden and the custom view carries the title. The home-as-up flag is added
            // back by the calls below.
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            it.setCustomView(R.xml.custom_actionbar);
            // The title view belongs to the action bar's custom view, not the fragment layout, so
            // it is looked up through the activity.
            activity?.findViewById<TextView>(R.id.tvTitle)?.let{ it.setText(R.string.title_noise_cancelling)}
            activity?.findViewById<TextView>(R.id.tvTitle)?.let{ it.textSize = 18f}
            // Converts 4dp to pixels for the current screen. On a display with density 2.0 this
            // gives 8px.
            it.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    private fun observe() {
        // The mode is derived from which button is checked, not from checkedId. When nothing is
        // checked, for example after clearCheck in updateChecks, UNSET is sent to DeviceModel.
        requireView().findViewById<RadioGroup>(R.id.radioGroupNoiseCancelling).setOnCheckedChangeListener(
            { group: RadioGroup?, checkedId: Int ->
                val mode: NoiseCancelling
                mode = if (requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingHigh).isChecked) {
                    NoiseCancelling.MODE_A
                } else if (requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingMedium).isChecked) {
                    NoiseCancelling.MODE_B
                } else if (requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingLow).isChecked) {
                    NoiseCancelling.MODE_C
                } else if (requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingOff).isChecked) {
                    NoiseCancelling.OFF
                } else {
                    NoiseCancelling.UNSET
                }
                DeviceModel.setNoiseCancellingMode(mode)
            })
    }

    private fun refresh() {
        val noiseCancellingModeVariable: Variable<NoiseCancelling> =
            DeviceModel.configuration.noiseCancellingMode
        // Every value the Variable emits re-checks the matching button until onPause clears
        // disposables.
        noiseCancellingModeVariable.observe(disposables) { value: NoiseCancelling ->
            updateChecks(
                value
            )
        }
        // Applies the value held now, so the buttons are correct without waiting for an emission.
        updateChecks(noiseCancellingModeVariable.value)
    }

    /**
     * Maps MODE_A, MODE_B and MODE_C to the High, Medium and Low buttons and OFF to the Off
     * button. Any other value, such as UNSET, clears the whole group.
     */
    private fun updateChecks(value: NoiseCancelling) {
        when (value) {
            NoiseCancelling.MODE_A -> requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingHigh)?. setChecked(true)
            NoiseCancelling.MODE_B -> requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingMedium)?.setChecked(true)
            NoiseCancelling.MODE_C -> requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingLow)?.setChecked(true)
            NoiseCancelling.OFF -> requireView().findViewById<RadioButton>(R.id.radioButtonNoiseCancellingOff)?.setChecked(true)
            else -> requireView().findViewById<RadioGroup>(R.id.radioGroupNoiseCancelling)?.clearCheck()
        }
    }

    companion object {

        private const val TAG = "NoiseCancellingFragment"

        @JvmStatic
        fun getInstance(): NoiseCancellingFragment {
            return NoiseCancellingFragment();
        }
    }
}
