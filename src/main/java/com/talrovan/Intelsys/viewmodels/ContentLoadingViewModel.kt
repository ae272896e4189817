/*
 * An abstract base for ViewModels that expose a stream of loading flags.
 */
package com.talrovan.Intelsys.viewmodels

import androidx.lifecycle.ViewModel
import io.reactivex.Observable

abstract class ContentLoadingViewModel : ViewModel() {
    abstract fun isLoading(): Observable<Boolean>
}
