/*
 * Immutable record of one registered device: serial number, controller id, name and methActive
 * flag.
 */
package com.drarelin.controller

data class RegisteredDrareLinDevice(
    val serialNumber: String,
    val controllerId: String,
    val name: String,
    val methActive: Boolean
)
