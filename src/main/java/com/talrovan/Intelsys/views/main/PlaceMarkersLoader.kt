/*
 * Turns a GoogleMap into a stream that maps each allPlaces emission to the map plus place-and-icon
 * pairs. Each list goes through PlacesWithLocation, then PlaceMarkerIcons, then MarkersWithMap,
 * which attaches the map.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.models.places.Place
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

class PlaceMarkersLoader(private val activity: OverviewActivity) : io.reactivex.functions.Function<GoogleMap, Flowable<Pair<GoogleMap, List<Pair<Place, BitmapDescriptor>>>>> {

    override fun apply(t: GoogleMap): Flowable<Pair<GoogleMap, List<Pair<Place, BitmapDescriptor>>>> {
        // One icon cache for each call, shared by every places list that stream emits, so icons
        // carry over between rebuilds.
        val bitmaps = HashMap<Int?, BitmapDescriptor>()
        // Built once for each call and passed to PlaceMarkerIcons alongside the cache.
        val default = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_place_default)
        // Markers are rebuilt on every places list, as OverviewActivity clears them on each one.
        return activity.viewModel.allPlaces
            .subscribeOn(Schedulers.io())
            .map(PlacesWithLocation)
            .map(PlaceMarkerIcons(activity, bitmaps, default))
            .map(MarkersWithMap(t))
    }

}
