/*
 * Declares the Retrofit login calls, which both target the LoginApi path with silent=1 and return
 * a single ApiLoginStatus through an RxJava Single.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginApiService {
    @Json
    @GET("index.php?app=LoginApi&silent=1")
    fun checkLogin(): Single<ApiLoginStatus>

    /**
     * Sends the credentials form-encoded in the request body as user and pass, and adds
     * authorising=1 to the query string.
     */
    @Json
    @FormUrlEncoded
    @POST("index.php?app=LoginApi&silent=1&authorising=1")
    fun login(
        @Field("user") username: String,
        @Field("pass") password: String
    ): Single<ApiLoginStatus>
}
