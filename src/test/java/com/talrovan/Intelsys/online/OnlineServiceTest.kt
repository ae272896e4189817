/*
 * Robolectric tests of OnlineService against LocalServer's live position frames, with a top-level
 * poll helper that runs the main looper until a value appears. In one test the started overview
 * starts the service. The test then builds the service as Android would run it and waits until the
 * bus's row and its map marker move; pausing the overview must stop the service. The other tests
 * check the standing time that updatePosition computes and that an expired session gets no frames.
 */
package com.talrovan.Intelsys.online

import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.awaitOnMain
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.offMain
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.views.main.OverviewActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [get] gives a value. */
fun <T : Any> poll(seconds: Int = 10, get: () -> T?): T {
    // The deadline comes from seconds; get is tried at least once because the check follows it,
    // and a missed deadline fails the test.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Runs callbacks posted to the main thread, such as marker updates, before each check.
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Gives the service's background threads time between checks.
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class OnlineServiceTest {
    private val busId = 170292

    /**
     * Blocks for the row's first emission, up to 5 seconds.
     */
    private fun bus() = db.carDao().load(busId).timeout(5, TimeUnit.SECONDS).blockingFirst()

    @Before
    fun login() {
        LocalServer.login()
        assertTrue(CarsRepository.refreshCars().blockingGet())
    }

    @Test
    fun withTheOverviewOpenAPositionFrameMovesTheCarInRoomAndOnTheMap() {
        val overview = Robolectric.buildActivity(OverviewActivity::class.java).setup()
        val activity = overview.get()
        assertEquals(OnlineService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.main_map) as SupportMapFragment).getMapAsync { map = it }
        // The baseline is taken only once the bus's marker is on the map, so the wait below
        // compares against a state the map already showed.
        val before = poll { bus().takeIf { map?.markers?.any { it.tag == busId } == true } }

        // the service as Android runs it once the overview has started it; the bus drives on, a few metres a frame
        val service = Robolectric.buildService(OnlineService::class.java).create().startCommand(0, 1)
        try {
            poll {
                val car = bus()
                val marker = map!!.markers.single { it.tag == busId }
                car.takeIf {
                    // A frame counts only if it is newer in both timestamps and moved the car by
                    // less than 0.01 degree on each axis, and only if the marker sits exactly at
                    // the new position.
                    it.lastUpdated!! > before.lastUpdated!! && it.voltageTime!! > before.voltageTime!! &&
                        (it.lat != before.lat || it.lng != before.lng) &&
                        Math.abs(it.lat!! - before.lat!!) < 0.01 && Math.abs(it.lng!! - before.lng!!) < 0.01 &&
                        marker.position.latitude == it.lat && marker.position.longitude == it.lng
                }
            }
        } finally {
            // Destroyed in finally so that a timed-out wait leaves no service running into the
            // next test.
            service.destroy()
        }
        overview.pause()
        // Pausing the overview must stop the service it started.
        assertEquals(OnlineService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
        overview.stop().destroy()
    }

    @Test
    fun aCarThatStopsAfterDrivingStandsSinceItsLastMovingPosition() {
        val before = bus()
        // One minute after the last known update, at speed 40.
        val moving = before.lastUpdated!! + 60_000
        offMain { CarsRepository.updatePosition(before.regNo, before.lat!!, before.lng!!, 40f, moving, false) }
        // A minute later, at the same place with speed 0: the standing period must start at the
        // moving update's time, not at this one's.
        offMain { CarsRepository.updatePosition(before.regNo, before.lat!!, before.lng!!, 0f, moving + 60_000, false) }
        assertEquals(moving, bus().startOfLastStandingWithPosition)
    }

    @Test
    fun anExpiredSessionGetsNoOnlineSessionIdAndNoFrames() {
        val before = bus()
        LocalServer.server.expireSessions()
        // Subscribed before the service starts, so that its invalid-session signal is seen.
        val invalid = HttpApi.isInvalidSession.test()
        val service = Robolectric.buildService(OnlineService::class.java).create().startCommand(0, 1)
        try {
            // the main page answered the server's request_session_id with 401: a re-login is asked for
            assertEquals(1, invalid.awaitOnMain().valueCount())
            Thread.sleep(2500) // longer than the server's live interval
            // An unchanged lastUpdated shows that no frame was applied.
            assertEquals(before.lastUpdated, bus().lastUpdated)
        } finally {
            service.destroy()
            // Logs in again because the tests after this one need a session.
            LocalServer.login()
        }
    }
}
