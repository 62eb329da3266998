/*
 * Pairs a readable value with a BehaviorSubject that replays the latest emitted item to each new
 * observer on the main thread. Only update() both stores and emits; reset() and direct writes
 * change value alone.
 */
package com.zennolor.audioconnect.gaia.data

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class Variable<T>(private val initialValue: T) {
    // Setting the value directly does not notify observers; use update() for that
    @get:Synchronized
    var value = initialValue

    fun reset() {
        value = initialValue
    }

    private val subject: Subject<T> = BehaviorSubject.createDefault(initialValue).toSerialized()

    fun asObservable(): Observable<T> {
        return subject
    }

    fun observe(disposables: CompositeDisposable? = null, onNext: (T) -> Unit) {
        val disposable = asObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { null }
            .subscribe {
                onNext(it)
            }
        disposables?.add(disposable)
    }

    fun firstCheckObserve(disposables: CompositeDisposable? = null, block: (T) -> Unit) {
        observe(disposables, onNext = {
            block(it)
        })
    }

    /**
     * Equal values are skipped, so calling update(5) twice emits once; a null is stored before !!
     * throws NullPointerException, leaving nothing emitted.
     */
    fun update(value: T) {
        if (this.value == value) return
        this.value = value
        subject.onNext(value!!)
    }
}
