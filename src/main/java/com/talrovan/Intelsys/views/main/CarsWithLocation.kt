/*
 * Keeps only cars whose getLocation() is not null, in input order; an empty list stays empty.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.extensions.getLocation
import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.functions.Function

object CarsWithLocation : Function<List<Car>, List<Car>> {
    override fun apply(cars: List<Car>) = cars.filter { it.getLocation() != null }
}
