/*
 * Internal helpers shared by the report tests in this package and others, plus Robolectric tests
 * for the new and legacy history screens and the distance admin screens. legacyCar logs in and
 * converts the car from Room. report starts a screen with the car, an optional two-day period and
 * a navigation environment, and pickPeriod answers the period dialog. Each test fetches the
 * server's answer for the same from/to period through HttpApi or apiClient and compares it with
 * the map, list or dialog. The tests also cover late and failed answers, configuration that fails
 * to load, recreation and validation of the private distance.
 */
package com.talrovan.Intelsys.history

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrovan.Intelsys.*
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.*
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.kmadmin.DrivesListActivity
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.viewmodels.*
import com.talrovan.Intelsys.views.fuel.FuelChartActivity
import com.talrovan.Intelsys.views.history.*
import com.talrovan.Intelsys.views.main.toLegacy
import java.time.*
import java.util.*
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logs in and hands over the car as the overview does: from Room, through toLegacy(). */
internal fun legacyCar(regNo: String): CarLegacy {
    LocalServer.login()
    CarsRepository.refreshCars().blockingGet()
    // The first emission from Room is used, with a five-second timeout so a missing emission fails
    // instead of hanging. first throws if no car has the reg number.
    return db.carDao().loadAll().timeout(5, TimeUnit.SECONDS).blockingFirst().first { it.regNo == regNo }.toLegacy()
}

/**
 * Returns local midnight in the system zone as epoch milliseconds. midnight(0) is today,
 * midnight(2) is two days ago and midnight(-1) is tomorrow.
 */
internal fun midnight(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Starts a report screen with the car and, if [twoDays], the period from two days ago to today. */
internal fun <T : Activity> report(cls: Class<T>, car: CarLegacy, twoDays: Boolean = true, env: String? = null) =
    Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).putExtra("arg_car", car).apply {
        // The period runs from midnight two days ago up to one second before tomorrow, which is
        // 23:59:59 today.
        if (twoDays) putExtra("arg_start", midnight(2)).putExtra("arg_end", midnight(-1) - 1000)
        if (env != null) putExtra(FuelChartActivity.STATE_NAV_ENV, env)
    }).setup()

/**
 * index is the position in the dialog's list, and the click passes no view.
 */
