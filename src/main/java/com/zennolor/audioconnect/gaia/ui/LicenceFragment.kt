/*
 * Shows the licence page in a WebView, loading the URL from a string resource on every resume, and
 * styles the action bar with a custom title view. The toolbar setup only applies inside
 * SettingsActivity; in any other host the safe cast gives null and the bar is left as the host set
 * it.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.zennolor.audioconnect.R

class LicenceFragment : Fragment() {

    companion object {
        private const val TAG = "LicenceFragment"

        @JvmStatic
        fun getInstance(): LicenceFragment {
            return LicenceFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gaia_licence, container, false)
    }

    override fun onResume() {
        super.onResume()
        setToolbar()
        requireView().apply {
            findViewById<WebView>(R.id.webViewLicence).apply {
                settings.apply {
                    // Wide viewport plus overview mode zoom the page out to fit its width to the
                    // screen.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    builtInZoomControls = true
                    // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
                    setDisplayZoomControls(false)
                }
                loadUrl(getString(R.string.url_license_info))
            }
        }
    }

    private fun setToolbar() {
        val actionBar = (activity as? SettingsActivity)?.supportActionBar
        actionBar?.apply {
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            setCustomView(R.xml.custom_actionbar)
            // The custom view lives in the activity's action bar, so the title is looked up
            // through the activity, not the fragment view.
            val title = activity?.findViewById<TextView>(R.id.tvTitle)
            title?.setText(R.string.title_license_info)
            title?.setTextSize(18F)
            // Converts 4dp to pixels for the screen density, e.g. 4dp at density 2.0 gives 8px.
            this.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, this@LicenceFragment.resources.displayMetrics);
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }
}
