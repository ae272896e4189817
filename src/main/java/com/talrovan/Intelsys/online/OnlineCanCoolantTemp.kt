/*
 * Gson model of one coolant temperature reading, keyed by vehicle registration and device time.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanCoolantTemp(
    @SerializedName("reg_no")
    val regNo: String,
    val value: Float,
    @SerializedName("device_time")
    val deviceTime: Long
)
