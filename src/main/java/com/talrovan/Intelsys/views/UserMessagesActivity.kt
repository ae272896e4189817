/*
 * Base activity that turns app-wide status streams into on-screen feedback: user messages become
 * short toasts, a boolean loading stream toggles a progress view, and HTTP issue states show or
 * dismiss an indefinite snackbar. Subclasses call the setup methods they need. Each subscription
 * observes on the main thread and joins the shared disposables, which onDestroy disposes before
 * the superclass teardown.
 */
package com.talrovan.Intelsys.views

import android.view.View
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.snackbar.Snackbar
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.extensions.getString
import com.talrovan.Intelsys.extensions.safeSubscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Adds messages and loading indicator functionality to an activity.
 */

abstract class UserMessagesActivity: InitActivity() {
    companion object {
        private val TAG: String = UserMessagesActivity::class.java.simpleName
    }

    val disposables = CompositeDisposable()
    var snackbar: Snackbar? = null

    protected fun setupUserMessages() {
        // A message for which getString returns null produces no toast.
        UserMessaging.getAll()
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { msg ->
                    getString(msg)?.let { txt ->
                        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show()
                    }
                }.addTo(disposables)
    }

    protected fun setupLoadingIndicator(view: View, isLoading: Observable<Boolean>) {
        // distinctUntilChanged skips repeats, so an input of true, true, false triggers one show
        // and one hide.
        isLoading
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { loading ->
                    when(view) {
                        is ContentLoadingProgressBar -> when(loading) {
                            // A ContentLoadingProgressBar uses show and hide so the widget manages
                            // its own display timing; any other view only toggles visibility.
                            true -> view.show()
                            false -> view.hide()
                        }
                        else -> view.visibility = when(loading) {
                            true -> View.VISIBLE
                            // INVISIBLE keeps the view's space in the layout, so hiding the
                            // indicator does not shift neighbouring views.
                            false -> View.INVISIBLE
                        }
                    }
                }.addTo(disposables)
    }

    protected fun setupHttpIssuesIndicator(coordinatorLayout: View) {
        HttpApi.isIssue
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { issue ->
                    val msg: String? = when(issue) {
                        // Only SERVER and NETWORK produce a message; any other value, including
                        // NONE, leaves msg null.
                        HttpApi.Issue.SERVER -> getString(R.string.user_messaging_server_issue)
                        HttpApi.Issue.NETWORK -> getString(R.string.user_messaging_check_internet)
                        else -> null
                    }
                    msg?.let {
                        // The snackbar is kept in the field so a later NONE can dismiss it;
                        // LENGTH_INDEFINITE keeps it on screen until then.
                        snackbar = Snackbar.make(coordinatorLayout, it, Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    if (issue == HttpApi.Issue.NONE) {
                        snackbar?.dismiss()
                    }
                }.addTo(disposables)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
