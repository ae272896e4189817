/*
 * Map geometry helpers that merge and build LatLngBounds, measure ground distance between points,
 * and map Car and Place coordinates to nullable LatLng.
 */
package com.talrovan.Intelsys.extensions

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.places.Place
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Including both corners of each box yields the smallest box covering both.
 */
fun LatLngBounds.combinedWith(other: LatLngBounds): LatLngBounds {
    val builder = LatLngBounds.Builder()
    builder.include(northeast)
    builder.include(southwest)
    builder.include(other.northeast)
    builder.include(other.southwest)
    return builder.build()
}

/**
 * Builder.build() throws IllegalStateException when the list is empty.
 */
fun List<LatLng>.createBounds(): LatLngBounds {
    val builder = LatLngBounds.builder()
    forEach {
        builder.include(it)
    }
    return builder.build()
}

fun LatLng.distanceTo(other: LatLng): Long {
    val lat1 = latitude
    val lng1 = longitude
    val lat2 = other.latitude
    val lng2 = other.longitude
    val R = 6371 // Radius of the earth

    val latDistance = Math.toRadians(lat2 - lat1)
    val lonDistance = Math.toRadians(lng2 - lng1)

    // Haversine: a is the squared half-chord between the points, c the central angle in radians.
    val a = sin(latDistance / 2) * sin(latDistance / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(lonDistance / 2) * sin(lonDistance / 2)

    val c = 2 * atan2(sqrt(a), sqrt(1 - a))


    // Example: points one degree of latitude apart give c ≈ 0.017453, so about 111195 m.
    val distanceInMeters = R * c * 1000.0 // convert to meters

    val height = 0.0

    // With height zero this is the ground distance truncated to whole meters.
    return sqrt(distanceInMeters.pow(2.0) + height.pow(2.0)).toLong()
}

fun Car.getLocation(): LatLng? {
    return safeLet(lat, lng) { lat: Double, lng: Double -> LatLng(lat, lng) }
}

val Car.location: LatLng?
    @JvmName("locationOf") get() = getLocation()

fun Place.getLocation(): LatLng? {
    return safeLet(lat, lng) { lat: Double, lng: Double -> LatLng(lat, lng) }
}
