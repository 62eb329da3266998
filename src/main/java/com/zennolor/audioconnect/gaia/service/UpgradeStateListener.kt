/*
 * Receives upgrade callbacks from the BaristaAPI library and republishes them into the shared
 * DeviceModel.upgradeState streams that other code observes. Step changes, progress, errors and
 * completion each update the shared state or progress value, and finish and error also post a
 * notification through NotificationHelper. Confirmation requests are forwarded to subscribers, and
 * every type but 1 is answered with an acceptance straight away.
 */
package com.zennolor.audioconnect.gaia.service

import android.content.Context
import android.util.Log
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.UpgradeState
import com.zennolor.audioconnect.gaia.util.NotificationHelper
import java.text.DecimalFormat
import jp.melvalia.lib.baristacore.BaristaAPI

class UpgradeStateListener(val context: Context) : BaristaAPI.Listener(), BaristaAPI.UpgradeListener {

    override fun onUpgradeFinish() {
        DeviceModel.upgradeState.finishSubject.onNext(Unit)
        // After the finish event is emitted, state goes back to NONE and progress to (0.0, 0L), so
        // the next upgrade starts from a reset value.
        DeviceModel.upgradeState.state.update(UpgradeState.NONE)
        DeviceModel.upgradeState.progress.update(Pair(0.0, 0L))

        NotificationHelper.UpgradeNotification(context).setUpgradeFinish()
    }

    override fun onUpgradeRequestConfirmation(confirmationType: Int) {
        Log.d("OTAU", "onUpgradeRequestConfirmation $confirmationType")

        DeviceModel.upgradeState.requestConfirmationSubject.onNext(confirmationType)

        // Every confirmation except type 1 is answered automatically
        if (confirmationType != 1) {
            BaristaAPI.Upgrade().sendConfirmation(confirmationType, true)
        }

        if (confirmationType == 1) {
            // For type 1 no reply is sent here; the current DeviceModel.upgradable value is pushed
            // to upgradableSubject instead, leaving the answer to whoever observes it.
            DeviceModel.upgradeState.upgradableSubject.onNext(DeviceModel.upgradable)
        }
    }

    override fun onUpgradeStepHasChanged(point: Int) {
        Log.d("OTAU", "onUpgradeStepHasChanged $point")
        // The int is narrowed to a byte before matching, so for example 259 becomes 3 and maps to
        // IN_PROGRESS; any value outside 0 to 4 after narrowing maps to NONE.
        val state = when (point.toByte()) {
            0.toByte() -> UpgradeState.DATA_TRANSFER
            1.toByte() -> UpgradeState.VALIDATION
            2.toByte() -> UpgradeState.TRANSFER_COMPLETE
            3.toByte() -> UpgradeState.IN_PROGRESS
            4.toByte() -> UpgradeState.COMMIT
            else -> UpgradeState.NONE
        }
        DeviceModel.upgradeState.state.update(state)
    }

    override fun onUpgradeError(error: Int, returnCode: Int) {
        DeviceModel.upgradeState.errorSubject.onNext(Pair(error, returnCode))
        DeviceModel.upgradeState.state.update(UpgradeState.ERROR)

        NotificationHelper.UpgradeNotification(context).setError()

        // The error pair is published and the state set to ERROR first, then the library is told
        // to abort the upgrade.
        BaristaAPI.Upgrade().abortUpgrade()
    }

    override fun onUpgradeProgress(percentage: Double, remainingTime: Long) {
        // Progress is published as a (percentage, remainingTime) pair, the same shape that
        // onUpgradeFinish resets to (0.0, 0L).
        DeviceModel.upgradeState.progress.update(Pair(percentage, remainingTime))
        val formatWithDigit = DecimalFormat()
        formatWithDigit.minimumFractionDigits = 2
        formatWithDigit.maximumFractionDigits = 2
        val formatPercentage = formatWithDigit.format(percentage) + " %"
    }
}
