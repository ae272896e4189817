/*
 * Connects a SupportMapFragment to Rx subjects that subclasses read. Map readiness toggles
 * isMapLoading and feeds the map into mapSubject. Camera moves started by user gestures become
 * Unit events on mapDraggedPublisher. The selected map type is applied to the map and saved to
 * prefs whenever either the type or the map changes, and onToggleMapType flips it.
 */
package com.talrovan.Intelsys.views

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.online.OnlineActivity
import com.talrovan.Intelsys.prefs
import com.sdoward.rxgooglemap.MapObservableProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import android.util.Log

import java.util.ArrayList

import org.reactivestreams.Subscription

abstract class MapBasedActivity : OnlineActivity() {

    /**
     * A BehaviorSubject replays the ready map to subscribers that arrive after it loaded.
     */
    protected val mapSubject: BehaviorSubject<GoogleMap> = BehaviorSubject.create<GoogleMap>()
    /**
     * Starts from the stored map type, or from normal when none is stored.
     */
    private val mapTypeSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(prefs.mapType ?: GoogleMap.MAP_TYPE_NORMAL)
    val isMapLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault<Boolean>(false)
    val mapDraggedPublisher: PublishSubject<Unit> = PublishSubject.create<Unit>()
    protected val subscriptions = ArrayList<Subscription>()

    fun initMap(fragment: SupportMapFragment) {
        // isMapLoading is true from subscription until the map arrives or the stream errors.
        MapObservableProvider(fragment).mapReadyObservable
            .doOnSubscribe { isMapLoading.onNext(true) }
            .doOnError { isMapLoading.onNext(false) }
            .doOnNext { isMapLoading.onNext(false) }
            .subscribe(mapSubject)

        // Only REASON_GESTURE passes, so camera moves caused by the app or the API are not
        // reported as drags.
        MapObservableProvider(fragment).cameraMoveStartedObservable
            .filter { it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE }
            .map {}
            .doOnNext { Log.d("MapBasedActivity", "map was dragged") }
            .subscribe(mapDraggedPublisher)

        // Whichever side emits, the latest pair is reapplied. A toggle made before the map is
        // ready takes effect once the map arrives.
        Observables.combineLatest(mapTypeSubject, mapSubject) { type, map -> Pair(type, map) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                it.second.mapType = it.first
                prefs.mapType = it.first
            }.addTo(disposables)
    }

    fun onToggleMapType() {
        // Any value other than normal, such as satellite or a stored hybrid type, switches to
        // normal; normal switches to satellite.
        mapTypeSubject.onNext(if (mapTypeSubject.value == GoogleMap.MAP_TYPE_NORMAL) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL)
    }

    override fun onDestroy() {
        // Cancels the collected Subscriptions before the base class runs its own teardown.
        subscriptions.forEach { item ->
            item.cancel()
        }
        super.onDestroy()
    }
}
