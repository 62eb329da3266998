/*
 * Decides which screen the app shows next, based on the connection state from DeviceModel, the
 * Bluetooth state and DisconnectBlockIntentService's blocking flag. The "when" methods check the
 * current state first and act at once, or else register an observer. The "after" methods only
 * register observers, and each takes the caller's CompositeDisposable, which owns those
 * subscriptions. The goto methods start a screen and, except for gotoSelectConnectionActivity,
 * finish the caller, optionally in a cleared task; the show methods start a screen over the
 * caller. gotoMain picks MainActivity or SetupActivity from the setup flag on DeviceIdentity.
 */
package com.zennolor.audioconnect.gaia.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.ModelId
import com.zennolor.audioconnect.gaia.service.DisconnectBlockIntentService
import com.zennolor.audioconnect.gaia.ui.AgreementActivity
import com.zennolor.audioconnect.gaia.ui.DeviceConnectionActivity
import com.zennolor.audioconnect.gaia.ui.DevicePairingActivity
import com.zennolor.audioconnect.gaia.ui.EnableBluetoothActivity
import com.zennolor.audioconnect.gaia.ui.LicenceActivity
import com.zennolor.audioconnect.gaia.ui.MainActivity
import com.zennolor.audioconnect.gaia.ui.SettingsActivity
import com.zennolor.audioconnect.gaia.ui.SetupActivity
import com.zennolor.audioconnect.manager.PermissionManager
import com.zennolor.audioconnect.ui.manager.BaseActivity
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity

import io.reactivex.disposables.CompositeDisposable

object TransitionHelper {

    /**
     * Log tag shared by every message in this object.
     */
    private const val TAG = "Transition"

    /**
     * 接続が確立してメイン画面へ遷移する。
     *
     * @param activity Activity
     * @param disposables CompositeDisposable
     */
    fun enterMainWhenConnected(activity: Activity, disposables: CompositeDisposable) {
        // An immediate gotoMain does not return early, so the observer below is still registered;
        // the clear() inside its callback is what stops a second navigation if the observable
        // later emits.
        if (DeviceModel.validConnection) {
            gotoMain(activity, true)
        }
        enterMainAfterConnected(activity, disposables)
    }

    fun enterMainAfterConnected(activity: Activity, disposables: CompositeDisposable) {
        // While setConnectionMode is true the callback does nothing and keeps its subscription, so
        // a later valid-connection event can still navigate once that mode ends.
        DeviceModel.observeValidConnectionEnabled(disposables) {
            if (!DeviceModel.setConnectionMode) {
                Log.d(TAG, "enterMainAfterConnected")
                // Entered once: the observers end here, so later events of this connection or of a
                // later one (BaseActivity's container outlives each connect) open no screen again.
                disposables.clear()
                // The connect timer is held statically on BaseActivity. It is cancelled and nulled
                // so it cannot fire after main has been entered, and so a later call skips this
                // block.
                if (BaseActivity.baristaConnectTimer != null) {
                    BaseActivity.baristaConnectTimer!!.cancel()
                    BaseActivity.baristaConnectTimer = null
                    Log.d(TAG, "enterMainAfterConnected (BaseActivity.baristaConnectTimer=null)")
                }
                // clearTask is true, so the chosen screen starts in a fresh task and Back does not
                // return to the connection screens.
                gotoMain(activity, true)
            }
        }
    }

    /**
     * 切断されたら他の画面へ遷移する。
     *
     * @param activity Activity
     * @param disposables CompositeDisposable
     * @param clearTask Boolean
     */
    fun exitWhenDisconnected(activity: Activity, disposables: CompositeDisposable, clearTask: Boolean = false) {
        // Both flags are read once here, so the log and the decision below use the same snapshot.
        val valid: Boolean = DeviceModel.validConnection
        val blockingDisconnection: Boolean = DisconnectBlockIntentService.blockingDisconnection
        Log.d(TAG, "exitWhenDisconnected validConnection $valid, blockingDisconnection $blockingDisconnection")
        // gotoSelectConnection returns true unconditionally, so the else branch runs exactly when
        // the connection is valid or a disconnect is blocked. For example, valid=false with
        // blocking=true subscribes instead of navigating.
        if (!valid && !blockingDisconnection && gotoSelectConnection(activity, clearTask)) {
            Log.d(TAG, "exitWhenDisconnected (Disconnection)")
        } else {
            exitAfterDisconnected(activity, disposables, clearTask)
        }
    }

