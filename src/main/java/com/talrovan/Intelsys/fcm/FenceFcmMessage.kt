package com.talrovan.Intelsys.fcm

import java.util.Date

/**
 * Fence GCM message body
 */
data class FenceFcmMessage(val fenceId: Int, val alertId: Int, val title: String,
                           val action: Int, val time: Date)

/**
 * Values of `action` field in FenceFcmMessage
 */
const val ACTION_LEFT = 0
/**
 * Only ACTION_LEFT triggers a notification. This value is parsed, then ignored.
 */
const val ACTION_ENTERED = 1
