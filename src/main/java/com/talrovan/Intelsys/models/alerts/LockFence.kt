/*
 * Immutable record pairing a fence and alert with nested coordinate lists and registration ids.
 */
package com.talrovan.Intelsys.models.alerts

data class LockFence(val fenceId: Int, val alertId: Int, val coords: List<List<Pair<Double, Double>>>, val regIds: List<String>)
