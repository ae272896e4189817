/*
 * Lets a car list through only when it holds at least one car.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car

import io.reactivex.functions.Predicate

object NonEmptyCars : Predicate<List<Car>> {
    override fun test(it: List<Car>) = it.isNotEmpty()
}
