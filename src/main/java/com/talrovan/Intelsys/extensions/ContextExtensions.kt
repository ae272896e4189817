package com.talrovan.Intelsys.extensions

import android.content.Context
import com.talrovan.Intelsys.UserMessage

fun Context.getString(userMessage: UserMessage): String? {
    // Literal text wins over the resource id; null when both are absent.
    return userMessage.text ?: userMessage.textRel?.let {
        getString(it)
    }
}
