/*
 * Jumps the camera without animation to zoom 13, centred 0.008 degrees south of the given point;
 * for example, lat 52.0 centres at 51.992.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class MoveCameraToLatLng(private val googleMap: GoogleMap) : Function2<Double, Double, Unit> {
    override fun invoke(lat: Double, lng: Double) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat - 0.008, lng), 13f))
    }
}
