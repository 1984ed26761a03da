/*
 * Reloads devices, car profiles and credit balance in turn; a throw skips later steps.
 */
package com.drarelin.controller

suspend fun refreshAccountData() {
    DrareLinAccount.refreshDevices()
    CarProfileManager.refresh()
    LoggingCreditManager.refreshBalance()
}
