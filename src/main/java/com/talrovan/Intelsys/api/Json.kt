package com.talrovan.Intelsys.api

/** The reply of this call is JSON (Gson). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Json
