/*
 * Resets the password from the email, code and new password held in Compose state.
 */
package com.drarelin.controller

import androidx.compose.runtime.MutableState

suspend fun resetAccountPassword(email: MutableState<String>, resetCode: MutableState<String>, newPassword: MutableState<String>) {
    DrareLinAccount.resetPassword(email.value, resetCode.value, newPassword.value)
}
