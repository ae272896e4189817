/*
 * Holds avg, max and min readings per reg_no; Gson maps snake_case keys onto fields.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineCanTiltTrim (
    @SerializedName("reg_no")
    val regNo: String,
    val avg: Float,
    val max: Float,
    val min: Float,
    @SerializedName("device_time")
    val deviceTime: Long
)
