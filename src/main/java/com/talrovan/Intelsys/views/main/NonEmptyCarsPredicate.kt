/*
 * Predicate that passes only non-empty car lists, so a filter using it drops empty emissions.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.cars.Car
import io.reactivex.functions.Predicate

object NonEmptyCarsPredicate : Predicate<List<Car>> {

    override fun test(it: List<Car>): Boolean {
        return it.isNotEmpty()
    }
}
