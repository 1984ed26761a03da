/*
 * Immutable record of one vehicle's identity, JSON payload and flags; only the first four fields
 * are required.
 */
package com.drarelin.controller

data class VehicleRecord(
    val vehicleId: String,
    val name: String,
    val controllerSerial: String,
    val vehicleJson: String,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val updatedUtc: String = ""
)
