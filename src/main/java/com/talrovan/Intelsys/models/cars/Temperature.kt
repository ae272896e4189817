/*
 * Pairs a display id with a Float reading and an optional time.
 */
package com.talrovan.Intelsys.models.cars

data class Temperature(val displayId: String,
                       val value: Float,
                       val time: Long?)
