/*
 * Launch-control settings with defaults. Every numeric field is a String, so any caller has to
 * parse and validate it, and nothing here rejects bad numbers.
 */
package com.drarelin.controller

data class LaunchConfig(
    val enabled: Boolean = true,
    val triggerMode: TriggerMode = TriggerMode.CLUTCH,
    val launchRpm: String = "4000",
    val alternateEnabled: Boolean = false,
    val alternateRpm: String = "4500",
    val lockoutEnabled: Boolean = true,
    val lockoutRpm: String = "7000",
    val tpsThresholdEnabled: Boolean = true,
    val tpsThresholdPercent: String = "90",
    val hysteresisRpm: String = "100",
    val cutOnMs: String = "30",
    val cutOffMs: String = "30",
    val maxActiveMs: String = "5000"
)
