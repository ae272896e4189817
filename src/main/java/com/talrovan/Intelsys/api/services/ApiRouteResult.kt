/*
 * Maps the skyfms root document to its route children, each parsed as an ApiRoute.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Routes stays null when the document has no route element.
 */
@Root(name="skyfms", strict = false)
data class ApiRouteResult(
    @field:ElementList(entry = "route", inline = true, required = false) @param:ElementList(entry = "route", inline = true, required = false) val routes: List<ApiRoute>? = null
)
