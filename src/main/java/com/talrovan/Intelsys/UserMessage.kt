package com.talrovan.Intelsys

data class UserMessage(
    val text: String? = null,
    val textRel: Int? = null,
    val type: UserMessageType
)
