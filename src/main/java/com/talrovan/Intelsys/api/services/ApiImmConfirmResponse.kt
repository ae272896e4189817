/*
 * Holds a count of errors and an optional list of strings that failed to send.
 */
package com.talrovan.Intelsys.api.services

data class ApiImmConfirmResponse (
    val no_errors: Int,
    val failed_to_send: List<String>?
)
