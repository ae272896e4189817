/*
 * Builds every requested ViewModel by calling creator, ignoring modelClass and casting the result
 * unchecked.
 */
package com.talrovan.Intelsys.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(val creator: () -> T) : ViewModelProvider.Factory {
    override fun <VM : ViewModel> create(modelClass: Class<VM>) = creator() as VM
}
