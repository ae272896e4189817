/*
 * Robolectric tests that the repositories fill Room from LocalServer's data: cars, places, a
 * fence's polygon and alerts. A last test expires the server sessions. It checks that a failed
 * call then flags the session as invalid, and that reauthentication with the stored credentials
 * makes calls work again.
 */
package com.talrovan.Intelsys.models

import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.awaitOnMain
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.models.fences.FencesRepository
import com.talrovan.Intelsys.models.places.PlacesRepository
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRepositoriesTest {

    @Before
    fun login() = LocalServer.login()

    @Test
    fun refreshCarsFillsRoomWithTheServersCars() {
        assertTrue(CarsRepository.refreshCars().blockingGet())
        // Keyed by registration so that each car can be checked by name.
        val cars = db.carDao().loadAll().timeout(5, TimeUnit.SECONDS).blockingFirst().associateBy { it.regNo }
        assertTrue(cars.keys.containsAll(setOf("87-TLB-4", "VX-402-K", "5-KTR-92", "12-ABC-3")))
        val bus = cars.getValue("87-TLB-4")
        assertEquals(170292, bus.id)
        assertEquals("Jan", bus.driverName)
        assertTrue(bus.immobilizerEnabled)
        assertTrue(bus.lat != null && bus.lng != null)
        // Removed cars are still stored, only flagged.
        assertTrue(cars.getValue("12-ABC-3").isRemoved)
        assertTrue(cars.getValue("5-KTR-92").isCheapOp)
    }

    @Test
    fun placesAndAFencePolygonAndAlertsLoadFromTheServer() {
        assertTrue(PlacesRepository.refreshPlaces().blockingGet())
        val places = db.placeDao().getAllPlaces().timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals(6, places.size)
        // The picture URL is expected to combine the server's base address with the picture path.
        assertTrue(places.any { it.picturePath == "depot.png" && it.pictureUrl == "https://localhost:8443/client_www/images/objects/depot.png" })

        val path = FencesRepository.getFencePath(101).timeout(5, TimeUnit.SECONDS).blockingFirst()
        // The fence's corners must come back in the server's order.
        assertEquals(listOf(52.1072 to 5.1062, 52.1072 to 5.1138, 52.1028 to 5.1138, 52.1028 to 5.1062),
            path.paths.single().points.map { it.lat to it.lng })

        assertTrue(FencesRepository.refreshAlerts().blockingGet())
        val alert = db.alertDao().load(501).timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals(listOf("87-TLB-4", "5-KTR-92"), alert.regNumbers)
        assertEquals(101, alert.fenceId)
    }

    @Test
    fun aCallAfterTheSessionExpiredLogsInAgainWithTheStoredCredentials() {
        // twice: a later expiry logs in again too
        repeat(2) {
            LocalServer.server.expireSessions()
            // Subscribed before the call so that the single invalid-session signal is counted.
            val invalid = HttpApi.isInvalidSession.test()
            // On an expired session refreshCars gives false rather than an error, and the
            // invalid-session stream emits once.
            assertEquals(false, CarsRepository.refreshCars().blockingGet())
            assertEquals(1, invalid.valueCount())

            // awaitOnMain waits for the reauthentication result before the refresh is retried.
            val reauth = HttpApi.reauthSingleton.test().awaitOnMain()
            assertEquals(listOf(HttpApi.ReauthResult.OK), reauth.values())
            assertTrue(CarsRepository.refreshCars().blockingGet())
        }
    }
}
