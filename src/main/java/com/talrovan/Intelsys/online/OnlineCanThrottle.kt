/*
 * Gson model of integer throttle statistics, whose JSON keys carry a throttle_ prefix that the
 * Kotlin property names drop.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanThrottle(
    @SerializedName("reg_no")
    val regNo: String,
    @SerializedName("throttle_avg")
    val avg: Int,
    @SerializedName("throttle_max")
    val max: Int,
    @SerializedName("throttle_min")
    val min: Int,
    @SerializedName("device_time")
    val deviceTime: Long
)
