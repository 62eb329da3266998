/*
 * Lets the user pick the device's automatic power-off setting from a radio group and keeps the
 * checks in line with DeviceModel.configuration.autoPowerOffMode. Each resume sets up the custom
 * action bar, subscribes to the mode value and applies its current value, then attaches click
 * listeners that send a mode and time pair through DeviceModel.setAutoPowerOffMode. The
 * subscription lives in disposables and is cleared on pause, so it exists only while the fragment
 * is resumed.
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
import com.zennolor.audioconnect.gaia.data.AutoPowerOffMode
import com.zennolor.audioconnect.gaia.data.AutoPowerOffTime
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TypedValueHelper
import io.reactivex.disposables.CompositeDisposable

class AutoPowerOffFragment : Fragment() {
    companion object {
        private const val TAG: String = "AutoPowerOffFragment"

        fun getTAG(): String {
            return TAG
        }

        @JvmStatic
        fun getInstance(): AutoPowerOffFragment {
            return AutoPowerOffFragment()
        }
    }

    /**
     * Holds the subscription made in refresh; clearing it in onPause lets each onResume start with
     * exactly one subscription instead of piling them up.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.fragment_gaia_auto_power_off, container, false)

        return root
    }

    override fun onResume() {
        super.onResume()

        setToolbar()

        refresh()
        observe()
    }

    override fun onPause() {
        super.onPause()

        // clear disposes the held subscriptions but keeps the container usable, which the next
        // onResume relies on when it adds a new one.
        disposables.clear()
    }

    private fun setToolbar() {
        val activity: AppCompatActivity? = if (activity is AppCompatActivity) (activity as AppCompatActivity?) else null
        activity?.supportActionBar?.let{
            it.elevation = TypedValueHelper.floatValue(context!!, 4.0f)
            it.show()
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(R.xml.custom_actionbar)
            val textViewTitle : TextView? = requireActivity().findViewById(R.id.tvTitle)
            textViewTitle?.setText(R.string.title_auto_power_off)
            textViewTitle?.textSize = 18f
            it.elevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    //オブザーバー設定
    private fun observe() {
        //自動電源OFF(モード1)チェック監視
        view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffMode1)?.setOnClickListener {
            // Mode 1 is sent with MINUTE_5 as its time; updateChecks ignores the time for MODE_1,
            // so any time value would show the same check.
            DeviceModel.setAutoPowerOffMode(AutoPowerOffMode.MODE_1, AutoPowerOffTime.MINUTE_5)
        }

        //自動電源OFF時間(5分)チェック監視
        view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime5min)?.setOnClickListener {
            // The four time buttons all send MODE_2 and differ only in the time, matching the
            // MODE_2 branch of updateChecks.
            DeviceModel.setAutoPowerOffMode(AutoPowerOffMode.MODE_2, AutoPowerOffTime.MINUTE_5)
        }

        //自動電源OFF時間(10分)チェック監視
        view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime10min)?.setOnClickListener {
            DeviceModel.setAutoPowerOffMode(AutoPowerOffMode.MODE_2, AutoPowerOffTime.MINUTE_10)
        }

        //自動電源OFF時間(30分)チェック監視
        view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime30min)?.setOnClickListener {
            DeviceModel.setAutoPowerOffMode(AutoPowerOffMode.MODE_2, AutoPowerOffTime.MINUTE_30)
        }

        //自動電源OFF時間(60分)チェック監視
        view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime60min)?.setOnClickListener {
            DeviceModel.setAutoPowerOffMode(AutoPowerOffMode.MODE_2, AutoPowerOffTime.MINUTE_60)
        }
    }

    //更新
    private fun refresh() {
        //自動電源OFFモード
        val autoPowerOffModeVariable = DeviceModel.configuration.autoPowerOffMode
        // observe registers into disposables, tying this subscription to the resumed period so
        // onPause ends it.
        autoPowerOffModeVariable.observe(disposables) { pair ->
            updateChecks(pair)
        }
        // The current value is also applied directly, so the checks reflect it right away rather
        // than only after the next change.
        updateChecks(autoPowerOffModeVariable.value)
    }

    //チェック状態更新
    private fun updateChecks(mode: Pair<AutoPowerOffMode, AutoPowerOffTime>) {
        // For example (MODE_2, MINUTE_30) checks the 30-minute button, while a MODE_2 pair with
        // any other time, or a mode other than MODE_1 or MODE_2, clears the whole group so no
        // option shows as selected.
        when (mode.first) {
            //自動電源OFF(モード1)
            AutoPowerOffMode.MODE_1 -> view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffMode1)?.let {
                it.isChecked = true
            }

            //自動電源OFF(モード2)
            AutoPowerOffMode.MODE_2 -> when (mode.second) {
                //自動電源OFF時間(5分)
                AutoPowerOffTime.MINUTE_5 -> view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime5min)?.let {
                    it.isChecked = true
                }

                //自動電源OFF時間(10分)
                AutoPowerOffTime.MINUTE_10 -> view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime10min)?.let {
                    it.isChecked = true
                }

                //自動電源OFF時間(30分)
                AutoPowerOffTime.MINUTE_30 -> view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime30min)?.let {
                    it.isChecked = true
                }

                //自動電源OFF時間(60分)
                AutoPowerOffTime.MINUTE_60 -> view!!.findViewById<RadioButton>(R.id.radioButtonAutoPowerOffTime60min)?.let {
                    it.isChecked = true
                }

                //その他
                else -> view!!.findViewById<RadioGroup>(R.id.radioGroupAutoPowerOffMode)?.let {
                    it.clearCheck()
                }
            }

            //なし
            else -> view!!.findViewById<RadioGroup>(R.id.radioGroupAutoPowerOffMode)?.let {
                it.clearCheck()
            }
        }
    }
}
