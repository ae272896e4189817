/*
 * Extension functions for RxJava Single, Observable, Flowable and Completable that add a busy
 * flag, error reporting and a terminal subscribe. monitorExecutionOn pushes true and false into a
 * caller-owned Subject as a chain starts and settles. logErrors logs and reports errors mid-chain
 * but still passes them downstream. safeSubscribe ends a chain with an error consumer that logs,
 * shows a generic message to the user and records the error to Crashlytics.
 */
package com.talrovan.Intelsys.extensions

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.Subject

/**
 * Emits true on the subject when subscribed and false once the chain succeeds or fails
 */
fun <T> Single<T>.monitorExecutionOn(subject: Subject<Boolean>): Single<T> {
    // True is emitted at subscription, before upstream work starts, so an observer sees the busy
    // state first. Only success or error sets it back to false.
    return this
            .doOnSubscribe { subject.onNext(true) }
            .doOnError { subject.onNext(false) }
            .doOnSuccess { subject.onNext(false) }
}

/**
 * Emits true on the subject when subscribed and false on the next item or on an error
 */
fun <T> Observable<T>.monitorExecutionOn(subject: Subject<Boolean>): Observable<T> {
    // False is emitted on every item, so three items give true, false, false, false. Completion
    // with no items leaves the last value as true.
    return this
            .doOnSubscribe { subject.onNext(true) }
            .doOnError { subject.onNext(false) }
            .doOnNext { subject.onNext(false) }
}

/**
 * safeSubscribe wrapper
 *
 * Calls through to [subscribe], but handles throwables and shows error messages when
 * subcribers throw errors
 *
 * Example:
 * safeSubscribe<T> { value -> this.onNext(value) }
 *
 */
fun <T> Observable<T>.safeSubscribe(closure: (T) -> Unit): Disposable {
    // Supplying an error consumer keeps RxJava from sending the error to its global error handler.
    // The caller must hold the returned Disposable to cancel the subscription.
    return subscribe(
            { t: T -> closure(t) },
            {
                // The same three steps appear in every safeSubscribe overload. The user only ever
                // sees the fixed string resource, never the throwable's own text.
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun <T> Flowable<T>.safeSubscribe(closure: (T) -> Unit): Disposable {
    // With lambda consumers, RxJava requests an unbounded number of items, so this subscriber
    // applies no backpressure.
    return subscribe(
            { t: T -> closure(t) },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun <T> Single<T>.safeSubscribe(closure: (T) -> Unit): Disposable {
    // Runs the closure at most once, with the single success value.
    return subscribe(
            { t: T -> closure(t) },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun Completable.safeSubscribe(closure: () -> Unit): Disposable {
    // Runs the closure once, on completion. No value is passed to it.
    return subscribe(
            { closure.invoke() },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun <T> Observable<T>.safeSubscribe(): Disposable {
    // Items are ignored, so this overload is for chains whose work happens in side effects.
    return subscribe(
            { },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun <T> Flowable<T>.safeSubscribe(): Disposable {
    return subscribe(
            { },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun <T> Single<T>.safeSubscribe(): Disposable {
    return subscribe(
            { },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}

fun Completable.safeSubscribe(): Disposable {
    return subscribe(
            { },
            {
                Log.e("SafeSubscribe", "error in safesubscribe", it)
                UserMessaging.sendError(R.string.common_error_unexpected)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    )
}


/**
 * Log and report to Crashlytics any errors thrown in the chain
 */
fun <T> Observable<T>.logErrors(tag: String, message: String? = null): Observable<T> {
    // doOnError does not consume the error, so the stream still terminates with it. A null message
    // falls back to "rx error".
    return this
        .doOnError { error ->
            Log.e(tag, message ?: "rx error", error)
            FirebaseCrashlytics.getInstance().recordException(error)
        }
}

fun <T> Flowable<T>.logErrors(tag: String, message: String? = null) : Flowable<T> {
    // Works the same as the Observable version. Backpressure is unchanged because only a side
    // effect is added.
    return this
        .doOnError { error ->
            Log.e(tag, message ?: "rx error", error)
            FirebaseCrashlytics.getInstance().recordException(error)
        }
}

fun <T> Single<T>.logErrors(tag: String, message: String? = null): Single<T> {
    // Works the same as the Observable version. A Single can fail at most once, so at most one log
    // entry and report are made.
    return this
            .doOnError {
                Log.e(tag, message ?: "rx error", it)
                FirebaseCrashlytics.getInstance().recordException(it)
            }
}

/**
 * Currently returns the chain unchanged
 */
fun <T> Single<T>.retryOnIOExceptions(@Suppress("UNUSED_PARAMETER") message: String?): Single<T> {
    return this
}
