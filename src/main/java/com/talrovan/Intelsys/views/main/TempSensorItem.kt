/*
 * Holds three preformatted strings for showing one temperature sensor entry.
 */
package com.talrovan.Intelsys.views.main

data class TempSensorItem(
    val displayId: String,
    val displayValue: String,
    val displayTime: String
)
