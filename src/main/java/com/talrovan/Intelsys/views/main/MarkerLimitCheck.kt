/*
 * Maps a car list to true when it holds at most 200 cars or showLabelsAlways is set, so 201 cars
 * with the pref off gives false.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.prefs
import io.reactivex.functions.Function

object MarkerLimitCheck : Function<List<Car>, Boolean> {

    override fun apply(list: List<Car>): Boolean {
        return list.size <= 200 || prefs.showLabelsAlways
    }
}