    fun exitAfterDisconnected(activity: Activity, disposables: CompositeDisposable, clearTask: Boolean = false) {
        // Unlike enterMainAfterConnected, this never clears disposables, so every disabled event
        // schedules its own delayed check.
        DeviceModel.observeValidConnectionDisabled(disposables) {
            Log.d(TAG, "exitAfterDisconnected (Disconnection)")
            // 1秒後にまだ切断状態であれば接続デバイス選択画面へ遷移する
            val handler = Handler()
            handler.postDelayed({
                // The state is read again after the delay. If the device reconnects within, say,
                // 500 ms, validConnection is true and no screen is opened.
                if (!DeviceModel.validConnection) {
                    Log.d(TAG, "exitAfterDisconnected (Disconnection) -> POSTDELAYED after 1000ms")
                    gotoSelectConnection(activity, clearTask)
                } else {
                    Log.d(TAG, "exitAfterDisconnected (Disconnection) -> NOT EXECUTED after 1000ms")
                }
            }, 1000)
        }
    }

    /**
     * Bluetoothが無効になったら他の画面へ遷移する。
     *
     * @param activity Activity
     * @param disposables CompositeDisposable
     * @param clearTask Boolean
     */
    fun exitWhenBluetoothDisabled(activity: Activity, disposables: CompositeDisposable, clearTask: Boolean = false) {
        // If Bluetooth is already off, the screen changes immediately and no observer is
        // registered.
        if (!BluetoothHelper.isEnabled()) {
            Log.d(TAG, "exitWhenBluetoothDisabled (Already)")
            gotoEnableBluetoothActivity(activity, clearTask)
        } else {
            // Only a false value triggers navigation; true emissions are ignored and the
            // subscription stays active.
            DeviceModel.connectionState.observeBluetoothEnabled(disposables) { enabled ->
                if (!enabled) {
                    Log.d(TAG, "exitWhenBluetoothDisabled (Change)")
                    gotoEnableBluetoothActivity(activity, clearTask)
                }
            }
        }
    }

    /**
     * 利用規約画面へ遷移する。
     *
     */
    fun gotoAgreementActivity(activity: Activity) {
        Log.d(TAG, "gotoAgreementActivity from ${activity.localClassName}")
        // No flags are set, so the agreement screen stacks normally and the caller is removed by
        // finish().
        activity.startActivity(AgreementActivity.createIntent(activity))
        activity.finish()
    }

