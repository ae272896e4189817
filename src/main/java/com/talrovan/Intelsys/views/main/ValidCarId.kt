/*
 * Lets through any car id except Car.SELECTED_ID_NO_SELECTION, the id CarUpdatesFlow turns into an
 * empty stream.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car
import io.reactivex.functions.Predicate

object ValidCarId : Predicate<Int> {
    override fun test(it: Int) = it != Car.SELECTED_ID_NO_SELECTION
}
