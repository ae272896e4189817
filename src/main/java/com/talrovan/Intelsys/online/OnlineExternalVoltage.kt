/*
 * Voltage reading per reg_no; Gson renames only reg_no, other keys match fields.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineExternalVoltage (
    @SerializedName("reg_no")
    val regNo: String,
    val voltage: Double,
    val time: Long
)