internal fun pickPeriod(index: Int) {
    waitFor("the period dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
}

internal fun calendar(ms: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ms }

/**
 * The client has its own fixed credentials, separate from the login that the screens use.
 */
internal fun apiClient() = ApiClient(RuntimeEnvironment.getApplication()).apply { setCredentials("demo", "demo123") }

@RunWith(RobolectricTestRunner::class)
class HistoryScreensTest {

    /**
     * The map arrives in the getMapAsync callback, and this returns it once that callback has run.
     */
    private fun mapOf(a: AppCompatActivity): GoogleMap {
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.history_map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    /**
     * These match the period that report sets with twoDays, so the server queries cover what the
     * screen shows.
     */
    private val from = Date(midnight(2))
    private val to = Date(midnight(-1) - 1000)

    @Test
    fun historyListsTheServersDrivesAndStopsAndDrawsItsTrack() {
        val car = legacyCar("87-TLB-4")
        val a = report(HistoryActivity2::class.java, car).get()
        val list = a.findViewById<RecyclerView>(R.id.history_route_parts_list)
        // rows is the adapter's own list and is read only after the wait below.
        val rows = (list.adapter as RoutePartsAdapter).rows
        val map = mapOf(a)
        waitFor("the route parts and track") { rows.isNotEmpty() && map.polylines.isNotEmpty() }

        val route = HttpApi.historyService.getRoute(car.carRegNo, from.toRouteQueryFormat(), to.toRouteQueryFormat()).blockingGet()
        val track = HttpApi.historyService.getPath(car.carRegNo, from.startToHistoryQueryFormat(), to.endToHistoryQueryFormat())
            .blockingGet().lines.flatMap { it.points }.map { LatLng(it.lat, it.lon) }
        val stops = route.flatMapStoppings().size
        assertEquals(route.flatMapDrives().size, rows.count { it is DrivePart })
        assertEquals(stops, rows.count { it is StoppingPart })
        // The rows must already be in ascending sortKey order.
        assertEquals(rows.map { it.getSortKey() }.sorted(), rows.map { it.getSortKey() })
        // The total is the sum of the route's drive distances, and distance!! throws if a drive
        // has none.
        assertEquals(a.getString(R.string.common_x_km_decimal, route.flatMapDrives().sumOf { it.distance!!.toDouble() }),
            a.findViewById<TextView>(R.id.history_total_distance).text.toString())
        // Stop markers are tagged 1 to stops in order, and markers without an Int tag are ignored.
        assertEquals((1..stops).toList(), map.markers.mapNotNull { it.tag as? Int })
        assertEquals(track, map.polylines.single { it.color == Color.BLUE }.points)

        val drive = rows.indexOfFirst { it is DrivePart }
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so the
        // row is scrolled into view first.
        list.scrollToPosition(drive)
        waitFor("the drive row") { list.findViewHolderForAdapterPosition(drive) != null }
        list.findViewHolderForAdapterPosition(drive)!!.itemView.performClick()
        waitFor("the drive's red track") { map.polylines.any { it.color == Color.RED } }
        val red = map.polylines.single { it.color == Color.RED }.points
        // The red track must be a contiguous run of more than one point of the blue track.
        assertTrue(red.size > 1 && Collections.indexOfSubList(track, red) >= 0)

        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.action_fuel
        assertEquals("LOCATION_HISTORY", shadowOf(a).nextStartedActivity.getStringExtra(FuelChartActivity.STATE_NAV_ENV))
    }

    /**
     * The screen must keep the period chosen last when an earlier period's answers come late, must
     * show no track when a request fails, and must recover with the next period.
     */
    @Test
    fun historyShowsTheLastChosenPeriodAlsoWhenAnEarlierAnswerIsLateOrFails() {
        val car = legacyCar("87-TLB-4")
        val a = report(HistoryActivity2::class.java, car).get()
        val map = mapOf(a)
        fun track(from: Long, to: Long) = HttpApi.historyService.getPath(car.carRegNo, Date(from).startToHistoryQueryFormat(),
            Date(to).endToHistoryQueryFormat()).blockingGet().lines.flatMap { it.points }.map { LatLng(it.lat, it.lon) }
        fun distance(from: Long, to: Long) = a.getString(R.string.common_x_km_decimal, HttpApi.historyService
            .getRoute(car.carRegNo, Date(from).toRouteQueryFormat(), Date(to).toRouteQueryFormat()).blockingGet()
            .flatMapDrives().sumOf { it.distance!!.toDouble() })
        // Pairs the points of the single blue line, which is null if there is none or several,
        // with the distance text.
        fun shown() = map.polylines.singleOrNull { it.color == Color.BLUE }?.points to
            a.findViewById<TextView>(R.id.history_total_distance).text.toString()
        // choose picks one whole day. choose(1) is yesterday from 00:00 to 23:59:59, and choose(0)
        // is today.
        fun choose(daysAgo: Long) = a.onNewDateRangeSelected(calendar(midnight(daysAgo)), calendar(midnight(daysAgo - 1) - 1000))
        // The expected pairs are fetched from the server before the screen's answers are compared
        // with them.
        val twoDays = track(from.time, to.time) to distance(from.time, to.time)
        val yesterday = track(midnight(1), midnight(0) - 1000) to distance(midnight(1), midnight(0) - 1000)
        waitFor("the two days") { shown() == twoDays }

        // today's answers come late, after yesterday was chosen: yesterday stays
        val calls = listOf("easyMap/null/gethistory", "easyMap/map_routes/null")
        val before = calls.map { LocalServer.server.calls(it) }
        calls.forEach { LocalServer.server.delayNext(it, 3000) }
        choose(0)
        // Both delayed requests must have gone out exactly once more before yesterday is chosen.
        waitFor("today's requests") { calls.map { LocalServer.server.calls(it) } == before.map { it + 1 } }
        choose(1)
        waitFor("yesterday") { shown() == yesterday }
        // The wait outlasts the 3000 ms delay, so today's late answers would have replaced
        // yesterday by now if they could.
        idleFor(3500)
        assertEquals(yesterday, shown())

        // a failed request shows no track, and the next period is fetched as usual
        LocalServer.server.failNext(calls[0])
        choose(0)
        // A blue line with no points, rather than no line at all, is what the screen shows after
        // the failure.
        waitFor("no track") { shown().first?.isEmpty() == true }
        a.onNewDateRangeSelected(calendar(from.time), calendar(to.time))
        waitFor("the two days again") { shown() == twoDays }
    }

    /**
     * When the config fails to load the menu must still exist, and when it loads the distance
     * admin item must be visible.
     */
    @Test
    fun theHistoryMenuOffersDistanceAdminOnceTheConfigSaysSoAndOpensWhenItCannotBeLoaded() {
        val car = legacyCar("87-TLB-4")
        fun item(a: AppCompatActivity) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_distance_admin)
        // Clearing the cache makes the next screen request the config again, and the failNext
        // below applies to that request.
        ClientConfig.clearCache()
        LocalServer.server.failNext("easyMap/google/get_client_config")
        val failed = report(HistoryActivity2::class.java, car).get()
        waitFor("the menu") { item(failed) != null }
        ClientConfig.clearCache()
        val a = report(HistoryActivity2::class.java, car).get()
        waitFor("the distance admin item") { item(a)?.isVisible == true }
    }

    @Test
    fun distanceAdminShowsTheLastChosenRangeAndItsDialogSurvivesARecreate() {
        val car = legacyCar("87-TLB-4")
        val controller = report(DrivesListActivity::class.java, car)
        val list = controller.get().findViewById<RecyclerView>(R.id.drives_list)
        // The number of drives is read from the server for the same period.
        val drives = JSONObject(apiClient().callGetKmAdmin(car.id, from, to).blockingGet().content).getJSONArray("rows").length()
        waitFor("the drives") { list.adapter!!.itemCount == drives && list.childCount > 0 }
        // a month ago, with no drives, then at once the two days again
        controller.get().onNewDateRangeSelected(calendar(midnight(30)), calendar(midnight(29) - 1000))
        // The second period is chosen at once, without waiting for the month ago's answer.
        controller.get().onNewDateRangeSelected(calendar(from.time), calendar(to.time))
        waitFor("the two days' drives") { list.adapter!!.itemCount == drives && list.childCount > 0 }
        // The extra idle lets a late answer for the month ago arrive before the count is checked.
        idleFor(500)
        assertEquals(drives, list.adapter!!.itemCount)

        list.getChildAt(0).performClick()
        fun label() = (controller.get().supportFragmentManager.findFragmentByTag("set_private_dialog") as DialogFragment?)
            ?.view?.findViewById<TextView>(R.id.label_total)?.text?.toString()
        waitFor("the private distance dialog") { label() != null }
        val total = label()
        // After recreate the dialog is looked up in the new activity's fragment manager through
        // controller.get().
        controller.recreate()
        waitFor("the recreated dialog") { label() != null }
        assertEquals(total, label())
    }

    /**
     * The drives list is reached from the history menu. Empty, non-numeric and too large private
     * distances must each show their own error and save nothing, while a valid value is saved in
     * metres.
     */
    @Test
    fun distanceAdminListsTheDrivesOfTheRangeAndSavesOnlyAValidPrivateKm() {
        val car = legacyCar("87-TLB-4")
        val history = report(HistoryActivity2::class.java, car).get()
        shadowOf(history).clickMenuItem(R.id.action_distance_admin)
        waitFor("the next screen") { shadowOf(history).peekNextStartedActivity() != null }
        // The intent fired by the history screen is used as it stands, so the list gets whatever
        // extras the history screen put in it.
        val a = Robolectric.buildActivity(DrivesListActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.drives_list)
        fun first() = JSONObject(apiClient().callGetKmAdmin(car.id, from, to).blockingGet().content)
            .getJSONArray("rows").also { assertEquals(it.length(), list.adapter!!.itemCount) }.getJSONObject(0)
        fun shown(id: Int) = list.getChildAt(0).findViewById<TextView>(id).text.toString()
        // This is -1 when no metres are stored.
        fun saved() = first().getJSONObject("route_custom_distance").optLong("meters", -1)
        waitFor("the drives") { list.childCount > 0 }
        // The server may use a comma as the decimal separator, so "12,34" becomes 12.34.
        val total = first().getString("distance").replace(',', '.').toDouble()
        assertEquals(String.format("%1$.2f km", total), shown(R.id.history_total_distance))

        val before = saved()
        list.getChildAt(0).performClick()
        waitFor("the private distance dialog") { a.supportFragmentManager.findFragmentByTag("set_private_dialog") != null }
        val dialog = a.supportFragmentManager.findFragmentByTag("set_private_dialog") as DialogFragment
        val input = dialog.requireView().findViewById<EditText>(R.id.input_private_distance)
        val save = dialog.requireView().findViewById<View>(R.id.action_save)
        for ((text, error) in listOf("" to R.string.distance_admin_set_private_error_no_value,
                "x1" to R.string.distance_admin_set_private_error_invalid,
                "${total + 0.5}" to R.string.distance_admin_set_private_error_larger)) {
            input.setText(text)
            save.performClick()
            waitFor("the input error") { input.error != null }
            assertEquals(a.getString(error), input.error.toString())
            // The error is cleared so the next wait sees the error of the next input.
            input.error = null
        }
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals(before, saved())

        // The new value must differ from the stored one. If half the total in metres is already
        // stored, a quarter is used. For example, with a total of 12.34 half is 6.17, and a stored
        // 6170 m leads to Math.round(308.5) / 100.0, which is 3.09.
        val km = Math.round(total * if (before == Math.round(total * 500)) 25 else 50) / 100.0
        input.setText(km.toString())
        save.performClick()
        waitFor("the saved private distance") { !dialog.isAdded && shown(R.id.private_distance) == String.format("%1$.2f km", km) }
        // The value is stored in metres, so 6.17 km becomes 6170.
        assertEquals(Math.round(km * 1000), saved())
    }

    @Test
    fun legacyHistoryLoadsTheStopsAndTrackOfTheChosenDay() {
        val car = legacyCar("87-TLB-4")
        // No period is passed, so the period dialog is answered with its second choice.
        val a = report(HistoryActivity::class.java, car, false).get()
        pickPeriod(1)
        val list = a.findViewById<RecyclerView>(R.id.history_route_parts_list)
        val map = mapOf(a)
        waitFor("the stops and track") { list.adapter!!.itemCount > 0 && map.markers.size > list.adapter!!.itemCount }
        // Counts the occurrences of "<num " in the server's raw stop answer as the number of
        // stops.
        val stops = apiClient().callGetStopPoints(car.carRegNo, a.getStart().time, a.getEnd().time).content.split("<num ").size - 1
        // The map has one marker more than there are stops. For example, 5 stops give 6 markers.
        assertEquals(listOf(stops, stops + 1), listOf(list.adapter!!.itemCount, map.markers.size))
        assertTrue(map.polylines.count { it.points.isNotEmpty() } > 1)

        // two legs picked in turn, then a month ago, which has no track and no stops: nothing of the day is left
        for (i in 0..1) {
            // Two legs are picked one after the other, and the assertion below shows that the
            // second pick replaces the first leg's red line.
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.stop_travel).performClick()
        }
        assertEquals(1, map.polylines.count { it.color == Color.RED })
        a.onNewDateRangeSelected(calendar(midnight(30)), calendar(midnight(29) - 1000))
        // One marker remains even for the empty month.
        waitFor("the empty month") { list.adapter!!.itemCount == 0 && map.markers.size == 1 }
        assertTrue(map.polylines.all { it.points.isEmpty() })
    }

    @Test
    fun legacyHistoryDestroyedWhileLoadingClosesItsProgressDialog() {
        val controller = report(HistoryActivity::class.java, legacyCar("87-TLB-4"), false)
        pickPeriod(1)
        // The dialog shown last after the period pick is the loading progress dialog.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is ProgressDialog && progress.isShowing)
        controller.pause().stop().destroy()
        assertFalse(progress.isShowing)
        // After the idle no dialog is showing, so a load that finishes after destroy does not
        // bring a dialog back.
        idleFor(1000)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
