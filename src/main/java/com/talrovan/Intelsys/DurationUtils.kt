/*
 * Formats a count of seconds as space-separated unit parts, using only the units asked for.
 */
package com.talrovan.Intelsys

/**
 * Each requested unit takes as many whole units as fit in what is left, and zero counts are left
 * out. Units not requested stay in the remainder: 90061 with HOURS and SECONDS gives "25h 61sec".
 * Zero or negative input gives an empty string.
 */
fun getHumanReadableDuration(seconds: Long, components: Array<DurationComponents>): String {
    val parts = mutableListOf<String>()
    var remainingSeconds = seconds
    if (components.contains(DurationComponents.DAYS)) {
        val days = (remainingSeconds / 86400).toInt()
        if (days > 0) parts += "${days}d"
        remainingSeconds -= (days * 3600 * 24)
    }
    if (components.contains(DurationComponents.HOURS)) {
        val hours = (remainingSeconds / 3600).toInt()
        if (hours > 0) parts += "${hours}h"
        remainingSeconds -= (hours * 3600L)
    }
    if (components.contains(DurationComponents.MINUTES)) {
        val minutes = (remainingSeconds / 60).toInt()
        if (minutes > 0) parts += "${minutes}min"
        remainingSeconds -= (minutes * 60L)
    }
    if (components.contains(DurationComponents.SECONDS) && remainingSeconds > 0) {
        parts += "${remainingSeconds}sec"
    }

    return parts.joinToString(" ")
}
