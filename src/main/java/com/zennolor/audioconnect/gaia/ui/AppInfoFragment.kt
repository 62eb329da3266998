/*
 * Builds the app information settings page from the pref_gaia_app_info XML, fills in the app name
 * and version summaries, and wires the license, privacy policy and guide entries to their screens.
 * The license and privacy entries replace the content of fragment_settings_container with a fade
 * and add the transaction to the back stack, so Back returns to this page. The guide entry hands
 * off to TransitionHelper. onResume re-applies the custom action bar and its title each time the
 * page is shown.
 */
package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.lorvevel.ui.view.settings.PrivacyPolicyFragment
import com.zennolor.audioconnect.gaia.util.TransitionHelper

class AppInfoFragment : PreferenceFragmentCompat() {
    companion object {
        fun getInstance(): AppInfoFragment {
            return AppInfoFragment()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // refresh must run after the XML is added, because it looks up each preference by key and
        // force-unwraps it; a key missing from the XML would throw.
        addPreferencesFromResource(R.xml.pref_gaia_app_info)

        setHasOptionsMenu(true)

        refresh()
    }

    public override fun onResume() {
        super.onResume()

        // Only an AppCompatActivity host offers a support action bar; any other host leaves the
        // bar untouched.
        val activity: AppCompatActivity? = if (activity is AppCompatActivity) (activity as AppCompatActivity?) else null
        activity?.supportActionBar?.let{
            it.show()
            // Setting only DISPLAY_SHOW_CUSTOM replaces the standard title with the custom view,
            // whose tvTitle is then found through the activity.
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(R.xml.custom_actionbar)
            val textViewTitle : TextView? = requireActivity().findViewById(R.id.tvTitle)
            textViewTitle?.setText(R.string.title_app_info)
            textViewTitle?.textSize = 18f
            // 4 dp is converted to pixels for the current screen density, for example 12 px at
            // density 3.0.
            it.elevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    //再表示
    private fun refresh() {
        //アプリ名
        val preferenceAppName: Preference = findPreference(getString(R.string.pref_key_app_info_app_name))!!
        // Icon space is turned off on each entry so that entries without icons are not indented.
        preferenceAppName.isIconSpaceReserved = false
        preferenceAppName.summary = getString(R.string.app_name)

        //バージョン
        val preferenceVersion: Preference = findPreference(getString(R.string.pref_key_app_info_version))!!
        preferenceVersion.isIconSpaceReserved = false
        preferenceVersion.summary = "2.9.0"

        //ライセンス情報
        val preferenceLicenseInfo: Preference = findPreference(getString(R.string.pref_key_app_info_license_info))!!
        preferenceLicenseInfo.isIconSpaceReserved = false
        // The listener returns the navigation helper's result; true marks the click as handled.
        preferenceLicenseInfo.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            //ライセンス情報画面表示
            gotoLicenceFragment()
        }

        //プライバシーポリシー
        val preferencePrivacyPolicy: Preference = findPreference(getString(R.string.pref_key_app_info_privacy_policy))!!
        preferencePrivacyPolicy.isIconSpaceReserved = false
        preferencePrivacyPolicy.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            //プライバシーポリシー画面表示
            gotoPrivacyPolicyFragment()
        }

        //ガイド
        val preferenceGuide: Preference = findPreference(getString(R.string.pref_key_app_info_guide))!!
        preferenceGuide.isIconSpaceReserved = false
        preferenceGuide.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            //ガイド画面表示
            gotoWebGuideLink()
        }
    }

    //ライセンス情報画面表示
    private fun gotoLicenceFragment(): Boolean {
        // Without a fragment manager the helper returns false, so the click counts as unhandled
        // and nothing is shown.
        val fragmentManager = fragmentManager ?: return false

        // The four animations are enter, exit, and the reverse pair played when Back pops this
        // transaction off the stack.
        fragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            .addToBackStack(null)
            .replace(R.id.fragment_settings_container, LicenceFragment.getInstance())
            .commit()

        return true
    }

    //プライバシーポリシー画面表示
    private fun gotoPrivacyPolicyFragment(): Boolean {
        val fragmentManager = fragmentManager ?: return false

        fragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            .addToBackStack(null)
            .replace(R.id.fragment_settings_container, PrivacyPolicyFragment.getInstance())
            .commit()
        return true
    }

    //ガイド画面表示
    private fun gotoWebGuideLink(): Boolean {
        // Unlike the other two handlers this one needs the fragment attached to an activity, and
        // it always reports the click as handled.
        TransitionHelper.showWebGuideLinkByModelId(activity!!)
        return true
    }
}
