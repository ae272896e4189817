/*
 * Pairs a whole car list with the GoogleMap given at construction; the list passes through
 * unchanged, even when empty.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.functions.Function

class CarsWithMap(private val googleMap: GoogleMap) : Function<List<Car>, Pair<GoogleMap, List<Car>>> {
    override fun apply(it: List<Car>) = Pair(googleMap, it)
}
