package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap

// Ignores the emitted list and re-emits the captured pair.
class ConstantPairFunction(private val mapAndUniqueIcons: Pair<GoogleMap, Boolean>) :
    io.reactivex.functions.Function<List<Int>, Pair<GoogleMap, Boolean>> {

    /**
     * Every emission yields this one shared pair instance, never a copy.
     */
    override fun apply(t: List<Int>): Pair<GoogleMap, Boolean> {
        return mapAndUniqueIcons
    }
}
