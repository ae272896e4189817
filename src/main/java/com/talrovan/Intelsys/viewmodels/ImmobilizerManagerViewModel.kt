/*
 * Keeps the user's pending immobilizer choices for cars with the immobilizer enabled, and turns
 * them into list items. touchedStates stores the choices by car id. listItems rebuilds when lock
 * states change or resetTrigger fires, putting each stored choice over the car's current lock
 * state.
 */
package com.talrovan.Intelsys.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.jakewharton.rx.replayingShare
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.Flowables
import java.util.HashMap

class ImmobilizerManagerViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val touchedStates = HashMap<Int, Boolean>() // car id, new state
    private val resetTrigger = PublishProcessor.create<Unit>()

    /**
     * Compares only the ordered immobilizerLocked values, so emissions differing in other fields
     * are dropped.
     */
    private val carsWithImmobilizer = CarsRepository.getAllCars()
            .distinctUntilChanged { a, b -> a.map { it.immobilizerLocked } == b.map { it.immobilizerLocked } }
            .map { it.filter { car -> car.immobilizerEnabled } }
            .replayingShare()

    /**
     * startWith lets combineLatest emit as soon as cars arrive, without waiting for a trigger.
     */
    val listItems = Flowables.combineLatest(carsWithImmobilizer, resetTrigger.startWith(Unit)) { cars, _ -> cars }
            .doOnNext { Log.d(TAG, "recalcing items") }
            .map { cars -> cars.mapNotNull { toListItem(it) } }
            .toObservable()
            .replayingShare()

    /**
     * For example, a locked car with a stored choice of false gives current state true and shown
     * state false.
     */
    private fun toListItem(car: Car) =
            CarWithImmobilizerItem(
                    car.id,
                    car.humanName,
                    if (car.immobilizerEnabled) car.immobilizerLocked else null,
                    if (car.immobilizerEnabled) touchedStates[car.id] ?: car.immobilizerLocked else null)


    /**
     * Does not fire resetTrigger, so listItems do not re-emit for this change.
     */
    fun setNewState(id: Int, newState: Boolean) {
        touchedStates[id] = newState
    }

    /**
     * Returns the live map, so later setNewState, setAll or reset calls change what the caller
     * holds.
     */
    val statesToSet: HashMap<Int, Boolean>
        get() = touchedStates

    /**
     * Clears the map first, then marks only the ids in the current items, then fires the trigger
     * to rebuild.
     */
    fun setAll(state: Boolean) {
        listItems.take(1).safeSubscribe {
            touchedStates.clear()
            it.forEach { touchedStates[it.id] = state }
            resetTrigger.onNext(Unit)
        }.addTo(disposables)
    }

    fun reset() {
        touchedStates.clear()
        resetTrigger.onNext(Unit)
        Log.d(TAG, "reset clicked")
    }

    companion object {
        private val TAG = ImmobilizerManagerViewModel::class.java.simpleName
    }
}
