/*
 * Exposes reactive streams of cars, places and fences for an overview screen, plus which car and
 * which fence are selected. Two processors hold the show-removed and show-places flags, seeded
 * from prefs; toggling them restarts the repository queries through switchMap. Selection subjects
 * drive the single-car and fence-path streams, and most shared streams cache their last value for
 * late subscribers. One-shot subscriptions from the select-by-registration and refresh calls are
 * collected in disposables.
 */
package com.talrovan.Intelsys.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.models.fences.Fence
import com.talrovan.Intelsys.models.fences.FencePath
import com.talrovan.Intelsys.models.fences.FencesRepository
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.models.places.PlacesRepository
import com.talrovan.Intelsys.prefs
import com.jakewharton.rx.replayingShare
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class OverviewViewModel : ViewModel() {

    companion object {
        private val TAG = OverviewViewModel::class.java.simpleName
    }

    private val disposables = CompositeDisposable()

    /**
     * Seeded from the saved preference so the first list already honours it; the toggles push
     * later values.
     */
    private val showRemoved = BehaviorProcessor.createDefault(prefs.showRemoved)
    private val showPlaces = BehaviorProcessor.createDefault(prefs.showPlaces)

    val selectedCar = BehaviorSubject.createDefault(Car.SELECTED_ID_NO_SELECTION)

    /**
     * Each new flag value cancels the previous query and starts a fresh one; a car with isRemoved
     * null or false is always kept, while true is kept only when includeRemoved is true.
     */
    val allCars: Flowable<List<Car>> = showRemoved.publish { it }
            .switchMap { includeRemoved ->
                CarsRepository.getAllCars()
                        .map { cars ->
                            cars.filter { it.isRemoved != true || includeRemoved }

                        }
            }
            .replayingShare()


    // replay(1): a subscriber joining while the newly selected car arrives on an io thread still
    // gets that car (replayingShare can hand it only the previous one)
    val car: Flowable<Car> =
            selectedCar.toFlowable(BackpressureStrategy.LATEST).switchMap {
                // For the no-selection id the filter leaves this inner stream empty, so switchMap
                // drops the previous car's updates and emits nothing.
                Flowable.just(it)
                        .filter { it != Car.SELECTED_ID_NO_SELECTION }
                        .flatMap { CarsRepository.getCar(it) }
            }
                    .replay(1).refCount()

    /**
     * Sorting makes the id list depend only on which cars exist, so [3, 1] and [1, 3] both become
     * [1, 3] and carsUpdates is not restarted by order or field changes.
     */
    val carsSet: Flowable<List<Int>> = allCars
            .map {
                it.sortedBy { it.id }.map { it.id }
            }
            .replayingShare()

    // Each car is re-emitted at least every 10 seconds, even without changes
    val carsUpdates: Flowable<Car> = carsSet.distinctUntilChanged().switchMap { ids ->
        Flowable.fromArray(*ids.toTypedArray())
                .flatMap { id ->
                    Flowables.combineLatest(
                            CarsRepository.getCar(id).distinctUntilChanged(),
                            Flowable.interval(10, TimeUnit.SECONDS).startWith(1).onBackpressureDrop()) { car, _ -> car }
                }
    }.onBackpressureLatest().share()

    val allPlaces: Flowable<List<Place>> = showPlaces.publish { it }
            .switchMap {
                if (it) {
                    PlacesRepository.getAllPlaces()
                } else {
                    // Hidden places become an empty list rather than no emission, so observers
                    // still receive a value that clears them.
                    Flowable.just(listOf())
                }
            }.replayingShare()

    val allFences: Flowable<List<Fence>> = FencesRepository.getFences().replayingShare()

    fun selectCar(id: Int) = selectedCar.onNext(id)
    /**
     * Waits for the first car list that contains this registration, selects the first match once,
     * then completes; if no such car ever appears the subscription stays open in disposables.
     */
    fun selectCar(regNumber: String) {

        Log.d("ALERTDEBUG", "to select car by reg: $regNumber")
        allCars.filter { it.any { it.regNo == regNumber } }
                .take(1)
                .safeSubscribe {
                    Log.d("ALERTDEBUG", "got cars from reg: $it")
                    it.firstOrNull { it.regNo == regNumber }
                            ?.also {
                                Log.d("ALERTDEBUG", "single car for reg. selecting: $car")
                                selectCar(it.id)
                            }
                }.addTo(disposables)
    }

    fun deselectCar() = selectedCar.onNext(Car.SELECTED_ID_NO_SELECTION)

    fun selectFence(id: Int) = selectedFence.onNext(id)

    /**
     * The value -1 means no fence is selected.
     */
    val selectedFence = BehaviorSubject.createDefault(-1)
    /**
     * Selecting the same id twice does not refetch the path; -1 cancels the current path stream
     * without emitting.
     */
    val fencePath: Observable<FencePath> = selectedFence
        .distinctUntilChanged()
        .switchMap { id ->
            Flowable.just(id)
                .filter { it != -1 }
                .switchMap { FencesRepository.getFencePath(it) }
                .toObservable()
        }.replayingShare()

    /**
     * The preference is written before the processor is notified, and the new value is returned so
     * the caller can update its toggle.
     */
    fun toggleShowRemoved(): Boolean {
        val newValue = !prefs.showRemoved
        prefs.showRemoved = newValue
        showRemoved.onNext(newValue)
        return newValue
    }

    fun toggleShowPlaces(): Boolean {
        val newValue = !prefs.showPlaces
        prefs.showPlaces = newValue
        showPlaces.onNext(newValue)
        return newValue
    }

    /**
     * Starts all three refreshes at once; their subscriptions are kept in disposables.
     */
    fun refreshAllData() {
        CarsRepository.refreshCars().safeSubscribe().addTo(disposables)
        PlacesRepository.refreshPlaces().safeSubscribe().addTo(disposables)
        FencesRepository.refreshFences().safeSubscribe().addTo(disposables)
    }

    /**
     * Emits true while any repository reports work in progress; combineLatest emits nothing until
     * each of the three sources has emitted once, and each call builds a new stream.
     */
    fun isLoading(): Observable<Boolean> = Observables.combineLatest(
        CarsRepository.isCarGetterExecuting,
        PlacesRepository.isPlacesRefreshExecuting,
        FencesRepository.isFencesGetterExecuting
    ) { carsLoading, placesLoading, fencesLoading -> carsLoading || placesLoading || fencesLoading }
}
