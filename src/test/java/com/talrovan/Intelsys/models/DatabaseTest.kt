/*
 * Robolectric tests that a Car and a Fence come back unchanged from the Room DAOs of the global
 * db. Writes and synchronous reads go through offMain, while the Flowable loads are observed from
 * the test thread.
 */
package com.talrovan.Intelsys.models

import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.Temperature
import com.talrovan.Intelsys.models.fences.Fence
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Optional
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /** Room refuses the main thread, which is the test's thread under Robolectric. */
    private fun <T : Any> offMain(block: () -> T?): T? =
        Single.fromCallable { Optional.ofNullable(block()) }.subscribeOn(Schedulers.io()).blockingGet().orElse(null)

    @Test
    fun carRoundTripsThroughCarDaoImplAndItsFlowableSeesTheUpdate() {
        val dao = db.carDao()
        val car = Car(id = 7, regNo = "AB-12-CD", isRemoved = false, lat = 52.1, lng = 5.1, ignition = true,
            lastUpdatedAny = 1_000L, lastIgnition = 900L, voltage = 12.5f, voltageTime = 950L,
            temperatureSensors = listOf(Temperature("T1", -18.5f, 990L)), immobilizerLocked = null)
        offMain { dao.insert(car) }
        // The Flowable emits the stored row and emits again after each change, which awaitCount(2)
        // below relies on.
        val seen = dao.load(7).test()
        seen.awaitCount(1, {}, 5_000)
        assertEquals(car, seen.values()[0])

        offMain { dao.update(car.copy(lat = 52.2, immobilizerLocked = true)) }
        seen.awaitCount(2, {}, 5_000)
        assertEquals(52.2, seen.values()[1].lat)
        assertEquals(true, seen.values()[1].immobilizerLocked)
        // Checks that the sensor list also survives the lookup by registration.
        assertEquals(car.temperatureSensors, offMain { dao.get("AB-12-CD") }!!.temperatureSensors)
        seen.dispose()
    }

    @Test
    fun fenceRoundTripsThroughRoomGeneratedDao() {
        val fence = Fence(3, "Depot", 2, 1200L, "yard", listOf("AB-12-CD"))
        offMain { db.fenceDao().insert(fence) }
        // The timeout makes a missing row fail after 5 seconds instead of blocking.
        val stored = db.fenceDao().load(3).timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals(fence, stored)
    }
}
