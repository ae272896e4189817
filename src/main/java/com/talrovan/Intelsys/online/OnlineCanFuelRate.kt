/*
 * Gson model of average, maximum and minimum fuel rate for one vehicle at a device time.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanFuelRate(
    @SerializedName("reg_no")
    val regNo: String,
    val avg: Float,
    val max: Float,
    val min: Float,
    @SerializedName("device_time")
    val deviceTime: Long
)
