/*
 * Keeps the latest alert list in a BehaviorSubject that getAlerts replays to subscribers, fetching
 * from the HTTP alerts service only when no list is held yet or a reload is forced. reloadAlerts
 * converts API alerts, drops any that fail conversion, and pushes the result into the subject.
 * Errors are logged and reported instead of reaching callers. Lock fence requests report success
 * as a Boolean. getExistingLockFencesForCar forces a reload and pairs matching alerts with their
 * fetched fences.
 */
package com.talrovan.Intelsys.models.alerts

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiAlert
import com.talrovan.Intelsys.api.services.ApiFence
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object AlertsRepository {
    private val TAG = AlertsRepository::class.java.simpleName

    private var alerts = BehaviorSubject.create<List<Alert>>()
    private val disposables = CompositeDisposable()

    fun getAlerts(forceReload: Boolean = false): Observable<List<Alert>> {
        return if (alerts.hasValue() && !forceReload) {
            alerts
        } else {
            // reloadAlerts completes even on failure, so andThen still subscribes to the subject;
            // if no list was ever held, nothing is emitted until a later reload succeeds.
            reloadAlerts().andThen(alerts)
        }
    }

    fun getAlert(id: Int): Single<Alert> {
        // The subject never completes, so take(1) ends the stream after the first list holding
        // this id, letting singleOrError finish; if no list ever holds the id, the Single stays
        // pending.
        return getAlerts()
            .map { alerts -> alerts.filter { it.id == id } }
            .filter { it.isNotEmpty() }
            .map { it[0] }
            .take(1)
            .singleOrError()
    }

    fun reloadAlerts(): Completable {
        return HttpApi.alertsService.getAlerts()
            .subscribeOn(Schedulers.io())
            .map { apiAlerts -> apiAlerts.mapNotNull { it.toAlert() } }
            .doOnError {
                // This step only records the failure, and the later doOnError messages the user.
                // onErrorComplete then turns the error into completion.
                Log.w(TAG, "error reloading alerts")
                FirebaseCrashlytics.getInstance().recordException(it)
            }
            .map { newAlerts -> alerts.onNext(newAlerts) }
            .toCompletable()
            .doOnError {
                Log.e(TAG, "error reloading alerts", it)
                UserMessaging.sendError(R.string.lock_error_reload)
            }
            .onErrorComplete()
    }

    fun removeAlert(alertId: Int): Completable {
        return HttpApi.alertsService.removeAlert(alertId)
    }

    fun createLockFence(carId: Int, radius: Int?): Single<Boolean> {
        return HttpApi.fencesService.setLockFence(carId, radius)
            .subscribeOn(Schedulers.io())
            .doOnError { Log.e(TAG, "error creating lock fence", it) }
            .map {
                // Only an exact "success" result counts as true; any other value or request error
                // yields false.
                it.result == "success"
            }
            .onErrorReturn { false }
    }

    fun removeLockFence(carId: Int): Single<Boolean> {
        return HttpApi.fencesService.removeLockFence(carId)
            .subscribeOn(Schedulers.io())
            .doOnError { Log.e(TAG, "error deleting lock fence", it) }
            .map {
                it.result == "success"
            }
            .onErrorReturn { false }
    }

    fun getExistingLockFencesForCar(regNo: String): Single<List<LockFence>> {
        // Forces a fresh request, then takes the list held after it, so toList can complete. A
        // failed reload with no earlier list, or any error, gives an empty list.
        return reloadAlerts()
            .andThen(Observable.fromCallable { alerts.value ?: listOf() })
            .flatMap { Observable.fromIterable(it) }
            .filter { it.state == "exiting" }
            .filter { it.regNumbers.contains(regNo) }
            .flatMapSingle { apiAlert ->
                HttpApi.fencesService.getFence(apiAlert.fenceId)
                    .map { Pair(apiAlert, it) }
            }
            .map { it.toLockFence() }
            .toList()
            .onErrorReturn { listOf() }
    }
}

/**
 * Each inner coordinate list stays a separate list of lat/lon pairs.
 */
fun Pair<Alert, ApiFence>.toLockFence(): LockFence {
    return LockFence(
        first.fenceId,
        first.id,
        second.coords.map { it.map { Pair(it.lat, it.lon) } },
        first.regNumbers
    )
}

/**
 * Returns null instead of throwing, so mapNotNull in reloadAlerts drops a bad entry without
 * failing the whole reload.
 */
fun ApiAlert.toAlert(): Alert? {
    return try {
        Alert(id, regNumbers, fenceId, event, state)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }
}
