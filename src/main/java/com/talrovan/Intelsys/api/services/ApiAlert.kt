/*
 * Holds one alert returned by getAlerts; Gson maps car_reg_nos and fence_id onto camel-case
 * properties.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiAlert(
        val id: Int,
        @SerializedName("car_reg_nos")
        val regNumbers: List<String>,
        @SerializedName("fence_id")
        val fenceId: Int,
        val event: String,
        val state: String
)
