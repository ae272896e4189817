package com.talrovan.Intelsys.api

/** The user name as the server knows it: without the blanks a keyboard adds around it. */
fun String.sanitizeUsername(): String = trim()
