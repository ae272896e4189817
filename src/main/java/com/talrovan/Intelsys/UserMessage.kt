/*
 * Holds one user-facing message as literal text or a resource id, together with its type.
 */
package com.talrovan.Intelsys

data class UserMessage(
    val text: String? = null,
    val textRes: Int? = null,
    val type: UserMessageType
)
