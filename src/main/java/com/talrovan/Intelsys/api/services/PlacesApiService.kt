/*
 * Declares a Retrofit GET that fetches map objects as ApiPlacesResult, sending limit as a query
 * parameter that defaults to 3000.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface PlacesApiService {
    @Json
    @GET("index.php?tool=easyMap&action=getObjects&silent=1")
    fun getAllPlaces(@Query("limit") limit: Int = 3000): Single<ApiPlacesResult>
}
