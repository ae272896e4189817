/*
 * When invoked with a map, installs DeselectOnMapClick and passes itself so the handler can reach
 * the activity. This replaces any earlier click listener.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap

class SetMapClickListener(val activity: OverviewActivity) : Function1<GoogleMap, Unit> {

    override fun invoke(googleMap: GoogleMap) {
        googleMap.setOnMapClickListener(DeselectOnMapClick(this))
    }
}
