/*
 * Runs the whole login sequence as one RxJava chain: credential call, status checks, a
 * re-authentication broadcast, FCM token sync, client config fetch and a car data preload.
 * Progress, login result and password expiry are held in BehaviorSubjects, so late subscribers
 * still get the current value. Construction starts a login from stored credentials. Each chain's
 * subscription goes into one CompositeDisposable that is disposed when the ViewModel is cleared.
 */
package com.talrovan.Intelsys.viewmodels

import android.util.Log
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.sanitizeUsername
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.prefs
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import retrofit2.HttpException

class LoginViewModel : ContentLoadingViewModel() {
    private val disposables = CompositeDisposable()

    /**
     * Set true when a chain subscribes and false in both terminal handlers; login checks it to
     * refuse overlapping runs, and isLoading exposes it.
     */
    private val isLoginExecuting = BehaviorSubject.createDefault(false)
    private val isLoggedIn = BehaviorSubject.createDefault(false)
    private val isPasswordExpired = BehaviorSubject.createDefault(false)

    /**
     * Runs on construction, so a login may already be running or finished before any screen
     * subscribes; the replaying subjects cover that.
     */
    init {
        // Log in automatically with the last stored credentials, if any
        safeLet(prefs.lastUsername, prefs.lastPassword) { username, password ->
            if (!username.isBlank() && !password.isBlank()) {
                login(username, password)
            }
        }
    }

    /**
     * Returns the subject itself rather than an Observable, so callers can push values into it, as
     * the error handler below does.
     */
    fun isPasswordExpired() = isPasswordExpired
    fun isLoggedIn(): Observable<Boolean> = isLoggedIn

    fun login(username: String, password: String) {
        // createDefault gives the subject a value, so the !! cannot throw; a second call while a
        // chain is running only logs.
        if (!isLoginExecuting.value!!) {
            HttpApi.loginService.login(username.sanitizeUsername(), password)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { disposable: Disposable ->
                    disposables.add(disposable)
                    isLoginExecuting.onNext(true)
                    // Clears any expiry flag left from an earlier attempt before the new one
                    // starts.
                    isPasswordExpired.onNext(false)
                }
                .observeOn(AndroidSchedulers.mainThread())

                .doOnSuccess { loginResponse ->
                    if (loginResponse.loginStatus != "AUTHENTICATED")
                        // Throwing inside doOnSuccess turns into onError, so a status such as
                        // "FAILED" skips every later step and reaches the wrong-credentials
                        // message.
                        throw BadCredsException()

                    // Checked only once authentication passed; it ends the chain with the expiry
                    // flag set instead of an error message.
                    if (loginResponse.passwordStatus == "EXPIRED")
                        throw ExpiredPasswordException()
                }

                .doOnSuccess {
                    // Reached only after both checks passed, so the broadcast fires only for a
                    // usable login.
                    HttpApi.reauthBroadcastPublisher.onNext(Unit)
                }

                .flatMap { HttpApi.syncFcmToken() }

                .flatMap {
                    // Each flatMap waits for the previous Single; a failure here or in token sync
                    // skips the rest and lands in onError.
                    ClientConfig.getConfig().doOnSuccess {
                        Log.d(TAG, "client config loaded")
                    }
                }

                .flatMap {
                    // A false result is only logged, so login still succeeds when the car preload
                    // reports failure.
                    preloadCars()
                        .doOnSuccess { success ->
                            if (success)
                                Log.d(TAG, "Cars preloaded OK")
                            else {
                                Log.e(TAG, "Failed to preload allCars")
                            }
                        }
                }
            .subscribeBy(
                onError = { error ->
                    Log.e(TAG, "error logging in", error)
                    isLoginExecuting.onNext(false)
                    isLoggedIn.onNext(false)

                    if (error is IOException)
                        return@subscribeBy

                    when (error) {
                        is HttpException -> {
                            val code = error.code()
                            // For example, 403 shows wrong credentials, 503 shows nothing, and 404
                            // shows the unknown-error message; IOExceptions already returned
                            // without a message.
                            if (code == 403)
                                UserMessaging.sendError(R.string.login_error_wrong_credentials)
                            else if (code !in 500..599)
                                UserMessaging.sendError(R.string.common_error_unknown)
                        }

                        is BadCredsException -> {
                            UserMessaging.sendError(R.string.login_error_wrong_credentials)
                        }

                        is ExpiredPasswordException -> {
                            // No message is sent here; subscribers to the expiry flag handle this
                            // case.
                            isPasswordExpired().onNext(true)
                        }

                        else -> {
                            UserMessaging.sendError(R.string.common_error_unknown)
                        }
                    }
                },

                onSuccess = {
                    isLoggedIn.onNext(true)
                    prefs.lastUsername = username
                    prefs.lastPassword = password
                    UserMessaging.sendMessage(R.string.login_logged_in)
                    isLoginExecuting.onNext(false)
                }
            )
        } else
            Log.e(TAG, "another loginOld call already executing")
    }

    /**
     * Logs, then hands back the repository's refresh Single unchanged for the chain to await.
     */
    private fun preloadCars(): Single<Boolean> {
        Log.d(TAG, "Pre-loading allCars data...")
        return CarsRepository.refreshCars()
    }

    override fun isLoading(): Observable<Boolean> = isLoginExecuting

    override fun onCleared() {
        // Disposing cancels a login chain still running, so its handlers no longer update state.
        disposables.dispose()
        super.onCleared()
    }

    companion object {
        @Suppress("PrivatePropertyName")
        private val TAG = LoginViewModel::class.java.simpleName
    }
}
