/*
 * Vehicle and sensor settings stored as text, with only the CAN switch typed as Boolean, so
 * callers must parse numeric fields such as volts themselves. Each field has a default, so
 * VehicleProfile() builds a profile with nothing filled in.
 */
package com.drarelin.controller

data class VehicleProfile(
    val profileName: String = "",
    val manufacturer: String = "",
    val model: String = "",
    val year: String = "",
    val engine: String = "",
    val transmission: String = "",
    val cylinders: String = "",
    val rpmPulsesPerRevolution: String = "",
    val throttleClosedVolts: String = "",
    val throttleWideOpenVolts: String = "",
    val clutchThresholdVolts: String = "",
    val optionalCanEnabled: Boolean = false,
    val canBitrate: String = ""
)
