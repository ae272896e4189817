/*
 * Holds a mutable pair of latitude and longitude values.
 */
package com.talrovan.Intelsys.models.cars

data class LocationTuple(var lat: Double, var lng: Double)
