/*
 * Maps a Simple XML point element, whose text becomes value and whose format attribute becomes
 * format.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

/**
 * The non-strict root lets unknown content be skipped, and the all-default constructor gives the
 * parser a no-argument form.
 */
@Root(name = "point", strict = false)
data class ApiPoint @JvmOverloads constructor(
    @field:Text(required = true) @param:Text(required = true) val value: String? = null,
    @field:Attribute(name = "format", required = true) @param:Attribute(name = "format", required = true) val format: String? = null)
