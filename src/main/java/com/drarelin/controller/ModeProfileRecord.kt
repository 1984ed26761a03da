/*
 * Profile row for a vehicle; configJson holds settings as text, dirty and deleted default false.
 */
package com.drarelin.controller

data class ModeProfileRecord(
    val profileId: String,
    val vehicleId: String,
    val type: ModeProfileType,
    val name: String,
    val configJson: String,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val updatedUtc: String = "",
)
