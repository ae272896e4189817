/*
 * Subclasses collect Rx subscriptions in disposables, and onCleared disposes all of them before
 * the ViewModel is cleared.
 */
package com.talrovan.Intelsys.viewmodels

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel : ViewModel() {

    protected val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
