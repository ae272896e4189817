package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * General alerts management
 */
interface AlertsApiService {
    /**
     * Fetch alerts from web
     * @return list of alerts
     */
    @Json
    @GET("index.php?tool=easyLogistics&subtool=skyfms_alerts&action=get_alerts&silent=1")
    fun getAlerts(): Single<List<ApiAlert>>


    /**
     * Remove an alert by its id
     * @param id of the alert to remove
     */
    @GET("index.php?tool=easyLogistics&silent=1&subtool=skyfms_alerts&action=delete_alert")
    fun removeAlert(@Query("alert_id") id: Int): Completable
}
