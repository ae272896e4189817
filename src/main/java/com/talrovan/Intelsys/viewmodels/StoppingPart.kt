/*
 * A route stop: its number, optional site and address, time span and coordinates.
 */
package com.talrovan.Intelsys.viewmodels

import java.util.Date

data class StoppingPart(
    val number: Int,
    val siteName: String?,
    val address: String?,
    val start: Date,
    val end: Date,
    val lat: Double,
    val lng: Double
) : IRoutePart
