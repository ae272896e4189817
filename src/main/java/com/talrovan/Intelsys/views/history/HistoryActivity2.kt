/*
 * Shows one car's location history for a chosen period: a list of drive and stopping parts, a map
 * with the route, stopping pins, the car's marker and totals. onCreate builds a HistoryViewModel
 * for the selected car and period and sets the layout. Each setup method then binds a stream from
 * the view model to views, adding the subscription to disposables. All map drawing waits on
 * mapSubject, which gets the GoogleMap once the map fragment is ready; switchMap over it keeps the
 * drawing bound to that map. Taps in the list go to selectRoutePart, which drives the
 * selected-line and selected-stopping streams that move the camera.
 */
package com.talrovan.Intelsys.views.history

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.DurationComponents
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.getHumanReadableDuration
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.viewmodels.BaseViewModelFactory
import com.talrovan.Intelsys.viewmodels.HistoryViewModel
import com.talrovan.Intelsys.viewmodels.StoppingPart
import com.talrovan.Intelsys.views.MapUtils
import com.talrovan.Intelsys.views.NavEnvironment
import com.talrovan.Intelsys.views.ReportActivity
import com.sdoward.rxgooglemap.MapObservableProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

import kotlinx.android.synthetic.main.activity_history.*

import java.text.SimpleDateFormat
import java.util.Calendar

class HistoryActivity2 : ReportActivity() {

    companion object {
        private val TAG = HistoryActivity2::class.java.simpleName
    }

    private lateinit var viewModel: HistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory lambda runs only when the activity's ViewModelStore has no HistoryViewModel
        // yet. After recreation the stored instance is reused, and later period changes reach it
        // through setPeriod.
        viewModel = ViewModelProviders.of(this, BaseViewModelFactory {
            HistoryViewModel(selectedCar.carRegNo, start.time, end.time)
        })[HistoryViewModel::class.java]
        // The layout must be set before the setup calls, because they read synthetic view
        // properties and look up the map fragment.
        setContentView(R.layout.activity_history)

