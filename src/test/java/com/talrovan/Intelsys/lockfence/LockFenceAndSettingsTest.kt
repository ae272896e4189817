/*
 * Robolectric tests of the lock fence screen and of the lock fence and notification settings, run
 * against LocalServer for the car with id `bus`. Each test logs in and refreshes the cars so that
 * the car's row exists. It then clears that car's lock fence, and the @After method clears it
 * again, so no test sees another test's fence. Failures are injected with failNext on a server
 * path. UI changes are awaited with waitFor because loads and clicks finish asynchronously. The
 * last test leaves this area and checks the overview's privacy and support menu items.
 */
package com.talrovan.Intelsys.lockfence

import android.content.Intent
import android.location.Location
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.talrovan.Intelsys.App
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.waitFor
import com.talrovan.Intelsys.models.alerts.AlertsRepository
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.views.SupportActivity
import com.talrovan.Intelsys.views.lockfence.LockFenceActivity
import com.talrovan.Intelsys.views.lockfence.lockFenceActivity
import com.talrovan.Intelsys.views.main.OverviewActivity
import com.talrovan.Intelsys.views.settings.LockFencesPreference
import com.talrovan.Intelsys.views.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// by name, so that the first test finds no alert list loaded in this JVM
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class LockFenceAndSettingsTest {
    /**
     * The car every test acts on; lockFences() looks fences up by registration instead, so that
     * registration and this id must name the same car.
     */
    private val bus = 170292

    @Before
    fun login() {
        LocalServer.login()
        // Needed before any screen opens: the lock fence screen and getCar(bus) read the car from
        // the refreshed repository.
        CarsRepository.refreshCars().blockingGet()
        // Clears a fence left by a run that ended early, so each test starts with none.
        removeLockFence()
    }

    /** Also after each test: the preference deletes only the alerts; this deletes the lock's fence on the server too. */
    @After
    fun removeLockFence() {
        AlertsRepository.removeLockFence(bus).blockingGet()
    }

    /**
     * Fences for the car's registration; after one create the tests expect a single fence whose
     * coordinates hold a single ring.
     */
    private fun lockFences() = AlertsRepository.getExistingLockFencesForCar("87-TLB-4").blockingGet()

    /**
     * Opens the screen with the intent built for the car id and runs it through setup(), so its
     * views exist when this returns.
     */
    private fun lockFenceScreen() = Robolectric.buildActivity(LockFenceActivity::class.java,
        RuntimeEnvironment.getApplication().lockFenceActivity(bus)).setup().get()

    @Test
    fun aFailedFirstLoadOfTheAlertsStillOffersToCreateALockFence() {
        // Only the next request to the alerts path fails, so the screen's first alerts load errors
        // and the create controls must still appear.
        LocalServer.server.failNext("easyLogistics/skyfms_alerts/get_alerts")
        val activity = lockFenceScreen()
        waitFor("the create controls") { activity.findViewById<View>(R.id.lock_create_controls_wrapper).visibility == View.VISIBLE }
    }

    @Test
    fun aLockFenceOfTheChosenRadiusIsCreatedOnTheServerDrawnAndRemoved() {
        val activity = lockFenceScreen()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.lock_map_view) as SupportMapFragment).getMapAsync { map = it }
        val create = activity.findViewById<View>(R.id.lock_create_controls_wrapper)
        val remove = activity.findViewById<View>(R.id.lock_remove_controls_wrapper)
        waitFor("the create controls") { create.visibility == View.VISIBLE }
        // Progress 150 is expected to give a 200 m radius, which both the label check and the
        // distance check below use.
        activity.findViewById<SeekBar>(R.id.lock_radius_seek_bar).progress = 150
        waitFor("the radius label") { activity.findViewById<TextView>(R.id.lock_fence_radius).text == "200 m" }

        activity.findViewById<View>(R.id.lock_create_button).performClick()
        // Waits for both the swapped controls and the drawn polygon, since the server call and the
        // drawing complete separately.
        waitFor("the remove controls") { remove.visibility == View.VISIBLE && map!!.polygons.isNotEmpty() }
        assertEquals(View.GONE, create.visibility)
        val car = CarsRepository.getCar(bus).blockingFirst()
        val edge = lockFences().single().coords.single()[0]
        // distanceBetween writes metres into the array; the first point of the server's ring
        // should lie about 200 m from the car, within 5 m.
        val metres = FloatArray(1).also { Location.distanceBetween(car.lat!!, car.lng!!, edge.first, edge.second, it) }[0]
        assertEquals(200f, metres, 5f)
        // The drawn polygon must start at the same coordinate the server stored.
        assertEquals(edge.first, map!!.polygons.single().points[0].latitude, 1e-9)

        activity.findViewById<View>(R.id.lock_remove_button).performClick()
        waitFor("the create controls again") { create.visibility == View.VISIBLE && map!!.polygons.isEmpty() }
        // Removal must reach the server too, not only the map.
        assertTrue(lockFences().isEmpty())
    }

    private fun settings(): PreferenceFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The cast fails unless SettingsActivity puts a PreferenceFragment in the content view.
        return activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    @Test
    fun theLockFencesPreferenceRemovesAnExistingLockFenceAlsoAfterAFailedTry() {
        AlertsRepository.createLockFence(bus, 100).blockingGet()
        // Reloaded so the preference finds the new fence when the settings open.
        AlertsRepository.reloadAlerts().blockingAwait()
        val view = settings().view!!
        // A lambda, so each call finds the button in the view as it is at that moment.
        val remove = { view.findViewById<View>(R.id.l_pref_fence_lock_remove_btn) }
        waitFor("the remove button") { remove()?.visibility == View.VISIBLE }
        // Subscribed before the failing click so that the error message is recorded.
        val messages = UserMessaging.getAll().test()
        // Only the first delete fails; the button must stay usable after the error, and the retry
        // below must succeed.
        LocalServer.server.failNext("easyLogistics/skyfms_alerts/delete_alert")
        remove().performClick()
        waitFor("the error") { messages.values().any { it.textRes == R.string.settings_error_could_not_remove_lock_fences } }
        waitFor("the remove button again") { remove().visibility == View.VISIBLE }
        remove().performClick()
        waitFor("the none label") { view.findViewById<View>(R.id.l_pref_fence_lock_none_label).visibility == View.VISIBLE }
        assertTrue(lockFences().isEmpty())
    }

    @Test
    fun theLockFencesPreferenceBoundAgainLeavesItsEarlierViewAlone() {
        val fragment = settings()
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // Takes the preference from the list adapter; single() fails unless exactly one
        // LockFencesPreference is listed.
        val preference = (0 until list.adapter.count).map { list.adapter.getItem(it) }.single { it is LockFencesPreference } as LockFencesPreference
        // getView with a null convertView makes a new view on each call; with no fence yet, each
        // new view must show the none label.
        fun bound() = preference.getView(null, list).also { v ->
            waitFor("the none label") { v.findViewById<View>(R.id.l_pref_fence_lock_none_label).visibility == View.VISIBLE }
        }
        fun removeButton(v: View) = v.findViewById<View>(R.id.l_pref_fence_lock_remove_btn).visibility
        val earlier = bound()
        val later = bound()
        // The fence is created only after both views are bound: the later view must show the
        // remove button while the earlier one keeps it hidden.
        AlertsRepository.createLockFence(bus, 100).blockingGet()
        AlertsRepository.reloadAlerts().blockingAwait()
        waitFor("the remove button") { removeButton(later) == View.VISIBLE }
        assertEquals(View.GONE, removeButton(earlier))
    }

    @Test
    fun theNotificationsSwitchTurnedOffIsWhatPrefsReads() {
        val prefs = App.prefs!! // this test's application; the global `prefs` is the JVM's first one
        // Starts enabled so that one click turns the switch off.
        prefs.isNotificationsEnabled = true
        val fragment = settings()
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        val switch = fragment.findPreference("pref_receive_via_cloud") as SwitchPreference
        // An identity match on the adapter item gives the switch's list position, which is needed
        // to click the row as a user would.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === switch }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        assertFalse(switch.isChecked)
        // The switch's new state must reach the value prefs reads, not only the preference.
        assertFalse(prefs.isNotificationsEnabled)
    }

    @Test
    fun theSupportScreenAndThePrivacyPolicyShowTheClientConfig() {
        val overview = Robolectric.buildActivity(OverviewActivity::class.java).setup().get()
        shadowOf(overview).clickMenuItem(R.id.authenticated_menu_action_privacy_policy)
        var viewer: Intent? = null
        // nextStartedActivity hands out each intent once, so the first non-null one is kept.
        waitFor("the viewer") { shadowOf(overview).nextStartedActivity?.also { viewer = it } != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        assertEquals("https://localhost:8443/client_www/privacy.html", viewer!!.dataString)

        shadowOf(overview).clickMenuItem(R.id.authenticated_menu_action_support)
        // The support screen is built from the intent the overview fired, as Android would start
        // it.
        val support = Robolectric.buildActivity(SupportActivity::class.java, shadowOf(overview).nextStartedActivity).setup().get()
        // The company name appears only after the client config loads, so it is waited for; the
        // phone is then checked directly.
        waitFor("the company") { support.findViewById<TextView>(R.id.support_company).text == "Demo Transport BV" }
        assertEquals("+31 30 123 4567", support.findViewById<TextView>(R.id.support_phone).text.toString())
    }
}
