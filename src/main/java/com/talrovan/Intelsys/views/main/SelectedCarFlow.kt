/*
 * Follows the view model's selected car for a ready map. skip(1) drops the value present at
 * subscription, and each later id switches to that car's updates, cancelling the previous car's
 * stream. Every car is then paired with the map.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function

class SelectedCarFlow(val activity: OverviewActivity) : Function<GoogleMap, Flowable<Pair<GoogleMap, Car>>> {
    override fun apply(googleMap: GoogleMap) =
            activity.viewModel.selectedCar.toFlowable(BackpressureStrategy.LATEST)
                    .skip(1) // current value
                    .switchMap(CarUpdatesFlow(this))
                    .map(SelectedCarWithMap(googleMap))
}
