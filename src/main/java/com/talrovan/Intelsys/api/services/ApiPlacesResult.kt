/*
 * Pairs the place list, read from the JSON key objects, with its image list.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiPlacesResult(
    @SerializedName("objects") val places: List<ApiPlace>,
    @SerializedName("images") val images: List<ApiImage>
)
