/*
 * Caches the server's client configuration in memory. getConfig returns the cached value or
 * fetches a new one on the io scheduler, and the other accessors derive single settings from it.
 * clearCache makes the next call fetch again.
 */
package com.talrovan.Intelsys

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiClientConfig

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object ClientConfig {
    private val TAG = ClientConfig::class.java.simpleName
    private var apiClientConfig: ApiClientConfig? = null

    /**
     * The fetch path runs only when a subscriber subscribes. Calls made before the first fetch
     * completes each start their own request. A failed fetch stores nothing, so the next call
     * tries again.
     */
    fun getConfig(): Single<ApiClientConfig> {
        return apiClientConfig?.let {
            Single.just(it)
        } ?: run {
            HttpApi.configService.getClientConfig()
                .subscribeOn(Schedulers.io())
                .map {
                    apiClientConfig = it
                    Log.d(TAG, "new client config")
                    it
                }
                .doOnError {
                    Log.e(TAG, "failed loading client config", it)
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
        }
    }

    @JvmStatic
    fun getPrivacyPolicyUrl(): Single<String> = getConfig().map { it.privacy_policy ?: "" }

    @JvmStatic
    fun getDistanceAdminEnabled(): Single<Boolean> = getConfig().map { it.editing_distance_allowed }

    @JvmStatic
    fun clearCache() {
        apiClientConfig = null
        Log.d(TAG, "client config cache cleared")
    }
}
