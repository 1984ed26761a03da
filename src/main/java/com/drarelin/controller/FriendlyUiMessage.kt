/*
 * Pairs message text with a UiMessageTone and an optional reference.
 */
package com.drarelin.controller

data class FriendlyUiMessage(
    val text: String,
    val tone: UiMessageTone,
    val reference: String = "",
)
