/*
 * Declares a Retrofit POST that saves immobilizer settings, turning the caller's map into query
 * parameters and delivering one ApiImmConfirmResponse through an RxJava Single.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.POST
import retrofit2.http.QueryMap

interface ImmobilizerApiService {

    @Json
    @POST("index.php?tool=easyMap&subtool=google&action=save_immobilizer_settings&silent=1")
    fun setImmobilizer(@QueryMap params: Map<String, String>): Single<ApiImmConfirmResponse>
}
