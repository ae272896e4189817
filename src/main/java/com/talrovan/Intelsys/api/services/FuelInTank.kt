package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Attribute

/**
 *  Entity for receiving fuel level data from [Nums.info.sensors.fuelInTank] field.
 */
class FuelInTank : Serializable {
    /**
     * Both fields stay null until Simple XML sets them from their attributes.
     */
    @get:Attribute
    @set:Attribute
    var liters: Float? = null

    @get:Attribute
    @set:Attribute
    var time: Long? = null
}
