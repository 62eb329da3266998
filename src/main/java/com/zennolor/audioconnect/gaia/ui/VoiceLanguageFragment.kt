/*
 * Lets the user pick the device's voice prompt language from four radio buttons. On resume it
 * styles the action bar, then binds the radio group both ways. It subscribes to DeviceModel's
 * audioPromptLanguage so that device-side changes check the matching button, checks the current
 * value at once, and only then installs a listener that sends the user's choice to DeviceModel.
 * Subscriptions go into a CompositeDisposable that onPause clears, so each resume starts with
 * fresh ones. Buttons are matched to languages through a numeric tag on each button.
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
import com.zennolor.audioconnect.gaia.data.AudioPromptLanguage
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TypedValueHelper
import io.reactivex.disposables.CompositeDisposable

class VoiceLanguageFragment : Fragment() {
	private val disposables = CompositeDisposable()

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_gaia_voice_language, container, false)
	}

	override fun onResume() {
		super.onResume()

		(activity as? AppCompatActivity)?.supportActionBar?.let { actionbar ->
			actionbar.elevation = TypedValueHelper.floatValue(context!!, 4f)
			actionbar.show()
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
			actionbar.setCustomView(R.xml.custom_actionbar)
			activity?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.title_voice_language)
			activity?.findViewById<TextView>(R.id.tvTitle)?.setTextSize(18f)
			actionbar.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
			// Unlike the intro screen, this one enables up and home navigation.
			actionbar.setDisplayHomeAsUpEnabled(true)
			actionbar.setHomeButtonEnabled(true)
		}

		// view!! relies on onResume running after onCreateView has returned the inflated layout.
		val radioGroup = view!!.findViewById<RadioGroup>(R.id.radioGroupVoiceLanguage)
		// The listener is removed first, so the checks made below are not sent to the device as if
		// the user had picked them.
		radioGroup.setOnCheckedChangeListener(null)
		DeviceModel.configuration.audioPromptLanguage.run {
			this.observe(disposables) { language ->
				findRadioButtonId(language)?.let { radioGroup.check(it) }
			}
			// If no button's tag matches the current value, the group is cleared instead of
			// keeping an old selection.
			findRadioButtonId(this.value)?.let { radioGroup.check(it) } ?: radioGroup.clearCheck()
		}
		radioGroup.setOnCheckedChangeListener { _, checkedId ->
			val button = radioGroup.findViewById<RadioButton>(checkedId)
			// For example, a tag of "2" becomes 2 and is passed to AudioPromptLanguage.from; a tag
			// that is not numeric throws, and a value for which from gives null sends nothing.
			val value = (button.tag as String).toInt()
			AudioPromptLanguage.from(value)?.let {
				DeviceModel.setAudioPromptLanguage(it)
			}
		}
	}

	override fun onPause() {
		super.onPause()

		// clear disposes the current subscriptions but keeps the container usable for the next
		// onResume.
		disposables.clear()
	}

	private fun findRadioButtonId(language: AudioPromptLanguage): Int? {
		var result: Int? = null
		val array = arrayOf(
			view?.findViewById<RadioButton>(R.id.radioButtonLanguageJp),
			view?.findViewById<RadioButton>(R.id.radioButtonLanguageEn),
			view?.findViewById<RadioButton>(R.id.radioButtonLanguageDe),
			view?.findViewById<RadioButton>(R.id.radioButtonLanguageFr)
		)
		// Each button's tag holds the raw value of its language
		run loop@ {
			// The first button whose tag equals language.rawValue wins, and return@loop leaves the
			// run block to end the scan; if none match, result stays null.
			array.forEach {
				val value = (it?.tag as String).toInt()
				if (value == language.rawValue) {
					result = it?.id
					return@loop
				}
			}
		}
		return result
	}

	companion object {
		fun getInstance(): VoiceLanguageFragment {
			return VoiceLanguageFragment()
		}
	}
}
