package com.drarelin.controller

/**
 * Live controller state: engine speed, analog input voltages, input and output flags, and the
 * current controller fault text.
 */
data class LiveVehicleData(
    val rpm: Int = 0,
    val throttleVolts: Float = 0f,
    val throttlePercent: Float = 0f,
    val clutchVolts: Float = 0f,
    val clutchPressed: Boolean = false,
    val buttonPressed: Boolean = false,
    val batteryVolts: Float = 0f,
    val launchActive: Boolean = false,
    val nlsActive: Boolean = false,
    val methActive: Boolean = false,
    val ignitionCutActive: Boolean = false,
    val cutRemainingMs: Int = 0,
    val controllerFault: String = "None"
)
