/*
 * Keeps one certificate string per device id in private shared preferences, under a normalised
 * key.
 */
package com.drarelin.controller

import android.content.Context
import java.util.Locale

object MethLicenceStore {
    /**
     * Uppercases, then maps characters outside A-Z, 0-9, _ and - to _, so "ab:1" gives "AB_1".
     */
    private fun key(deviceId: String) = deviceId.uppercase(Locale.US).replace(Regex("[^A-Z0-9_-]"), "_")

    fun saveCertificate(context: Context, deviceId: String, certificate: String) {
        context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(deviceId) + "_certificate", certificate)
            .apply()
    }

    /**
     * Yields an empty string if none was saved.
     */
    fun loadCertificate(context: Context, deviceId: String): String =
        context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE)
            .getString(key(deviceId) + "_certificate", "")
            .orEmpty()
}
