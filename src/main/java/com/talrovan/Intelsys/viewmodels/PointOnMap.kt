/*
 * Immutable map position with latitude, longitude and a Long timestamp.
 */
package com.talrovan.Intelsys.viewmodels

data class PointOnMap(
    val lat: Double,
    val lng: Double,
    val timestamp: Long
)
