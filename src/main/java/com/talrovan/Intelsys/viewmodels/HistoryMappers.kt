/*
 * Converts history API results into view types. History points become map points with
 * epoch-millisecond timestamps, and drives and stoppings become DrivePart and StoppingPart with
 * their dates parsed. A stopping's coordinates, site and address each come from the first of its
 * points with the matching format. Route parts get a start-time sort key and durations in whole
 * seconds.
 */
package com.talrovan.Intelsys.viewmodels

import com.talrovan.Intelsys.api.services.ApiDriving
import com.talrovan.Intelsys.api.services.ApiHistoryPoint
import com.talrovan.Intelsys.api.services.ApiStopping
import io.reactivex.Observable
import java.text.SimpleDateFormat

val pointsDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

fun Observable<List<ApiHistoryPoint>>.mapAsLineForMap(): Observable<List<PointOnMap>> =
    map { it.map { PointOnMap(it.lat, it.lon, pointsDateFormat.parse(it.date).time) } }

/**
 * Only DrivePart and StoppingPart have a key, and any other part type throws.
 */
fun IRoutePart.getSortKey(): Long = when (this) {
    is DrivePart -> start.time
    is StoppingPart -> start.time
    else -> throw Exception("cannot get sort key for unrecognized route part type")
}

internal fun ApiStopping.toStoppingPart(number: Int): StoppingPart {
    val routeDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    // The !! throws when a stopping has no "degrees" point, which fails the whole mapping.
    val coords = getCoords()!!
    return StoppingPart(
        number,
        getSite(),
        getAddress(),
        routeDateFormat.parse(beginTime),
        routeDateFormat.parse(endTime),
        coords.first,
        coords.second
    )
}

internal fun ApiDriving.toDrivePart(): DrivePart {
    val routeDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    // A null distance becomes 0.0.
    return DrivePart(routeDateFormat.parse(beginTime), routeDateFormat.parse(endTime), distance?.toDouble() ?: 0.0)
}

private fun ApiStopping.getCoords() = points?.firstOrNull { it.format == "degrees" }?.value?.coordsFromSerialized()
private fun ApiStopping.getSite() = points?.firstOrNull { it.format == "object_ref" }?.value
private fun ApiStopping.getAddress() = points?.firstOrNull { it.format == "address" }?.value

// Serialized as "<first>;<second>"
private fun String.coordsFromSerialized() = split(";").let { Pair(it.first().toDouble(), it.last().toDouble()) }

/**
 * Truncates to whole seconds, so a 90500 ms stop gives 90.
 */
fun StoppingPart.getDuration() = (end.time - start.time) / 1000

fun DrivePart.getDuration() = (end.time - start.time) / 1000
