/*
 * A Room entity holds the last known state of one vehicle: position, speed, fuel, hydraulics,
 * ignition, voltage, temperatures and immobilizer state. CarsRepository fills and updates these
 * fields. Derived members turn this state into a display name, a moving flag, a hydraulics state
 * and the start of the current standing period. getStatus combines the standing start with
 * lastUpdatedAny to pick a CarStatus. Cheap-op cars take their standing start from
 * startOfLastStandingWithPosition, which the repository must compute before each write; other cars
 * rely on ignition timestamps.
 */
package com.talrovan.Intelsys.models.cars

import android.util.Log
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talrovan.Intelsys.models.cars.CarStatus.*
import java.util.Calendar
import java.util.Date

/**
 * Timestamp columns hold epoch milliseconds, since toCar multiplies the server's seconds by 1000;
 * lastUpdatedAny is the only non-null one and is treated as the newest reading of any kind.
 */
@Entity(tableName = "allCars")
data class Car
        (

        @PrimaryKey
        val id: Int = 0,

        @ColumnInfo(name = "reg_no")
        val regNo: String,

        @ColumnInfo(name = "is_removed")
        var isRemoved: Boolean,

        var lat: Double? = null,

        var lng: Double? = null,

        var speed: Float? = null,



        var fuel: Double? = null,

        @ColumnInfo(name = "fuel_time")
        var fuelTime: Long?= null,





        @ColumnInfo(name = "hydraulics_io")
        var hydraulicsIO: Boolean = false,

        @ColumnInfo(name = "hydraulics_enabled")
        var hasHydraulics: Boolean = false,

        @ColumnInfo(name = "last_hydraulics")
        var lastHydraulics: Long?= null, // null if unknown






        var ignition: Boolean,

        @ColumnInfo(name = "last_updated")
        var lastUpdated: Long?= null,


        @ColumnInfo(name = "last_updated_any")
        var lastUpdatedAny: Long,

        @ColumnInfo(name = "last_ignition")
        var lastIgnition: Long?,

        @ColumnInfo(name = "car_model")
        var carModel: String? = null,

        @ColumnInfo(name = "car_name")
        var carName: String? = null,

        @ColumnInfo(name = "driver_name")
        var driverName: String? = null,

        @ColumnInfo(name = "driver_surname")
        var driverSurname: String? = null,

        @ColumnInfo(name = "is_cheap_op")
        var isCheapOp: Boolean = false,

        @ColumnInfo(name = "in_advance")
        var inAdvance: Boolean = false,

        var voltage: Float?,

        var voltageTime: Long?,

        var temperatureSensors: List<Temperature> = listOf(),

        var immobilizerEnabled: Boolean = false,

        var immobilizerLocked: Boolean?, // null if unknown

        // start of the current standing period if position is available, used
        // for cheap op cars
        var startOfLastStandingWithPosition: Long? = null


        ) {
    // Falls back from carName to carModel to regNo. Because regNo is non-null, the result is never
    // null; for example, carName null and carModel "X" gives "X".
    val humanName: String
        get() {
            var s = this.carName
            if (s == null)
                s = this.carModel ?: this.regNo
            return s
        }


    // The check is strictly greater than 1, so a null speed or a speed of exactly 1 counts as not
    // moving.
    fun isMovementOfADrivingCar(): Boolean
    {
        return ((speed != null) && (speed!! > 1))
    }


    // Returns null rather than false for cars without hydraulics, so callers can tell "no sensor"
    // from "off".
    val hydraulicsState: Boolean?
        get() {
            return if (!hasHydraulics) null else hydraulicsIO
        }


    // A simpler variant that ignores startOfLastStandingWithPosition; any missing timestamp
    // becomes 0, the epoch.
    fun oldGetStartTimeOfLastStanding(): Date
    {
        val time = if (isCheapOp)
        {
            if (isMovementOfADrivingCar()) lastUpdated ?: 0L else lastIgnition ?: 0L
        }
        else
        {
            if (!ignition) lastIgnition ?: 0L else lastUpdated ?: 0L
        }

        val d = Date()
        d.time = time

        return d
    }

    // Date(0) signals an unknown start. getStatus then sees a standing far longer than 15 minutes
    // and returns IDLE.
    val startTimeOfLastStanding: Date
    get()
    {
        // condition if writing debug data
        val writeDebug = regNo == DEBUG_CAR

        // Logging runs only for the car whose regNo equals DEBUG_CAR.
        if (writeDebug) Log.d(DEBUG_TAG, "begin ${regNo}")

        if (isCheapOp)
        {
            if (writeDebug) Log.d(DEBUG_TAG, "yes cheap op")

            if (isMovementOfADrivingCar())
            {
                if (writeDebug) Log.d(DEBUG_TAG, "yes moving car. speed is $speed")

                // A local copy lets the nullable var be smart-cast.
                val lastUpdatedT = lastUpdated

                if (writeDebug) Log.d(DEBUG_TAG, "last position time: ${lastUpdatedT}")

                if (lastUpdatedT != null)
                {
                    if (writeDebug) Log.d(DEBUG_TAG, "last position time not null")

                    return Date(lastUpdatedT)
                }

                // should not happen
                Log.e("Car", "speed is known but not last position. should not happen.")
                // 0 is the epoch fallback, as in the other unknown cases.
                return Date(0)
            }
            else
            {
                if (writeDebug) Log.d(DEBUG_TAG, "not moving car")

                val startOfStanding = startOfLastStandingWithPosition

                if (startOfStanding != null)
                {
                    if (writeDebug) Log.d(DEBUG_TAG, "start of last standing NOT null")

                    val lastIgnitionChange = lastIgnition
                    if (!ignition && (lastIgnitionChange != null))
                    {
                        if (writeDebug) Log.d(DEBUG_TAG, "ignition OFF and ign date known")

                        // With ignition off, the earlier of the two times wins; for example,
                        // standing since 1000 and ignition off at 800 gives 800.
                        return Date(kotlin.math.min(startOfLastStandingWithPosition!!, lastIgnitionChange))
                    }
                    else
                    {
                        if (writeDebug) Log.d(DEBUG_TAG, "ignition is ON or lastIgnitionChange is null")

                        // With ignition on, only the position-based start applies.
                        return Date(startOfLastStandingWithPosition!!)
                    }
                }
                else
                {
                    if (writeDebug) Log.d(DEBUG_TAG, "start of last standing IS null")

                    val lastIgnitionChangeT = lastIgnition

                    if (writeDebug) Log.d(DEBUG_TAG, "last ignition change: $lastIgnitionChangeT")

                    // Without a position-based start, only a known ignition-off time can date the
                    // standing.
                    if ((lastIgnitionChangeT != null) && (!ignition))
                    {
                        if (writeDebug) Log.d(DEBUG_TAG, "ignition off and has ignition time")

                        return Date(lastIgnitionChangeT)
                    }

                    if (writeDebug) Log.d(DEBUG_TAG, "ignition on or no time")

                    // Ignition is on or its time is unknown, so the start is unknown.
                    return Date(0)
                }
            }
        }
        else
        {
            if (writeDebug) Log.d(DEBUG_TAG, "not cheap op")

            // Without an ignition time, this returns the epoch whatever the ignition state.
            val lastIgnitionT = lastIgnition ?: return Date(0)
            return if (!ignition)
                Date(lastIgnitionT)
            else
            {
                // With ignition on, the last position time stands in as the standing start.
                if (lastUpdated != null)
                    Date(lastUpdated!!)
                else
                    Date(0)
            }


        }
    }



    // Immobilizer support mirrors the immobilizerEnabled flag alone.
    fun carModelSupportsImmobilizer() = immobilizerEnabled

    companion object Constants {
        /**
         * -1 is a sentinel value.
         */
        const val SELECTED_ID_NO_SELECTION = -1
    }
}

