/*
 * Shows the setup intro screen and, each time it resumes, reconfigures the host activity's support
 * action bar: zero elevation, a custom title view with its title text replaced, and no up or home
 * navigation. getInstance just builds a plain instance with no arguments.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.util.TypedValueHelper

class SetupIntroFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup_intro, container, false)
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.let { actionbar ->
            actionbar.elevation = TypedValueHelper.floatValue(context!!, 0f)
            actionbar.show()
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            // Setting the custom view first puts tvTitle into the activity's views, so the two
            // lookups below can find it; if a lookup returns null, the title is left as it is.
            actionbar.setCustomView(R.xml.custom_actionbar)
            activity?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.empty)
            activity?.findViewById<TextView>(R.id.tvTitle)?.setTextSize(18f)
            // Up and home are both turned off, so the intro screen offers no back arrow in the
            // bar.
            actionbar.setDisplayHomeAsUpEnabled(false)
            actionbar.setHomeButtonEnabled(false)
        }
    }

    companion object {
        fun getInstance(): SetupIntroFragment {
            return SetupIntroFragment()
        }
    }
}
