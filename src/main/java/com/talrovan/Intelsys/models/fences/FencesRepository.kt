/*
 * Keeps local database tables of fences, fence paths and alerts filled from the HTTP API, and
 * hands callers the database streams. Each get method starts a background fetch, held in a shared
 * CompositeDisposable, and returns the DAO's Flowable, so results come from the tables that the
 * fetch writes into. Two BehaviorSubject flags mark a fence or alert fetch in progress, so a
 * repeated call skips the network. Failures are logged, shown to the user, sent to Crashlytics and
 * then swallowed.
 */
package com.talrovan.Intelsys.models.fences

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiAlert
import com.talrovan.Intelsys.api.services.ApiFence
import com.talrovan.Intelsys.api.services.ApiFenceListItem
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.extensions.safeSubscribe
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object FencesRepository {
    private val alertDao = db.alertDao()
    private val fenceDao = db.fenceDao()
    private val fencePathDao = db.fencePathDao()
    private val disposables = CompositeDisposable()

    val TAG = FencesRepository::class.java.simpleName
    /**
     * Starts false, turns true when an alert fetch is subscribed and false again on success or
     * error; refreshAlerts reads it to skip overlapping fetches.
     */
    val isAlertsGetterExecuting = BehaviorSubject.createDefault(false)
    val isFencesGetterExecuting = BehaviorSubject.createDefault(false)

    fun getFences(): Flowable<List<Fence>> {
        refreshFences().safeSubscribe().addTo(disposables)
        return fenceDao.loadAll()
    }

    fun getFencePath(id: Int): Flowable<FencePath> {
        loadFencePath(id).safeSubscribe().addTo(disposables)
        return fencePathDao.load(id)
    }

    fun getAlerts(): Flowable<List<Alert>> {
        refreshAlerts().safeSubscribe().addTo(disposables)
        return alertDao.loadAll()
    }

    fun getAlert(id: Int) = alertDao.load(id)

    /**
     * The returned Completable never errors, because onErrorComplete turns a failure into
     * completion after the error side effects have run.
     */
    fun refreshFences(): Completable {
        // The flag is read when this method is called, but it only turns true once the returned
        // Completable is subscribed.
        if (!isFencesGetterExecuting.value!!) {
            return HttpApi.fencesService.getAll()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    isFencesGetterExecuting.onNext(true)
                }.map { apiFences ->
                    apiFences.fences?.map { it.toFence() } ?: emptyList<Fence>()
                }.doOnError { e ->
                    Log.e(TAG, "error loading fences", e)
                    isFencesGetterExecuting.onNext(false)
                    UserMessaging.sendError(R.string.common_error_could_not_load_fence)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }.doOnSuccess { fences ->
                    isFencesGetterExecuting.onNext(false)
                    // No observeOn follows subscribeOn(io), so this insert runs on the io thread,
                    // off the main thread.
                    fenceDao.insert(*fences.toTypedArray())
                }.toCompletable().onErrorComplete()
        } else {
            Log.w(TAG, "get fences already running")
            return Completable.complete()
        }
    }

    /**
     * Unlike the list fetches, this has no in-progress flag, so each call makes a request.
     */
    private fun loadFencePath(id: Int): Completable {
        return HttpApi.fencesService.getFence(id)
            .subscribeOn(Schedulers.io())
            .map { it.toFencePath(id) }
            .doOnError { e ->
                Log.e(TAG, "error loading fence path", e)
                UserMessaging.sendError(R.string.common_error_could_not_load_fence)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            .doOnSuccess { fence ->
                fencePathDao.insert(fence)
            }.toCompletable().onErrorComplete()
    }

    /**
     * Emits true once alerts are fetched and stored, and false on failure or when a fetch is
     * already running; errors never reach the subscriber.
     */
    fun refreshAlerts(): Single<Boolean> {
        if (!isAlertsGetterExecuting.value!!) {
            return HttpApi.alertsService.getAlerts()
                .subscribeOn(Schedulers.io())
                .map { alerts -> alerts.map { alert -> alert.toAlert() } }
                .doOnSubscribe {
                    isAlertsGetterExecuting.onNext(true)
                }
                .doOnSuccess {
                    isAlertsGetterExecuting.onNext(false)
                    alertDao.insert(*it.toTypedArray())
                }
                .doOnError { e ->
                    Log.e(TAG, "error refreshing alerts", e)
                    isAlertsGetterExecuting.onNext(false)
                    UserMessaging.sendError(R.string.common_error_could_not_load_alerts)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                .map { true }
                .onErrorReturn { false }
        } else {
            Log.w(TAG, "getalerts already running")
            return Single.just(false)
        }
    }

    /**
     * Runs the deletes on the calling thread and leaves the flags and any pending fetches
     * untouched.
     */
    fun clearData() {
        alertDao.deleteAll()
        fenceDao.deleteAll()
        fencePathDao.deleteAll()
    }
}

/**
 * Arguments are positional, so their order must match Alert's constructor.
 */
fun ApiAlert.toAlert() = Alert(id, fenceId, regNumbers, state)

/**
 * Missing counts and area become 0; car_names "A, B" splits into ["A", "B"], while "A,B" stays one
 * name and null gives an empty list.
 */
fun ApiFenceListItem.toFence(): Fence {
    return Fence(
        id = id,
        name = name,
        carCount = cars_inside ?: 0,
        area = area ?: 0,
        description = description,
        carNames = car_names?.split(", ") ?: emptyList()
    )
}

/**
 * The id comes from the caller, not the response; each inner coordinate list becomes its own Path.
 */
fun ApiFence.toFencePath(fenceId: Int): FencePath {
    return FencePath(fenceId, name, coords.map { Path(it.map { coordinate -> PathPoint(coordinate.lat, coordinate.lon)}) })
}
