/*
 * Carries the state of a firmware upgrade: two Variables for the current state and progress, plus
 * four PublishSubjects for one-off events. Each observe method subscribes to one subject, moves
 * delivery to the main thread and adds the subscription to the caller's CompositeDisposable, which
 * the caller must clear to stop it. Because these are PublishSubjects, a subscriber receives only
 * the events emitted after it subscribed.
 */
package com.zennolor.audioconnect.gaia.data

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class DeviceUpgradeState {
    val state = Variable(UpgradeState.NONE)
    val progress = Variable(Pair(0.0, 0L))

    val finishSubject = PublishSubject.create<Unit>()
    val requestConfirmationSubject = PublishSubject.create<Int>()
    val errorSubject = PublishSubject.create<Pair<Int, Int>>()
    val upgradableSubject = PublishSubject.create<Boolean>()

    /**
     * Only the two Variables are reset. The subjects and their existing subscribers are left as
     * they are.
     */
    fun reset() {
        state.reset()
        progress.reset()
    }
    fun observeRequestConfirmation(disposables: CompositeDisposable, onNext: (Int) -> Unit) {
        disposables.add(
                requestConfirmationSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onNext(it) }
        )
    }
    fun observeFinish(disposables: CompositeDisposable, onNext: (Unit) -> Unit) {
        disposables.add(
                finishSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onNext(it) }
        )
    }
    fun observeError(disposables: CompositeDisposable, onNext: (Pair<Int, Int>) -> Unit) {
        disposables.add(
                errorSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onNext(it) }
        )
    }
    fun observeUpgradable(disposables: CompositeDisposable, onNext: (Boolean) -> Unit) {
        disposables.add(
                upgradableSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onNext(it) }
        )
    }
}
