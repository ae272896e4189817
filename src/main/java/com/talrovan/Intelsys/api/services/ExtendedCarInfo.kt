/*
 * Simple XML reads and writes each property as an XML attribute through its annotated getter and
 * setter, and every property starts as null until parsing sets it.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute

/**
 *  Entity for receiving and deserializing [Nums.info.extInfo].
 *
 *  @see NumInfo.extInfo
 */
class ExtendedCarInfo {
    @get:Attribute
    @set:Attribute
    var carModel: String? = null

    @get:Attribute
    @set:Attribute
    var carRegNo: String? = null

    @get:Attribute
    @set:Attribute
    var carUserName: String? = null

    @get:Attribute
    @set:Attribute
    var driverName: String? = null

    @get:Attribute
    @set:Attribute
    var driverSurname: String? = null
}
