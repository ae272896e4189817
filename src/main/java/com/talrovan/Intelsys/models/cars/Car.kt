package com.talrovan.Intelsys.models.cars

import android.content.res.Resources
import android.util.Log
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.getStringWithArguments
import com.talrovan.Intelsys.extensions.millisToDurationString
import com.talrovan.Intelsys.models.cars.CarStatus.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Rows are keyed by carId, but equals compares only regNo.
 */
@Entity(tableName = "cars")
data class Car(
        @PrimaryKey
        val carId: Int,
        @ColumnInfo(index = true) val regNo: String,
        var regNoOld: String?,
        var carModel: String,
        var operator: String,
        var imgUrl: String,
        @ColumnInfo(name = "is_joystick_car") var isJoystickCar: Boolean,
        @ColumnInfo(name = "has_hydraulics") var hasHydraulics: Boolean,

        @ColumnInfo(name = "removed") var isRemoved: Boolean,

        var fenceNum: String,
        var fenceName: String?,

        var lat: Double?,
        var lng: Double?,
        var speed: Float?,
        var lastUpdated: Long?,

        var ignition: Boolean,
        var hydraulicsIO: Boolean,
        var voltage: Float?,

        var lastUpdatedAny: Long,

        var lastIgnition: Long?,
        var lastHydraulics: Long?,
        var voltageTime: Long?,

        var inAdvance: Boolean?,

        var startOfLastStandingWithPosition: Long?
) {
    /**
     * Computed once, on first access, so later changes to fenceNum are not reflected. Ignoring the
     * delegate keeps Room from storing it. For example, "A-12(hide)" becomes "12(hide)", then 12.
     * "A-7<x>" gives 7. Empty, "N/A", or a value ending in '-' gives 0. Whatever remains must be
     * digits, or toInt throws.
     */
    @delegate:Ignore
    private val fenceNumInt by lazy { (fenceNum.takeIf { isNotEmpty() && it != "N/A" }
            ?.substringAfterLast('-')
            ?.takeIf { it.isNotEmpty() }
            ?.substringBefore('(')
            ?.substringBefore('<')
            ?: "0")
            .toInt()
    }

    /**
     * Declared outside the constructor, so the generated copy, hashCode and toString leave it out.
     */
    @ColumnInfo(name = "arbitrary_stay_location")
    var arbitraryStayLocation: LatLng? = null

    /**
     * Recomputed on every read against the current time, so two reads can differ.
     */
    val status get() = getStatus()

    val hasReliableLatLng
        get() = lat != null && lng != null && lastUpdated != null

    /**
     * currTimeLong replaces "now" when given. Every status except REMOVED and STOPPED needs
     * startOfLastStandingWithPosition to be non-null, and STOPPED needs lastIgnition, or the `!!`
     * throws.
     */
    fun getCarStandingString(appResources: Resources, currTimeLong: Long? = null): String {
        Log.d(DEBUG_TAG, "getting standing string for $regNo, status is $status")
        val currTime =
                if (currTimeLong == null) Calendar.getInstance()
                else Calendar.getInstance().apply { timeInMillis = currTimeLong }

        return when (status) {
            DRIVING -> {
                appResources.getStringWithArguments(
                    R.string.cars_map_car_status_driving,
                    appResources.millisToDurationString(currTime.timeInMillis - startOfLastStandingWithPosition!!)
                )
            }
            STOPPED -> {
                appResources.getStringWithArguments(
                    R.string.cars_map_car_status_stopped,
                    appResources.millisToDurationString(currTime.timeInMillis - lastIgnition!!)
                ).also { println(it) }
            }
            IDLE -> {
                appResources.getStringWithArguments(
                    R.string.cars_map_car_status_idle,
                    appResources.millisToDurationString(currTime.timeInMillis - startOfLastStandingWithPosition!!)
                )
            }
            IDLE24 -> appResources.getStringWithArguments(
                R.string.cars_map_car_status_idle24,
                currTime.timeInMillis - startOfLastStandingWithPosition!!
            )
            REMOVED -> {
                appResources.getString(R.string.car_removed)
            }
            HYDR -> {
                appResources.getStringWithArguments(
                    R.string.cars_map_car_status_hyd,
                    appResources.millisToDurationString(currTime.timeInMillis - startOfLastStandingWithPosition!!)
                )
            }
        }
    }

    /**
     * "N/A" and empty both mean the car is in no fence.
     */
    fun isInFence() = fenceNum.isNotEmpty() && fenceNum != "N/A"
    fun isNotEmpty() = fenceNum.isNotEmpty()
    /**
     * A fenceNum containing "(hide)" marks a service fence.
     */
    fun isServiceFence() = fenceNum.contains("(hide)")
    /**
     * The null checks in hasReliableLatLng run first, so lastUpdated!! cannot throw. The window is
     * 10 * 60 * 1000 = 600000 ms.
     */
    fun hasUpToDateData() = hasReliableLatLng && lastUpdated!! > Calendar.getInstance().timeInMillis - (Car.POSITION_DATA_VALID_FOR_MINUTES.toLong() * 60 * 1000)
    /**
     * Shows "regNo (regNoOld)" only when the old number is present and not "N/A".
     */
    fun displayRegNo(): String =
            if (regNoOld.isNullOrEmpty() || regNoOld == "N/A") regNo
            else "$regNo ($regNoOld)"

    /**
     * A car with no standing start counts as stationary. Otherwise it must have been standing for
     * more than 60000 ms.
     */
    suspend fun isStationary(): Boolean {
        return withContext(Dispatchers.IO) {
            if (startOfLastStandingWithPosition == null) {
                true
            } else {
                (Calendar.getInstance().timeInMillis - startOfLastStandingWithPosition!!) > 60 * 1000
            }
        }
    }

    override fun equals(other: Any?): Boolean = other is Car && regNo == other.regNo

    /**
     * Missing lat, lng and lastUpdated are sent as 0, and the stay location is reduced to a
     * set/unset flag.
     */
    fun toNonTransitData(id: Int, standingSince: Long?) =
            CarNonTransitData(id, fenceNumInt, lat ?: 0.0, lng ?: 0.0, regNo, lastUpdated ?: 0L, voltage, arbitraryStayLocation != null, standingSince)


    companion object Constants {
        const val NO_RATE = 1337f
        const val DAILY_RATE_NOT_RELEVANT = 1338f
        const val POSITION_DATA_VALID_FOR_MINUTES = 10
        const val VOLTAGE_LOW = 10f
    }
}

/**
 * The first matching branch wins. Removed beats everything, and more than 86400 s without any data
 * beats hydraulics. Up to 900 s since the standing start splits on ignition.
 */
fun Car.getStatus(): CarStatus {
    val today = Calendar.getInstance()
    val lastAnyDataCal = Calendar.getInstance().apply { timeInMillis = lastUpdatedAny }
    val secondsSinceAnyData = (today.timeInMillis - lastAnyDataCal.timeInMillis) / 1000
    return when {
        isRemoved -> REMOVED
        //no data of any kind for over a day
        secondsSinceAnyData > 24 * 60 * 60 -> IDLE24
        hasHydraulics && hydraulicsIO -> HYDR
        //standing for at most 15 minutes
        (today.timeInMillis - startTimeOfLastStanding.time) / 1000 <= 15 * 60 -> if (ignition) DRIVING else STOPPED
        else -> IDLE
    }
}

const val DEBUG_TAG = "STATUSDEBUG"
const val DEBUG_CAR = "FGFHFDGSDKSGDHJAS"
