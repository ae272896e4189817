/*
 * Extension helpers that turn route parts into display values for the map and the list: a name, a
 * LatLng position and duration text in days, hours and minutes.
 */
package com.talrovan.Intelsys.views.history

import com.google.android.gms.maps.model.LatLng
import com.talrovan.Intelsys.DurationComponents
import com.talrovan.Intelsys.getHumanReadableDuration
import com.talrovan.Intelsys.viewmodels.DrivePart
import com.talrovan.Intelsys.viewmodels.PointOnMap
import com.talrovan.Intelsys.viewmodels.StoppingPart
import com.talrovan.Intelsys.viewmodels.getDuration

/**
 * Uses the site name, else the address, else the raw "lat,lng" coordinates joined by a comma.
 */
fun StoppingPart.getName() = this.siteName ?: this.address ?: "${this.lat},${this.lng}"
fun StoppingPart.getLocation() = LatLng(this.lat, this.lng)
fun PointOnMap.getLocation() = LatLng(this.lat, this.lng)
fun StoppingPart.getDurationText() = getHumanReadableDuration(this.getDuration(), listOf(
  DurationComponents.DAYS, DurationComponents.HOURS, DurationComponents.MINUTES
).toTypedArray())

fun DrivePart.getDurationText() = getHumanReadableDuration(this.getDuration(), listOf(
  DurationComponents.DAYS, DurationComponents.HOURS, DurationComponents.MINUTES
).toTypedArray())
