/*
 * Shows a map screen where the user sets a lock fence around a car. A red circle centred on the
 * car previews the new fence, and a seek bar sets its radius. Fences that already exist are drawn
 * as polygons, and the camera is fitted to them. Each init method subscribes a reactive chain that
 * joins view-model streams with `mapSubject` and adds the subscription to `disposables`. The
 * `marker`, `circle` and `polygons` fields are only changed on the main thread, where these chains
 * deliver their results.
 */
package com.talrovan.Intelsys.views.lockfence

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProviders
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.createBounds
import com.talrovan.Intelsys.extensions.location
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.viewmodels.BaseViewModelFactory
import com.talrovan.Intelsys.viewmodels.LockFenceViewModel
import com.talrovan.Intelsys.views.MapBasedActivity
import com.talrovan.Intelsys.views.main.generateIcon
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.BackpressureStrategy
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_lock_fence.*

class LockFenceActivity : MapBasedActivity() {
    // The radius limits are in metres. The seek bar works in offsets from `MIN_FENCE_RADIUS`, so
    // its range of 0..250 maps to 50..300.
    companion object {
        internal val TAG = LockFenceActivity::class.java.simpleName
        const val EXTRA_CAR_ID = "extra_car_id"

        const val DEFAULT_CAR_ZOOM = 16f
        const val MIN_FENCE_RADIUS = 50
        const val MAX_FENCE_RADIUS = 300
        const val DEFAULT_FENCE_RADIUS = 120

    }

    // The view model is built once, on first access. The car id extra must be greater than zero: a
    // missing extra gives -1, and `takeIf` turns -1 or 0 into null.
    private val viewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            val carId = intent.getIntExtra(EXTRA_CAR_ID, -1)
                .takeIf { it > 0 }
            if (carId == null) {
                Log.e(TAG, "no car id")
                finish()
            }

