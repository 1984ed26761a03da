/*
 * Persists agreement acceptance receipts in one private SharedPreferences file, as eight string
 * entries per device under a prefix built from a sanitized device id. save writes all eight
 * entries and clear removes the same eight. load rebuilds a receipt only when the version entry
 * exists, and isValidFor then checks that receipt against the current version and the exact device
 * id. installationId creates a random UUID the first time and keeps it in the same file.
 */
package com.drarelin.controller

import android.content.Context
import java.util.UUID

object AgreementStore {
    private const val PREFS = "launch_limit_legal_acceptance"

    /**
     * Every character outside ASCII letters and digits becomes an underscore, so "AB:12-3" gives
     * "AB_12_3". Distinct ids such as "a:b" and "a-b" therefore share one key prefix.
     */
    private fun key(deviceId: String) = deviceId.replace(Regex("[^A-Za-z0-9]"), "_")

    fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString("installationId", null)
        // A missing or blank stored value falls through and gets replaced by a fresh UUID.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        // apply writes asynchronously, but the new value is visible to later reads on the same
        // prefs object at once.
        prefs.edit().putString("installationId", created).apply()
        return created
    }

    fun load(context: Context, deviceId: String): AgreementReceipt? {
        // A blank id or the literal "UNKNOWN" never yields a receipt, even if entries exist for
        // its key.
        if (deviceId.isBlank() || deviceId == "UNKNOWN") return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = key(deviceId)
        // The version entry serves as the presence marker, and any other missing field loads as an
        // empty string.
        val version = prefs.getString("${k}_version", null) ?: return null
        return AgreementReceipt(
            version,
            prefs.getString("${k}_deviceId", "") ?: "",
            prefs.getString("${k}_fullName", "") ?: "",
            prefs.getString("${k}_email", "") ?: "",
            prefs.getString("${k}_acceptedAtUtc", "") ?: "",
            prefs.getString("${k}_recordId", "") ?: "",
            prefs.getString("${k}_driveFileId", "") ?: "",
            prefs.getString("${k}_sha256", "") ?: ""
        )
    }

    fun save(context: Context, receipt: AgreementReceipt) {
        // The prefix comes from receipt.deviceId, so a later load with that id reads these
        // entries, and an earlier receipt under the same key is overwritten.
        val k = key(receipt.deviceId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("${k}_version", receipt.agreementVersion)
            .putString("${k}_deviceId", receipt.deviceId)
            .putString("${k}_fullName", receipt.fullName)
            .putString("${k}_email", receipt.email)
            .putString("${k}_acceptedAtUtc", receipt.acceptedAtUtc)
            .putString("${k}_recordId", receipt.recordId)
            .putString("${k}_driveFileId", receipt.driveFileId)
            .putString("${k}_sha256", receipt.documentSha256)
            .apply()
    }

    fun clear(context: Context, deviceId: String) {
        // Only this device's receipt keys are removed, and installationId is left in place.
        val k = key(deviceId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("${k}_version")
            .remove("${k}_deviceId")
            .remove("${k}_fullName")
            .remove("${k}_email")
            .remove("${k}_acceptedAtUtc")
            .remove("${k}_recordId")
            .remove("${k}_driveFileId")
            .remove("${k}_sha256")
            .apply()
    }

    /**
     * Only a receipt for the current AGREEMENT_VERSION whose stored device id matches exactly
     * counts; a receipt under a colliding key with a different id fails here.
     */
    fun isValidFor(receipt: AgreementReceipt?, deviceId: String): Boolean =
        receipt != null && receipt.agreementVersion == AGREEMENT_VERSION && receipt.deviceId == deviceId
}
