/*
 * Robolectric tests for the fuel path, chart and table screens. Each test compares a screen with
 * what ApiClient fetches from the server for the same period the activity reports through getStart
 * and getEnd. The screens are started with the internal helpers from HistoryScreensTest.kt, and
 * fuelPath and fuelRows pair an opened path screen with the server's raw rows. Further tests cover
 * a late answer for an earlier period, recreation, the fill date setting, server errors and
 * refused credentials. The credentials test changes prefs.lastPassword and logs in again in
 * finally.
 */
package com.talrovan.Intelsys.fuel

import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrovan.Intelsys.*
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.history.*
import com.talrovan.Intelsys.views.LoginActivity
import com.talrovan.Intelsys.views.ReportActivity
import com.talrovan.Intelsys.views.fuel.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FuelScreensTest {

    /**
     * A missing view gives null, so the comparison fails as unequal instead of throwing.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)?.text?.toString()

    /**
     * The graphs are always fetched for VX-402-K, and the period comes from the activity so it
     * matches the chart's request.
     */
    private fun graphs(a: FuelChartActivity) =
        JSONObject(apiClient().callGetFuelGraphData("VX-402-K", a.getStart().time, a.getEnd().time).content).getJSONArray("graphs")

    /** Opens the fuel report of [car] for the last two days; its cards once shown. */
    private fun fuelPath(car: CarLegacy): Pair<FuelPathActivity, List<View>> {
        // With twoDays false the intent carries no period, so the screen asks for one, and
        // pickPeriod(2) picks the third choice. The cards are snapshotted once the container first
        // has children.
        val a = report(FuelPathActivity::class.java, car, false).get()
        pickPeriod(2)
        val path = a.findViewById<ViewGroup>(R.id.path_container)
        waitFor("the fuel path") { path.childCount > 0 }
        return a to (0 until path.childCount).map { path.getChildAt(it) }
    }

    /**
     * The server's table rows become a list of JSONObject. The tests treat the last row as the
     * totals and skip the first row.
     */
    private fun fuelRows(a: ReportActivity, car: CarLegacy) =
        JSONArray(apiClient().callGetFuelTableData(car.carRegNo, a.getStart().time, a.getEnd().time, true).content)
            .let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

    @Test
    fun fuelReportShowsTheServersFillCardAndTotals() {
        val car = legacyCar("87-TLB-4")
        val (a, cards) = fuelPath(car)
        val rows = fuelRows(a, car)
        val total = rows.last()
        // single fails if the server lists no fill or more than one.
        val fill = rows.single { it.optString("type") == "fill" }

        val fillCard = cards.single { text(it, R.id.title) == a.getString(R.string.fill) }
        // For example, liters_added 41.5 is shown as "+41.50L".
        assertEquals(String.format("+%1$.2fL", fill.getDouble("liters_added")), text(fillCard, R.id.change))
        // The fill card must be neither first nor among the last two cards. With 6 cards its index
        // must be in 1..3, and at least one card must be a drive card.
        assertTrue(cards.indexOf(fillCard) in 1..cards.size - 3 && cards.any { it.findViewById<View>(R.id.drive_time) != null })
        val drives = mutableListOf<String>()
        // The first row is skipped. Each row with a positive drive_time adds its liters_spent, and
        // the loop stops after the first interval_bounds row, which is still counted if it has
        // drive time.
        for (row in rows.drop(1)) {
            if (row.optLong("drive_time") > 0) drives += String.format("%1$.2f L", row.getDouble("liters_spent"))
            if (row.optString("data_type") == "interval_bounds") break
        }
        // At least one value that is not a whole number makes a rounding or formatting difference
        // show up.
        assertTrue(drives.any { !it.endsWith(".00 L") })
        assertEquals(drives, cards.filter { it.findViewById<View>(R.id.drive_time) != null }.map { text(it, R.id.fuel_used) })
        val totals = cards.last()
        assertEquals(String.format("%1$.2f L", total.getDouble("liters_spent")), text(totals, R.id.used))
        assertEquals(String.format("+%1$.2f", total.getDouble("fuel_gain")), text(totals, R.id.gained))
        // Metres are split by integer division, so a distance of 12345 becomes "12 km 345 m".
        assertEquals("${total.getInt("distance") / 1000} km ${total.getInt("distance") % 1000} m", text(totals, R.id.distance))

        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.action_chart
        // Switching to the chart tab starts FuelChartActivity, with FUEL_REPORT as its navigation
        // environment.
        assertEquals("FUEL_REPORT", shadowOf(a).nextStartedActivity.getStringExtra(FuelChartActivity.STATE_NAV_ENV))
    }

    @Test
    fun aFillIsDatedByItsEndUnlessTheSettingChoosesTheStart() {
        val car = legacyCar("87-TLB-4")
        fun fillDate(opened: Pair<FuelPathActivity, List<View>>) =
            opened.let { (a, cards) -> text(cards.single { text(it, R.id.title) == a.getString(R.string.fill) }, R.id.date) }
        val opened = fuelPath(car)
        val byDefault = fillDate(opened)
        val fill = fuelRows(opened.first, car).single { it.optString("type") == "fill" }
        // Server times are in seconds, hence the multiplication by 1000, and they are formatted
        // with a long date and a short time in the default locale.
        val format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
        assertEquals(format.format(Date(fill.getLong("end_time") * 1000)), byDefault)
        prefs.fuelReportEventTime = "start"
        // A new path screen is opened after the preference change, and that screen's fill card is
        // read.
        val atStart = fillDate(fuelPath(car))
        assertEquals(format.format(Date(fill.getLong("start_time") * 1000)), atStart)
        // Start and end must differ, otherwise the two assertions above could not tell the setting
        // apart.
        assertNotEquals(byDefault, atStart)
    }

    @Test
    fun fuelChartHasALinePerServerGraphAndActionFuelTogglesTheFuelLines() {
        val a = report(FuelChartActivity::class.java, legacyCar("VX-402-K"), env = "FUEL_REPORT").get()
        val chart = a.findViewById<LineChart>(R.id.chart)
        waitFor("the chart data") { chart.data != null }
        val graphs = graphs(a)
        val sets = chart.data.dataSets
        val names = (0 until graphs.length()).map { graphs.getJSONObject(it).getString("name") }
        assertEquals(listOf("Fuel", "Speed"), names)
        // The server's graph names must appear among the set labels in the same order, while other
        // sets may lie between them.
        assertEquals(names, sets.map { it.label }.filter { it in names })
        val fuel = sets.filter { it.label in listOf("Fuel", "Fills", "Drains") }
        // More than one fuel set means the toggle is tested on more than the Fuel line alone.
        assertTrue(fuel.size > 1)

        // The first click hides every fuel set and leaves Speed visible, and the second click
        // shows the fuel sets again.
        a.findViewById<View>(R.id.action_fuel).performClick()
        assertTrue(fuel.none { it.isVisible } && sets.single { it.label == "Speed" }.isVisible)
        a.findViewById<View>(R.id.action_fuel).performClick()
        assertTrue(fuel.all { it.isVisible })
    }

    @Test
    fun theFuelChartShowsTheLastChosenPeriodWhenAnEarlierAnswerComesLate() {
        val a = report(FuelChartActivity::class.java, legacyCar("VX-402-K"), env = "FUEL_REPORT").get()
        val chart = a.findViewById<LineChart>(R.id.chart)
        fun points() = chart.data?.dataSets?.sumOf { it.entryCount } ?: 0
        waitFor("the chart data") { points() > 0 }
        // This is the request path as LocalServer counts it.
        val call = "easyMap/graphdata/null"
        val before = LocalServer.server.calls(call)
        LocalServer.server.delayNext(call, 3000)
        // This picks one day, from midnight 30 days ago to one second before midnight 29 days ago,
        // and its answer is delayed by 3000 ms.
        a.onNewDateRangeSelected(calendar(midnight(30)), calendar(midnight(29) - 1000))
        // Waiting until the month-ago request has gone out ensures the second choice overtakes a
        // request that is really pending.
        waitFor("the month ago's request") { LocalServer.server.calls(call) > before }
        // midnight(-1) is tomorrow's midnight, so the period ends at 23:59:59 today.
        a.onNewDateRangeSelected(calendar(midnight(2)), calendar(midnight(-1) - 1000))
        waitFor("the two days' data") { points() > 0 }
        // 3500 ms is longer than the 3000 ms delay, so the late answer has had time to arrive
        // before the last check.
        idleFor(3500)
        assertTrue(points() > 0)
    }

    @Test
    fun aTouchShowsTheServersValuesInTheTooltipAndRecreationKeepsTheData() {
        val controller = report(FuelChartActivity::class.java, legacyCar("VX-402-K"), env = "FUEL_REPORT")
        val a = controller.get()
        val chart = a.findViewById<LineChart>(R.id.chart)
        waitFor("the laid out chart") { chart.data != null && chart.width > 0 }
        // The touch is a single ACTION_DOWN at the chart's centre, with down and event times of 0
        // and no meta state.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.width / 2f, chart.height / 2f, 0))
        val fuel = graphs(a).getJSONObject(0).getJSONArray("data")
        // Each server point is a pair of [seconds, value]. The one whose time formats like the
        // marker's date is chosen, and single fails if none or several points share that second.
        val point = (0 until fuel.length()).map { fuel.getJSONArray(it) }
            .single { SimpleDateFormat("dd.MM HH:mm:ss").format(Date(it.getLong(0) * 1000)) == text(chart.marker, R.id.date) }
        // The value is rounded half up, so 41.6 is shown as "42 L".
        assertEquals("${Math.round(point.getDouble(1))} L", text(chart.marker, R.id.fuel))

        val count = chart.data.dataSets.size
        controller.recreate()
        // recreate builds a new activity, so its chart is read through controller.get() again.
        assertEquals(count, controller.get().findViewById<LineChart>(R.id.chart).data.dataSets.size)
    }

    @Test
    fun fuelScreensShowServerErrorsAndLogOutOnRefusedCredentials() {
        // A reg number that the local server is expected not to know makes the chart load fail.
        val chart = report(FuelChartActivity::class.java, legacyCar("VX-402-K").apply { reg_no = "ZZ-000-Z" }, env = "FUEL_REPORT").get()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == chart.getString(R.string.fuel_chart_could_not_load_data) }
        // A data error shows a toast without leaving the screen, unlike a refused login below.
        assertNull(shadowOf(chart).nextStartedActivity)
        try {
            // The stored password is made wrong, so the path screen's request is refused. The
            // finally block logs in again for the tests that follow.
            val car = legacyCar("VX-402-K").also { prefs.lastPassword = "wrong" }
            val path = report(FuelPathActivity::class.java, car).get()
            // peekNextStartedActivity leaves the intent in place for the nextStartedActivity read
            // below.
            waitFor("the login screen") { shadowOf(path).peekNextStartedActivity() != null }
            assertEquals(path.getString(R.string.api_auth_problem), ShadowToast.getTextOfLatestToast())
            assertEquals(LoginActivity::class.java.name, shadowOf(path).nextStartedActivity.component!!.className)
        } finally {
            LocalServer.login()
        }
    }

    @Test
    fun legacyFuelTableShowsARowPerServerRow() {
        val car = legacyCar("VX-402-K")
        val controller = report(FuelTableActivity::class.java, car, false)
        pickPeriod(2)
        // recreated before the report arrived: the period is asked again
        controller.recreate()
        // The recreated screen has no period yet, so it opens a new period dialog, which is
        // answered the same way.
        waitFor("the period dialog again") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        pickPeriod(2)
        val a = controller.get()
        val table = a.findViewById<ViewGroup>(R.id.table_container)
        waitFor("the fuel table") { table.childCount > 0 }
        val rows = fuelRows(a, car)
        // Every table child must be a TableRow of TextViews, or the casts throw.
        val cells = (0 until table.childCount).map { r -> (table.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } } }
        // The table shows one row fewer than the server returns.
        assertEquals(rows.size - 1, cells.size)
        assertTrue(cells.all { it.size == 9 })
        // The ninth column holds the row type, which also fixes the row count at four.
        assertEquals(listOf("", "Drain", "Fill", ""), cells.map { it[8] })

        // another period replaces the rows
        a.onNewDateRangeSelected(calendar(midnight(0)), calendar(midnight(-1) - 1000))
        // login_loading going back to GONE marks the end of today's load. Today is midnight(0) up
        // to one second before tomorrow.
        waitFor("today's report") { a.findViewById<View>(R.id.login_loading).visibility == View.GONE }
        assertEquals(fuelRows(a, car).size - 1, table.childCount)
    }
}
