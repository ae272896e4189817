/*
 * Pairs each emitted car list with the map-and-flag pair captured at construction, so later steps
 * get the map, the flag and the cars together in one value.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.talrovan.Intelsys.models.cars.Car

class PairWithCars(private val mapAndUniqueIcons: Pair<GoogleMap, Boolean>) :
    io.reactivex.functions.Function<List<Car>, Pair<Pair<GoogleMap, Boolean>, List<Car>>> {

    override fun apply(t: List<Car>): Pair<Pair<GoogleMap, Boolean>, List<Car>> {
        return Pair(mapAndUniqueIcons, t)
    }
}
