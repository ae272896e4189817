package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute

/**
 *  Entity for receiving and deserializing [Nums.info.externalVoltage].
 *
 *  @see NumInfo.externalVoltage
 */
class ExternalVoltage {

    /**
     * Bound like ExtendedCarInfo; both fields stay null until set.
     */
    @get:Attribute
    @set:Attribute
    var time: Long? = null

    @get:Attribute
    @set:Attribute
    var voltage: Float? = null
}
