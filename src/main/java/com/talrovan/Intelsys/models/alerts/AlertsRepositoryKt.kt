@file:JvmName("AlertsRepositoryKt")

package com.talrovan.Intelsys.models.alerts

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.api.services.ApiAlert
import com.talrovan.Intelsys.api.services.ApiFence

fun Pair<Alert, ApiFence>.toLockFence(): LockFence {
    return LockFence(
        first.fenceId,
        first.id,
        second.coords.map { it.map { Pair(it.lat, it.lon) } },
        first.regNumbers
    )
}

/**
 * Returns null instead of throwing, so mapNotNull in reloadAlertsX drops a bad entry without
 * failing the whole reload.
 */
fun ApiAlert.toAlert(): Alert? {
    return try {
        Alert(id, regNumbers, fenceId, event, state)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        null
    }
}
