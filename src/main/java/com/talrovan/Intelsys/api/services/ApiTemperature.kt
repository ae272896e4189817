/*
 * Holds one temperature reading filled from XML attributes through property accessors, and
 * implements java.io.Serializable.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute
import java.io.Serializable

class ApiTemperature : Serializable{
    @get:Attribute
    @set:Attribute
    var value: Float? = null

    @get:Attribute
    @set:Attribute
    var display_sensor_id: String? = null

    /**
     * Only time may be missing, while value and display_sensor_id keep the default required
     * attribute setting.
     */
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var time: Long? = null
}
