/*
 * Passes any index except -1, so 0 and -2 both pass.
 */
package com.talrovan.Intelsys.views.main

import io.reactivex.functions.Predicate

object ValidIndexPredicate : Predicate<Int> {

    override fun test(it: Int): Boolean {
        return it != -1
    }
}
