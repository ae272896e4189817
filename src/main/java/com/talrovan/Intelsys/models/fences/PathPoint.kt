/*
 * Holds one latitude and longitude pair, filled from the API's lat and lon fields.
 */
package com.talrovan.Intelsys.models.fences

data class PathPoint(val lat: Double, val lng: Double)
