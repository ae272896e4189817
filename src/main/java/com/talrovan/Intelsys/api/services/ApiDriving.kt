/*
 * Maps one route_driving XML element, read by Simple XML, into begin and end times, distance and
 * an optional fuel rate.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * strict = false lets unknown child elements be skipped; each value is the text of the child named
 * in Path, annotated on both field and parameter so the constructor can be matched, and only a
 * missing fuel_rate_consumption leaves its value null.
 */
@Root(name = "route_driving", strict = false)
data class ApiDriving @JvmOverloads constructor(

        @field:Path("begin_time")
        @field:Text(required = true)
        @param:Path("begin_time")
        @param:Text(required = true)
        val beginTime: String? = null,
        @field:Path("end_time")
        @field:Text(required = true)
        @param:Path("end_time")
        @param:Text(required = true)
        val endTime: String? = null,
        @field:Path("distance")
        @field:Text(required = true)
        @param:Path("distance")
        @param:Text(required = true)
        val distance: Float? = null,
        @field:Path("fuel_rate_consumption")
        @field:Text(required = false)
        @param:Path("fuel_rate_consumption")
        @param:Text(required = false)
        val fuel: Float? = null
)
