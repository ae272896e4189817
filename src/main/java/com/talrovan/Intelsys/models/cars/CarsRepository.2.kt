package com.talrovan.Intelsys.models.cars

import com.talrovan.Intelsys.api.services.ApiTemperature
import com.talrovan.Intelsys.api.services.Num
import com.talrovan.Intelsys.extensions.safeLet

/**
 * Returns null unless both the car id and the registration number are present; every other field
 * may be missing.
 */
fun Num.toCar(): Car? {
    return safeLet(vcar_id?.id, extended_car_info?.carRegNo) { carId, carRegNo ->

        val deviceRemoved = device_removed == "1"
        val lat = lat
        val lon = lon
        val speed = speed
        val fuel: Double? = fuel_in_tank?.liters?.toDouble()
        // The API sends seconds and Car holds milliseconds, so 5 becomes 5000.
        val timestamp: Long? = fuel_in_tank?.time?.times(1000)
        // Only the value 1 counts as on; null or any other number is off.
        val hydr = hydr == 1
        // Hydraulics count as available only if some io type is "hydraulics"; a missing list means
        // false.
        val hydraulics = iotypes?.any { it.type == "hydraulics" } ?: false
        // This date arrives as a string; a non-numeric value gives null rather than throwing.
        val hydrDateInMillis = hydr_date?.toLongOrNull()?.times(1000)

        val ignition = ignition == 1
        val udateInMillis = udate?.times(1000)
        // A missing last-any-data time becomes 0 instead of null.
        val lasttimeAnydataInMillis = (lasttime_anydata?.times(1000)) ?: 0L

        val ignitionDateInMillis: Long? = this.ignition_date?.toLongOrNull()?.times(1000)
        val immobilizerAllowed = this.immobilizer_allowed
        val immobilizerLocked = this.immobilizer_locked

        val carModel = extended_car_info?.carModel
        val carUserName = extended_car_info?.carUserName
        val driverName = extended_car_info?.driverName
        val driverSurname = extended_car_info?.driverSurname

        // Only the exact string "1" is true; null or anything else is false.
        val onCheapOp = on_cheap_op == "1"
        val inAdvance = in_advance == "1"
        val externalVoltage = external_voltage?.voltage
        val externalVoltageTimestamp = external_voltage?.time?.times(1000)
        // Readings without a value or time are dropped, and a missing list gives an empty one.
        val temperatures = temperatures?.mapNotNull { it.toTemperature() } ?: emptyList()

        Car(
            carId
            , carRegNo
            , deviceRemoved
            , lat
            , lon
            , speed
            , fuel
            , timestamp
            , hydr
            , hydraulics
            , hydrDateInMillis
            , ignition
            , udateInMillis
            , lasttimeAnydataInMillis
            , ignitionDateInMillis
            , carModel
            , carUserName
            , driverName
            , driverSurname
            , onCheapOp
            , inAdvance
            , externalVoltage
            , externalVoltageTimestamp
            , temperatures
            , immobilizerAllowed
            , immobilizerLocked
        )
    }
}

/**
 * Returns null when the value or time is missing; the time is turned from seconds into
 * milliseconds.
 */
fun ApiTemperature.toTemperature(): Temperature? {
    return safeLet(value, time) { value, time ->
        Temperature(
            displayId = this.display_sensor_id ?: "",
            value = value,
            time = time.times(1000)
        )
    }
}
