/*
 * Each property is read from an XML attribute of the same name through its getter and setter.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute

class ApiFenceListItem {
    /**
     * Stays 0 until the attribute is read.
     */
    @get:Attribute
    @set:Attribute
    var id: Int = 0
    @get:Attribute
    @set:Attribute
    var name: String? = null
    @get:Attribute
    @set:Attribute
    var description: String? = null
    @get:Attribute
    @set:Attribute
    var sortname: String? = null
    @get:Attribute
    @set:Attribute
    var cars_inside: Int? = null
    /**
     * The only optional attribute; when absent, car_names stays null.
     */
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var car_names: String? = null
    /**
     * Long allows values beyond the Int range.
     */
    @get:Attribute
    @set:Attribute
    var area: Long? = null
}
