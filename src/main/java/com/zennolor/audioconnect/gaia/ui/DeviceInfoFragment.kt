/*
 * Shows a connected device's model id, model color, firmware version and firmware upgrade status,
 * and lets the user change the color and start an upgrade. onCreateView sets up a custom action
 * bar title and inflates the layout. onResume calls refresh, which subscribes to DeviceModel
 * values and upgrade events; every subscription goes into one CompositeDisposable that onPause
 * clears, so they exist only while the fragment is resumed. The state, progress and upgradability
 * callbacks all write the same status TextView, so the callback that fires last decides the text.
 * A color chosen in the dialog goes both to DeviceModel and to DeviceManager.
 */
package com.zennolor.audioconnect.gaia.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.data.Constants
import com.zennolor.audioconnect.gaia.data.ModelColor
import com.zennolor.audioconnect.gaia.data.ModelId
import com.zennolor.audioconnect.gaia.data.UpgradeState
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.service.UpgradeStartIntentService
import com.zennolor.audioconnect.manager.DeviceManager
import com.zennolor.audioconnect.util.MyLogger
import io.reactivex.disposables.CompositeDisposable
import java.text.DecimalFormat
import jp.melvalia.lib.baristacore.BaristaAPI

class DeviceInfoFragment : Fragment() {

    companion object {
        private const val TAG = "OTAU"

        fun getInstance(): DeviceInfoFragment {
            return DeviceInfoFragment()
        }
    }

    /**
     * Holds every subscription made in refresh. clear() in onPause disposes them but keeps the
     * container usable, so the next onResume can add fresh ones without stacking duplicates.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The as? cast yields null for a host that is not an AppCompatActivity, which skips the
        // action bar setup while the layout is still inflated.
        val activity = activity as? AppCompatActivity
        activity?.supportActionBar?.let { actionBar ->
            actionBar.show()

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            actionBar.setCustomView(R.xml.custom_actionbar)
            // The title TextView is looked up on the activity because the custom view belongs to
            // the action bar; this fragment's own view does not exist until this method returns.
            this.activity?.findViewById<TextView>(R.id.tvTitle)?.apply {
                setText(R.string.title_device_info)
            }?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
            // ActionBarの影を表示.
            actionBar.setElevation(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    getResources().getDisplayMetrics()
                )
            )
            // Together with setHomeButtonEnabled this shows the up arrow, although the display
            // options set above contain only DISPLAY_SHOW_CUSTOM.
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        return inflater.inflate(R.layout.fragment_gaia_device_info, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume because onPause dropped the previous subscriptions.
        refresh()
    }

    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    private fun refresh() {

        /*
         * Refresh model Id.
         */
        DeviceModel.staticInfo.modelId.firstCheckObserve(disposables) { value ->
            activity?.let { it ->
                view?.findViewById<TextView>(R.id.textViewModelId)?.text = value.toString(it.applicationContext)
            } ?: return@firstCheckObserve
        }

        /*
         * Refresh model color.
         */
        view?.findViewById<TextView>(R.id.textViewModelColor)?.let { view ->

            val modelColor = DeviceModel.configuration.modelColor

            // The callback looks the TextView up again through this.view and writes only while an
            // activity is attached, because the color string needs a Context.
            modelColor.observe(disposables) { value ->
                activity?.let { activity ->
                    this.view?.findViewById<TextView>(R.id.textViewModelColor)?.text = value.toString(
                        activity.applicationContext)
                }
            }
            // Writes the current value directly as well, so the field is filled without waiting
            // for a callback.
            view.text = modelColor.value.toString(requireContext())
        }

        view?.findViewById<Button>(R.id.buttonModelColor)?.setOnClickListener {
            showModelColorDialog()
        }

