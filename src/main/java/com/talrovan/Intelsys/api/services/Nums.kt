/*
 * Wraps the top-level response, where each num child, placed inline, becomes one Num entry.
 */
package com.talrovan.Intelsys.api.services

import org.simpleframework.xml.ElementList

class Nums {
    @get:ElementList(entry = "num", inline = true, name = "nums")
    @set:ElementList(entry = "num", inline = true, name = "nums")
    var nums: List<Num>? = null
}
