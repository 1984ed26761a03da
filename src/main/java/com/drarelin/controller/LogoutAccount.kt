/*
 * Suspends while the shared account object logs the user out.
 */
package com.drarelin.controller

suspend fun logoutAccount() {
    DrareLinAccount.logout()
}
