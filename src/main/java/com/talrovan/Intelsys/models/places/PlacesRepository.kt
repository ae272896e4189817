/*
 * Keeps the local Place table in step with the places service and serves places from Room.
 * getAllPlaces starts a background refresh and returns the database Flowable at once, so callers
 * first see stored rows and then the refreshed ones. refreshPlaces fetches from HttpApi, joins
 * each place with its image and writes the rows with replace-on-conflict. isPlacesRefreshExecuting
 * is the flag it uses to skip overlapping refreshes.
 */
package com.talrovan.Intelsys.models.places

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiImage
import com.talrovan.Intelsys.api.services.ApiPlace
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.extensions.safeSubscribe
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object PlacesRepository {
    private val TAG: String = PlacesRepository::class.java.simpleName

    private val disposables = CompositeDisposable()
    private val placeDao: PlaceDao = db.placeDao()
    val isPlacesRefreshExecuting: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun getAllPlaces(): Flowable<List<Place>> {
        refreshPlaces()
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { disposables.add(it) }
            .safeSubscribe()

        return placeDao.getAllPlaces()
    }

    fun getPlace(id: Int): Flowable<Place> {
        return placeDao.getPlace(id)
    }

    /**
     * Emits true after saving, and false if a refresh is already running or the request fails;
     * errors are logged, shown to the user and reported before being turned into false.
     */
    fun refreshPlaces(): Single<Boolean> {
        // a refresh is already running
        if (isPlacesRefreshExecuting.value!!)
            return Single.just(false)

        return HttpApi.placesService.getAllPlaces()
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { isPlacesRefreshExecuting.onNext(true) }
            .doOnError { error ->
                Log.e(TAG, "could not refresh places", error)
                UserMessaging.sendError(R.string.common_error_could_not_load_places)
                FirebaseCrashlytics.getInstance().recordException(error)
                isPlacesRefreshExecuting.onNext(false)
            }
            .map { it.places.map { apiPlace -> apiPlace.toPlace(it.images) }.toTypedArray() }
            .doOnSuccess {
                placeDao.insertPlaces(*it)
                isPlacesRefreshExecuting.onNext(false)
            }
            .map { true }
            .onErrorReturn { false }
    }

    fun clearData() {
        placeDao.deleteAllPlaces()
    }
}

/**
 * Takes the path and size of the first image whose id matches imageId; with no match the picture
 * fields stay null.
 */
fun ApiPlace.toPlace(images: List<ApiImage>): Place =
    images.firstOrNull { it.id == imageId }.let {
        Place(id, name, lat, lng, groupId, description, imageId, it?.path, it?.width, it?.height)
    }
