/*
 * Bundles a Bluetooth device with its name, address and rssi; equality compares all four fields.
 */
package com.drarelin.controller

import android.bluetooth.BluetoothDevice

data class BleDeviceItem(
    val device: BluetoothDevice,
    val name: String,
    val address: String,
    val rssi: Int
)
