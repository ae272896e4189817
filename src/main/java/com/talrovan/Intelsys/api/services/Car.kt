/*
 * One vehicle record that Gson fills by the SerializedName keys rather than the Kotlin property
 * names; only the last-data time and base object id are nullable.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Car(
    @SerializedName("reg_no") val regNo: String,
    @SerializedName("on_cheap_op") val onCheapOp: Boolean,
    @SerializedName("lasttime_anydata") val lastTimeAnyData: Date? = null,
    @SerializedName("system_type") val systemType: String,
    @SerializedName("base_object_id") val baseObjectId: Int? = null,
    @SerializedName("display_name_full") val displayName: String,
    @SerializedName("device_removed") val isRemoved: Boolean
)
