/*
 * Turns an update-check JSON object into a channel, check time and optional app and firmware
 * releases, parsed by DrareLinUpdateRelease.fromJson; the derived flags treat a missing release
 * like one marked unavailable.
 */
package com.drarelin.controller

import org.json.JSONObject

data class DrareLinUpdateManifest(
    val channel: String,
    val checkedUtc: String,
    val appUpdate: DrareLinUpdateRelease?,
    val firmwareUpdate: DrareLinUpdateRelease?
) {
    val appAvailable: Boolean get() = appUpdate?.available == true
    val firmwareAvailable: Boolean get() = firmwareUpdate?.available == true
    /**
     * Counts the true flags, e.g. app available with no firmware release gives 1.
     */
    val updateCount: Int get() = listOf(appAvailable, firmwareAvailable).count { it }

    companion object {
        fun fromJson(value: JSONObject): DrareLinUpdateManifest =
            DrareLinUpdateManifest(
                channel = value.optString("channel", "STABLE"),
                checkedUtc = value.optString("checkedUtc"),
                appUpdate = DrareLinUpdateRelease.fromJson(value.optJSONObject("appUpdate")),
                firmwareUpdate = DrareLinUpdateRelease.fromJson(value.optJSONObject("firmwareUpdate"))
            )
    }
}