            LockFenceViewModel(carId!!)
        }).get(LockFenceViewModel::class.java)
    }

    // The preview circle for the fence being created. It is made on the first radius and location
    // pair, then moved and resized in place.
    private var circle: Circle? = null

    // The car marker. It is added once the car first has a location, and later updates only move
    // it or change its icon.
    private var marker: Marker? = null

    // The polygons currently drawn for existing fences. They are kept so that each redraw can
    // remove the old ones first and not stack on top of them.
    private val polygons: ArrayList<Polygon> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_fence)

        initMap(supportFragmentManager.findFragmentById(R.id.lock_map_view) as SupportMapFragment)
        initCarPosition()
        initNewFenceDraw()
        initExistingFencesDraw()
        initMapCamera()
        initCarIcon()
        setupUserMessages()
        RxView.clicks(lock_type_changer_button)
            .safeSubscribe { onToggleMapType() }
            .addTo(disposables)

        clearExistingFences()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The loading indicator shows while the map or the view model is loading (see
        // `isLoading`).
        setupLoadingIndicator(lock_loading_indicator, isLoading())

        setupRadiusPicker()



        setupControlsVisibility()

        // `flatMapSingle` runs `createFence` for every click. A second click while a creation is
        // pending starts another one and does not wait for the first.
        RxView.clicks(lock_create_button)
            .flatMapSingle { viewModel.createFence() }
            .safeSubscribe()
            .addTo(disposables)


        RxView.clicks(lock_remove_button)
            .safeSubscribe { viewModel.removeFence() }
            .addTo(disposables)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Loading hides both control groups. Otherwise, an existing fence shows only the remove
    // controls, and no fence shows only the create controls. `distinctUntilChanged` on the pair
    // stops repeated identical states from restarting the layout transition.
    private fun setupControlsVisibility() {
        Observables.combineLatest(viewModel.isAnotherLockFenceInPlace(), isLoading())
        { isAnother, isLoading -> Pair(isAnother, isLoading) }
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()
            .onBackpressureLatest()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (isAnother, isLoading) ->
                TransitionManager.beginDelayedTransition(
                    lock_bottom_bar_container,
                    ChangeBounds()
                )

                if (isLoading) {
                    lock_create_controls_wrapper.visibility = View.GONE
                    lock_remove_controls_wrapper.visibility = View.GONE
                } else {
                    if (isAnother) {
                        lock_create_controls_wrapper.visibility = View.GONE
                        lock_remove_controls_wrapper.visibility = View.VISIBLE
                    } else {
                        lock_remove_controls_wrapper.visibility = View.GONE
                        lock_create_controls_wrapper.visibility = View.VISIBLE
                    }
                }
            }
            .addTo(disposables)
    }

    private fun setupRadiusPicker() {
        // With the defaults, max is 300 - 50 = 250 and the start progress is 120 - 50 = 70. The
        // listener is attached after this, so setting the start progress does not call
        // `setRadius`.
        lock_radius_seek_bar.max = MAX_FENCE_RADIUS - MIN_FENCE_RADIUS
        lock_radius_seek_bar.progress = DEFAULT_FENCE_RADIUS - MIN_FENCE_RADIUS
        lock_radius_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // `fromUser` is ignored, so any later change to progress also updates the view
                // model. For example, progress 70 gives a radius of 120.
                viewModel.setRadius(progress + MIN_FENCE_RADIUS)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }

        })
        // The label follows the view model's radius, not the seek bar. `%.0f` drops any fraction,
        // so 120 shows as "120 m".
        viewModel.getRadius()
            .subscribeOn(Schedulers.computation())
            .onBackpressureLatest()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { radius -> lock_fence_radius.text = "${String.format("%.0f", radius.toFloat())} m" }
            .addTo(disposables)
    }

    // Each subscription to this stream reads a new first value from `viewModel.car`. If that
    // stream completes without a value, `singleOrError` fails the camera update.
    private fun initMapCamera() {
        val carPositionCamera = viewModel.car
            .take(1)
            .map { car -> CameraUpdateFactory.newLatLngZoom(LatLng(car.lat!!, car.lng!!), DEFAULT_CAR_ZOOM) }
            .toObservable()
        /**
         * Start by focusing on the car position.
         * If fences exist - move map camera to display them. If not - move camera to car.
         */
        val cameraMovements = viewModel.existingFences
            .flatMapSingle { allExistingFences ->
                if (allExistingFences.isNotEmpty())
                    // The bounds cover every point of every ring of all fences, with 40 pixels of
                    // padding. With no fences, the camera falls back to the car at zoom 16.
                    Single.just(
                        CameraUpdateFactory.newLatLngBounds(
                            allExistingFences
                                .flatMap { lockFence -> lockFence.coords }
                                .flatMap { list -> list.map { LatLng(it.first, it.second) } }
                                .createBounds(), 40
                        )
                    )
                else carPositionCamera.singleOrError()
            }.startWith(carPositionCamera)
        // `switchMap` drops the camera stream for a previous map when `mapSubject` emits a new
        // one. The first move always centres on the car, and a move follows each fence list.
        mapSubject
            .subscribeOn(Schedulers.computation())
            .switchMap { googleMap -> cameraMovements.map { Pair(googleMap, it) } }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (map, camera) -> map.moveCamera(camera) }
            .addTo(disposables)
    }

    // The marker needs both a car value and a map. A car whose `location` is null is skipped, so
    // no marker exists until a location arrives.
    private fun initCarPosition() {
        val car = viewModel.car
        val iconInitialized = mapSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .publish { it }
        Flowables.combineLatest(car, iconInitialized)
        { carInfo, map -> Pair(carInfo, map) }
            .subscribeOn(Schedulers.computation())
            .onBackpressureLatest()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (car, map) ->
                car.location?.let {
                    if (marker == null) {
                        marker = map.addMarker(
                            MarkerOptions()
                                .icon(car.generateIcon(this))
                                .position(it)
                                .anchor(0.5f, 0.5f) // centre the icon on the car position
                                .title(car.humanName)
                        )
                    } else {
                        marker?.position = it
                    }
                }
            }
            .addTo(disposables)
    }

    // The icon is rebuilt only when the car value changes. If no marker exists yet, `setIcon` is
    // skipped, and `initCarPosition` sets the icon when it creates the marker.
    private fun initCarIcon() {
        val iconInitialized = mapSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .publish { it }

        iconInitialized
            .subscribeOn(Schedulers.computation())
            .switchMap { viewModel.car.distinctUntilChanged() }
            .map { car -> car.generateIcon(this) }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { drawable -> marker?.setIcon(drawable) }
            .addTo(disposables)
    }

    // A fence can hold several coordinate lists, and each list becomes its own polygon. An error
    // is replaced by one empty list, which clears the drawn fences and then ends the stream.
    private fun initExistingFencesDraw() {
        viewModel.existingFences
            .map { allExistingFences ->
                val polygons = listOf<List<LatLng>>().toMutableList()
                allExistingFences.forEach { lockFence ->
                    lockFence.coords.forEach { list ->
                        polygons.add(list.map { LatLng(it.first, it.second) })
                    }
                }
                polygons
            }
            .onErrorReturn { mutableListOf() }
            .withLatestFrom(mapSubject)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { existingFences ->
                val map = existingFences.second
                // The previous polygons are removed first, so the map shows only the latest list.
                clearExistingFences()
                existingFences.first.forEach {
                    polygons.add(map.addPolygon(
                        PolygonOptions()
                            .apply {
                                addAll(it)
                                // The fill adds an alpha part to the stroke colour, so the map
                                // stays visible under the fence.
                                strokeColor(Color.parseColor("#0A2B74"))
                                fillColor(Color.parseColor("#500A2B74"))
                            }
                    ))
                }
            }.addTo(disposables)
    }

    // The outer `switchMap` restarts the chain for each new map. The inner one pairs each new car
    // location with the latest distinct radius, so a move or a radius change each redraw the
    // circle once.
    private fun initNewFenceDraw() {
        mapSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { map ->
                viewModel.car
                    .filter { it.lat != null && it.lng != null }
                    .map { it.location }
                    .distinctUntilChanged()
                    .switchMap { loc ->
                        viewModel.getRadius()
                            .distinctUntilChanged()
                            .map { Triple(loc, map, it) }
                    }
            }
            .subscribeOn(Schedulers.computation())
            .onBackpressureLatest()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (loc, map, radius) ->
                if (circle == null) {
                    // The circle radius is in metres, taken directly from the view model's radius.
                    circle = map.addCircle(
                        CircleOptions()
                            .center(loc)
                            .radius(radius.toDouble())
                            .strokeColor(Color.parseColor("#D10011"))
                            .fillColor(Color.parseColor("#55D10011"))
                    )
                } else {
                    circle?.center = loc
                    circle?.radius = radius.toDouble()
                }
            }
            .addTo(disposables)

        // The preview circle is hidden while another fence exists, which matches the create
        // controls being hidden then.
        viewModel.isAnotherLockFenceInPlace()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { isAnother -> circle?.isVisible = !isAnother }
            .addTo(disposables)
    }

    // Each polygon is removed from the map before the list is emptied. Without this, cleared
    // entries would stay visible on the map.
    private fun clearExistingFences() {
        polygons.forEach {
            it.remove()
        }
        polygons.clear()
    }

    // Emits true while the map or the view model is loading. It emits nothing until both sources
    // have emitted once.
    private fun isLoading() = Observables.combineLatest(
        isMapLoading,
        viewModel.isLoading()
    ) { a, b -> a || b }

    class NoFencesException : Exception()
}

/**
 * Builds the intent that opens this screen for one car. The id must be greater than zero for the
 * view model to be created.
 */
fun Context.lockFenceActivity(id: Int): Intent {
    return Intent(this, LockFenceActivity::class.java).apply {
        putExtra(LockFenceActivity.EXTRA_CAR_ID, id)
    }
}
