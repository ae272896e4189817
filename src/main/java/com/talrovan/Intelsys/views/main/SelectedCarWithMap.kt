/*
 * Pairs each update of the selected car with the GoogleMap given at construction, in the last step
 * of SelectedCarFlow.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.functions.Function

class SelectedCarWithMap(private val googleMap: GoogleMap) : Function<Car, Pair<GoogleMap, Car>> {

    override fun apply(it: Car) = Pair(googleMap, it)
}
