/*
 * Sends a reset request for the email currently held in Compose state.
 */
package com.drarelin.controller

import androidx.compose.runtime.MutableState

suspend fun requestPasswordReset(email: MutableState<String>) {
    DrareLinAccount.requestReset(email.value)
}
