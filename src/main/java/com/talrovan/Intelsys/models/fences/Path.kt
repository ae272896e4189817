/*
 * Holds one ordered list of points making up part of a fence outline.
 */
package com.talrovan.Intelsys.models.fences

data class Path(val points: List<PathPoint>)
