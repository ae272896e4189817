/*
 * Holds one coordinate pair as latitude and longitude in Double precision.
 */
package com.talrovan.Intelsys.api.services

data class ApiLatLng (
        val lat: Double,
        val lon: Double
)
