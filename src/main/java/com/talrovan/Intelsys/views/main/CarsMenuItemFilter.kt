/*
 * Decides, ignoring case, whether a car matches the search text.
 */
package com.talrovan.Intelsys.views.main

import java.util.Locale

fun CarsMenuItem.applyFilter(needle: String): Boolean {
    return when {
        needle.isBlank() -> true
        // A blank needle matches any car; otherwise searchText must be non-null, e.g. needle "AB"
        // matches "xyz abc".
        searchText!!.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT)) -> true
        searchText!!.toLowerCase(Locale.ROOT).split(Regex(" "))
            .any { it.startsWith(needle.toLowerCase(Locale.ROOT)) } -> true
        else -> false
    }
}
