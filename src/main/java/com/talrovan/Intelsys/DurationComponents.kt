/*
 * Lists the units getHumanReadableDuration may include in its output.
 */
package com.talrovan.Intelsys

enum class DurationComponents {
    DAYS,
    HOURS,
    MINUTES,
    SECONDS
}
