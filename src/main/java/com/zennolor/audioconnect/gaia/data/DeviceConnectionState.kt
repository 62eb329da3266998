/*
 * Exposes Bluetooth-enabled, A2DP, headset and GAIA connection changes as RxJava PublishSubjects
 * that producers push into and UI code subscribes to. Each observe method moves delivery to the
 * Android main thread and adds the subscription to the caller's CompositeDisposable, so disposing
 * that ends delivery. PublishSubject keeps no last value, so a subscriber only receives events
 * emitted after it subscribes.
 */
package com.zennolor.audioconnect.gaia.data

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * Device connection state tracks the state of BT connectivity
 */
class DeviceConnectionState {

    val isGAIASessionOpened = Variable(false)
    val bluetoothEnabledSubject : PublishSubject<Boolean> = PublishSubject.create()
    val a2dpSubject : PublishSubject<DeviceConnectionEvent> = PublishSubject.create()
    val headsetSubject : PublishSubject<DeviceConnectionEvent> = PublishSubject.create()

    val gaiaSubject : PublishSubject<DeviceConnectionEvent> = PublishSubject.create()

    fun observeBluetoothEnabled(disposables : CompositeDisposable,onNext: (Boolean) -> Unit) {
        disposables.add(
            bluetoothEnabledSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onNext(it)
                }
        )
    }

    fun observeA2dpConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent)->Unit) {
        a2dpSubject.observe(disposables) {
            onNext(it)
        }
    }


    fun observeHeadsetConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent)->Unit) {
        headsetSubject.observe(disposables) {
            onNext(it)
        }
    }

    fun observeGaiaConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent)->Unit) {
        gaiaSubject.observe(disposables) {
            onNext(it)
        }
    }

    /**
     * Shared by the three connection-event subjects; as a member extension it is callable only
     * inside this class or with an instance in scope.
     */
    fun Observable<DeviceConnectionEvent>.observe(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent)->Unit) {
        disposables.add(
            this.observeOn(AndroidSchedulers.mainThread()).subscribe {
                onNext(it)
            }
        )
    }

}
