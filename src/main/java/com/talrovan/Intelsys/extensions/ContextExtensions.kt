/*
 * Resolves UserMessage text and hides the soft keyboard for a view or the current activity.
 */
package com.talrovan.Intelsys.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.talrovan.Intelsys.UserMessage

fun Context.getString(userMessage: UserMessage): String? {
    // Literal text takes precedence over the resource id; null when neither is set.
    return userMessage.text ?: userMessage.textRes?.let {
        getString(it)
    }
}

fun Context.hideKeyboardFrom(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.hideKeyboard() = hideKeyboardFrom(currentFocus ?: View(this))
