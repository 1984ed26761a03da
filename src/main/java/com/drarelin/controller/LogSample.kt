/*
 * Holds one timestamped snapshot of controller readings, matching LiveVehicleData except that it
 * has no clutch voltage or cut-remaining timer.
 */
package com.drarelin.controller

data class LogSample(
    val timestampMs: Long,
    val rpm: Int,
    val throttleVolts: Float,
    val throttlePercent: Float,
    val clutchPressed: Boolean,
    val buttonPressed: Boolean,
    val batteryVolts: Float,
    val launchActive: Boolean,
    val nlsActive: Boolean,
    val methActive: Boolean,
    val ignitionCutActive: Boolean,
    val fault: String
)
