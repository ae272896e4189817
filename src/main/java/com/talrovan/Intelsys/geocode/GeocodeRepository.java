package com.talrovan.Intelsys.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Reverse geocoding through the device's Geocoder. init() must run once before getInstance().
 */
public class GeocodeRepository {

    private static GeocodeRepository instance;

    private final Geocoder geocoder;

    private GeocodeRepository(Context context) {
        geocoder = new Geocoder(context);
    }

    public static void init(Context context) {
        if (instance == null) instance = new GeocodeRepository(context.getApplicationContext());
    }

    public static GeocodeRepository getInstance() {
        return instance;
    }

    /**
     * The first address line of the place at lat/lon. Emits nothing when the device finds no
     * address (the Geocoder throws IOException when it has no service).
     */
    public Observable<String> getDisplayName(double lat, double lon) {
        return Observable.fromCallable(() -> geocoder.getFromLocation(lat, lon, 1))
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(Collections.<Address>emptyList())
                .flatMapIterable(addresses -> addresses)
                .map(address -> address.getAddressLine(0));
    }
}
