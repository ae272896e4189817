/*
 * Simple XML fills this through the fences property's getter and setter.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList

/**
 * Response class for fence list
 */
class ApiFenceList {
    /**
     * inline = true reads each fence entry directly under the parent with no wrapper element;
     * fences stays null until set.
     */
    @get:ElementList(entry = "fence", inline = true, name = "fences")
    @set:ElementList(entry = "fence", inline = true, name = "fences")
    var fences: List<ApiFenceListItem>? = null
}
