/*
 * Shows the license agreement screen, where a checkbox restored from DataStore gates the start
 * button. Starting saves the agreement and routes either to Bluetooth enabling or to connection
 * selection. onResume re-syncs the button with the checkbox each time the screen comes back.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DataStore
import com.zennolor.audioconnect.gaia.util.BluetoothHelper
import com.zennolor.audioconnect.gaia.util.TransitionHelper

class AgreementActivity : AppCompatActivity() {
    companion object {
        const val TAG = "Agreement"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, AgreementActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_agreement)


        //使用許諾書同意状態取得
        val checkboxLicenseAgreement: CheckBox = findViewById(R.id.checkboxLicenseAgreement)
        // The checkbox starts from the saved flag, so a user who agreed earlier sees it already
        // ticked.
        checkboxLicenseAgreement.isChecked = DataStore.getInstance().licenseAgreed

        //使用許諾書同意チェックボックス接続処理
        checkboxLicenseAgreement.setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.buttonStart).isEnabled = isChecked
        }

        //使用許諾書押下処理
        val textViewLicence: View = findViewById(R.id.textViewLicence)
        textViewLicence.setOnClickListener { _ ->
            TransitionHelper.showLicenceActivity(this)
        }

    }

    //開始処理
    override fun onResume() {
        super.onResume()

        //開始処理
        val buttonStart: Button = findViewById(R.id.buttonStart)
        // The enabled state is computed here because the listener set in onCreate is attached
        // after isChecked is restored and only reacts to later changes.
        buttonStart.isEnabled = findViewById<CheckBox>(R.id.checkboxLicenseAgreement).isChecked
        buttonStart.setOnClickListener { _ ->
            onClickStartButton()
        }
    }

    //開始処理
    private fun onClickStartButton() {
        //使用許諾書同意保存
        DataStore.getInstance().licenseAgreed = true
        // The flag is saved before navigating, and the button is only enabled while the box is
        // ticked; if Bluetooth is off the user is sent to enable it first, otherwise straight to
        // connection selection.
        if (!BluetoothHelper.isEnabled()) {
            TransitionHelper.gotoEnableBluetoothActivity(this)
        } else {
            TransitionHelper.gotoSelectConnection(this)
        }
    }
}
