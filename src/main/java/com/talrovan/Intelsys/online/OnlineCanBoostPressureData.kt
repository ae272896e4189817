/*
 * Gson model of integer average, maximum and minimum boost pressure for one vehicle at a device
 * time.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanBoostPressureData(
        @SerializedName("reg_no")
        val regNo: String,
        val avg: Int,
        val max: Int,
        val min: Int,
        @SerializedName("device_time")
        val deviceTime: Long
)
