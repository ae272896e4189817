/*
 * Gson-mapped alarm record; io_alarm_id and reg_no keys are renamed, others match field names.
 */
package com.talrovan.Intelsys.online

import com.google.gson.annotations.SerializedName

data class OnlineIOAlarm (
    @SerializedName("io_alarm_id")
    val ioAlarmId: Long,
    @SerializedName("reg_no")
    val regNo: String,
    val state: Int,
    val time: Long,
    val type: String
)
