/*
 * A route part for one drive, holding its time span and its distance.
 */
package com.talrovan.Intelsys.viewmodels

import java.util.Date

data class DrivePart(val start: Date, val end: Date, val distance: Double) : IRoutePart
