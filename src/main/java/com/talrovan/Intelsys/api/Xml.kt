package com.talrovan.Intelsys.api

/** The reply of this call is XML (Simple XML). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Xml
