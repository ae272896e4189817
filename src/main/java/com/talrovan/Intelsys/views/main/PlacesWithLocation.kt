/*
 * Copies only places with both lat and lng non-null into a new list, in input order; a place
 * missing either is dropped.
 */
package com.talrovan.Intelsys.views.main

import com.talrovan.Intelsys.models.places.Place

import io.reactivex.functions.Function

object PlacesWithLocation : Function<List<Place>, List<Place>> {
    override fun apply(placesList: List<Place>): List<Place> {
        val list = mutableListOf<Place>()
        for (it in placesList) {
            if (it.lat != null && it.lng != null) list.add(it)
        }
        return list
    }
}
