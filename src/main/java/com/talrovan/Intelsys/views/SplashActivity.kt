/*
 * Decides at launch whether to open the overview screen or the login screen. onCreate asks the
 * login service for the session status on an IO thread and turns it into a boolean,
 * reauthenticating with stored credentials when the session is not authenticated. It then switches
 * to the main thread, starts the chosen activity and finishes itself. The subscription lives in a
 * CompositeDisposable that onDestroy disposes.
 */
package com.talrovan.Intelsys.views

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.main.OverviewActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class SplashActivity: AppCompatActivity() {
    companion object {
        internal val TAG: String = SplashActivity::class.java.simpleName
    }
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        HttpApi.loginService.checkLogin()
                .subscribeOn(Schedulers.io())
                .flatMap { loginStatus -> when {
                    // if we are authenticated, then deal with the password status
                    loginStatus.loginStatus == "AUTHENTICATED" -> {
                        // An authenticated session only counts as logged in when the password
                        // status is exactly "VALID"; any other status leads to the login screen.
                        when(loginStatus.passwordStatus == "VALID") {
                            true -> Single.just(true)
                            false -> Single.just(false)
                        }
                    }
                    // without stored credentials there is nothing to reauth with: to login
                    prefs.lastUsername == null || prefs.lastPassword == null -> Single.just(false)
                    // if we are not authenticated, then try to reauth
                    else -> {
                        Log.d(TAG, "will try to reauth")
                        // take(1).singleOrError() turns the shared reauth stream into a Single of
                        // its first result; a stream that completes without emitting becomes an
                        // error, which the fallback below maps to true.
                        HttpApi.reauthSingleton.take(1).singleOrError()
                                .map { when(it){
                                    // Only FAILED_BAD_CREDS routes to login; OK and FAILED both
                                    // map to true and open the overview.
                                    HttpApi.ReauthResult.OK -> true
                                    HttpApi.ReauthResult.FAILED_BAD_CREDS -> false
                                    HttpApi.ReauthResult.FAILED -> true
                                }
                                }
                    } } }
                // any error during the check is treated as authenticated
                .onErrorResumeNext(Function { Single.just(true) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { err -> Log.e(TAG, "splash could not authorize", err ); this.finish() },
                        onSuccess = { isAuthed ->
                            when(isAuthed){
                                true -> { val i = Intent(this, OverviewActivity::class.java)
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
                                    // target activity in the task and removes the activities above
                                    // it, instead of stacking a new copy.
                                    i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    startActivity(i)
                                }
                                false -> {
                                    val i = Intent(this, LoginActivity::class.java)
                                    i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    startActivity(i)
                                } }
                            this.finish() })
                .addTo(disposables)
    }

    override fun onDestroy() {
        // Disposing cancels a pending check so its callbacks cannot start an activity after this
        // screen is destroyed.
        disposables.dispose()
        super.onDestroy()
    }
}
