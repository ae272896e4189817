/*
 * Names the two navigation contexts: location history and fuel report.
 */
package com.talrovan.Intelsys.views;

public enum NavEnvironment {
    LOCATION_HISTORY,
    FUEL_REPORT
}
