/*
 * Gson-mapped position record; in_advance has no annotation, so its JSON key and Kotlin name
 * match.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlinePositionsData (
    @SerializedName("reg_no")
    val regNo: String,
    val lat: Double,
    val lon: Double,
    val speed: Float,
    val time: Long,
    val in_advance: Int
)
