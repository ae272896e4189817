/*
 * Holds one iotype reading parsed by Simple XML; all four attributes are required, and each
 * property stays null until parsing sets it.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Attribute

class IOType: Serializable {
    @get:Attribute
    @set:Attribute
    var type: String? = null

    @get:Attribute
    @set:Attribute
    var subtype: Int? = null

    @get:Attribute
    @set:Attribute
    var time: Long? = null

    @get:Attribute
    @set:Attribute
    var state: Int? = null
}
