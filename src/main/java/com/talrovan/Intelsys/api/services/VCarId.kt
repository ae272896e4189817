/*
 * Reads the text content of a vcar_id element as an integer id through Simple XML.
 */
package com.talrovan.Intelsys.api.services

import java.io.Serializable

import org.simpleframework.xml.Text

class VCarId: Serializable {
    @get:Text
    @set:Text
    var id: Int? = null
}
