/*
 * Maps a Simple XML route element, gathering its route_stopping and route_driving children into
 * two separate lists.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Inline lists read repeated children directly under route with no wrapper element, and either
 * list stays null when its children are absent.
 */
@Root(name = "route", strict = false)
data class ApiRoute @JvmOverloads constructor(
    @field:ElementList(entry = "route_stopping", inline = true, required = false) @param:ElementList(entry = "route_stopping", inline = true, required = false) val stoppings: List<ApiStopping>? = null,
    @field:ElementList(entry = "route_driving", inline = true, required = false) @param:ElementList(entry = "route_driving", inline = true, required = false) val drives: List<ApiDriving>? = null)
