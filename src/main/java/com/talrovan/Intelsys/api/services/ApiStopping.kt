/*
 * Maps a route_stopping element: the text of its begin_time and end_time children becomes two
 * strings, and repeated point children become ApiPoint entries.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "route_stopping", strict = false)
data class ApiStopping @JvmOverloads constructor(
    @field:Path("begin_time") @field:Text(required = true) @param:Path("begin_time") @param:Text(required = true) val beginTime: String? = null,
    @field:Path("end_time") @field:Text(required = true) @param:Path("end_time") @param:Text(required = true) val endTime: String? = null,
    @field:ElementList(entry = "point", inline = true, required = false) @param:ElementList(entry = "point", inline = true, required = false) val points: List<ApiPoint>? = null
)
