/*
 * Submits Compose form state as a registration or a login.
 */
package com.drarelin.controller

import androidx.compose.runtime.MutableState

suspend fun submitAccountForm(mode: MutableState<String>, name: MutableState<String>, email: MutableState<String>, password: MutableState<String>) {
    // Only the exact string REGISTER registers; any other mode, even "register", logs in.
    if (mode.value == "REGISTER") {
        DrareLinAccount.register(name.value, email.value, password.value)
    } else {
        DrareLinAccount.login(email.value, password.value)
    }
}
