/*
 * Runs the main screen: a map of the user's cars, places and fences, a drawer listing the cars,
 * and a bottom-sheet panel showing details of the selected car. onCreate wires almost everything
 * as RxJava chains that combine each map emitted by mapSubject with streams from
 * OverviewViewModel, and the subscriptions are collected in disposables. The selected car id is
 * the hub: the drawer list, a car marker's info window or an alert intent calls selectCar, and the
 * title, panel state, camera, info window, address and details all react to the new id. Three
 * keepers hold what is drawn on the map, so each redraw first removes what its keeper holds.
 */
package com.talrovan.Intelsys.views.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.extensions.hideKeyboard
import com.talrovan.Intelsys.extensions.hideKeyboardFrom
import com.talrovan.Intelsys.extensions.getLocation
import com.talrovan.Intelsys.extensions.logErrors
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.alerts.AlertsRepository
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.getStatus
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.viewmodels.OverviewViewModel
import com.talrovan.Intelsys.views.MapBasedActivity
import com.talrovan.Intelsys.views.fences.FencesDialogFragment
import com.talrovan.Intelsys.views.fuel.FuelPathActivity
import com.talrovan.Intelsys.views.history.HistoryActivity2
import com.talrovan.Intelsys.views.immobilizer.ImmobilizerConfirmDialogFragment
import com.talrovan.Intelsys.views.immobilizer.ImmobilizerListDialogFragment
import com.talrovan.Intelsys.views.lockfence.lockFenceActivity
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.combineLatest
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_overview.*

class OverviewActivity : MapBasedActivity(), ImmobilizerManagerDelegate {

    // Assigned in setupDrawer. onPostCreate, onConfigurationChanged and onOptionsItemSelected all
    // use it, so setupDrawer must have run in onCreate before any of them.
    private lateinit var drawerToggle: ActionBarDrawerToggle
    // Obtained in onCreate before any setup call, because each setup method, and isLoading,
    // subscribes to its streams.
    internal lateinit var viewModel:OverviewViewModel

    // markers keepers
    internal var carsMarkers = MarkersKeeper()
    // Markers of places, keyed by place id. Every allPlaces emission clears them, and the place
    // loader chain in setupMap refills them.
    private var placesMarkers = MarkersKeeper()
    // Polygons of the fence being shown, stored under the fence path id. setupFences clears them
    // before each redraw and when selectedFence becomes -1.
    private var fencesShapes = ShapesKeeper()