    /**
     * Bluetooth有効化画面へ遷移する。
     *
     * @param activity Activity
     * @param clearTask Boolean
     */
    fun gotoEnableBluetoothActivity(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoEnableBluetoothActivity from ${activity.localClassName}")
        val intent: Intent = EnableBluetoothActivity.createIntent(activity)
        if (clearTask) {
            // NEW_TASK with CLEAR_TASK removes every existing activity in the task, leaving this
            // screen as its root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * 接続デバイス選択画面へ遷移する。
     *
     * @param activity Activity
     */
    fun gotoSelectConnectionActivity(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoSelectConnectionActivity from ${activity.localClassName}")
        // Without the required permissions, the user is sent to the permission screen instead of
        // device selection. Neither path finishes the caller.
        if (PermissionManager.getInstance().permissionCheck()) {
            val intent = Intent(activity, SelectDeviceActivity::class.java)
            if (clearTask) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
        } else {
            val intent = Intent(activity, CheckPermissionActivity::class.java)
            if (clearTask) {
                // Here SINGLE_TOP with CLEAR_TOP is used instead of CLEAR_TASK. An existing
                // CheckPermissionActivity in the stack is reused and the activities above it are
                // removed, rather than the whole task being wiped.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            activity.startActivity(intent)
        }
    }

    /**
     * デバイス接続画面へ遷移する。
     */
    fun gotoDeviceConnectionActivity(activity: Activity) {
        Log.d(TAG, "gotoDeviceConnectionActivity from ${activity.localClassName}")
        // No clearTask option: the connection screen is pushed and the caller finished.
        activity.startActivity(DeviceConnectionActivity.createIntent(activity))
        activity.finish()
    }

    /**
     * デバイスペアリング画面へ遷移する。
     *
     * @param activity Activity
     * @param clearTask Boolean
     */
    fun gotoDevicePairingActivity(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoDevicePairingActivity from ${activity.localClassName}")
        val intent: Intent = DevicePairingActivity.createIntent(activity)
        if (clearTask) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * 初期設定画面へ遷移する。
     *
     */
    fun gotoSetupActivity(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoSetupActivity from ${activity.localClassName}")
        val intent: Intent = SetupActivity.createIntent(activity)
        if (clearTask) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * メイン画面へ遷移する。
     */
    fun gotoMainActivity(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoMainActivity from ${activity.localClassName}")
        val intent: Intent = MainActivity.createIntent(activity)
        if (clearTask) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * 接続デバイス選択画面へ遷移する。
     *
     * @param activity Activity
     * @param clearTask Boolean
     * @return Boolean
     */
    fun gotoSelectConnection(activity: Activity, clearTask: Boolean = false): Boolean {
        Log.d(TAG, "gotoSelectConnection from ${activity.localClassName}")
        // Navigation is delegated, and true is reported regardless of which screen was chosen.
        gotoSelectConnectionActivity(activity, clearTask)
        return true
    }

    /**
     * メイン画面へ遷移する。
     *
     * @param activity Activity
     * @param clearTask Boolean
     */
    fun gotoMain(activity: Activity, clearTask: Boolean = false) {
        Log.d(TAG, "gotoMain from ${activity.localClassName}")
        // Validity is checked again here, so callers that already observed a valid connection
        // still fall back to selection if it has dropped since.
        if (DeviceModel.validConnection) {
            if (activity is BaseActivity) {
                // removeListener is called only when the caller is a BaseActivity; other
                // activities skip it.
                activity.removeListener();
            }

            // The nickname step runs before the screen is chosen, on every valid entry.
            DeviceModel.setDeviceNickNameIfNeeded()

            val identity = DeviceIdentity.identity
            // A null identity makes the comparison false, so an unknown identity is treated like
            // unfinished setup and goes to SetupActivity.
            if (identity?.setupDone == true) {
                gotoMainActivity(activity, clearTask)
            } else {
                gotoSetupActivity(activity, clearTask)
            }
        } else {
            Log.d(TAG, "gotoSelectConnection because not valid connection.")
            // clearTask is not passed on, so this fallback uses the default false even when the
            // caller asked for a cleared task.
            gotoSelectConnection(activity)
        }
    }

    /**
     * デバイスペアリング画面へ遷移する。
     *
     * @param activity Activity
     */
    fun showDevicePairingActivity(activity: Activity) {
        // The show methods start the screen without finishing the caller, so Back returns to it.
        activity.startActivity(DevicePairingActivity.createIntent(activity))
    }

    /**
     * ライセンス画面へ遷移する。
     *
     * @param activity Activity
     */
    fun showLicenceActivity(activity: Activity) {
        activity.startActivity(LicenceActivity.createIntent(activity))
    }

    /**
     * デバイス接続開始画面へ遷移する。
     * (再画面表示)
     *
     * @param activity Activity
     */
    fun showDeviceConnectionActivity(activity: Activity) {
        activity.startActivity(DeviceConnectionActivity.createIntent(activity))
    }

    /**
     * 設定画面へ遷移する。
     *
     * @param activity Activity
     */
    fun showSettingsActivity(activity: Activity) {
        activity.startActivity(SettingsActivity.createIntent(activity))
    }

    /**
     * 説明書画面の表示
     *
     * @param activity Activity
     */
    fun showWebGuideLinkByModelId(activity: Activity) {
        // Reads the same global guide URL resource as showWebGuideLinkByLocale.
        val url = activity.getString(R.string.url_app_info_guide_global)
        showWebActivity(activity, url)
    }

    /**
     * 説明書画面の表示
     *
     * @param activity Activity
     */
    fun showWebGuideLinkByLocale(activity: Activity) {
        val url = activity.getString(R.string.url_app_info_guide_global)
        showWebActivity(activity, url)
    }

    /**
     * WEBページへ遷移する。
     *
     * @param activity Activity
     * @param url String
     */
    fun showWebActivity(activity: Activity, url: String) {
        // This implicit VIEW intent needs an app that handles the URL. If none exists,
        // ActivityNotFoundException is caught and a non-cancelable dialog with a single OK button
        // is shown.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "TransitionHelper showWebActivity ActivityNotFoundException ")
            AlertDialog.Builder(activity)
                .setMessage(R.string.text_no_browser)
                .setPositiveButton(R.string.button_ok) { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Google Assistantを起動する。
     *
     */
    fun showGoogleAssistant(activity: Activity): Boolean {
        // The component is named explicitly. The method returns true whenever startActivity
        // returns, and an exception thrown by startActivity is not caught here.
        val packageName = "com.google.android.apps.googleassistant"
        val activityName = packageName + ".AssistantActivity"
        val intent = Intent(Intent.ACTION_MAIN)
        // The launcher category is added alongside the ACTION_MAIN action set on the line above.
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setClassName(packageName, activityName)
        activity.startActivity(intent)
        return true
    }

    /**
     * Google Play Storeの表示
     *
     * @param activity Activity
     * @param packageName String
     */
    fun showGooglePlayStore(activity: Activity, packageName: String) {
        // The market scheme opens the store listing for the given package id.
        val uri = "market://details?id=$packageName"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /**
     * 接続が有効である場合に、接続中のデバイスのアドレスが指定されたアドレスと異なるか、
     * モデルが不明であれば、接続デバイス選択画面へ遷移する。
     *
     * @param activity Activity
     * @param address String
     * @param clearTask Boolean
     */
    fun exitWhenConnectionInvalid(activity: Activity, address: String?, clearTask: Boolean = true) {
        val valid: Boolean = DeviceModel.validConnection
        val blockingDisconnection: Boolean = DisconnectBlockIntentService.blockingDisconnection
        Log.d(TAG, "TransitionHelper exitWhenConnectionInvalid validConnection $valid, blockingDisconnection $blockingDisconnection")
        // The address and model checks run only while connected or while a disconnect is blocked;
        // an already disconnected state only logs.
        if (valid || blockingDisconnection) {
            // A null or empty address, or one that differs from the connected device's address,
            // leads to selection. For example, "A" against device "B" navigates away.
            if (address != DeviceModel.staticInfo.deviceAddress.value || address == "") {
                Log.d(TAG, "TransitionHelper exitWhenConnectionInvalid gotoSelectConnection address is " + DeviceModel.staticInfo.deviceAddress.value)
                gotoSelectConnection(activity, clearTask)
            } else if (ModelId.UNKNOWN == DeviceModel.staticInfo.modelId.value) {
                Log.d(TAG, "TransitionHelper exitWhenConnectionInvalid gotoSelectConnection modelId is ModelId.UNKNOWN")
                gotoSelectConnection(activity, clearTask)
            } else {
                Log.d(TAG, "TransitionHelper exitWhenConnectionInvalid OK. ")
            }
        } else {
            Log.d(TAG, "TransitionHelper exitWhenConnectionInvalid $address was already disconnected.")
        }
    }


}