        setupLoadingState()
        setupToolbar()
        setupList()
        setupMap()
        setupExpandedMapView()
        setupPeriodSelection()
        setupTotals()
        setupBottomNav()
        setupNoDataIndicator()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.history, menu)
        configureOptionsMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_fullscreen -> {
                viewModel.toggleMapFullscreen()
                true
            }
            R.id.action_distance_admin -> {
                // Each tap starts a new one-off subscription, and it is kept in disposables until
                // the activity disposes them.
                ClientConfig.getDistanceAdminEnabled().safeSubscribe { isEnabled ->
                    if (isEnabled) {
                        showDistanceAdmin()
                    } else Log.e(TAG, "distance admin is not enabled for this account")
                }.addTo(disposables)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    private fun setupLoadingState() {
        viewModel.isLoading()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { isLoading ->
                    history_loading_indicator.visibility = if (isLoading) View.VISIBLE else View.GONE
                    // INVISIBLE rather than GONE keeps the list's layout space while loading, so
                    // the map does not jump in size.
                    history_route_parts_list.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
                }.addTo(disposables)
    }

    private fun setupNoDataIndicator() {
        val isLoading = viewModel.isLoading()
        // combineLatest below emits only after both streams have emitted at least once.
        val routePartsEmpty = viewModel.sortedRouteParts.map { it.isEmpty() }
        // Only show the "no data" hint once loading has finished and there are no route parts
        Observables.combineLatest(isLoading, routePartsEmpty) { isLoadingVal, routePartsEmptyVal ->
            !(isLoadingVal) && routePartsEmptyVal
        }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { shouldShowIndicator ->
                    history_no_data.visibility = if (shouldShowIndicator) View.VISIBLE else View.GONE
                }.addTo(disposables)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setReportTitle()
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the content.
        params.scrollFlags = 0
        toolbar.layoutParams = params
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * MAP_PADDING is the pixel inset passed to newLatLngBounds, and DEFAULT_MAP_ZOOM is the zoom
     * used when centring on a single point.
     */
    val MAP_PADDING = 80
    val DEFAULT_MAP_ZOOM = 13f

    /**
     * A BehaviorSubject replays the latest map, so streams subscribed after the map became ready
     * still receive it.
     */
    protected val mapSubject: BehaviorSubject<GoogleMap> = BehaviorSubject.create()

    /**
     * Starts from the map type saved in prefs, falling back to the normal map type.
     */
    private val mapTypeSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(prefs.mapType
            ?: GoogleMap.MAP_TYPE_NORMAL)

    /**
     * Set to true when the map-ready stream is subscribed, and back to false on the map or on an
     * error.
     */
    private val isMapLoading = BehaviorSubject.createDefault(false)

    private fun setupMap() {
        MapObservableProvider(supportFragmentManager.findFragmentById(R.id.history_map) as SupportMapFragment)
                .mapReadyObservable
                .doOnSubscribe { isMapLoading.onNext(true) }
                .doOnError { isMapLoading.onNext(false) }
                .doOnNext { isMapLoading.onNext(false) }
                .subscribe(mapSubject)


        // Reapplies and saves the map type whenever either the type or the map changes. The saved
        // value becomes the starting type on the next launch.
        Observables.combineLatest(mapTypeSubject, mapSubject) { type, map -> type to map }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { (type, map) ->
                    map.mapType = type
                    prefs.mapType = type
                }
                .addTo(disposables)


        // Draws the numbered stopping pins. switchMap drops the inner stream for an earlier map
        // when a new map is emitted.
        mapSubject.switchMap { map ->
            viewModel.sortedRouteParts
                    .map { parts -> parts.filterIsInstance<StoppingPart>() }
                    .onErrorReturn { emptyList() }
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext { stoppingParts ->
                        stoppingsMarkers.forEach {
                            it.remove()
                        }
                        // Old pins are removed before new ones are drawn, so each emission
                        // replaces the whole set rather than adding to it.
                        stoppingsMarkers.clear()

                        // Pin labels count the stoppings in list order, so three stoppings show 1,
                        // 2 and 3.
                        stoppingParts.forEachIndexed { i, part ->
                            val marker = map.addMarker(MarkerOptions()
                                    .title(part.getDurationText())
                                    .snippet(part.getName())
                                    .position(part.getLocation())
                                    .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.writeTextOnDrawable(this, R.drawable.ic_orange_pin_mid_border, (i + 1).toString())))
                            )
                            // The tag holds the stopping's number, which the selectedStopping
                            // stream matches at 366.
                            marker.tag = part.number
                            stoppingsMarkers.add(marker)
                        }
                    }
        }.safeSubscribe().addTo(disposables)


        // The local is captured by the lambda, so the previous car marker can be removed when
        // another map arrives.
        var carMarker: Marker? = null
        mapSubject.safeSubscribe { map ->
            carMarker?.remove()
            if (selectedCar.hasValidPosition()) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The view is inflated without a parent only to be rendered into a bitmap icon.
                val view = inflater.inflate(R.layout.car_marker_view, null)
                (view.findViewById<View>(R.id.marker_label) as TextView).text = selectedCar.name
                (view.findViewById<View>(R.id.marker_icon) as ImageView).setImageResource(CarLegacy.getMarkerImageResource(selectedCar))

                // An anchor of (0.5, 0.5) centres the icon on the car's coordinates instead of
                // pinning its bottom edge there.
                carMarker = map.addMarker(MarkerOptions()
                        .position(LatLng(selectedCar.lat, selectedCar.lng))
                        .title(selectedCar.name)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapFromView(view)))
                )
            }
        }.addTo(disposables)

        // The full route is drawn in blue at z-index 0, beneath the selected red segment.
        // onErrorReturn turns an error into an empty line.
        mapSubject.switchMap { map ->
            viewModel.line
                    .onErrorReturn { emptyList() }
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext { line ->
                        historyLine?.remove()
                        // The old polyline is removed before the new one is added, so only one
                        // full-route line exists at a time.
                        historyLine = map.addPolyline(PolylineOptions().apply {
                            color(Color.BLUE)
                            zIndex(0f)
                            geodesic(true)
                            addAll(line.map { LatLng(it.lat, it.lng) })
                        })
                    }
        }.safeSubscribe().addTo(disposables)

        mapSubject.switchMap { map ->
            viewModel.selectedLinePart
                    .map { if (it.size > 1) it else emptyList() }
                    .map { line -> line.map { LatLng(it.lat, it.lng) } }
                    .onErrorReturn { emptyList() }
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext { line ->
                        selectedLine?.remove()
                        selectedLine = map.addPolyline(PolylineOptions().apply {
                            color(Color.RED)
                            zIndex(1f)
                            geodesic(true)
                            addAll(line)
                        })

                        if(line.isNotEmpty()) {
                            val bounds = LatLngBounds.Builder()
                            line.forEach { bounds.include(it) }
                            // stopAnimation cancels any camera animation still running, so the fit
                            // to the new segment is not interrupted or mixed with it.
                            map.stopAnimation()
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MAP_PADDING))
                        }
                    }
        }.safeSubscribe().addTo(disposables)

        mapSubject.switchMap { map ->
            viewModel.selectedStopping
                    .distinctUntilChanged()
                    .onErrorReturn { -1 }
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext {
                        // -1 means no stopping is selected
                        if (it == -1) {
                            stoppingsMarkers.forEach { it.hideInfoWindow() }
                        } else {
                            // If the pins have not been drawn yet, no marker matches and the
                            // selection has no visible effect.
                            val marker = stoppingsMarkers.find { marker -> marker.tag == it }
                            if (marker != null) {
                                marker.showInfoWindow()
                                map.stopAnimation()
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, DEFAULT_MAP_ZOOM))
                            }
                        }
                    }
        }.safeSubscribe().addTo(disposables)

        // startWith(empty) lets combineLatest below emit as soon as either source has data,
        // instead of waiting for both.
        val stoppingsLocations = viewModel.sortedRouteParts.map { it.filterIsInstance<StoppingPart>().map { it.getLocation() } }
                .onErrorReturn { emptyList() }
                .startWith(emptyList<LatLng>())
                .distinctUntilChanged()
        // distinctUntilChanged on both sources skips camera moves for repeated identical lists.
        val pathLocations = viewModel.line.map { it.map { it.getLocation() } }
                .onErrorReturn { emptyList() }
                .startWith(emptyList<LatLng>())
                .distinctUntilChanged()
        // Fit the camera to all known points, or fall back to the car's position
        mapSubject.switchMap { map ->
            Observables.combineLatest(stoppingsLocations, pathLocations) { stoppings, path -> stoppings + path }
                    .map { it.distinct() }
                    // With no points, the camera moves only to a valid car position.
                    .filter { it.isNotEmpty() || selectedCar.hasValidPosition() }
                    .map { points ->
                        when {
                            // With two or more points the camera fits their bounds. A single point
                            // has no extent, so it is centred at DEFAULT_MAP_ZOOM instead. Before
                            // any data arrives, both lists start empty; the camera centres on the
                            // car at zoom 13 only if its position is valid, and otherwise does not
                            // move.
                            points.size > 1 -> {
                                val bounds = LatLngBounds.Builder()
                                points.forEach { bounds.include(it) }
                                CameraUpdateFactory.newLatLngBounds(bounds.build(), MAP_PADDING)
                            }
                            points.size == 1 -> {
                                CameraUpdateFactory.newLatLngZoom(points.first(), DEFAULT_MAP_ZOOM)
                            }
                            else -> {
                                CameraUpdateFactory.newLatLngZoom(LatLng(selectedCar.lat, selectedCar.lng), DEFAULT_MAP_ZOOM)
                            }
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext { map.moveCamera(it) }
        }.safeSubscribe().addTo(disposables)
    }


    /**
     * These hold the drawn overlays so the next emission can remove them before drawing again.
     */
    private var historyLine: Polyline? = null
    private var selectedLine: Polyline? = null
    private val stoppingsMarkers = mutableListOf<Marker>()



    /**
     * Weight 0 collapses the list's share of the parent LinearLayout's spare space, and 1.2
     * restores it.
     */
    private fun setupExpandedMapView() {
        viewModel.shouldMapBeFullscreen
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())

                .safeSubscribe {
                    if (it) {
                        history_route_parts_list.layoutParams = (history_route_parts_list.layoutParams as LinearLayout.LayoutParams).also {
                            it.weight = 0f
                        }
                    } else {
                        history_route_parts_list.layoutParams = (history_route_parts_list.layoutParams as LinearLayout.LayoutParams).also {
                            it.weight = 1.2f
                        }
                    }
                }.addTo(disposables)
    }


    private fun setupList() {
        // The adapter starts empty and is filled by sortedRouteParts.
        val adapter = RoutePartsAdapter(mutableListOf())

        // List taps are sent to the view model, which updates the selected line and stopping
        // streams that the map follows.
        adapter.selectedPart.safeSubscribe {
            viewModel.selectRoutePart(it)
        }.addTo(disposables)

        history_route_parts_list.adapter = adapter
        history_route_parts_list.layoutManager = LinearLayoutManager(this)

        viewModel.sortedRouteParts
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe {
                    adapter.updateRows(it)
                }.addTo(disposables)
    }

    private fun setupTotals() {
        viewModel.totalDistance
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())

                .safeSubscribe { distance ->
                    history_total_distance.text = getString(R.string.common_x_km_decimal, distance)
                }.addTo(disposables)

        viewModel.totalDriveDuration
                .map { duration -> getHumanReadableDuration(duration, arrayOf(DurationComponents.DAYS, DurationComponents.HOURS, DurationComponents.MINUTES)) }
                .map { it.trim().let {
                    // A blank formatted duration is shown as "--" instead of an empty label.
                    if (it.isBlank()) "--" else it
                } }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())

                .safeSubscribe { duration ->
                    history_total_driving_time.text = duration
                }.addTo(disposables)
    }

    private fun setupPeriodSelection() {
        // The pattern uses the device's default locale for month names.
        val formatter = SimpleDateFormat("d MMM yyyy")
        viewModel.selectedPeriod
                .distinctUntilChanged()
                .map { "${formatter.format(start.time)} - ${formatter.format(end.time)}" }
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe {
                    history_date_filter.text = it
                }.addTo(disposables)

        history_date_filter.setOnClickListener {
            showDatePickerDialog()
        }
    }

    override fun onNewDateRangeSelected(s: Calendar, e: Calendar) {
        super.onNewDateRangeSelected(s, e)
        // The new range is passed to the view model after the superclass handles it.
        viewModel.setPeriod(s.time, e.time)
    }

    private fun setupBottomNav() {
        val bottomNavigationView = findViewById<View>(R.id.bottom_nav) as BottomNavigationView
        bottomNavigationView.inflateMenu(R.menu.bottom_location_history)
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                // The map item is this screen, so selecting it only confirms the selection.
                R.id.action_map -> {
                    true
                }
                R.id.action_fuel -> {
                    showFuelChart(NavEnvironment.LOCATION_HISTORY)
                    true
                }
                else -> false
            }
        }
        // Marks the map item as active when the screen opens.
        bottomNavigationView.setActiveBottomNavBarItem(R.id.action_map)
    }

    fun onToggleMapLayerType() {
        val currentMapType = mapTypeSubject.value
        // Any type other than normal switches to normal, so a saved hybrid or terrain type also
        // ends up as normal. Pushing the new value triggers the stream at 260 to apply and save
        // it.
        val newMapType = if (currentMapType == GoogleMap.MAP_TYPE_NORMAL) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
        mapTypeSubject.onNext(newMapType)
    }


    override fun getPeriodDialogType(): Int = 0
}
