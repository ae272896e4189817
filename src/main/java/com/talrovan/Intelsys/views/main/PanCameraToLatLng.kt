/*
 * Recentres the camera without animation, keeping the current zoom, 0.008 degrees south of the
 * point; for example, lat 40.5 becomes 40.492.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class PanCameraToLatLng(private val googleMap: GoogleMap) : Function2<Double, Double, Unit> {
    override fun invoke(lat: Double, lng: Double) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat - 0.008, lng)))
    }
}
