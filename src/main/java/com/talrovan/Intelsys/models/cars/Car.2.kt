package com.talrovan.Intelsys.models.cars

import android.util.Log
import java.util.Date

data class Car
        (

        val id: Int = 0,

        val regNo: String,

        var isRemoved: Boolean,

        var lat: Double? = null,

        var lng: Double? = null,

        var speed: Float? = null,



        var fuel: Double? = null,

        var fuelTime: Long?= null,





        var hydraulicsIO: Boolean = false,

        var hasHydraulics: Boolean = false,

        var lastHydraulics: Long?= null, // null if unknown






        var ignition: Boolean,

        var lastUpdated: Long?= null,


        var lastUpdatedAny: Long,

        var lastIgnition: Long?,

        var carModel: String? = null,

        var carName: String? = null,

        var driverName: String? = null,

        var driverSurname: String? = null,

        var isCheapOp: Boolean = false,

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
    val humanName: String
        get() {
            // Falls back from carName to carModel to regNo, so the result is never null.
            var s = this.carName
            if (s == null)
                s = this.carModel ?: this.regNo
            return s
        }


    // Counts as driving only when speed is known and strictly above 1. A null speed or a speed of
    // exactly 1 is treated as standing.
    fun isMovementOfADrivingCar(): Boolean
    {
        return ((speed != null) && (speed!! > 1))
    }


    val hydraulicsState: Boolean?
        get() {
            // Null means the car has no hydraulics, and hydraulicsIO is then ignored.
            return if (!hasHydraulics) null else hydraulicsIO
        }


    fun oldGetStartTimeOfLastStanding(): Date
    {
        val time = if (isCheapOp)
        {
            // A missing timestamp becomes 0, which gives the epoch Date.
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

    // Date(0) (the epoch) is returned whenever no start time can be worked out.
    fun getStartTimeOfLastStanding(): Date
    {
        // condition if writing debug data
        val writeDebug = regNo == "FGFHFDGSDKSGDHJAS"

        if (writeDebug) Log.d("STATUSDEBUG", "begin ${regNo}")

        if (isCheapOp)
        {
            if (writeDebug) Log.d("STATUSDEBUG", "yes cheap op")

            if (isMovementOfADrivingCar())
            {
                if (writeDebug) Log.d("STATUSDEBUG", "yes moving car. speed is $speed")

                // Copied to a local so the null check can smart-cast a mutable property.
                val lastUpdatedT = lastUpdated

                if (writeDebug) Log.d("STATUSDEBUG", "last position time: ${lastUpdatedT}")

                if (lastUpdatedT != null)
                {
                    if (writeDebug) Log.d("STATUSDEBUG", "last position time not null")

                    return Date(lastUpdatedT)
                }

                // should not happen
                Log.e("Car", "speed is known but not last position. should not happen.")
                return Date(0)
            }
            else
            {
                if (writeDebug) Log.d("STATUSDEBUG", "not moving car")

                val startAsDouble = startOfLastStandingWithPosition

                if (startAsDouble != null)
                {
                    if (writeDebug) Log.d("STATUSDEBUG", "start of last standing NOT null")

                    val lastIgnitionChange = lastIgnition
                    if (!ignition && (lastIgnitionChange != null))
                    {
                        if (writeDebug) Log.d("STATUSDEBUG", "ignition OFF and ign date known")

                        // Takes the earlier of the two times. For example, standing since 1000
                        // with ignition off at 800 gives 800.
                        return Date(kotlin.math.min(startOfLastStandingWithPosition!!, lastIgnitionChange))
                    }
                    else
                    {
                        if (writeDebug) Log.d("STATUSDEBUG", "ignition is ON or lastIgnitionChange is null")

                        return Date(startOfLastStandingWithPosition!!)
                    }
                }
                else
                {
                    if (writeDebug) Log.d("STATUSDEBUG", "start of last standing IS null")

                    val lastIgnitionChangeT = lastIgnition

                    if (writeDebug) Log.d("STATUSDEBUG", "last ignition change: $lastIgnitionChangeT")

                    if ((lastIgnitionChangeT != null) && (!ignition))
                    {
                        if (writeDebug) Log.d("STATUSDEBUG", "ignition off and has ignition time")

                        return Date(lastIgnitionChangeT)
                    }

                    if (writeDebug) Log.d("STATUSDEBUG", "ignition on or no time")

                    // Reached when the ignition is on, or its change time is unknown, and no
                    // standing start is recorded.
                    return Date(0)
                }
            }
        }
        else
        {
            if (writeDebug) Log.d("STATUSDEBUG", "not cheap op")

            // Without an ignition time the result is the epoch, even if lastUpdated is known.
            val lastIgnitionT = lastIgnition ?: return Date(0)
            return if (!ignition)
                Date(lastIgnitionT)
            else
            {
                if (lastUpdated != null)
                    Date(lastUpdated!!)
                else
                    Date(0)
            }


        }
    }


}
