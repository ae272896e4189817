/*
 * Robolectric tests of OverviewActivity against LocalServer, with the expected cars and places
 * read from the stub data file. Before each test the class logs in, refreshes the cars, hides
 * removed cars and places in prefs, opens the overview and waits for its map. The tests compare
 * the car list rows and the map markers with that data, and check search and which rows an update
 * notifies. They also check that a car can be selected from a row, a marker or an info window, and
 * that a map tap clears the selection. The last test turns place markers on, reloads them and
 * turns them off.
 */
package com.talrovan.Intelsys.views

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.idleFor
import com.talrovan.Intelsys.offMain
import com.talrovan.Intelsys.waitFor
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.models.places.PlacesRepository
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.main.OverviewActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// tall enough for the drawer to show every car's row
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    /**
     * Read from a path relative to the working directory, so the tests must run from the directory
     * that holds stubs.
     */
    private val data = Gson().fromJson(File("stubs/server/data.json").readText(), JsonObject::class.java)
    private fun items(key: String) = data[key].asJsonArray.map { it.asJsonObject }
    /** The server's cars that are not removed: id to name. */
    private val cars = items("cars").filter { !it["removed"].asBoolean }.associate { it["vcar_id"].asInt to it["name"].asString }

    private lateinit var activity: OverviewActivity
    private lateinit var map: GoogleMap

    @Before
    fun openOverview() {
        LocalServer.login()
        CarsRepository.refreshCars().blockingGet()
        // Set before the activity is built, so it opens showing only the cars that are not removed
        // and no places.
        prefs.showRemoved = false
        prefs.showPlaces = false
        activity = Robolectric.buildActivity(OverviewActivity::class.java).setup().get()
        var found: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.main_map) as SupportMapFragment).getMapAsync { found = it }
        // The map arrives by callback, so setup waits for it.
        waitFor("the map") { found != null }
        map = found!!
    }

    /**
     * A getter, so each use finds the view in the current activity.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.main_cars_menu)
    /**
     * Counts only rows that are bound as child views.
     */
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
    private fun rowNames() = rows().map { it.findViewById<TextView>(R.id.reg_no).text.toString() }.sorted()
    /**
     * Tag to title for every marker; this equals cars only when the markers are exactly the car
     * markers, tagged with car ids.
     */
    private fun carMarkers() = map.markers.associate { it.tag to it.title }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The details sheet's current state, read anew on each use.
     */
    private val sheet get() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.main_details)).state

    @Test
    fun theServersCarsAreInTheListAndOnTheMapAndTheListSearches() {
        // Rows and markers arrive separately, so each is awaited.
        waitFor("the car rows") { rowNames() == cars.values.sorted() }
        waitFor("the car markers") { carMarkers() == cars }

        activity.findViewById<EditText>(R.id.main_cars_menu_search).setText("Bakker")
        // The search is expected to leave only Truck 2's row.
        waitFor("the search result") { rowNames() == listOf("Truck 2") }
        // updates of a hidden and of the shown car notify only the shown row
        val notified = mutableListOf<Int>()
        // Records the start position of every change or insert the list adapter reports.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { notified += positionStart }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { notified += positionStart }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { notified += positionStart }
        })
        // Moves a hidden car and the shown car; offMain because the Room reads and writes may not
        // run on the main thread.
        for (regNo in listOf("87-TLB-4", "VX-402-K")) offMain {
            val car = db.carDao().get(regNo)!!
            // Moves the car 0.001 degree north, 1000 ms after its last update.
            CarsRepository.updatePosition(regNo, car.lat!! + 0.001, car.lng!!, 0f, car.lastUpdated!! + 1000, false)
        }
        waitFor("the shown car's change") { notified.isNotEmpty() }
        // Gives late notifications 300 ms to arrive before the set is checked.
        idleFor(300)
        // Only position 0, the single shown row, may have been notified.
        assertEquals(setOf(0), notified.toSet())
        assertEquals(listOf("Truck 2"), rowNames())
        activity.findViewById<EditText>(R.id.main_cars_menu_search).setText("")

        // The data must have exactly one removed car; single() fails otherwise.
        val removed = items("cars").single { it["removed"].asBoolean }
        try {
            shadowOf(activity).clickMenuItem(R.id.main_menu_action_show_removed)
            waitFor("the removed car") {
                // Turning removed cars on must add that car to both the rows and the markers.
                rowNames() == (cars.values + removed["name"].asString).sorted() &&
                    carMarkers() == cars + (removed["vcar_id"].asInt to removed["name"].asString)
            }
        } finally {
            // Restores the preference even when the wait fails.
            prefs.showRemoved = false
        }
    }

    @Test
    fun aCarSelectedFromItsRowMarkerOrInfoWindowShowsItsDetailsAndAMapTapHidesThem() {
        val bus = CarsRepository.getCar(170292).blockingFirst()
        waitFor("the bus row") { rowNames().contains(bus.carName) }
        // Clicks the row whose name matches the bus.
        rows().first { it.findViewById<TextView>(R.id.reg_no).text == bus.carName }.performClick()
        // Selecting a car shows the details sheet collapsed and titled with the car's name.
        waitFor("the bus details") { sheet == BottomSheetBehavior.STATE_COLLAPSED && text(R.id.main_details_title) == "Bus 1" }
        assertEquals(activity.getString(R.string.common_x_kmh, bus.speed), text(R.id.main_details_speed))

        waitFor("the car markers") { carMarkers() == cars }
        map.performMarkerClick(map.markers.single { it.title == "Van 3" })
        waitFor("the van details") { text(R.id.main_details_title) == "Van 3" }
        // This car shows a dash instead of a speed.
        assertEquals("-", text(R.id.main_details_speed))
        map.performInfoWindowClick(map.markers.single { it.title == "Truck 2" })
        waitFor("the truck details") { text(R.id.main_details_title) == "Truck 2" }

        // A map tap away from the markers must hide the sheet and set the selection to -1.
        map.performMapClick(LatLng(52.0, 5.0))
        waitFor("the details to hide") { sheet == BottomSheetBehavior.STATE_HIDDEN }
        assertEquals(-1, activity.viewModel.selectedCar.value)
    }

    @Test
    fun placesOnShowOneMarkerPerServerPlaceThatStayAfterAReloadAndOffRemovesThem() {
        val places = items("places").map { it["name"].asString }
        // True when the markers, compared by title, are exactly the cars plus one per place.
        fun shown() = map.markers.map { it.title }.sorted() == (cars.values + places).sorted()
        waitFor("the car markers") { carMarkers() == cars }
        try {
            shadowOf(activity).clickMenuItem(R.id.main_menu_action_places)
            assertTrue(prefs.showPlaces)
            // Also waits for the places refresh to finish, so the reload below starts from a
            // settled state.
            waitFor("the place markers") { shown() && PlacesRepository.isPlacesRefreshExecuting.value == false }
            // a place's info window selects no car
            map.performInfoWindowClick(map.markers.first { it.title == places[0] })
            idleFor(300)
            assertEquals(-1, activity.viewModel.selectedCar.value)
            // The place marker objects before the reload; none of them may remain afterwards, so
            // the reload must draw new ones.
            val before = map.markers.filter { it.title in places }
            shadowOf(activity).clickMenuItem(R.id.main_menu_action_reload)
            waitFor("the reloaded place markers") { map.markers.none { it in before } && shown() }
            shadowOf(activity).clickMenuItem(R.id.main_menu_action_places)
            // Turning places off must leave only the car markers.
            waitFor("the place markers to go") { carMarkers() == cars }
        } finally {
            prefs.showPlaces = true
        }
    }
}
