package com.talrovan.Intelsys.api.services

import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Uses the device's default time zone and locale.
 */
fun Date.startToHistoryQueryFormat(): String =
    SimpleDateFormat("yyyy,MM,dd,00,00,00").format(this)

/**
 * Digits are not SimpleDateFormat pattern letters, so "24" is written literally. The end of a day
 * becomes hour 24 of that same date.
 */
fun Date.endToHistoryQueryFormat(): String =
    SimpleDateFormat("yyyy,MM,dd,24,00,0").format(this)

fun Date.toRouteQueryFormat(): String =
    SimpleDateFormat("dd.MM.yyyy").format(this)

fun Observable<GetHistoryResult>.mapToFlatApiPoints(): Observable<List<ApiHistoryPoint>> = map { history ->
    history.lines.flatMap { it.points }
}

/**
 * A null routes list or null stoppings on a route contribute nothing, so the result is never null.
 */
fun ApiRouteResult.flatMapStoppings(): List<ApiStopping> =
    routes?.flatMap { it.stoppings.orEmpty() }.orEmpty()

fun ApiRouteResult.flatMapDrives(): List<ApiDriving> =
    routes?.flatMap { it.drives.orEmpty() }.orEmpty()
