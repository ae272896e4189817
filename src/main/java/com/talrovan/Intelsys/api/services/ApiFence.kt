/*
 * A named fence with its group id, read from group_id, and its coordinates as nested lists of
 * points.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiFence(
        val name: String,
        @SerializedName("group_id")
        val groupId: Int,
        val coords: List<List<ApiLatLng>>
)
