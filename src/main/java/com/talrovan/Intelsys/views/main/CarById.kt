/*
 * Turns a car id into a Single of the first car CarsRepository emits for it; an empty stream
 * becomes an error.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarsRepository

import io.reactivex.Single
import io.reactivex.functions.Function

object CarById : Function<Int, Single<Car>> {

    override fun apply(it: Int) = it.run { CarsRepository.getCar(this).take(1).singleOrError() }
}
