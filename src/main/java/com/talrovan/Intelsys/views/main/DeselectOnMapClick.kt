/*
 * Map click handler that reaches the activity through its SetMapClickListener and asks the view
 * model to deselect the car.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class DeselectOnMapClick(private val listener: SetMapClickListener) : GoogleMap.OnMapClickListener {

    override fun onMapClick(latLng: LatLng) {
        listener.activity.viewModel.deselectCar()
    }
}
