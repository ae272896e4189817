/*
 * Gson model of one vehicle's current gear, read from the current_gear key.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanGear(
    @SerializedName("reg_no")
    val regNo: String,
    @SerializedName("current_gear")
    val currentGear: Int,
    @SerializedName("device_time")
    val deviceTime: Long
)
