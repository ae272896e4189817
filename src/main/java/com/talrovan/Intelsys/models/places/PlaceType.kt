/*
 * Names the four kinds a place can have.
 */
package com.talrovan.Intelsys.models.places

enum class PlaceType {
    STATION,
    CHARGER,
    POI,
    OTHER
}
