/*
 * A latitude and longitude sample, with its date kept as a string.
 */
package com.talrovan.Intelsys.api.services

data class ApiHistoryPoint(val lat: Double, val lon: Double, val date: String)
