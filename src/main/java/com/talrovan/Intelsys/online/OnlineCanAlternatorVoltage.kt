/*
 * Gson model of one alternator voltage reading, keyed by vehicle registration and device time.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanAlternatorVoltage(
    @SerializedName("reg_no")
    val regNo: String,
    val value: Float,
    @SerializedName("device_time")
    val deviceTime: Long
)
