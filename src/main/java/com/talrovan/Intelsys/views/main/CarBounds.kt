/*
 * Pairs the map with a LatLngBounds that encloses the location of every car in the list, so the
 * map and the bounds travel on together as one value.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.talrovan.Intelsys.extensions.getLocation
import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.functions.Function

object CarBounds : Function<Pair<GoogleMap, List<Car>>, Pair<GoogleMap, LatLngBounds>> {
    override fun apply(it: Pair<GoogleMap, List<Car>>): Pair<GoogleMap, LatLngBounds> {
        val (map, cars) = it
        val boundsBuilder = LatLngBounds.Builder()
        for (car in cars) {
            // A car without a location throws here, and build() throws when no point was included,
            // so the list must be non-empty and located.
            boundsBuilder.include(car.getLocation()!!)
        }
        val bounds = boundsBuilder.build()
        return Pair(map, bounds)
    }
}
