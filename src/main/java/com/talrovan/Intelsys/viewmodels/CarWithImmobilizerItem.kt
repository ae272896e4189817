/*
 * A value holder pairing a car id and name with two nullable Boolean states.
 */
package com.talrovan.Intelsys.viewmodels

data class CarWithImmobilizerItem(
    val id: Int,
    val name: String,
    val currentState: Boolean?,
    val futureState: Boolean?
)
