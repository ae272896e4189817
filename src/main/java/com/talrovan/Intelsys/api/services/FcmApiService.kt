/*
 * Sends a messaging token and a device uuid to index.php as query parameters with a POST, and
 * emits one parsed FcmStoreResponse.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.POST
import retrofit2.http.Query

interface FcmApiService {
    @Json
    @POST("index.php?silent=1&tool=easyDeliver&subtool=messaging&action=register_gcm&app=SkyFMS")
    fun storeToken(@Query("reg_id") token: String, @Query("uuid") uuid: String): Single<FcmStoreResponse>
}
