/*
 * When called with a map, installs a CarMarkerClickListener that reaches the activity's markers
 * and view model through this object.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap

class MarkerListenerSetter(val activity: OverviewActivity) : Function1<GoogleMap, Unit> {

    override fun invoke(map: GoogleMap) {
        map.setOnMarkerClickListener(CarMarkerClickListener(this))
    }
}
