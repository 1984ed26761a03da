/*
 * Sends an accepted agreement PDF and its acceptance metadata as one JSON POST on the IO
 * dispatcher, and returns the server's JSON reply. Unlike BackendApiClient, it reports failure by
 * throwing. A non-https URL fails the require check, and a reply without ok true raises
 * IllegalStateException. Network and JSON parsing exceptions are not caught here.
 */
package com.drarelin.controller

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object AgreementUploader {
    suspend fun upload(
        pdfBytes: ByteArray,
        fullName: String,
        email: String,
        deviceId: String,
        firmwareVersion: String,
        hardwareRevision: String,
        acceptedAtUtc: String,
        installationId: String,
        sha256: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // The URL is checked before any payload is built or connection opened.
        require(AGREEMENT_UPLOAD_URL.startsWith("https://")) {
            "Set AGREEMENT_UPLOAD_URL to the deployed Apps Script /exec URL"
        }
        val payload = JSONObject().apply {
            put("token", "YOUR_AGREEMENT_UPLOAD_TOKEN")
            put("agreementVersion", AGREEMENT_VERSION)
            put("appVersion", LAUNCH_LIMIT_APP_VERSION)
            put("fullName", fullName)
            put("email", email)
            put("deviceId", deviceId)
            put("firmwareVersion", firmwareVersion)
            put("hardwareRevision", hardwareRevision)
            put("acceptedAtUtc", acceptedAtUtc)
            put("installationId", installationId)
            put("sha256", sha256)
            // NO_WRAP keeps the Base64 text on one line, with no embedded newlines in the JSON
            // string.
            put("pdfBase64", Base64.encodeToString(pdfBytes, Base64.NO_WRAP))
        }
        val connection = (URL(AGREEMENT_UPLOAD_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        connection.outputStream.use { output -> output.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // On a non-2xx status the error stream is read instead, and a null stream leaves
        // responseText empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // An empty reply becomes a synthetic failure, so the next line throws "Empty server
        // response". A non-JSON body throws JSONException here instead.
        val response = JSONObject(responseText.ifBlank { "{\"ok\":false,\"error\":\"Empty server response\"}" })
        if (!response.optBoolean("ok")) throw IllegalStateException(response.optString("error", "Upload rejected"))
        response
    }
}
