/*
 * Pairs one Double value with reg_no and device_time, mapped by Gson from JSON.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanTotalHours (
    @SerializedName("reg_no")
    val regNo: String,
    val value: Double,
    @SerializedName("device_time")
    val deviceTime: Long
)
