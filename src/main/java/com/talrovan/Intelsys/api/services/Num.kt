/*
 * Maps one num element of the XML vehicle-status response through Simple XML, and strict=false
 * lets unknown attributes and elements be skipped. Plain @Attribute and @Element members must be
 * present, while members marked required=false keep their initial value when absent. Nested
 * elements become VCarId, ExtendedCarInfo, ExternalVoltage and FuelInTank objects.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(strict = false)
class Num: Serializable {
    @get:Attribute
    @set:Attribute
    var lat: Double? = null
    @get:Attribute
    @set:Attribute
    var lon: Double? = null
    @get:Attribute
    @set:Attribute
    var udate: Long? = null
    @get:Attribute
    @set:Attribute
    var speed:  Float? = null
    @get:Attribute
    @set:Attribute
    var device_removed: String? = null
    @get:Attribute
    @set:Attribute
    var lasttime_anydata: Long? = null
    @get:Attribute
    @set:Attribute
    var on_cheap_op: String? = null
    @get:Attribute
    @set:Attribute
    var in_advance: String? = null
    /**
     * The initial 0 only matters for objects built in code, because this attribute is required
     * whenever XML is parsed.
     */
    @get:Attribute
    @set:Attribute
    var hydr: Int? = 0
    /**
     * The default is false rather than null, so an absent attribute reads as not allowed.
     */
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var immobilizer_allowed: Boolean = false
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var immobilizer_locked: Boolean? = null
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var hydr_date: String? = null
    /**
     * An absent ignition attribute leaves the initial value 0.
     */
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var ignition: Int? = 0
    @get:Attribute(required = false)
    @set:Attribute(required = false)
    var ignition_date: String? = null
    @get:Element
    @set:Element
    var vcar_id: VCarId? = null
    @get:Element
    @set:Element
    var extended_car_info: ExtendedCarInfo? = null
    @get:Element(required = false)
    @set:Element(required = false)
    var external_voltage: ExternalVoltage? = null
    @get:Element(required = false)
    @set:Element(required = false)
    var fuel_in_tank: FuelInTank? = null

    /**
     * The list is inline, so each iotype child sitting directly inside num becomes one IOType, and
     * when there is no such child the field stays null.
     */
    @get:ElementList(entry = "iotype", inline = true, name = "num", required=false)
    @set:ElementList(entry = "iotype", inline = true, name = "num", required=false)
    var iotypes: List<IOType>? = null

    /**
     * Temperature children are gathered the same inline way, each one becoming an ApiTemperature.
     */
    @get:ElementList(entry = "temperature", inline = true, name = "num", required=false)
    @set:ElementList(entry = "temperature", inline = true, name = "num", required=false)
    var temperatures: List<ApiTemperature>? = null
}
