/*
 * Robolectric tests for the overview screen's fences and immobilizer dialogs, the legacy fences
 * parser and the fence drawing screen, all run against LocalServer. Before each test the @Before
 * method logs in and refreshes the cars. A test then builds OverviewActivity, opens a dialog from
 * a menu item or a direct call, and finds the dialog by its fragment tag. It clicks through the
 * dialog's views and compares the map, the toasts, the repository or the server with what the
 * server holds. The lock test puts the car back in a finally block, so a failed assertion does not
 * leave the lock on the server.
 */
package com.talrovan.Intelsys.fences

import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.history.apiClient
import com.talrovan.Intelsys.idleFor
import com.talrovan.Intelsys.offMain
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.waitFor
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.views.main.OverviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FencesAndImmobilizerTest {

    /**
     * Login comes first and blockingGet holds the test until the refresh completes, so
     * CarsRepository already has the server's cars when an activity is built.
     */
    @Before
    fun login() {
        LocalServer.login()
        CarsRepository.refreshCars().blockingGet()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and fragments
     * exist by the time get() returns it.
     */
    private fun overview() = Robolectric.buildActivity(OverviewActivity::class.java).setup().get()

    /**
     * The result is null when no fragment carries the tag, and the tests use that null to detect a
     * dismissed dialog.
     */
    private fun OverviewActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /**
     * Picking a fence must draw exactly one polygon with the server's corners, and picking a
     * second fence must replace that polygon rather than add another. Tapping a car chip must
     * close the dialog and select the car whose regNo matches the chip's label.
     */
    @Test
    fun aFencePickedInTheDialogIsDrawnWithTheServersPointsAndACarChipSelectsThatCar() {
        val activity = overview()
        // The map is captured from the getMapAsync callback and can still be null when the menu is
        // clicked, which is why the polygon wait reads map?.polygons.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.main_map) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(activity).clickMenuItem(R.id.main_menu_action_fences)
        waitFor("the fences dialog") { activity.dialog(OverviewActivity.FRAGMENT_TAG_FENCES_DIALOG)?.view != null }
        val list = activity.dialog(OverviewActivity.FRAGMENT_TAG_FENCES_DIALOG)!!.requireView().findViewById<RecyclerView>(R.id.fence_list)
        // Only rows that are currently laid out as children are searched, so a fence further down
        // the list gives null.
        fun row(name: String) = list.rows().firstOrNull { it.findViewById<TextView>(R.id.fence_item_name).text == name }
        waitFor("the fence rows") { row("Depot Noord") != null && row("Centrum") != null }

        row("Depot Noord")!!.performClick()
        waitFor("the fence polygon") { map?.polygons?.size == 1 }
        assertEquals(listOf(52.1072 to 5.1062, 52.1072 to 5.1138, 52.1028 to 5.1138, 52.1028 to 5.1062),
            map!!.polygons.single().points.map { it.latitude to it.longitude })
        row("Centrum")!!.performClick()
        // singleOrNull together with the first point's latitude passes only when a single polygon
        // is left and it is no longer Depot Noord's, whose first latitude is 52.1072.
        waitFor("the next fence replacing it") { map!!.polygons.singleOrNull()?.points?.get(0)?.latitude == 52.099 }

        // The chip comes from the first fence row that lists any car, and first throws if no fence
        // has a car.
        val chip = list.rows().map { it.findViewById<android.view.ViewGroup>(R.id.fence_item_cars) }
            .first { it.childCount > 0 }.getChildAt(0) as TextView
        chip.performClick()
        waitFor("the dialog to close") { activity.dialog(OverviewActivity.FRAGMENT_TAG_FENCES_DIALOG) == null }
        // selectedCar holds a car id, so the car is looked up in the repository and its regNo is
        // compared with the chip text.
        assertEquals(chip.text, CarsRepository.getCar(activity.viewModel.selectedCar.value!!).blockingFirst().regNo)
    }

    /**
     * The bus is toggled in the list dialog and confirmed in the confirm dialog. The test then
     * checks the success toast, the server's lock state, and the lock state of the repository's
     * copy of the car.
     */
    @Test
    fun aCarLockedFromTheListIsLockedOnTheServerAndTheConfirmDialogClosesWithSuccess() {
        val activity = overview()
        shadowOf(activity).clickMenuItem(R.id.main_menu_action_immobilizer)
        waitFor("the immobilizer dialog") { activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_DIALOG)?.view != null }
        val listView = activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_DIALOG)!!.requireView()
        val bus = CarsRepository.getCar(170292).blockingFirst()
        val cars = listView.findViewById<RecyclerView>(R.id.imb_cars_list)
        waitFor("the bus row") { cars.rows().any { it.findViewById<TextView>(R.id.imb_car_item_name).text == bus.humanName } }
        val row = cars.rows().first { it.findViewById<TextView>(R.id.imb_car_item_name).text == bus.humanName }
        // The test relies on the bus starting unlocked, and checks this before toggling it.
        assertEquals(activity.getString(R.string.imb_state_unlocked), row.findViewById<TextView>(R.id.imb_car_item_current_status).text)
        // The switch is marked pressed before the click, in the state a user's touch leaves it in.
        row.findViewById<Switch>(R.id.imb_car_item_switch).apply { isPressed = true; performClick() }
        listView.findViewById<View>(R.id.imb_confirm_btn).performClick()

        try {
            waitFor("the confirm dialog") { activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)?.view != null }
            val confirm = activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)!!.requireView()
            // The confirm list must show exactly the bus's name, meaning it is the only car
            // queued.
            waitFor("the cars to lock") { confirm.findViewById<TextView>(R.id.imb_confirm_on_list).text == bus.humanName }
            confirm.findViewById<View>(R.id.imb_confirm_proceed).performClick()
            waitFor("the confirm dialog to close") { activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG) == null }
            assertEquals(activity.getString(R.string.imb_confirm_success), ShadowToast.getTextOfLatestToast())
            // The server's state is looked up by reg number, not by the id 170292.
            assertEquals(true, LocalServer.server.immobilizerLocked("87-TLB-4"))
            // The local copy changes only after the repository fetches the cars again, so this
            // waits for that refresh.
            waitFor("the refreshed car to show it locked") { CarsRepository.getCar(bus.id).blockingFirst().immobilizerLocked == true }
        } finally {
            CarsRepository.setImmobilizer(listOf(), listOf("87-TLB-4")).blockingGet()
        }
    }

    /**
     * A car whose immobilizerLocked is null must still get the immobilizer button, and clicking
     * the button must open the confirm dialog listing that car.
     */
    @Test
    fun theImmobilizerButtonOffersTheLockForACarWhoseLockStateIsUnknown() {
        // The call count is taken before the activity exists, so the wait below can tell the
        // overview's own car refresh apart from earlier requests.
        val refreshes = LocalServer.server.calls("easyMap/google/getposition")
        val activity = overview()
        // after the overview's own refresh of the cars, which would write the server's state
        waitFor("the overview's refresh") { LocalServer.server.calls("easyMap/google/getposition") > refreshes && CarsRepository.isCarGetterExecuting.value == false }
        // The null is written only after the refresh and a short idle, so the refresh's write of
        // the server state cannot overwrite it.
        idleFor(300)
        val bus = CarsRepository.getCar(170292).blockingFirst()
        // Room does not allow database access on the main thread by default, so the update runs
        // through offMain.
        offMain { db.carDao().update(bus.apply { immobilizerLocked = null }) }
        activity.viewModel.selectCar(bus.id)
        val button = activity.findViewById<View>(R.id.main_btn_immobilizer)
        waitFor("the immobilizer button") { button.visibility == View.VISIBLE }
        button.performClick()
        waitFor("the confirm dialog") {
            activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)?.view
                ?.findViewById<TextView>(R.id.imb_confirm_on_list)?.text == bus.humanName
        }
    }

    /**
     * The car with id 170293 gets a some-failed toast, and the confirm dialog stays added.
     */
    @Test
    fun aCarTheServerCannotReachGivesSomeFailedAndTheConfirmDialogStays() {
        val activity = overview()
        // Calling showImmobilizerConfirmDialog directly with a map from car id to true skips the
        // list dialog.
        activity.showImmobilizerConfirmDialog(hashMapOf(170293 to true))
        waitFor("the confirm dialog") {
            activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)?.view
                ?.findViewById<TextView>(R.id.imb_confirm_on_list)?.text?.isNotEmpty() == true
        }
        activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)!!.requireView()
            .findViewById<View>(R.id.imb_confirm_proceed).performClick()
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.imb_confirm_some_failed) }
        // isAdded being true shows that the failure did not dismiss the dialog.
        assertTrue(activity.dialog(OverviewActivity.FRAGMENT_TAG_IMMOBILIZER_CONFIRM_DIALOG)!!.isAdded)
    }

    /**
     * The parser must return every name attribute of the server's list in order. When one fence
     * gets a child element and the next fence gets a non-numeric id, only the fence with the bad
     * id may drop out.
     */
    @Test
    fun theLegacyFencesParserReadsEveryFenceOfTheServersListAndSkipsABrokenOne() {
        val xml = apiClient().callGetFences().content
        val names = Regex(" name=\"([^\"]*)\"").findAll(xml).map { it.groupValues[1] }.toList()
        // With more than two names there is a fence after names[1], so the assertion below fails
        // if the parser stops at the bad fence instead of skipping it.
        assertTrue(names.size > 2)
        assertEquals(names, FencesParser(xml).readAll().map { it.name })
        // the first fence with a child element, the second with an id that is no number
        val first = xml.indexOf("/>")
        // The first "/>" is taken as the end of the first fence, and second points just past the
        // opening quote of the next fence's id. For example, id="12" becomes id="x12".
        val second = xml.indexOf("<fence id=\"", first) + "<fence id=\"".length
        // Replacing the "/>" with "><point lat="52.1"/></fence>" gives the first fence a child
        // element. Skipping two characters drops the original "/>".
        val edited = xml.substring(0, first) + "><point lat=\"52.1\"/></fence>" + xml.substring(first + 2, second) + "x" + xml.substring(second)
        // List minus removes only the first occurrence of names[1].
        assertEquals(names - names[1], FencesParser(edited).readAll().map { it.name })
    }

    @Test
    fun theFenceDrawingScreenOpensWithItsMapAndTheButtonSwitchesTheMapType() {
        // The screen is built from an empty Intent with no extras.
        val activity = Robolectric.buildActivity(FenceCreateActivity::class.java, Intent()).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.fence_create_map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("the map") { map != null }
        activity.findViewById<View>(R.id.fence_create_action_change_map_type).performClick()
        // Only the map type after one click is checked; the starting type is not.
        waitFor("the satellite map") { map!!.mapType == GoogleMap.MAP_TYPE_SATELLITE }
    }
}
