/*
 * Hosts the settings preference fragment and leaves the screen when the device disconnects or the
 * connection no longer fits the address captured at creation. onCreate registers GPS and Bluetooth
 * power-off listeners, records the current device address and puts SettingsPreferenceFragment in
 * its container. Each power-off listener restarts the flow at CheckPermissionActivity in a new
 * task through the application's lifecycle handler. onResume starts the connection watchers, and
 * the one given disposables is cleared in onPause.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.zennolor.audioconnect.MyApplication
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver
import com.zennolor.audioconnect.receiver.LocationStateReceiver
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity

import io.reactivex.disposables.CompositeDisposable

/**
 * 設定画面
 */
class SettingsActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SettingsActivity"
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    private var gpsPowerListener: LocationStateReceiver.GPSPowerListener? = null
    private var btPowerListener: BluetoothStateReceiver.BluetoothPowerListener? = null
    private val disposables = CompositeDisposable()
    /**
     * The cast throws a ClassCastException if the application context is not a MyApplication.
     */
    val myApp = MyApplication.getAppContext() as MyApplication
    /**
     * Starts as "" but onCreate replaces it with the model's current address, which may be null.
     */
    private var connectingAddress: String? = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gaia_settings)

        setGPSOffListener()
        setBluetoothPowerListener()
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false)
            ab.setTitle(R.string.title_setting)
        }
        // Captured once here. onResume passes this snapshot, not the live value, so later changes
        // to the model's address are compared against it.
        connectingAddress = DeviceModel.staticInfo.deviceAddress.value

        // This runs even when savedInstanceState is non-null, so after recreation the restored
        // fragment is replaced by a new instance. No back-stack entry is added.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_settings_container, SettingsPreferenceFragment())
            .commit()
    }


    override fun onResume() {
        super.onResume()

        TransitionHelper.exitWhenDisconnected(this, disposables, true)
        TransitionHelper.exitWhenConnectionInvalid(
            this,
            connectingAddress,
            true
        )
    }


    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    override fun onStart() {
        super.onStart()

        myApp.myLifecycleHandler.moveToCalledActivityOnBackground()
    }




    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                supportFragmentManager.popBackStack()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    //GPS 状態監視、リスナー
    private fun setGPSOffListener() {
        // GPSPowerOn is deliberately empty; only power-off reacts.
        gpsPowerListener = object : LocationStateReceiver.GPSPowerListener {
            override fun GPSPowerOn() {}

            override fun GPSPowerOff() {

                val intent = Intent(
                    this@SettingsActivity,
                    CheckPermissionActivity::class.java
                )
                // NEW_TASK together with CLEAR_TASK removes every activity in the existing task,
                // so the permission check screen starts as the only one. This screen is not kept
                // beneath it.
                intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(
                    intent,
                    this@SettingsActivity
                )

            }
        }
        // Registered through the receiver class itself rather than through an instance. The field
        // keeps a reference to the same object.
        LocationStateReceiver.setGPSPowerListener(gpsPowerListener)
    }


    //BT 状態監視、リスナー
    private fun setBluetoothPowerListener() {
        // Same pattern as the GPS listener: only power-off acts, and it restarts the flow at
        // CheckPermissionActivity in a cleared task.
        btPowerListener = object : BluetoothStateReceiver.BluetoothPowerListener {
            override fun btPowerOn() {}

            override fun btPowerOff() {

                val intent = Intent(
                    this@SettingsActivity,
                    CheckPermissionActivity::class.java
                )
                intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(
                    intent,
                    this@SettingsActivity
                )

            }
        }
        BluetoothStateReceiver.setBtPowerListener(btPowerListener)

    }


}
