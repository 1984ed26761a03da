/*
 * Adds a device from Compose state values, then clears the key.
 */
package com.drarelin.controller

import androidx.compose.runtime.MutableState

suspend fun addDeviceAndClearPsk(controller: DrareLinController, deviceName: MutableState<String>, psk: MutableState<String>) {
    DrareLinAccount.addConnectedDevice(controller, deviceName.value, psk.value)
    // Skipped if the add call throws, so the key stays filled.
    psk.value = ""
}
