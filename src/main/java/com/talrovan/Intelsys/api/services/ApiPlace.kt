/*
 * Holds one place parsed by Gson, where the JSON keys lon, group_id and image_id map onto
 * differently named Kotlin properties.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiPlace(
    val id: Int,
    val lat: Double,
    @SerializedName("lon") val lng: Double,
    val name: String,
    @SerializedName("group_id") val groupId: Int,
    @SerializedName("image_id") val imageId: Int,
    val description: String?
)
