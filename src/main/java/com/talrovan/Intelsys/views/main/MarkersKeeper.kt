/*
 * Tracks the Google Maps markers for cars, tagging each marker with its car id so that lookups
 * scan the list by tag. It remembers each car's last status and location so that checkChanged can
 * report whether the car needs a redraw. It also caches bitmap icons per car and status. An info
 * window requested before the car's marker exists is deferred until add receives that marker.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Marker
import com.talrovan.Intelsys.models.cars.CarStatus
import kotlin.Pair

class MarkersKeeper {

    private val markers = arrayListOf<Marker>()
    private val lastStatus: HashMap<Int, CarStatus?> = hashMapOf()
    private val lastLocation: HashMap<Int, Pair<Double, Double>?> = hashMapOf()
    /**
     * Car id whose info window was requested while no marker for that car existed; add shows the
     * window and clears this.
     */
    private var pendingActivation: Int? = null
    private val images = hashMapOf <Int, HashMap <CarStatus, BitmapDescriptor>>()

    fun add (marker: Marker, carId: Int, status: CarStatus?, location: Pair<Double, Double>?) {
        marker.tag = carId
        markers.add(marker)
        lastStatus[carId] = status
        lastLocation[carId] = location

        if (pendingActivation != null && pendingActivation!! == carId) {
            pendingActivation = null
            marker.showInfoWindow()
        }
    }

    operator fun get (carId: Int) : Marker? = markers.firstOrNull { it.tag == carId }
    fun removeAllMarkers () {
        markers.forEach { it.remove() }
        markers.clear()

        lastStatus.clear()
        lastLocation.clear()
    }
    fun removeUnnecessaryMarkers(carIdsToKeep: Array <Int>) {
        val markersToRemove = markers.filter { !carIdsToKeep.contains(it.tag as Int) }
        markersToRemove.forEach {
            markers.remove(it)
            // Entries are set to null rather than removed, so checkChanged still reports a change
            // for these ids.
            lastStatus[it.tag as Int] = null
            lastLocation[it.tag as Int] = null
            it.remove()
        }
    }

    fun getImage (carId: Int, status: CarStatus) : BitmapDescriptor? {

        return images[carId]?.get(status)
    }

    fun setImage (carId: Int, status: CarStatus, image: BitmapDescriptor) {

        if (images[carId] == null) images[carId] = hashMapOf()
        images[carId]?.put(status, image)
    }

    /**
     * True when either stored value is null or differs, e.g. the same status but a location moved
     * from (1.0, 2.0) to (1.0, 2.5) gives true.
     */
    fun checkChanged (carId: Int, status: CarStatus?, location: Pair<Double, Double>) : Boolean =
            (lastStatus[carId] == null || lastStatus[carId]!! != status) ||
                    (lastLocation[carId] == null || lastLocation[carId]!! != location)

    fun setLast (carId: Int, status: CarStatus?, location: Pair<Double, Double>?) {

        lastStatus[carId] = status
        lastLocation[carId] = location

    }

    fun activateMarker (carId: Int) {
        val marker = markers.firstOrNull { it.tag == carId }

        if (marker != null) {
            if (!marker.isInfoWindowShown) marker.showInfoWindow()
        } else {
            pendingActivation = carId
        }
    }

    fun deactivateMarkers () {
        markers.forEach { it.hideInfoWindow() }
    }
}
