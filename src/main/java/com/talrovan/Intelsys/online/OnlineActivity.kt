/*
 * Keeps the online service running only while a subclass is in the foreground: it starts on resume
 * and after session renewal, and stops on pause, with standings cleared off the main thread.
 */
package com.talrovan.Intelsys.online

import android.content.Intent
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.views.AuthenticatedActivity
import kotlin.concurrent.thread

abstract class OnlineActivity : AuthenticatedActivity() {
    companion object {
        private val TAG = OnlineActivity::class.java.simpleName
    }

    /**
     * Built once on first use and shared by the start and stop calls.
     */
    private val serviceIntent by lazy {
        Intent(this, OnlineService::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Start online service.
        safeStartService()
    }

    override fun onPause() {
        // Stop online service.
        stopService(serviceIntent)
        // Clear standings.
        thread {
            CarsRepository.clearStandingsData()
        }

        super.onPause()
    }

    override fun onInvalidSessionRenewed() {
        super.onInvalidSessionRenewed()
        // Start application online service.
        safeStartService()
    }

    private fun safeStartService() {
        try {
            startService(serviceIntent)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "error starting online service", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