/**
 * This is recomputed on every read against the current clock. Java callers see it as statusOf.
 */
val Car.status @JvmName("statusOf") get() = getStatus()

/**
 * Rules are checked in order, and the first match wins. For example, a car not removed, with data
 * 2 h old and no active hydraulics, whose standing began 600 s ago, is DRIVING with ignition on
 * and STOPPED otherwise; 600 ≤ 900 s.
 */
fun Car.getStatus(): CarStatus {
    val today = Calendar.getInstance()
    val lastAnyDataCal = Calendar.getInstance().apply { timeInMillis = lastUpdatedAny }
    // Integer division truncates to whole seconds; 86400 s is the one-day limit.
    val secondsSinceAnyData = (today.timeInMillis - lastAnyDataCal.timeInMillis) / 1000
    return when {
        isRemoved -> REMOVED
        //no data of any kind for over a day
        secondsSinceAnyData > 24 * 60 * 60 -> IDLE24
        // Active hydraulics outrank driving and stopped. After this, a standing of at most 900 s
        // means DRIVING or STOPPED, and anything longer means IDLE.
        hasHydraulics && hydraulicsIO -> HYDR
        //standing for at most 15 minutes
        (today.timeInMillis - startTimeOfLastStanding.time) / 1000 <= 15 * 60 -> if (ignition) DRIVING else STOPPED
        else -> IDLE
    }
}

/**
 * startTimeOfLastStanding uses these to enable and tag its debug logging.
 */
const val DEBUG_TAG = "STATUSDEBUG"
const val DEBUG_CAR = "FGFHFDGSDKSGDHJAS"
