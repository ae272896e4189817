/*
 * Streams updates for a selected car id from CarsRepository until the activity's map-dragged
 * publisher emits. The no-selection id completes at once, emitting nothing.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarsRepository

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class CarUpdatesFlow(private val owner: SelectedCarFlow) : Function<Int, Flowable<Car>> {
    override fun apply(carId: Int) = if (carId == Car.SELECTED_ID_NO_SELECTION) Flowable.empty()
    else CarsRepository.getCar(carId).takeUntil(
            owner.activity.mapDraggedPublisher.toFlowable(BackpressureStrategy.LATEST)
    )
}
