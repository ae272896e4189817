/*
 * Carries login and password status strings, required authentication steps, and an optional
 * message.
 */
package com.talrovan.Intelsys.api.services

data class ApiLoginStatus(
    val loginStatus: String,
    val passwordStatus: String,
    val authenticationSteps: List<String>,
    val message: String?
)
