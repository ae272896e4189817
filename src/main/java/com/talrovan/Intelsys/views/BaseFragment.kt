/*
 * Base fragment that runs the subclass's onLayoutReady after its view is first laid out. Rx
 * subscriptions collected in disposables are disposed when the fragment is destroyed.
 */
package com.talrovan.Intelsys.views

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {

    /**
     * Lives as long as the fragment, not its view. Once disposed, anything added later is disposed
     * immediately.
     */
    protected val disposables = CompositeDisposable()

    abstract fun onLayoutReady()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // call onLayoutReady once the view has been laid out
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            onLayoutReady()
        } else {
            view.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener is removed before the callback, so a later layout change cannot
                    // trigger onLayoutReady again.
                    view.removeOnLayoutChangeListener(this)
                    onLayoutReady()
                }
            })
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

}
