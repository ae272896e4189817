/*
 * Declares Retrofit calls that load a car's history as JSON path lines or as an XML route result,
 * and adds helpers that format dates into the strings those queries expect and flatten the nested
 * results. Callers format dates first with the start, end or route helpers.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import com.talrovan.Intelsys.api.Xml

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

import java.text.SimpleDateFormat
import java.util.Date

interface HistoryApiService {

    @Json
    @GET("index.php?tool=easyMap&silent=1&action=gethistory&multicolour=1&include_stoppoints=1&output_type=json")
    fun getPath(
        @Query("carname") regId: String,
        @Query("startdate") start: String,
        @Query("enddate") end: String
    ): Single<GetHistoryResult>

    /**
     * The two date arguments are expected in the dd.MM.yyyy form made by toRouteQueryFormat.
     */
    @Xml
    @GET("index.php?tool=easyMap&subtool=map_routes&viewtype=skyxml&prefer_period=1&silent=1&time=0&time2=86400&min_stoptime_web_selected=3")
    fun getRoute(
        @Query("car") regId: String,
        @Query("date_formatted") startDate: String,
        @Query("date2_formatted") endDate: String
    ): Single<ApiRouteResult>
}

/**
 * Keeps only the calendar day, in the default locale and zone, and writes the time fields as
 * literal zeros.
 */
fun Date.startToHistoryQueryFormat(): String =
    SimpleDateFormat("yyyy,MM,dd,00,00,00").format(this)

/**
 * Uses the same day, with the hour written as a literal 24 and the seconds as a single 0.
 */
fun Date.endToHistoryQueryFormat(): String =
    SimpleDateFormat("yyyy,MM,dd,24,00,0").format(this)

fun Date.toRouteQueryFormat(): String =
    SimpleDateFormat("dd.MM.yyyy").format(this)

/**
 * Joins the points of all lines in order, so lines of 3 and 2 points become one list of 5.
 */
fun Observable<GetHistoryResult>.mapToFlatApiPoints(): Observable<List<ApiHistoryPoint>> = map { history ->
    history.lines.flatMap { it.points }
}

/**
 * A null routes list or null stoppings give empty contributions, so the result is never null.
 */
fun ApiRouteResult.flatMapStoppings(): List<ApiStopping> =
    routes?.flatMap { it.stoppings.orEmpty() }.orEmpty()

/**
 * Works like flatMapStoppings, but collects drives.
 */
fun ApiRouteResult.flatMapDrives(): List<ApiDriving> =
    routes?.flatMap { it.drives.orEmpty() }.orEmpty()
