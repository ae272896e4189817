/*
 * Retrofit calls for fences: getAll is marked Xml and parses into ApiFenceList, while the
 * single-fence and lock-fence calls are marked Json; a lock fence is created or deleted per car
 * through vcar_id, and a null radius is left out of the query by Retrofit.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import com.talrovan.Intelsys.api.Xml

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface FencesApiService {

    // FENCES
    @Xml
    @GET("index.php?tool=easyMap&silent=1&action=loadFenceList")
    fun getAll(): Single<ApiFenceList>

    /**
     * Loads one fence, with its id sent as the id query parameter.
     */
    @Json
    @GET("index.php?tool=easyMap&subtool=google&silent=1&action=loadFence")
    fun getFence(@Query("id") id: Int): Single<ApiFence>

    // LOCK FENCE
    @Json
    @GET("index.php?tool=easyLogistics&subtool=locked_fence&silent=1&action=create")
    fun setLockFence(@Query("vcar_id") carId: Int, @Query("radius") radius: Int?): Single<CreateFenceResponse>

    @Json
    @GET("index.php?tool=easyLogistics&subtool=locked_fence&silent=1&action=delete")
    fun removeLockFence(@Query("vcar_id") carId: Int): Single<DeleteFenceResponse>
}
