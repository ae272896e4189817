/*
 * Identity function that returns the Flowable it is given unchanged, so the map stream passes
 * through as its own Publisher.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import io.reactivex.Flowable
import org.reactivestreams.Publisher

object PassThroughFlowable : io.reactivex.functions.Function<Flowable<GoogleMap>, Publisher<GoogleMap>> {

    override fun apply(t: Flowable<GoogleMap>): Flowable<GoogleMap> {
        return t
    }
}
