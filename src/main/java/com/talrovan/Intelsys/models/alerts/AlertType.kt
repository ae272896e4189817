/*
 * Alert categories; Alert.type yields only FENCE_LOCK or UNKNOWN.
 */
package com.talrovan.Intelsys.models.alerts

enum class AlertType {

    /*
    * fence - exiting
    * */
    FENCE_LOCK,

    ENGINE_WARNING,

    UNKNOWN
}
