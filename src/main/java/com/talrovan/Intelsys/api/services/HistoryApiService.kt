package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import com.talrovan.Intelsys.api.Xml

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface HistoryApiService {

    /**
     * Dates are passed as preformatted strings with no conversion here, so callers must supply the
     * form the server expects.
     */
    @Json
    @GET("index.php?tool=easyMap&silent=1&action=gethistory&multicolour=1&include_stoppoints=1&output_type=json")
    fun getPath(
        @Query("carname") regId: String,
        @Query("startdate") start: String,
        @Query("enddate") end: String
    ): Single<GetHistoryResult>

    /**
     * This call uses the XML converter, while getPath asks for JSON output.
     */
    @Xml
    @GET("index.php?tool=easyMap&subtool=map_routes&viewtype=skyxml&prefer_period=1&silent=1&time=0&time2=86400&min_stoptime_web_selected=3")
    fun getRoute(
        @Query("car") regId: String,
        @Query("date_formatted") startDate: String,
        @Query("date2_formatted") endDate: String
    ): Single<ApiRouteResult>
}
