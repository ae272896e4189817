/*
 * Declares Retrofit GET calls on index.php that fetch all car data and all car positions, each
 * returned as an RxJava Single that emits one parsed response or an error.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import com.talrovan.Intelsys.api.Xml

import io.reactivex.Single

import retrofit2.http.GET

interface CarsApiService {

    @Json
    @GET("index.php?silent=1&tool=easyMap&subtool=google&action=get_car_data")
    fun getCarData(): Single<CarData>

    @Xml
    @GET("index.php?&silent=1&tool=easyMap&subtool=google&action=getposition&allcars=true&format=extended")
    fun getPositions(): Single<Nums>
}
