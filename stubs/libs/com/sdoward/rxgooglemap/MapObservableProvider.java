// Stand-in for rxgooglemap's MapObservableProvider: Rx 2 observables over the maps stand-in's callbacks.
package com.sdoward.rxgooglemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;

public class MapObservableProvider {
    private final SupportMapFragment fragment;

    public MapObservableProvider(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /** Emits the map once it is ready and then stays open, so subjects fed from it keep their value. */
    public Observable<GoogleMap> getMapReadyObservable() {
        return Observable.create(emitter -> fragment.getMapAsync(emitter::onNext));
    }

    /** The reason of every camera move start; the listener is taken off on dispose. */
    public Observable<Integer> getCameraMoveStartedObservable() {
        return getMapReadyObservable().switchMap(map -> Observable.<Integer>create(emitter -> {
            map.setOnCameraMoveStartedListener(emitter::onNext);
            emitter.setCancellable(() -> map.setOnCameraMoveStartedListener(null));
        }));
    }

    /** The position of every map click; the listener is taken off on dispose. */
    public Observable<LatLng> getMapClickObservable() {
        return getMapReadyObservable().switchMap(map -> Observable.<LatLng>create(emitter -> {
            map.setOnMapClickListener(emitter::onNext);
            emitter.setCancellable(() -> map.setOnMapClickListener(null));
        }));
    }
}
