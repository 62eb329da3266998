/*
 * Holds the connected device's identity and firmware facts as observable Variables, and derives
 * two readiness checks from their current values. setDevice fills the address and name.
 * observeSyncCompleted watches four of the fields so that a caller learns, on the main thread,
 * once all four hold real values. reset calls reset on all seven Variable fields.
 */
package com.zennolor.audioconnect.gaia.data

import android.bluetooth.BluetoothDevice
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class DeviceStaticInfo {
    val deviceAddress = Variable("")
    val deviceName = Variable("")
    val productId = Variable(0)
    val applicationVersion = Variable(FirmwareVersion.NONE)
    val buildNumber = Variable(0L)
    val modelId = Variable(ModelId.UNKNOWN)

    val latestVersion = Variable(FirmwareVersion.NONE)
    private var isLatestVersion: Boolean = false
    fun setLatestVersion(isLatestVersion: Boolean) {
        this.isLatestVersion = isLatestVersion
    }

    /**
     * True only when a real version is known and it equals latestVersion. For example, 1.2.3
     * against 1.2.3 gives true, while NONE against NONE gives false.
     */
    fun isLatestVersion(): Boolean =
            applicationVersion.value != FirmwareVersion.NONE &&
                    latestVersion.value == applicationVersion.value

    private var isSyncCompleted: Boolean = false
    fun setSyncCompleted(isSyncCompleted: Boolean) {
        this.isSyncCompleted = isSyncCompleted
    }
    /**
     * Requires a non-blank address and name, a version other than NONE and a model other than
     * UNKNOWN.
     */
    fun isSyncCompleted(): Boolean =
            !(deviceAddress.value.isBlank() || deviceName.value.isBlank()) &&
                    applicationVersion.value != FirmwareVersion.NONE && modelId.value != ModelId.UNKNOWN

    fun reset() {
        deviceAddress.reset()
        deviceName.reset()
        productId.reset()
        applicationVersion.reset()
        buildNumber.reset()
        modelId.reset()
        latestVersion.reset()
    }

    /**
     * Only devices whose name is in Constants.BT_DEVICE_NAMES are taken. The values are written to
     * DeviceModel.staticInfo, which need not be this instance.
     */
    fun setDevice(device: BluetoothDevice) {
        if (Constants.BT_DEVICE_NAMES.contains(device.name)) {
            DeviceModel.staticInfo.deviceAddress.update(device.address)
            DeviceModel.staticInfo.deviceName.update(device.name)
        }
    }

    /**
     * combineLatest emits only after each of the four sources has emitted once, and then on every
     * change to any of them. The filter re-runs isSyncCompleted against the current values, so
     * onNext fires only while sync is complete, and it can fire more than once. The caller's
     * CompositeDisposable owns the subscription.
     */
    fun observeSyncCompleted(disposables: CompositeDisposable, onNext: (Unit) -> Unit) {
        disposables.add(
                Observable.combineLatest(
                        deviceAddress.asObservable(),
                        deviceName.asObservable(),
                        applicationVersion.asObservable(),
                        modelId.asObservable()
                ) { _, _, _, _ -> Unit }
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter { isSyncCompleted() }
                        .subscribe { onNext(it) }
        )
    }
}
