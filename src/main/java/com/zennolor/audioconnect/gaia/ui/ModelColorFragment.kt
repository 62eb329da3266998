/*
 * Lets the user pick the model colour with radio buttons and keeps them in step with
 * DeviceModel.configuration.modelColor. On each resume it styles the action bar and subscribes to
 * colour changes. It then checks the button for the current value and sets a change listener. The
 * listener writes each choice to DeviceModel and also to DeviceManager under the device address.
 * Buttons map to ModelColor through their string tag parsed as an integer and compared with
 * rawValue, and onPause clears the subscription.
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
import com.zennolor.audioconnect.data.Constants
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.ModelColor
import com.zennolor.audioconnect.gaia.util.TypedValueHelper
import com.zennolor.audioconnect.manager.DeviceManager
import io.reactivex.disposables.CompositeDisposable

class ModelColorFragment : Fragment() {

    companion object {
        fun getInstance() : ModelColorFragment {
            return ModelColorFragment()
        }
    }

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_model_color, container, false)
    }

    override fun onResume() {
        super.onResume()
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.let {
            // Elevation is given in dp and converted to pixels by TypedValueHelper. It is set
            // again below through TypedValue.
            it.elevation = TypedValueHelper.floatValue(requireContext(), 4F)
            it.show()
            actionBar.apply {
                displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
                setCustomView(R.xml.custom_actionbar)
                val title = activity?.findViewById<TextView>(R.id.tvTitle)
                title?.setText(R.string.title_model_color)
                title?.setTextSize(18F)
                it.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, this@ModelColorFragment.resources.displayMetrics));
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeButtonEnabled(true)
            }
        }

        // requireView is valid here because onResume runs after onCreateView has returned the
        // layout.
        val view = requireView()
        val radioGroupModelColor = view.findViewById<RadioGroup>(R.id.radioGroupModelColor)

        // set initial radio button value
        DeviceModel.configuration.modelColor.let { modelColor ->
            modelColor.observe(disposables) { newColor ->
                findRadioButtonId(newColor)?.let { id ->
                    radioGroupModelColor.check(id)
                }
            }
            // A colour with no matching button leaves the group with nothing checked, rather than
            // keeping a stale selection.
            findRadioButtonId(modelColor.value)?.let {
                radioGroupModelColor.check(it)
            } ?: radioGroupModelColor.clearCheck()
        }

        // assign listener to radio button on click
        radioGroupModelColor.setOnCheckedChangeListener { radioGroup, checkedId ->
            val radioButton = radioGroup.findViewById<RadioButton>(checkedId) ?: return@setOnCheckedChangeListener
            // The tag must be a numeric string; a missing tag fails the cast and a non-numeric one
            // makes toInt throw.
            val modelColor = ModelColor.from((radioButton.tag as String).toInt())

            // Updates the shared model first, so observers, including the subscription above, see
            // the new colour.
            DeviceModel.setModelColor(modelColor)

            // K_BLACK maps to BLACK and T_BROWN to BROWN. Every other ModelColor is stored as
            // UNSET for the device address.
            when(modelColor) {
                ModelColor.K_BLACK -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BLACK)
                ModelColor.T_BROWN -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BROWN)
                else               -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.UNSET)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
    }

    /**
     * Checks the unset, black and brown buttons in that order and returns the id of the first
     * whose tag matches rawValue, e.g. tag "2" for rawValue 2, or null if none match.
     */
    private fun findRadioButtonId(modelColor: ModelColor): Int? {
        listOf(
            requireView().findViewById<RadioButton>(R.id.radioButtonColorUnset),
            requireView().findViewById<RadioButton>(R.id.radioButtonColorBlack),
            requireView().findViewById<RadioButton>(R.id.radioButtonColorBrown)
        ).forEach {
            if ((it.tag as String).toInt() == modelColor.rawValue) {
                return it.id
            }
        }
        return null
    }

}
