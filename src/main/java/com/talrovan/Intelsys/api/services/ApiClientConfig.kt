/*
 * Holds client configuration: company, contact, system and feature flags; only company name, phone
 * and privacy policy may be null.
 */
package com.talrovan.Intelsys.api.services

data class ApiClientConfig(
        val company_id: Int,
        val company_name: String?,
        val phone: String?,
        val system: String,
        val fuel_data: Boolean,
        val fuel_menu: Boolean,
        val editing_distance_allowed: Boolean,
        val privacy_policy: String?
)
