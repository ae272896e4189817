/*
 * Splits cars into two lists using a map from car id to the wanted immobilizer state, then sends
 * both lists of registration numbers in one repository call. While isExecuting holds true, proceed
 * returns false without sending anything.
 */
package com.talrovan.Intelsys.viewmodels

import androidx.lifecycle.ViewModel
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.extensions.logErrors
import com.talrovan.Intelsys.extensions.monitorExecutionOn
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.jakewharton.rx.replayingShare
import io.reactivex.Single
import io.reactivex.rxkotlin.Flowables
import io.reactivex.subjects.BehaviorSubject

class ImmobilizerConfirmViewModel(val newStates: HashMap<Int, Boolean>) : ViewModel() {
    private val allCars = CarsRepository.getAllCars().replayingShare()
    /**
     * Holds the cars whose id maps to true. Ids missing from newStates fall into neither list.
     */
    val carsOn = allCars.map { cars -> cars.filter { newStates.filter { it.value }.keys.contains(it.id) } }.replayingShare()
    val carsOff = allCars.map { cars -> cars.filter { newStates.filter { !it.value }.keys.contains(it.id) } }.replayingShare()

    private val isExecuting = BehaviorSubject.createDefault(false)
    /**
     * This is the same subject instance as isExecuting, so observers see the very flag that
     * proceed checks.
     */
    var isLoading: BehaviorSubject<Boolean> = isExecuting

    /**
     * Reads the first combined snapshot of both lists. Success is true only when failed_to_send is
     * non-null and empty, so a null list counts as partial failure. A thrown error is logged and
     * also yields false, with its own message.
     */
    fun proceed(): Single<Boolean> {
        return if (isExecuting.value!!) Single.just(false) else
            Flowables
                    .combineLatest(carsOn, carsOff, { a, b -> Pair(a, b) })
                    .take(1)
                    .singleOrError()
                    .flatMap { (carsOn, carsOff) -> CarsRepository.setImmobilizer(carsOn.map(Car::regNo), carsOff.map(Car::regNo)) }
                    .monitorExecutionOn(isExecuting)
                    .map { it.failed_to_send?.isEmpty() ?: false }
                    .doOnSuccess { if (!it) { UserMessaging.sendError(R.string.imb_confirm_some_failed) } }
                    .logErrors(TAG)
                    .onErrorReturn { UserMessaging.sendError(R.string.imb_confirm_failed_try_again); false }
    }

    companion object {
        private val TAG = ImmobilizerConfirmViewModel::class.java.simpleName
    }
}