        // Read once per refresh, so the color row is hidden or shown by the model id current at
        // resume time. It is not toggled again until the next resume.
        when (DeviceModel.staticInfo.modelId.value) {
            ModelId.RP_HD610N_J -> {
                view?.findViewById<View>(R.id.divider2)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.viewGroupModelColor)?.visibility = View.GONE
            }
            else -> {
                view?.findViewById<View>(R.id.divider2)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.viewGroupModelColor)?.visibility = View.VISIBLE
            }
        }

        /*
         * Refresh firmware version
         */
        DeviceModel.staticInfo.applicationVersion.firstCheckObserve(disposables) { value ->
            view?.findViewById<TextView>(R.id.textViewFirmwareVersion)?.text = value.toString()
        }

        /*
         * Refresh upgrade
         */
        val upgradeState = DeviceModel.upgradeState
        upgradeState.observeFinish(disposables) {
            updateUpgradeComplete()
        }
        upgradeState.observeRequestConfirmation(disposables) {
            askForConfirmation(it)
        }
        upgradeState.observeError(disposables) { error ->
            manageError(error.first, error.second)
        }
        upgradeState.observeUpgradable(disposables) { value ->
            view?.findViewById<TextView>(R.id.textViewFirmwareVersionStatus)?.text = updateUpgradable(value)
        }
        upgradeState.state.firstCheckObserve(disposables) { value ->
            updateUpgradeState(value)
        }
        upgradeState.progress.firstCheckObserve(disposables) { value ->
            updateTransferProgress(value.first, value.second)
        }

        // Reassigning the listener on each refresh replaces the previous one rather than adding
        // another.
        view?.findViewById<Button>(R.id.buttonUpgrade)?.setOnClickListener { startUpgrade() }
    }

    /**
     * Forwards to abortUpgrade, which calls abortUpgrade on a new BaristaAPI.Upgrade.
     */
    private fun onAbortUpgradeClick(view: View) {
        abortUpgrade()
    }

    private fun showModelColorDialog() {
        // The array order fixes both the order of the dialog list and the indices used by which
        // and selected.
        val colors = arrayOf(ModelColor.UNSET, ModelColor.K_BLACK, ModelColor.T_BROWN)
        val index = colors.indexOf(DeviceModel.configuration.modelColor.value)
        // A color that is not in the list gives index -1. The dialog then shows nothing checked,
        // but selected falls back to UNSET's index 0, so OK without a choice applies UNSET.
        var selected = index.let {
            if (it >= 0) return@let it
            colors.indexOf(ModelColor.UNSET)
        }

        AlertDialog.Builder(activity as Context)
            .setTitle(R.string.label_model_color)
            .setSingleChoiceItems(
                colors.map {
                    // activity!! throws if the fragment is detached when the dialog is built.
                    it.toString(this.activity!!.applicationContext)
                }.toTypedArray(),
                index,
            ) { _, which ->
                selected = which
            }
            .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                DeviceModel.setModelColor(colors[selected])
                // K_BLACK and T_BROWN map to BLACK and BROWN. Every other value, UNSET included,
                // maps to UNSET, stored under the device's address.
                when (colors[selected]) {
                    ModelColor.K_BLACK -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BLACK)
                    ModelColor.T_BROWN -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BROWN)
                    else -> DeviceManager.getInstance().setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.UNSET)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    private fun updateUpgradeState(upgradeState: UpgradeState) {
        Log.d(TAG, "updateUpgradeState ${upgradeState.name}")
        // TRANSFER_COMPLETE defers to the upgradable flag, which also shows or hides the upgrade
        // button. COMMIT and IN_PROGRESS report "not latest"; every other state, NONE included,
        // reports "is latest".
        view?.findViewById<TextView>(R.id.textViewFirmwareVersionStatus)?.text = when (upgradeState) {
            UpgradeState.TRANSFER_COMPLETE -> updateUpgradable(DeviceModel.upgradable)
            UpgradeState.COMMIT, UpgradeState.IN_PROGRESS -> getString(R.string.pref_message_device_info_firmware_version_not_latest)
            else -> getString(R.string.pref_message_device_info_firmware_version_is_latest)
        }
    }

    private fun abortUpgrade() {
        BaristaAPI.Upgrade().abortUpgrade()
    }

    private fun startUpgrade() {
        // requireContext throws when the fragment is not attached.
        UpgradeStartIntentService.startActionStartUpgrade(requireContext())
    }

    private fun askForConfirmation(type: Int) {
        Log.d(TAG, "askForConfirmation $type")
    }

    /**
     * Besides returning the status text, this shows the upgrade button when upgradable and hides
     * it otherwise.
     */
    private fun updateUpgradable(upgradable: Boolean): String {
        return if (upgradable) {
            view?.findViewById<Button>(R.id.buttonUpgrade)?.visibility = View.VISIBLE
            getString(R.string.pref_message_device_info_firmware_version_not_latest_2)
        } else {
            view?.findViewById<Button>(R.id.buttonUpgrade)?.visibility = View.GONE
            getString(R.string.pref_message_device_info_firmware_version_not_latest_please_charge)
        }
    }

    private fun updateTransferProgress(percent: Double, timeRemaining: Long) {
        // Text changes only during DATA_TRANSFER with a positive percent; timeRemaining is not
        // read here. For example, 42.5 is written as "42.50 %" after the two fixed lines, using
        // the default locale's number format.
        if (DeviceModel.upgradeState.state.value == UpgradeState.DATA_TRANSFER && percent > 0) {
            // 転送処理中の場合
            view?.findViewById<TextView>(R.id.textViewFirmwareVersionStatus)?.apply {
                text = getText(R.string.pref_message_device_info_firmware_version_not_latest)
                append("\n")
                append(getText(R.string.pref_message_device_info_firmware_transfer_in_progress));
                val decimalFormat: DecimalFormat = DecimalFormat()
                decimalFormat.setMaximumFractionDigits(2)
                decimalFormat.setMinimumFractionDigits(2)
                val percentStr: String = decimalFormat.format(percent) + " %"
                append(" $percentStr")
            }
        }
    }

    private fun manageError(message: Int, error: Int) {

    }

    private fun updateUpgradeComplete() {
        MyLogger.getInstance().debugLog(20, "updateUpgradeComplete(finish)")

        // NONE falls to the else branch of updateUpgradeState, so the status shows the "is latest"
        // message.
        updateUpgradeState(UpgradeState.NONE)
    }

    private fun showError(title: String) {
        // The dialog is not cancelable, so only the OK button closes it.
        AlertDialog.Builder(activity as Context)
            .setTitle(title)
            .setPositiveButton(R.string.button_ok) { _, _ ->
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Coarsens a duration more the longer it is. Under a minute it rounds down to 5 s: 47000 ms
     * gives "45s". Under ten minutes it rounds the seconds down to 10: 158 s gives "2min30s", and
     * 125 s gives "2min".
     */
    private fun getStringForTime(msec: Long): String {
        var sec = msec / 1000
        if (sec < 60) {
            return "${sec - sec % 5}s"
        }
        val minute = sec / 60
        sec -= minute * 60

        if (minute < 10) {
            return sec.let {
                val rounded = it - it % 10
                if (rounded == 0L) { "${minute}min" } else { "${minute}min${rounded}s" }
            }
        }
        // 30 seconds or more rounds up a minute, so 29 min 45 s gives "30min". 59 min 30 s becomes
        // 60 and falls through to the hour branches as "1h".
        var roundedMinute = if (sec < 30) minute else minute + 1
        if (roundedMinute < 60) {
            return "${roundedMinute}min"
        }
        val hour = roundedMinute / 60
        roundedMinute -= hour * 60

        // Below 12 h the minutes round down to 5 and a zero remainder is dropped: 3 h 7 min gives
        // "3h5min". From 12 to 23 h they round down to 30 and are always printed: 13 h 10 min
        // gives "13h0min".
        if (hour < 12) {
            return roundedMinute.let {
                val roundedMin = it - it % 5
                if (roundedMin == 0L) { "${hour}h" } else { "${hour}h${roundedMin}min" }
            }
        } else if (hour < 24) {
            val roundedMin = roundedMinute - roundedMinute % 30
            return "${hour}h${roundedMin}min"
        } else {
            // From 24 h up, more than 30 minutes adds an hour: 25 h 40 min gives "26h", while
            // exactly 30 minutes stays at the lower hour.
            val roundedHour = if (roundedMinute > 30) hour + 1 else hour
            return "${roundedHour}h"
        }
    }
}
