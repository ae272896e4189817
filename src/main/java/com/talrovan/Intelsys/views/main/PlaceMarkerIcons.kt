/*
 * Turns places into place and icon pairs, downloading each place's picture with Glide and caching
 * it as a marker icon keyed by imageId in the caller's shared map. Icons already cached are
 * reused. The output keeps the input's order and length.
 */
package com.talrovan.Intelsys.views.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.prefs

import io.reactivex.functions.Function

import java.util.concurrent.ExecutionException

class PlaceMarkerIcons(private val activity: OverviewActivity, private val cachedIcons: HashMap<Int?, BitmapDescriptor>, private val defaultPlaceIcon: BitmapDescriptor) : Function<List<Place>, List<Pair<Place, BitmapDescriptor>>> {
    override fun apply(places: List<Place>): List<Pair<Place, BitmapDescriptor>> {
        val placesWithIcons = ArrayList<Pair<Place, BitmapDescriptor>>(places.size)
        for (place in places) {
            // New icons are fetched only while the cache holds no more than
            // PLACES_MAX_UNIQUE_ICONS entries, or when showLabelsAlways is set; with a limit of
            // 10, the cache can reach 11 entries.
            if (cachedIcons.size <= OverviewActivity.PLACES_MAX_UNIQUE_ICONS || prefs.showLabelsAlways) {
                // Only places with a picturePath and no cached icon for their imageId are fetched;
                // their width and height must be non-null, or the !! throws.
                if (place.picturePath != null && cachedIcons[place.imageId] == null) {
                    try {
                        // get() blocks the calling thread until the download finishes; Glide
                        // rejects this call on the main thread.
                        val placePicturePath = Glide.with(activity.applicationContext)
                                .load(place.pictureUrl)
                                .downloadOnly(place.pictureWidth!!, place.pictureHeight!!)
                                .get()
                        var viewBMP = BitmapFactory.decodeFile(placePicturePath.path)
                        // small pictures are shown at double size
                        if (place.pictureWidth!! < 24) {
                            // For example, a 16x16 picture becomes a 32x32 icon.
                            // A file that does not decode stays null and gets the default icon.
                            viewBMP = viewBMP?.let { Bitmap.createScaledBitmap(it, place.pictureWidth!! * 2, place.pictureHeight!! * 2, false) }
                        }
                        viewBMP?.let { bmp ->
                            cachedIcons.put(place.imageId, BitmapDescriptorFactory.fromBitmap(bmp))
                        }
                    } catch (ee: ExecutionException) {
                        // Only ExecutionException is caught; the place then falls back to the
                        // default icon below.
                        Log.e(OverviewActivity.TAG, "network issue while loading marker bmp", ee)
                    }

                }

            }
            // Places that share an imageId share one descriptor, and any place whose icon was
            // skipped or failed gets defaultPlaceIcon.
            val existingIcon: BitmapDescriptor? = cachedIcons.get(place.imageId)
            if (existingIcon != null) {
                placesWithIcons.add(Pair(place, existingIcon))
            } else {
                placesWithIcons.add(Pair(place, defaultPlaceIcon))
            }
        }
        return placesWithIcons
    }
}
