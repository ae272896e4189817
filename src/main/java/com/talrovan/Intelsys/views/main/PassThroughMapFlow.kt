/*
 * Returns the given Flowable of maps as it is, for operators that expect a Publisher from each
 * item.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap

import io.reactivex.Flowable
import io.reactivex.functions.Function

import org.reactivestreams.Publisher

object PassThroughMapFlow : Function<Flowable<GoogleMap>, Publisher<GoogleMap>> {
    override fun apply(it: Flowable<GoogleMap>) = it
}
