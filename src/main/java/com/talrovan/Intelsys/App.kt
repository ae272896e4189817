/*
 * Builds process-wide singletons in onCreate (analytics, RxDogTag, preferences, the Room database,
 * and the HTTP client's server name and cookie jar) and keeps them in nullable companion fields.
 */
package com.talrovan.Intelsys

import androidx.multidex.MultiDexApplication
import androidx.room.Room

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.models.AppDatabase
import com.uber.rxdogtag.RxDogTag

class App : MultiDexApplication() {

    companion object {
        var prefs : Prefs? = null
        var db: AppDatabase? = null
        var firebaseAnalytics: FirebaseAnalytics? = null
    }

    override fun onCreate() {
        super.onCreate()

        firebaseAnalytics = Firebase.analytics
        RxDogTag.install()
        prefs = Prefs(applicationContext)

        // With fallbackToDestructiveMigration, a schema version change that has no migration drops
        // and recreates the tables, so stored rows are lost.
        db = Room.databaseBuilder(
            this,
            AppDatabase::class.java,
            AppDatabase.NAME
        )
            .fallbackToDestructiveMigration()
            .build()

            HttpApi.app = getString(R.string.config_app_servername)
            HttpApi.initCookieJar(applicationContext)

    }

}

/**
 * These lazy accessors unwrap the companion fields with !!, so reading either one before
 * App.onCreate has assigned it throws; after the first read, the value stays cached.
 */
val db: AppDatabase by lazy { App.db!! }
val prefs: Prefs by lazy { App.prefs!! }
