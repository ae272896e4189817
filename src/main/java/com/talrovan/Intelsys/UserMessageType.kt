/*
 * Marks a message to the user as normal or as an error.
 */
package com.talrovan.Intelsys

enum class UserMessageType {
    NORMAL,
    ERROR
}
