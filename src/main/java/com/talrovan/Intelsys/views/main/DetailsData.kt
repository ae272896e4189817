/*
 * Immutable snapshot of one car's details, with mostly nullable text readings, a required ignition
 * flag and a list of temperature sensors.
 */
package com.talrovan.Intelsys.views.main

data class DetailsData (
    val name: String,
    val carModel: String?,
    val timeStatus: String?,
    val time: String?,
    val speed: String?,
    val fuelAmount: String?,
    val fuelTime: String?,
    val ignition: Boolean,
    val voltage: String?,
    val voltageTime: String?,
    val tempSensors: List<TempSensorItem>,
    val imageResourceId: Int,
    val immobilizerState: Boolean?
)
