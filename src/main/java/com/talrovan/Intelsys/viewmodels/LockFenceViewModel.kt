/*
 * Drives a lock-fence screen for one car: it holds the chosen fence radius, loads the car's
 * existing lock fences, and creates or removes a fence through AlertsRepository. Boolean
 * processors mark each running request, and isLoading merges them with the car-loading flag. A
 * successful create or remove pushes into fenceGetterTrigger, which makes existingFences fetch
 * again. Create and remove subscriptions go into disposables, which onCleared clears.
 */
package com.talrovan.Intelsys.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.models.alerts.AlertsRepository
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.lockfence.LockFenceActivity
import com.jakewharton.rx.replayingShare
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class LockFenceViewModel(val carId: Int) : ViewModel() {

    companion object {
        internal val TAG = LockFenceViewModel::class.java.simpleName
    }

    /**
     * Starts from the last saved radius, or the default when none is saved; createFence reads the
     * latest value from here.
     */
    val fenceRadiusProcessor = BehaviorProcessor.createDefault<Int>(prefs.lastFenceRadius ?: LockFenceActivity.DEFAULT_FENCE_RADIUS)
    /**
     * These flags stop a second create or remove while one is running, and they feed isLoading.
     */
    private val isFenceCreateExecuting = BehaviorProcessor.createDefault(false)
    private val isFenceRemoveExecuting = BehaviorProcessor.createDefault(false)
    internal val isFenceGetterExecuting = BehaviorProcessor.createDefault(false)

    /**
     * Car emissions without both coordinates are dropped; replayingShare shares one upstream
     * subscription and replays the latest car to later subscribers.
     */
    val car = CarsRepository.getCar(carId)
            .filter{ it.lat != null && it.lng != null }
            .replayingShare()

    private val fenceGetterTrigger = PublishSubject.create<Unit>()

    // Fences of the current car are fetched again each time fenceGetterTrigger emits
    val existingFences = car
            .toObservable()
            .map { it.regNo }
            .distinctUntilChanged()
            .switchMap { regNo -> fenceGetterTrigger.startWith(Unit).map { regNo } }
            .flatMapSingle { regNo ->
                AlertsRepository
                        .getExistingLockFencesForCar(regNo)
                        .doOnSubscribe {
                            // startWith(Unit) makes each new registration number fetch at once,
                            // and distinctUntilChanged skips a repeated one.
                            isFenceGetterExecuting.onNext(true)
                        }
                        .doOnError {
                            // The error still propagates after logging, so flatMapSingle passes it
                            // on and existingFences ends for its subscribers.
                            Log.e(TAG, "error getting lock fences", it)
                            isFenceGetterExecuting.onNext(false)
                        }
                        .doOnSuccess {
                            isFenceGetterExecuting.onNext(false)
                        }
            }
            .replayingShare()

    private fun setNeedsRequestFences() {
        // The switchMap in existingFences maps this to the current registration number, which
        // starts a fresh fetch.
        fenceGetterTrigger.onNext(Unit)
    }

    fun isLoading(): Observable<Boolean> {
        val carGetterExecuting = CarsRepository.isCarGetterExecuting

        // Gives true when any flag is true; for example, only a create running gives true.
        return Observables.combineLatest(
                carGetterExecuting,
                isFenceCreateExecuting.toObservable(),
                isFenceRemoveExecuting.toObservable(),
                isFenceGetterExecuting.toObservable()
        ) { a, b, c, d -> a || b || c || d }
    }

    fun setRadius(radius: Int) = fenceRadiusProcessor.onNext(radius)

    fun getRadius(): Flowable<Int> = fenceRadiusProcessor

    /**
     * A list of two fences gives true and an empty list gives false, again after each refetch.
     */
    fun isAnotherLockFenceInPlace(): Observable<Boolean> =
            existingFences.map { it.count() > 0 }

    fun createFence(): Single<Boolean> {
        // The flag is read at call time but set only on subscribe, so two calls made before either
        // Single is subscribed both pass this check.
        if (!isFenceCreateExecuting.value!!) {
            // The radius sent is the processor's current value, and the request runs on the IO
            // scheduler.
            return AlertsRepository.createLockFence(carId, fenceRadiusProcessor.value)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe {
                        // Adding the subscription here lets onCleared cancel a create that is
                        // still running.
                        disposables.add(it)
                        isFenceCreateExecuting.onNext(true)
                    }
                    .doOnSuccess {
                        if (!it) {
                            UserMessaging.sendError(R.string.lock_fence_was_not_created)
                        }
                        // Fences are refetched after any success, even when the result is false
                        // and the user sees the error.
                        setNeedsRequestFences()
                        isFenceCreateExecuting.onNext(false)
                    }
                    .doOnError {
                        Log.e(TAG, "error creating lock fence", it)
                        FirebaseCrashlytics.getInstance().recordException(it)
                        isFenceCreateExecuting.onNext(false)
                    }
        } else {
            Log.w(TAG, "another lock fence create operation in progress...")
            // A busy create gives the same false as a failed one, and no request is made.
            return Single.just(false)
        }
    }

    fun removeFence() {
        if (!isFenceRemoveExecuting.value!!) {
            // Subscribed here, so callers get no result; success refetches fences, while an error
            // shows a message without refetching.
            AlertsRepository.removeLockFence(carId)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe {
                        disposables.add(it)
                        isFenceRemoveExecuting.onNext(true)
                    }
                    .subscribeBy(
                            onSuccess = {
                                isFenceRemoveExecuting.onNext(false)
                                setNeedsRequestFences()
                            },
                            onError = {
                                isFenceRemoveExecuting.onNext(false)
                                UserMessaging.sendError(R.string.lock_error_remove)
                            }
                    )
        } else {
            Log.w(TAG, "another lock fence create operation in progress...")
        }
    }

    /**
     * Holds the create and remove subscriptions added in doOnSubscribe.
     */
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        // Requests still running when the screen is closed for good are cancelled.
        disposables.clear()
        super.onCleared()
    }
}
