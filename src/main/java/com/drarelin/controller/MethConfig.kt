/*
 * Holds Meth settings as an immutable value; numeric settings are kept as text, such as "3000" or
 * "11.5", and enabled defaults to false.
 */
package com.drarelin.controller

data class MethConfig(
    val enabled: Boolean = false,
    val onRpm: String = "3000",
    val offRpm: String = "6500",
    val tpsThresholdPercent: String = "70",
    val onHysteresisRpm: String = "150",
    val offHysteresisRpm: String = "150",
    val minimumBatteryVolts: String = "11.5",
    val lowLevelProtection: Boolean = true,
    val flowProtection: Boolean = true,
    val primeDurationMs: String = "1500",
    val maximumRunMs: String = "30000",
)
