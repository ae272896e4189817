@file:JvmName("FencesRepositoryKt")

package com.talrovan.Intelsys.models.fences

import com.talrovan.Intelsys.api.services.ApiAlert
import com.talrovan.Intelsys.api.services.ApiFence
import com.talrovan.Intelsys.api.services.ApiFenceListItem

fun ApiAlert.toAlert() = Alert(id, fenceId, regNumbers, state)

/**
 * Missing counts become 0; car_names is one ", "-joined string, so "A, B" gives ["A", "B"] and
 * null gives an empty list.
 */
fun ApiFenceListItem.toFence(): Fence {
    return Fence(
        id = id,
        name = name,
        carCount = cars_inside ?: 0,
        area = area ?: 0,
        description = description,
        carNames = car_names?.split(", ") ?: emptyList()
    )
}

/**
 * Each coordinate list becomes one Path, keyed by the requested fence id.
 */
fun ApiFence.toFencePath(fenceId: Int): FencePath {
    return FencePath(fenceId, name, coords.map { Path(it.map { coordinate -> PathPoint(coordinate.lat, coordinate.lon)}) })
}
