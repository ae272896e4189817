/*
 * Pairs a list of places with their marker icons, as PlaceMarkerIcons builds it, with the
 * GoogleMap given at construction; the list passes through unchanged.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.talrovan.Intelsys.models.places.Place

import io.reactivex.functions.Function

class MarkersWithMap(private val googleMap: GoogleMap) : Function<List<Pair<Place, BitmapDescriptor>>, Pair<GoogleMap, List<Pair<Place, BitmapDescriptor>>>> {
    override fun apply(it: List<Pair<Place, BitmapDescriptor>>) = Pair(googleMap, it)
}
