/*
 * Retrofit calls that fetch the client configuration as ApiClientConfig and the plain index.php
 * page as a raw String.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.GET

interface ConfigApiService {

    @Json
    @GET("index.php?silent=1&tool=easyMap&subtool=google&action=get_client_config")
    fun getClientConfig(): Single<ApiClientConfig>

    @GET("index.php")
    fun getMainPage(): Single<String>
}
