/*
 * Splits the pair, then hands the car's lat and lng to safeLet together with a MoveCameraToLatLng
 * bound to the paired map.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.models.cars.Car

object MoveCameraToCar : Function1<Pair<GoogleMap, Car>, Unit> {
    override fun invoke(pair: Pair<GoogleMap, Car>) {
        val (map, car) = pair
        safeLet(car.lat, car.lng, MoveCameraToLatLng(map))
    }
}