    ///////////// LIFECYCLE //////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model has to exist before the setup calls below, since setupLoadingIndicator,
        // through isLoading, and every setup method read its streams.
        viewModel = ViewModelProviders.of(this).get(OverviewViewModel::class.java)
        // The layout is set before any setup call because those methods reach views through
        // synthetic properties such as toolbar, main_details and main_drawer_layout.
        setContentView(R.layout.activity_overview)
        // setup toolbar and nav drawer
        toolbar.apply {
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
        setupHttpIssuesIndicator(main_coordinator)
        setupUserMessages()
        setupLoadingIndicator(main_loading_indicator, isLoading())
        // setupDrawer assigns drawerToggle, which onPostCreate later syncs.
        setupDrawer()
        setupBottomSheet()
        setupMap()
        setupDetails()
        setupFences()

        // set title depending on selected car
        viewModel.selectedCar
            .switchMap {
                // switchMap drops the previous car's name stream whenever the selection changes,
                // so an old name can never overwrite the title of a new selection. With no
                // selection the title is the fixed screen title. Otherwise it follows the car's
                // humanName and skips repeated values.
                if (it == Car.SELECTED_ID_NO_SELECTION) {
                    Observable.just(getString(R.string.title_activity_overview))
                } else {
                    viewModel.car.map { car -> car.humanName }.distinctUntilChanged().toObservable()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { title = it }
            .addTo(disposables)

        // An activity opened from an alert carries the alert id. -1 is the fallback when the extra
        // is missing, and such intents are ignored.
        if (intent.action == ACTION_FROM_ALERT) {
            val alertId = this.intent.getIntExtra(EXTRA_ALERT_ID, -1)
            if (alertId != -1) {
                handleComingFromAlertAction(alertId)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles the same alert action when an existing instance receives a new intent instead of
        // being created again.
        if (intent?.action == ACTION_FROM_ALERT) {
            val alertId = intent.getIntExtra(EXTRA_ALERT_ID, -1)
            if (alertId != -1) {
                handleComingFromAlertAction(alertId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the data is also refreshed after coming back from the
        // history, fuel or fence lock screens.
        viewModel.refreshAllData()
    }


    override fun onInvalidSessionRenewed() {
        super.onInvalidSessionRenewed()
        // fire a reload on session renewed
        viewModel.refreshAllData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // The check marks mirror prefs.showRemoved and prefs.showPlaces. findItem may return null,
        // so the safe calls tolerate a menu without these items.
        menu.findItem(R.id.main_menu_action_show_removed)?.isChecked = prefs.showRemoved
        menu.findItem(R.id.main_menu_action_places)?.isChecked = prefs.showPlaces
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_menu_action_reload -> viewModel.refreshAllData()
            // toggleShowRemoved and toggleShowPlaces return the new state, which becomes the check
            // mark, keeping the item and the view model in step.
            R.id.main_menu_action_show_removed -> item.isChecked = viewModel.toggleShowRemoved()
            R.id.main_menu_action_places -> item.isChecked = viewModel.toggleShowPlaces()
            R.id.main_menu_action_fences -> showFencesDialog()
            R.id.main_menu_action_immobilizer -> showImmobilizerDialog()
            else -> {
                // Items not matched above go first to the drawer toggle, which consumes the home
                // button, and only then to the superclass.
                if (drawerToggle.onOptionsItemSelected(item)) {
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
        }

        // Every matched item counts as handled.
        return true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The drawer toggle receives the new configuration as well, so its indicator follows the
        // change.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        // if details panel is expanded, collapse it instead of going back
        val behavior = BottomSheetBehavior.from(main_details)
        // Only an expanded panel is intercepted, and it goes straight to hidden rather than
        // collapsed. A collapsed or hidden panel lets Back take its normal path.
        if (behavior != null && behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            // else, perform normal operation, like going back
            super.onBackPressed()
        }
    }

    ///////////// CONFIGURATIONS ////////////////////////////////////////////////
    fun isLoading(): Observable<Boolean> {
        // combineLatest emits only after both sources have emitted once. After that it reports
        // true while either the map or the view model is loading: map false and cars true gives
        // true, and only both false gives false.
        return Observables.combineLatest(isMapLoading, viewModel.isLoading()) { markersLoading, carsLoading ->
            markersLoading || carsLoading
        }
    }

    private fun setupDrawer() {
        // configure list of cars adapter
        val adapter = CarsListAdapter(
                this,
                viewModel.allCars.take(1).map { it.map { car -> car.toMenuItem(this) } }.singleOrError(),
                viewModel.carsUpdates.map { it.toMenuItem(this) })
        // The adapter gets a one-shot Single of the first car list as menu items, plus a stream of
        // single-car updates. Stable ids let the list keep each row's identity across those
        // updates, and they depend on the adapter supplying an id per item.
        adapter.setHasStableIds(true)

        // bind car selections
        adapter.selectedItem
                .safeSubscribe { viewModel.selectCar(it.id) }
                .addTo(disposables)

        // bind search text
        RxTextView.textChanges(main_cars_menu_search)
            .map { it.toString() }
            .safeSubscribe(adapter::submitSearch)
            .addTo(disposables)
        // The Done key closes the soft keyboard and consumes the action. Any other action returns
        // false so the default handling still runs.
        main_cars_menu_search.setOnEditorActionListener { _, actionId, _ ->
            Log.d(TAG, "close keyboard action")
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard()
                    true
                }
                else -> false
            }
        }

        // configure recycler view
        main_cars_menu.itemAnimator = null
        // Item animations are disabled just above, before the adapter and layout manager are
        // attached.
        main_cars_menu.adapter = adapter
        main_cars_menu.layoutManager = LinearLayoutManager(this)

        // setup drawer management
        drawerToggle = object : ActionBarDrawerToggle(this, main_drawer_layout,
                toolbar, R.string.main_drawer_open, R.string.main_drawer_close) {
            // Opening the drawer deselects the car. invalidateOptionsMenu makes
            // onCreateOptionsMenu run again, which re-reads the check states from prefs.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // go back to list of cars if it is not shown
                invalidateOptionsMenu()
                viewModel.deselectCar()
                // hide keyboard in case user is using the search field
                this@OverviewActivity.hideKeyboardFrom(drawerView.rootView)
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                invalidateOptionsMenu()
                this@OverviewActivity.hideKeyboardFrom(drawerView.rootView)
            }
        }.apply { isDrawerIndicatorEnabled = true; }
        // Registering the toggle as a drawer listener makes its icon follow the drawer and runs
        // the two callbacks above.
        main_drawer_layout.addDrawerListener(drawerToggle)
        // Synced here and again in onPostCreate, after any restored state has been applied.
        drawerToggle.syncState()

        // hide drawer when one item is selected
        viewModel.selectedCar
            .filter { it > 0 }
            .safeSubscribe { main_drawer_layout.closeDrawers() }
            .addTo(disposables)

        // close soft keyboard when the selected car changes
        viewModel.selectedCar
            .safeSubscribe { this.hideKeyboard() }
            .addTo(disposables)
    }

    // Each map binding starts from mapSubject, so it runs again for every map emitted, and
    // switchMap cancels the inner stream that belonged to the previous map.
    private fun setupMap() {
        // init map
        initMap(supportFragmentManager.findFragmentById(R.id.main_map) as SupportMapFragment)
        // setup map button
        RxView.clicks(main_action_change_map_type).safeSubscribe { onToggleMapType() }.addTo(disposables)
        // Info window clicks rely on each car marker's tag being its Int car id, which the marker
        // loop below sets. A place marker's tag is a place id, so only a car's own marker selects.
        mapSubject.safeSubscribe { map -> map!!.setOnInfoWindowClickListener {
            if (carsMarkers[it.tag as Int] == it) viewModel.selectCar(it.tag as Int)
        } }.addTo(disposables)
        // marker/infowindow binding
        mapSubject
            .switchMap {
                // distinctUntilChanged stops a repeated emission of the same id from reopening its
                // info window. Only positive ids reach activateMarker.
                viewModel.selectedCar
                    .distinctUntilChanged()
                    .filter { it > 0 }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Runs on the main thread, which GoogleMap and Marker calls require.
                carsMarkers.activateMarker(it)
            }
            .addTo(disposables)

        // marker taps select their car, map taps deselect it
        mapSubject.safeSubscribe(MarkerListenerSetter(this)).addTo(disposables)
        mapSubject.safeSubscribe(SetMapClickListener(this)).addTo(disposables)
        // the camera follows the selected car until the map is dragged
        mapSubject.toFlowable(BackpressureStrategy.LATEST)
            .switchMap(SelectedCarFlow(this))
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(PanCameraToCar)
            .addTo(disposables)

        // remove all markers when re-created
        mapSubject
            .safeSubscribe { carsMarkers.removeAllMarkers() }
            .addTo(disposables)
        // unique icons are only generated while there are not too many cars
        val canCreateUniqueMarkers = viewModel.allCars
            .filter { it.isNotEmpty() }
            .map { it.size < CARS_MAX_UNIQUE_ICONS }
            .distinctUntilChanged()

        // binding cars locations
        // get a flowable for the map and guarantee only one instance of the flowable
        mapSubject.toFlowable(BackpressureStrategy.LATEST)
            // multicast the flowable so that it isn't consumed twice
            .publish { it }
            .subscribeOn(Schedulers.computation())
            .combineLatest(canCreateUniqueMarkers)
            .switchMap { mapAndUniqueIcons: Pair<GoogleMap, Boolean> ->
                viewModel.carsSet
                        .distinctUntilChanged()
                        .map { mapAndUniqueIcons }
            }
            .flatMapSingle { mapAndUniqueIcons: Pair<GoogleMap, Boolean> ->
                viewModel.allCars
                    .take(1)
                    .map { cars ->
                        Pair(mapAndUniqueIcons, cars)
                    }.singleOrError()
            }
            .map {
                // Reached each time the map, the unique-icon flag or the set of car ids changes.
                // flatMapSingle then takes a single snapshot of allCars. The nested pair is ((map,
                // uniqueIcons), cars), and every car is paired with its icon here, still on a
                // computation thread, so icon generation stays off the main thread.
                val map = it.first.first
                val uniqueIcons = it.first.second
                val cars = it.second
                cars.map{Pair(it, it.makeIcon(uniqueIcons))}
                        .let{cars -> Pair(map,cars)}
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { p:Pair<GoogleMap, List<Pair<Car, BitmapDescriptor>>> ->
                val map = p.first
                val carsWithIcon = p.second

                // Every rebuild starts from an empty keeper, so markers from the previous map or
                // car set never linger.
                carsMarkers.removeAllMarkers()

                // Cars without a location get no marker. For example, three cars with one lacking
                // a position yield two markers.
                for (i in carsWithIcon) {
                    val car = i.first
                    val icon = i.second
                    val latLng = car.getLocation()
                    if (latLng != null) {
                        // anchor(0.5, 0.5) centres the icon on the car's position instead of the
                        // default bottom-centre point.
                        val newMarker = map.addMarker(
                            MarkerOptions()
                                .icon(icon)
                                .position(latLng)
                                .anchor(0.5f,0.5f)
                                .title(car.humanName)
                        )
                        // The tag is what the info window listener reads back as the car id.
                        newMarker.tag = car.id
                        // The keeper records the marker with its car id, status and position.
                        // Later updates overwrite these through setLast.
                        carsMarkers.add(newMarker,car.id,car.getStatus(), Pair(latLng.latitude,latLng.longitude))
                    }
                }

            }
            .addTo(disposables)

        // update the markers with the cars updates
        Flowables
            .combineLatest(
                mapSubject.toFlowable(BackpressureStrategy.LATEST).publish { it },
                canCreateUniqueMarkers.startWith(false)
            )
            .subscribeOn(Schedulers.computation())
            // now we can have the cars flowable to update the map
            .switchMap {mapAndUniqueIcons -> viewModel.carsUpdates
                .filter{car -> car.getLocation() != null}
                .map{car -> Pair(mapAndUniqueIcons.second, car)}
            }
            // this preserves a buffer of 500 items to avoid backpressure errors
            .onBackpressureBuffer(500,true, true)
            // generate car icon
            .map { uniqueIconsAndCar:Pair<Boolean, Car> -> val uniqueIcons = uniqueIconsAndCar.first
                    // makeIcon reuses a cached icon for the car's id and status, and the flag only
                    // decides what is built when nothing is cached. startWith(false) lets updates
                    // flow with resource icons before canCreateUniqueMarkers first emits, which
                    // needs a non-empty car list.
                    uniqueIconsAndCar.second.makeIcon(uniqueIcons).let{icon -> Pair(uniqueIconsAndCar.second, icon)} }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                val car = it.first
                val icon = it.second
                val latLng = car.getLocation()
                if (latLng != null ) {
                    // Only cars that already have a marker are moved. A car with no marker is
                    // skipped until the next full rebuild adds it.
                    val updatedMarker = carsMarkers.get(car.id)
                    if (updatedMarker != null) {
                        updatedMarker.setIcon(icon)
                        updatedMarker.position = latLng
                        // Stores the newest status and position for this id alongside the moved
                        // marker.
                        carsMarkers.setLast(
                            car.id, car.getStatus(),
                            Pair(latLng.latitude, latLng.longitude)
                        )
                    }
                }
            }
            .addTo(disposables)

        // remove the markers of cars that are no longer displayed
        viewModel.carsSet
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { carsMarkers.removeUnnecessaryMarkers(it.toTypedArray()) }
            .addTo(disposables)

        // binding map bounds
        mapSubject
            .switchMap { map ->
                viewModel.allCars
                    .map { cars ->
                        // filter out cars without location
                        cars.mapNotNull { it.getLocation() }
                    }
                    .filter { it.isNotEmpty() }
                    .toObservable()
                    .map { Pair(map, it) }
            }
            .subscribeOn(Schedulers.computation())
            .take(1)
            .singleOrError()
            .map { (first, second) ->
                Pair(first, second.fold(
                        LatLngBounds.builder(),
                        { builder: LatLngBounds.Builder, latLng: LatLng -> builder.include(latLng) })
                        .build())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (first, second) ->
                val view = supportFragmentManager.findFragmentById(R.id.main_map)?.view
                // Because of take(1) above, the camera fits the cars only once, on the first list
                // that has at least one located car. fold includes every location in the bounds.
                // For example, cars at (10, 20) and (12, 25) give a south-west corner of (10, 20)
                // and a north-east corner of (12, 25).
                if (view != null) {
                    // padding of 12% of the map width
                    val padding = (view.width * 0.12).toInt()
                    // newLatLngBounds with an explicit size needs a laid-out map view, so a zero
                    // width or height skips the move. A 1080 px wide map gets a padding of 129 px,
                    // since 1080 × 0.12 = 129.6 is truncated.
                    if (view.width != 0 && view.height != 0) {
                        first.moveCamera(CameraUpdateFactory.newLatLngBounds(second, view.width, view.height, padding))
                    }
                }
            }
            .addTo(disposables)

        // move the camera to the selected car
        mapSubject
            .switchMap { map ->
                viewModel.selectedCar
                        .filter { it > 0 }
                        .flatMapSingle { viewModel.car.take(1).singleOrError() }
                        .map { car -> Pair(map, car) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (map, car) ->
                car.getLocation()?.let { map.animateCamera(CameraUpdateFactory.newLatLng(it)) }
            }
            .addTo(disposables)

        // Every allPlaces emission for the current map removes all place markers. The pair is
        // built but nothing in it is used here.
        mapSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { map ->
                viewModel.allPlaces
                        .map { Pair(map, it) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { placesMarkers.removeAllMarkers() }
            .addTo(disposables)
        // Place markers are built on the io scheduler, with their icons from PlaceMarkersLoader.
        mapSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .publish { it }
            .subscribeOn(Schedulers.io())
            .switchMap(PlaceMarkersLoader(this))
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { pair: Pair<GoogleMap, List<Pair<Place, BitmapDescriptor>>> ->
                placesMarkers.removeAllMarkers()
                val map = pair.first
                val placesWithIcons = pair.second
                for (i in placesWithIcons) {
                    val place = i.first
                    val icon = i.second
                    // The position is forced non-null, so every place in the loader's list must
                    // have a location.
                    val marker = map.addMarker(
                        MarkerOptions()
                            .icon(icon)
                            .position(place.getLocation()!!)
                            .title(place.name)
                    )
                    // The tag is the place id. The keeper gets no status or position for places.
                    marker.tag = place.id
                    placesMarkers.add(marker,place.id, null, null)
                }
            }
            .addTo(disposables)
    }

    // Zooms to the selected car's marker, placed above the collapsed details panel.
    private fun zoomTopCollapsedPanel() {
        // selectedCar.value is forced non-null, so this relies on a selection value having been
        // emitted. The camera moves only when both the map and the selected car's marker are
        // available.
        safeLet(mapSubject.value, carsMarkers[viewModel.selectedCar.value!!]) { map, marker ->
            MoveCameraToLatLng(map)(marker.position.latitude, marker.position.longitude)
        }
    }

    // The panel dragged over the map closes the car's info window.
    private fun onStartedDragging() = carsMarkers.deactivateMarkers()

    // Sets up the details panel, its slide and drag callbacks, and the action buttons, each of
    // which works on the currently selected car.
    private fun setupBottomSheet() {
        // hide panel
        val behavior = BottomSheetBehavior.from(main_details)
        // Starts hidden. The selectedCar subscription below moves it to collapsed once a car is
        // chosen.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN

        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // In BottomSheetBehavior a negative slideOffset means the sheet lies between
                // collapsed and hidden, so the camera re-centres on the car while the panel moves
                // through that range.
                if (slideOffset < 0f) {
                    zoomTopCollapsedPanel()
                }
            }

            override fun onStateChanged(bottomSheet: View, state: Int) {
                // Only the start of a user drag closes the info windows. Settling and other states
                // are ignored.
                if (state == BottomSheetBehavior.STATE_DRAGGING) {
                    onStartedDragging()
                }
            }

        })

        // switch hidden/collapsed depending on selected car
        viewModel.selectedCar
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { carId ->
                if (carId != Car.SELECTED_ID_NO_SELECTION) {
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    behavior.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
            .addTo(disposables)

        // location history button
        AppCompatResources.getDrawable(this, R.drawable.ic_location_accent_24dp).let { d ->
            main_btn_location_history.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
        }
        // throttleFirst keeps only the first tap in each 500 ms window, so a double tap opens one
        // screen. Each tap reads one current value of the selected car.
        RxView.clicks(main_btn_location_history)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .flatMapSingle { viewModel.car.take(1).singleOrError() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { showLocationHistory(it.toLegacy()) }
            .addTo(disposables)

        // fuel button
        AppCompatResources.getDrawable(this, R.drawable.ic_local_gas_station_accent_24dp).let { d ->
            main_btn_fuel_report.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
        }
        // Same pattern as the history button, opening the fuel report with the legacy form of the
        // car.
        RxView.clicks(main_btn_fuel_report)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .flatMapSingle { viewModel.car.take(1).singleOrError() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { showFuelReport(it.toLegacy()) }
            .addTo(disposables)

        // fence lock button
        AppCompatResources.getDrawable(this, R.drawable.ic_lock_accent_24dp).let { d ->
            main_btn_fence_lock.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
        }
        // The fence lock screen is given the Car itself, from which showFenceLock takes the id.
        RxView.clicks(main_btn_fence_lock)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .flatMapSingle { viewModel.car.take(1).singleOrError() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { showFenceLock(it) }
            .addTo(disposables)

        // immobilizer button

        AppCompatResources.getDrawable(this, R.drawable.ic_immobilizer_accent_24dp).let { d ->
            main_btn_immobilizer.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
        }

        // immobilizer button updates
        viewModel.car.map { it.carModelSupportsImmobilizer() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { main_btn_immobilizer.visibility = when (it) {
                // Cars whose model does not support the immobilizer get no button, and GONE also
                // removes its space from the layout.
                true -> View.VISIBLE
                false -> View.GONE
            } }.addTo(disposables)

        // immobilizer button changes
        RxView.clicks(main_btn_immobilizer)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .flatMapSingle { viewModel.car.take(1).singleOrError() }
            .filter { it.carModelSupportsImmobilizer() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe{ car ->
                // A car whose lock state is unknown (null) is offered the lock.
                showImmobilizerConfirmDialog(hashMapOf(Pair(car.id, car.immobilizerLocked != true)))
            }.addTo(disposables)

        // navigation button
        RxView.clicks(main_action_navigate)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .flatMapSingle { viewModel.car.take(1).singleOrError() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { navDirectionsTo(it) }
            .addTo(disposables)
    }


    // Two separate bindings fill the panel: the car details, rebuilt on a timer, and the
    // reverse-geocoded address.
    private fun setupDetails() {
        // data of the selected car
        val refreshedData = viewModel.selectedCar
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { id -> viewModel.car.distinctUntilChanged()
            }

        // bind details to the UI, refreshing them every 10 seconds
        Flowables
            .combineLatest(
                refreshedData,
                Flowable.interval(10L, TimeUnit.SECONDS)
                    .startWith(1)
                    .onBackpressureDrop()
            ) { car, _ -> car }
            .onBackpressureLatest()
            .map { car -> car.toDetailsData(this) }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            // log errors and stop silently
            .logErrors(TAG)
            .onErrorResumeNext(Flowable.empty())
            .safeSubscribe {
                // clear & recreate main details
                clearDetails()
                // combineLatest re-emits the current car every 10 s, and startWith(1) makes the
                // first emission immediate, so toDetailsData is rebuilt periodically even when the
                // car does not change. distinctUntilChanged skips redraws for equal results. Each
                // redraw starts from clearDetails and then shows only the fields that are present.
                main_details_title.text = it.name
                it.carModel?.let {
                    main_details_model.text = it
                    main_details_model.visibility = View.VISIBLE
                }
                it.timeStatus?.let {
                    main_details_time_status.text = it
                    main_details_time_status.visibility = View.VISIBLE
                }
                // The last update time is always written. Speed and fuel keep the "-" set by
                // clearDetails when they are null.
                main_details_last_update.text = it.time
                it.speed?.let {
                    main_details_speed.text = it
                }
                it.fuelAmount?.let{
                    main_details_fuel.text = it
                }
                it.fuelTime?.let{
                    main_details_fuel_time.text = it
                }
                // Ignition has no unknown state: it shows either the green on text or the red off
                // text.
                if(it.ignition) {
                    main_details_ignition.text = getString(R.string.ignition_on)
                    main_details_ignition.setTextColor(
                        ResourcesCompat.getColor(this.resources,R.color.darkGreen,null))
                } else {
                    main_details_ignition.text = getString(R.string.ignition_off)
                    main_details_ignition.setTextColor(Color.RED)
                }
                // The voltage row appears only when there is a voltage, and its time is written
                // only together with one.
                it.voltage?.let{ voltage ->
                    main_details_voltage.text = voltage
                    it.voltageTime?.let{
                        main_details_voltage_time.text = it
                    }
                    main_details_voltage_row.visibility = View.VISIBLE
                }
                // show temperature sensors data (if available)
                if (it.tempSensors.isNotEmpty()){
                    // add temperature sensors
                    it.tempSensors.forEach { tempSensor ->
                        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                            R.layout.item_temperature,
                            main_details_temperature_sensors,
                            false
                        ).let { item ->
                            item.findViewById<TextView>(R.id.item_temperature_id).text = tempSensor.displayId
                            item.findViewById<TextView>(R.id.item_temperature_value).text = tempSensor.displayValue
                            item.findViewById<TextView>(R.id.item_temperature_time).text = tempSensor.displayTime
                            // One row is inflated per sensor. attachToRoot is false so that
                            // addView adds each row exactly once, with the container's layout
                            // params.
                            main_details_temperature_sensors.addView(item)
                        }
                    }
                    main_details_temperature_row.visibility = View.VISIBLE
                }
                main_details_icon.setImageResource(it.imageResourceId)
                main_details_icon.visibility = View.VISIBLE
                // A null immobilizer state leaves the row hidden, as clearDetails left it.
                if(it.immobilizerState != null) {
                    main_details_immobilizer.text = when(it.immobilizerState) {
                        true -> getString(R.string.main_details_imb_on)
                        false -> getString(R.string.main_details_imb_off)
                    }
                    main_details_immobilizer_row.visibility = View.VISIBLE
                }
            }
            .addTo(disposables)

        // bind address to the UI
        val geocoder = Geocoder(this, Locale.getDefault())
        // switchMap drops geocoding for the previously selected car. Every car emission is
        // geocoded on the io scheduler and delayed by 250 ms. An upstream error ends this binding
        // without any further address updates.
        viewModel.selectedCar
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap {
                    viewModel.car
                            .toObservable()
                            // the geocoder blocks on the network, so it runs off the main thread
                            .observeOn(Schedulers.io())
                            // reverse geo-coding of the car location
                            .map { car ->
                                if (car.lat != null) {
                                    try {
                                        val list = geocoder.getFromLocation(car.lat!!, car.lng!!, 1)
                                        if (list.isNullOrEmpty()) {
                                            return@map Pair<String?, String?>(null, null)
                                        }
                                        val address = list[0]
                                        return@map Pair<String?, String?>(
                                                address.getAddressLine(0),
                                                String.format("%s, %s, %s", address.subLocality,
                                                        address.locality, address.countryName))
                                    } catch (e: Exception) {
                                        // A geocoder failure, or a missing longitude, yields a
                                        // null pair instead of ending the stream.
                                        e.printStackTrace()
                                        return@map Pair<String?, String?>(null, null)
                                    }
                                }
                                // A car without latitude gets the null pair, which is shown as the
                                // address-not-available text.
                                return@map Pair<String?, String?>(null, null)
                            }
                            .delay(250, TimeUnit.MILLISECONDS)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .safeSubscribe {
                    if (it.first != null) {
                        main_details_address1.text = it.first
                            if (it.second != null) {
                                main_details_address2.text = it.second
                            }
                    } else {
                        // A null first line means there is no address: a fixed message is shown
                        // and the second line is cleared.
                        main_details_address1.text = getString(
                                R.string.main_address_not_available)
                        main_details_address2.text = ""
                    }
                }
                .addTo(disposables)
    }

    // Resets every field the details subscription can fill and hides the optional rows, so one
    // redraw never mixes with the data of an earlier one. "-" marks a missing value. The literal
    // strings are why the lint warning is suppressed.
    @SuppressLint("SetTextI18n")
    private fun clearDetails() {
        main_details_title.text = ""
        main_details_model.text = ""
        main_details_model.visibility = View.GONE
        main_details_time_status.text = ""
        main_details_time_status.visibility = View.GONE
        main_details_last_update.text = "-"
        main_details_speed.text = "-"
        main_details_fuel.text = "-"
        main_details_fuel_time.text = "-"
        main_details_ignition.text = "-"
        // INVISIBLE keeps the icon's space in the layout while it is hidden.
        main_details_icon.visibility = View.INVISIBLE
        // remove temperature rows
        main_details_temperature_sensors.removeAllViewsInLayout()
        main_details_temperature_row.visibility = View.GONE
        //voltage rows
        main_details_voltage.text = "-"
        main_details_voltage_time.text = "-"
        main_details_voltage_row.visibility = View.GONE
        // immobilizer row
        main_details_immobilizer_row.visibility = View.GONE
        main_details_immobilizer.text = "-"
    }

    private fun setupFences() {
        // remove fences dialog if selected car changes
        viewModel.selectedCar
            .distinctUntilChanged()
            .safeSubscribe {
                // A fences dialog opened for one car is dismissed when the selection changes. When
                // no such dialog is showing, nothing happens.
                val prev = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FENCES_DIALOG)
                (prev as? FencesDialogFragment)?.dismiss()
            }.addTo(disposables)

        // draw fence lines in the map
        mapSubject
            .switchMap { map ->
                viewModel.fencePath
                .map { Pair(map, it) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (first, fencePath) ->
                fencesShapes.removeAll()
                // A fence path may hold several paths. Each becomes a polygon with the same fill
                // and border colours, and all of them are stored under the path id so that
                // removeAll can later take them off the map.
                val polygons = ArrayList<Polygon>()
                for (path in fencePath.paths) {
                    val polygonOptions = PolygonOptions()
                    polygonOptions.fillColor(
                        ResourcesCompat.getColor(this.resources, R.color.fenceFill, null)
                    )
                    polygonOptions.strokeColor(
                        ResourcesCompat.getColor(this.resources, R.color.fenceBorder, null)
                    )
                    // Points are added in order to form the outline, and a Maps polygon closes
                    // itself, so the last point does not have to repeat the first.
                    for (point in path.points) {
                        polygonOptions.add(LatLng(point.lat, point.lng))
                    }
                    polygons.add(first.addPolygon(polygonOptions))
                }
                fencesShapes.add(fencePath.id, polygons)
            }
            .addTo(disposables)

        // remove fences shapes when no fence is selected
        viewModel.selectedFence
            .filter { it == -1 }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { fencesShapes.removeAll() }
            .addTo(disposables)
    }

    private fun showFencesDialog() {
        // The tag lets setupFences find this dialog and dismiss it.
        FencesDialogFragment
            .newInstance()
            .show(supportFragmentManager,FRAGMENT_TAG_FENCES_DIALOG)
    }

    private fun showImmobilizerDialog() {
        ImmobilizerListDialogFragment().show(supportFragmentManager, FRAGMENT_TAG_IMMOBILIZER_DIALOG)
    }

    override fun showImmobilizerConfirmDialog(newStates:HashMap<Int,Boolean>) {
        // Implements ImmobilizerManagerDelegate. Keys are car ids and values are the requested
        // locked state, so {12: true} asks to lock car 12.
        ImmobilizerConfirmDialogFragment.newInstance(newStates).show(supportFragmentManager,FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)
    }

    ///////////// NAVIGATIONS ////////////////////////////////////////////////////
    private fun showLocationHistory(c: CarLegacy?) {
        // A null car is logged and recorded in Crashlytics as a non-fatal exception, and no screen
        // opens.
        if (c == null) {
            Log.e(TAG, "Asked location history but car is null")
            FirebaseCrashlytics.getInstance().recordException(Exception("Asked location history but car is null"))
            return
        }
        // open the location history of the car
        val intent = Intent(this, HistoryActivity2::class.java).apply {
            putExtra(EXTRA_CAR, c)
        }
        startActivity(intent)
    }

    private fun showFuelReport(car: CarLegacy?) {
        // Same null handling as showLocationHistory, here for the fuel report screen.
        if (car == null) {
            Log.e(TAG, "Asked fuel report but car is null")
            FirebaseCrashlytics.getInstance().recordException(Exception("Asked fuel report but car is null"))
            return
        }
        // open the fuel report of the car
        val intent = Intent(this, FuelPathActivity::class.java).apply {
            putExtra(EXTRA_CAR, car)
        }
        startActivity(intent)
    }

    private fun showFenceLock(c: Car?) {
        if (c == null) {
            Log.e(TAG, "Asked to lock a fence but car is null")
            FirebaseCrashlytics.getInstance().recordException(Exception("Asked to lock a fence but car is null"))
            return
        }
        // open the fence lock of the car
        val intent = lockFenceActivity(c.id)
        // lockFenceActivity builds the intent from the car id alone.
        startActivity(intent)
    }

    private fun navDirectionsTo(selectedCar: Car) {
        // A car without a position has nothing to navigate to.
        if (selectedCar.lat == null || selectedCar.lng == null) return
        // The geo URI both centres on the coordinates and queries them: lat 1.5 and lng 2.5 give
        // geo:1.5,2.5?q=1.5,2.5.
        val gmmIntentUri = Uri.parse(
            "geo:${selectedCar.lat},${selectedCar.lng}?q=${selectedCar.lat}," + "${selectedCar.lng}"
        )
        val mapIntent = Intent(Intent.ACTION_VIEW,gmmIntentUri)
        // When no installed app handles the URI, startActivity throws ActivityNotFoundException,
        // and a short error toast is shown instead.
        try {
            startActivity(mapIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
        }
    }

    // Fetches the alert and selects its car only when exactly one registration id is listed,
    // passing that value to selectCar. Two or more ids log a warning and then an error, and an
    // empty list logs only the error.
    private fun handleComingFromAlertAction(alertId: Int) {
        Log.d("ALERTDEBUG", "handling from alert")
        AlertsRepository
            .getAlert(alertId)
            .doOnSubscribe { Log.d("ALERTDEBUG", "handling started") }
            .doOnSuccess{Log.d("ALERTDEBUG",  "handling completed")}
            .map{ alert ->
                alert.regNumbers
            }
            .safeSubscribe { carsRegId ->
                if (carsRegId.size > 1) {
                    Log.w("ALERTDEBUG", "more than one reg number in lock fence alert")
                }
                if (carsRegId.size == 1) {
                    Log.d("ALERTDEBUG",  "selecting car: ${carsRegId[0]}")
                    viewModel.selectCar(carsRegId[0])
                } else {
                    Log.e("ALERTDEBUG", "number of reg ids for fence lock alert is not 1 (which it should be)")
                }
            }.addTo(disposables)
    }


    // Icons are cached in carsMarkers per car id and status, and a cached icon is returned
    // whatever the flag is. When nothing is cached, a generated icon is created and cached only if
    // unique icons are allowed. Otherwise a resource icon is returned without caching, so it is
    // built again on each call. Both marker chains call this on computation threads.
    private fun Car.makeIcon(canUseUniqueIcons: Boolean):BitmapDescriptor {
        var icon = carsMarkers.getImage(id, getStatus())
        if (icon != null) {
            return icon
        } else {
            if (canUseUniqueIcons) {
                icon = generateIcon(applicationContext)
                carsMarkers.setImage(id, getStatus(), icon)
            } else {
                icon = BitmapDescriptorFactory
                    .fromResource(getMarkerResourceId())
            }
            return icon
        }
    }

    companion object {
        /**
         * Log tag for this class.
         */
        internal val TAG = OverviewActivity::class.java.simpleName
        /**
         * Extra key under which the history and fuel screens receive the legacy car.
         */
        const val EXTRA_CAR = "arg_car"
        const val EXTRA_START_DATE = "arg_start"
        const val EXTRA_END_DATE = "arg_end"
        const val FRAGMENT_TAG_FENCES_DIALOG = "tag_fragment_fences"
        const val FRAGMENT_TAG_IMMOBILIZER_DIALOG = "tag_immobilizer_list"
        const val FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG = "tag_immobilizer_confirm"

        /**
         * Intent action that onCreate and onNewIntent check before reading EXTRA_ALERT_ID.
         */
        const val ACTION_FROM_ALERT = "from_alert"
        const val EXTRA_ALERT_ID = "arg_alert_id"

        /**
         * canCreateUniqueMarkers is true only below this count: 199 cars get generated icons,
         * while 200 fall back to resource icons.
         */
        private const val CARS_MAX_UNIQUE_ICONS = 200
        internal const val PLACES_MAX_UNIQUE_ICONS = 100
    }
}
