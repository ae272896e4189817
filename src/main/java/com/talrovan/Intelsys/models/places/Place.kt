/*
 * Room entity holding one place row, with two derived values: a type chosen from its group id and
 * an image URL built from its picture path.
 */
package com.talrovan.Intelsys.models.places

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talrovan.Intelsys.api.HttpApi

/**
 * A getter, so the host is read from HttpApi.app on every use.
 */
private val PLACE_IMAGES_BASE_URL get() = "https://${HttpApi.app}/client_www/images/objects/"

@Entity
data class Place(
    @PrimaryKey var id: Int = 0,
    var name: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var group: Int? = null,
    var description: String? = null,
    var imageId: Int = 0,

    // image section
    var picturePath: String? = null,
    var pictureWidth: Int? = null,
    var pictureHeight: Int? = null
) {
    /**
     * Null or unlisted groups map to OTHER.
     */
    val type: PlaceType
        get() = when (group) {
            550070, 550073, 573430 -> PlaceType.STATION
            550071, 573436 -> PlaceType.CHARGER
            550072, 573431, 573433, 573434, 573435 -> PlaceType.POI
            else -> PlaceType.OTHER
        }

    val pictureUrl: String
        get() = PLACE_IMAGES_BASE_URL + picturePath
}
