/*
 * Holds on/off switches and numeric limits, with the limits kept as text defaults such as "4500"
 * and "150".
 */
package com.drarelin.controller

data class NlsConfig(
    val enabled: Boolean = true,
    val automatic: Boolean = true,
    val minimumRpm: String = "4500",
    val cutTimeMs: String = "150",
    val tpsThresholdPercent: String = "90",
    val clutchThresholdVolts: String = "3.0",
    val retriggerLockoutMs: String = "300",
    val maximumCutMs: String = "350"
)
