/*
 * Walks a connected device through a fixed series of setup pages chosen by model id, then marks
 * setup done and opens the main screen. onCreate records the init-setting view state and builds
 * the page array. RP_HD610N_J gets four pages, RP_HD610N_F gets five including ModelColorFragment,
 * and any other id throws Error. onCreate then shows the current page and wires the Next button.
 * pageIndex and the fragment back stack move in step: each commitFragment adds one back-stack
 * entry, and Up or back lower the index while popping one entry. Power-off listeners and
 * connection watchers follow the settings screen's pattern.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zennolor.audioconnect.MyApplication
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.data.Constants
import com.zennolor.audioconnect.data.DataStore
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.ModelColor
import com.zennolor.audioconnect.gaia.data.ModelId
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import com.zennolor.audioconnect.manager.DeviceManager
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver
import com.zennolor.audioconnect.receiver.LocationStateReceiver
import com.zennolor.audioconnect.ui.manager.ViewState
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity

import io.reactivex.disposables.CompositeDisposable

/**
 * デバイス初期設定画面
 */
class SetupActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "Setup"
        private const val KEY_PAGE_INDEX = "pageIndex"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, SetupActivity::class.java)
        }

        /**
         * 呼び出し可否について返す
         * modelIdがRP_HD610N_J,RP_HD610N_Fを含んでいればTRUE,それ以外はFALSEを返す
         */
        fun getStartCondition(): Boolean {
            // Matches exactly the two models onCreate accepts; any other id makes onCreate throw.
            // The !! throws if the model id has no value.
            return when (DeviceModel.staticInfo.modelId.value!!) {
                ModelId.RP_HD610N_J, ModelId.RP_HD610N_F -> true
                else -> false
            }
        }
    }

    private lateinit var pageFragments: Array<Fragment>
    /**
     * Position in pageFragments of the page on screen. It is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    private var pageIndex = 0

    private var disposables = CompositeDisposable()


    private var gpsPowerListener: LocationStateReceiver.GPSPowerListener? = null
    private var btPowerListener: BluetoothStateReceiver.BluetoothPowerListener? = null
    val myApp = MyApplication.getAppContext() as MyApplication
    private var connectingAddress: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        DataStore(applicationContext).setViewState(ViewState.ViewStateEnum.STATE_INIT_SETTING)



        // 呼び出し可否チェック
        pageFragments = when (DeviceModel.staticInfo.modelId.value!!) {

            // Page order matters for gotoNextFragment. Its color write fires when moving from
            // index 1 to index 2, which lands on AutoPowerOffFragment for J and on
            // ModelColorFragment for F.
            ModelId.RP_HD610N_J -> arrayOf(
                SetupIntroFragment.getInstance(), DeviceNameFragment.getInstance(),
                AutoPowerOffFragment.getInstance(), VoiceLanguageFragment.getInstance()
            )

            ModelId.RP_HD610N_F -> arrayOf(
                SetupIntroFragment.getInstance(), DeviceNameFragment.getInstance(),
                ModelColorFragment.getInstance(), AutoPowerOffFragment.getInstance(),
                VoiceLanguageFragment.getInstance()
            )

            else -> throw Error("Invalid ModelID: ${DeviceModel.staticInfo.modelId.value}")
        }


        // 初期表示Fragment設定
        if (savedInstanceState == null) {
            // Only a fresh start commits. After recreation the fragment manager restores its own
            // back stack, and committing again would add a duplicate entry.
            commitFragment()
        } else {
            // The index is restored, while pageFragments is rebuilt from the current model id with
            // new fragment instances.
            pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, 0)
        }

        // 次へボタン
        findViewById<Button>(R.id.buttonNext).setOnClickListener {
            gotoNextFragment()
        }

        setGPSOffListener()
        setBluetoothPowerListener()
        connectingAddress = DeviceModel.staticInfo.deviceAddress.value
    }


    override fun onResume() {
        super.onResume()

        TransitionHelper.exitWhenDisconnected(this, disposables)
        // Compares against the address captured at the end of onCreate.
        TransitionHelper.exitWhenConnectionInvalid(this, connectingAddress)
    }


    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    override fun onStart() {
        super.onStart()

        myApp.myLifecycleHandler.moveToCalledActivityOnBackground()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps pageIndex in step with the restored back stack across recreation.
        outState.putInt(KEY_PAGE_INDEX, pageIndex)
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // On the first page Up is consumed without popping, so the screen cannot be left
                // through Up.
                if (pageIndex > 0) {
                    pageIndex--
                    supportFragmentManager.popBackStack()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onBackPressed() {
        if (pageIndex > 0) {
            // On page 0 back is swallowed entirely, so the activity is not finished by back.
            // Otherwise super pops the latest entry. For example, on index 2 back sets the index
            // to 1 and shows DeviceNameFragment again.
            pageIndex--
            super.onBackPressed()
        }
    }


    private fun commitFragment() {
        // Every commit, including the first, goes on the back stack, so the depth is pageIndex +
        // 1. Popping the first entry would empty the container, which is why Up and back stop at
        // index 0.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out
            )
            .replace(R.id.container_setup, pageFragments[pageIndex])
            .addToBackStack(null)
            .commit()
    }


    private fun gotoNextFragment() {
        // The index is raised before the bounds check. For J (size 4), Next on index 3 makes it 4,
        // which fails the check and finishes setup.
        pageIndex++
        if (pageIndex < pageFragments.size) {
            if (pageIndex == 2) {//このタイミングでカバーカラーの設定をする
                // The !! throws if no color value is present. Colors other than K_BLACK and
                // T_BROWN are stored as UNSET.
                when (DeviceModel.configuration.modelColor.value!!) {
                    ModelColor.K_BLACK -> DeviceManager.getInstance()
                        .setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BLACK)

                    ModelColor.T_BROWN -> DeviceManager.getInstance()
                        .setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.BROWN)

                    else -> DeviceManager.getInstance()
                        .setDeviceColor(DeviceModel.staticInfo.deviceAddress.value, Constants.DeviceColor.UNSET)

                }
            }
            commitFragment()
        } else {
            // The !! throws if no identity is set. The setup-done flag is written before
            // navigating, so it is already stored when main opens.
            DeviceIdentity.identity!!.updateSetupDone(true)
            TransitionHelper.gotoMain(this)
        }
    }


    //GPS 状態監視、リスナー
    private fun setGPSOffListener() {
        // Only GPSPowerOff acts, restarting the flow at CheckPermissionActivity in a task cleared
        // by NEW_TASK and CLEAR_TASK.
        gpsPowerListener = object : LocationStateReceiver.GPSPowerListener {
            override fun GPSPowerOn() {
            }

            override fun GPSPowerOff() {
                val intent = Intent(
                    this@SetupActivity,
                    CheckPermissionActivity::class.java
                )
                intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(
                    intent,
                    this@SetupActivity
                )
            }
        }
        LocationStateReceiver.setGPSPowerListener(gpsPowerListener)
    }


    //BT 状態監視、リスナー
    private fun setBluetoothPowerListener() {
        // Bluetooth power-off restarts the flow at CheckPermissionActivity in a cleared task, the
        // same way the GPS listener does.
        btPowerListener = object : BluetoothStateReceiver.BluetoothPowerListener {
            override fun btPowerOn() {
            }

            override fun btPowerOff() {
                val intent = Intent(
                    this@SetupActivity,
                    CheckPermissionActivity::class.java
                )
                intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                myApp.myLifecycleHandler.startActivityOnAsync(
                    intent,
                    this@SetupActivity
                )
            }
        }
        BluetoothStateReceiver.setBtPowerListener(btPowerListener)
    }

}
