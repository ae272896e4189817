/*
 * A start and end date pair whose data-class equality lets distinctUntilChanged skip repeats.
 */
package com.talrovan.Intelsys.viewmodels

import java.util.Date

data class DateRange(val start: Date, val end: Date)
