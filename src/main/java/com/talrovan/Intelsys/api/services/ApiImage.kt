/*
 * An image's id and path, plus its width and height as integers.
 */
package com.talrovan.Intelsys.api.services

data class ApiImage(val id: Int, val path: String, val width: Int, val height: Int)
