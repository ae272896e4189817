/*
 * Immutable row data for one car in a menu, with an optional driver name.
 */
package com.talrovan.Intelsys.views.main

data class CarsMenuItem(
        val id: Int,
        val regId: String,
        val searchText: String,
        val statusText: String,
        val name: String,
        val icon: Int,
        val driver: String?
)
