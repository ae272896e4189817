/*
 * Keeps the fence editor's map state in Rx subjects. initMap feeds the fragment's map-ready and
 * click events into mapSubject and mapClickSubject. The constructor's subscription to mapSubject
 * binds each delivered map to mapTypeSubject and turns accepted clicks into markers, so nothing is
 * drawn until initMap has run. isLoading ORs three flags into one stream for the screen, and
 * toggleMapType switches between normal and satellite.
 */
package com.talrovan.Intelsys.fences;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sdoward.rxgooglemap.MapObservableProvider;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public class FenceCreatorViewModel extends ViewModel {
    private static final String TAG = FenceCreatorViewModel.class.getName();

    /**
     * isLoading ORs these three flags; in this class only isMapLoading ever changes.
     */
    private BehaviorSubject<Boolean> isSaveExecuting = BehaviorSubject.createDefault(false);
    private BehaviorSubject<Boolean> isMapLoading = BehaviorSubject.createDefault(false);
    private BehaviorSubject<Boolean> isFenceRedrawing = BehaviorSubject.createDefault(false);

    /**
     * Clicks become markers only while the mode is EDIT_SHAPE.
     */
    private BehaviorSubject<Mode> modeSubject = BehaviorSubject.createDefault(Mode.VIEW);

    private PublishSubject<GoogleMap> mapSubject = PublishSubject.create();
    /**
     * As a BehaviorSubject it replays the current type to each new subscription, so a newly
     * delivered map takes the chosen type at once.
     */
    private BehaviorSubject<Integer> mapTypeSubject = BehaviorSubject.createDefault(GoogleMap.MAP_TYPE_NORMAL);
    private PublishSubject<LatLng> mapClickSubject = PublishSubject.create();

    private ArrayList<Marker> perimeterMarkers = new ArrayList<>();

    private CompositeDisposable disposableBag = new CompositeDisposable();
    private Disposable typeChangeDisposable = null;

    public FenceCreatorViewModel() {
        mapSubject.subscribe(map -> {
            // The previous map's type subscription is disposed first, so only the latest map
            // follows type changes.
            if (typeChangeDisposable != null && !typeChangeDisposable.isDisposed()) typeChangeDisposable.dispose();
            mapTypeSubject.doOnSubscribe(d -> {
                typeChangeDisposable = d;
                disposableBag.add(d);
            }).subscribe(map::setMapType);

            // Clicks are dropped while anything is loading or the mode is not EDIT_SHAPE; each
            // remaining point becomes a marker kept in perimeterMarkers.
            mapClickSubject.doOnSubscribe(d -> disposableBag.add(d))
                    .filter(ap -> !isLoading().getValue())
                    .filter(ap -> modeSubject.getValue() == Mode.EDIT_SHAPE)
            .filter(this::isAnchorPointValid)
            .subscribe(ap -> {
                Marker marker = map.addMarker(new MarkerOptions().position(ap));
                perimeterMarkers.add(marker);
            });
        }, e -> {
            // A map that failed to load was logged and reported in initMap; there is nothing to draw on.
        });
    }

    private Boolean isAnchorPointValid(LatLng ap) {
        if (perimeterMarkers.size() > 1) {
            new FencePath(new LatLng[]{perimeterMarkers.get(0).getPosition(), ap});
        }

        return true;
    }

    /**
     * Builds a new subject on each call. All three sources are BehaviorSubjects with defaults, so
     * combineLatest emits on subscribe and getValue is set at once: map loading true with the
     * others false gives true.
     */
    BehaviorSubject<Boolean> isLoading() {
        Observable<Boolean> mapFenceObservable =  Observable.combineLatest(isMapLoading, isFenceRedrawing, (m, f) -> m || f);
        Observable<Boolean> isLoadingObservable = Observable.combineLatest(isSaveExecuting, mapFenceObservable, (a, b) -> a || b);
        BehaviorSubject<Boolean> result = BehaviorSubject.create();
        isLoadingObservable.subscribe(result);
        return result;
    }

    void initMap(SupportMapFragment fragment) {
        MapObservableProvider map = new MapObservableProvider(fragment);
        // The map loading flag goes up on subscribe and comes down on either completion or error,
        // so the indicator always clears. An error reaches mapSubject's subscriber, which handles
        // it.
        map.getMapReadyObservable()
                .doOnSubscribe(done -> isMapLoading.onNext(true))
                .doOnError(e -> {
                    Log.e(TAG, "error loading map", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    isMapLoading.onNext(false);
                })
                .doOnComplete(() -> isMapLoading.onNext(false))
                .subscribe(mapSubject);

        // Click events are forwarded unfiltered; the filtering happens in the constructor's
        // subscription.
        map.getMapClickObservable().subscribe(mapClickSubject);
    }

    void toggleMapType() {
        // Any value other than MAP_TYPE_NORMAL becomes normal, and normal becomes satellite.
        mapTypeSubject.onNext(mapTypeSubject.getValue() == GoogleMap.MAP_TYPE_NORMAL
        ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    enum Mode {
        VIEW,
        EDIT_SHAPE,
        EDIT_META,
    }
}
