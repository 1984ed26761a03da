/*
 * Parses one release entry from update JSON into an immutable record, filling absent keys with
 * org.json defaults (empty strings, zero, false) except channel, which falls back to STABLE.
 * Release notes pass through toStringList, and displaySize renders the byte count for people to
 * read.
 */
package com.drarelin.controller

import org.json.JSONObject
import java.util.Locale

data class DrareLinUpdateRelease(
    val releaseId: String,
    val component: String,
    val channel: String,
    val hardwareId: String,
    val versionCode: Int,
    val versionName: String,
    val minimumAppVersionCode: Int,
    val mandatory: Boolean,
    val available: Boolean,
    val blockedByAppUpdate: Boolean,
    val fileName: String,
    val sha256: String,
    val sizeBytes: Long,
    val releaseNotes: List<String>,
    val publishedUtc: String,
    val downloadUrl: String
) {
    val displaySize: String
        get() = when {
            // Binary units: 1572864 bytes is 1.5 MiB and shows as "1.5 MB"; Locale.US keeps the
            // decimal separator a period on every device.
            sizeBytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", sizeBytes / (1024.0 * 1024.0))
            // Whole kilobytes, rounded: 1536 bytes shows as "2 KB"; anything under 1024 falls
            // through to plain bytes.
            sizeBytes >= 1024L -> String.format(Locale.US, "%.0f KB", sizeBytes / 1024.0)
            else -> "$sizeBytes B"
        }

    companion object {
        fun fromJson(value: JSONObject?): DrareLinUpdateRelease? {
            // A missing or empty object yields null, so the manifest's availability flag reads
            // false for that component.
            if (value == null || value.length() == 0) return null
            // The sha256 value is lowercased with Locale.ROOT so its case comes out the same under
            // every device locale.
            return DrareLinUpdateRelease(
                releaseId = value.optString("releaseId"),
                component = value.optString("component"),
                channel = value.optString("channel", "STABLE"),
                hardwareId = value.optString("hardwareId"),
                versionCode = value.optInt("versionCode"),
                versionName = value.optString("versionName"),
                minimumAppVersionCode = value.optInt("minimumAppVersionCode"),
                mandatory = value.optBoolean("mandatory"),
                available = value.optBoolean("available"),
                blockedByAppUpdate = value.optBoolean("blockedByAppUpdate"),
                fileName = value.optString("fileName"),
                sha256 = value.optString("sha256").lowercase(Locale.ROOT),
                sizeBytes = value.optLong("sizeBytes"),
                releaseNotes = toStringList(value.optJSONArray("releaseNotes")),
                publishedUtc = value.optString("publishedUtc"),
                downloadUrl = value.optString("downloadUrl")
            )
        }
    }
}

/** The array's non-blank strings in order; a missing array gives an empty list. */
internal fun toStringList(array: org.json.JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
