/*
 * Lets fragments and activities fetch a view model of reified type T in one call, built by the
 * default provider or by a factory wrapping a creator lambda.
 */
package com.talrovan.Intelsys.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.talrovan.Intelsys.viewmodels.BaseViewModelFactory

/**
 * The instance is scoped to this fragment, and the provider asks the factory only when no T is
 * stored there yet.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(noinline creator: (() -> T)? = null): T {
    return if (creator == null)
        ViewModelProviders.of(this).get(T::class.java)
    else
        ViewModelProviders.of(this, BaseViewModelFactory(creator)).get(T::class.java)
}

/**
 * Same as above, but scoped to the activity, so its fragments can share the instance.
 */
inline fun <reified T : ViewModel> FragmentActivity.getViewModel(noinline creator: (() -> T)? = null): T {
    return if (creator == null)
        ViewModelProviders.of(this).get(T::class.java)
    else
        ViewModelProviders.of(this, BaseViewModelFactory(creator)).get(T::class.java)
}
