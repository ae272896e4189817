package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class CarMarkerClickListener(private val setter: MarkerListenerSetter) : GoogleMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {
        // Markers whose tag is not an Int are ignored, and so are place markers, whose tag is a
        // place id: only a car's own marker selects it.
        val id = marker.tag as? Int
        id?.run { setter.activity.carsMarkers[this] }?.takeIf { it == marker }?.let {
            setter.activity.viewModel.selectCar(id)
            // Returning true consumes the click; false lets the map run its default marker
            // handling.
            return true
        }

        return false
    }
}
