@file:JvmName("AppKt")

package com.talrovan.Intelsys

import com.talrovan.Intelsys.models.AppDatabase

val db: AppDatabase by lazy { App.db!! }
val prefs: Prefs by lazy { App.prefs!! }
