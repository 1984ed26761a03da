/*
 * Posts JSON bodies to Apps Script web app URLs on the IO dispatcher and always returns a
 * JSONObject rather than throwing. The URL is vetted by isStableAppsScriptUrl before any
 * connection opens. A bad URL, a non-JSON reply or any exception is turned into an errorJson
 * result. Replies carrying only one of ok or success get the other copied in, so callers may test
 * either flag.
 */
package com.drarelin.controller

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Small JSON client for Apps Script Web Apps.
 *
 * Failures are returned as JSON objects with "ok" and "success" set to false
 * instead of being thrown.
 */
object BackendApiClient {
    /**
     * Accepts only a trimmed URL with the script.google.com macros prefix that ends in /exec, and
     * rejects any URL that still contains PASTE_ or YOUR_ in any letter case.
     */
    fun isStableAppsScriptUrl(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.startsWith("https://script.google.com/macros/s/") &&
            trimmed.endsWith("/exec") &&
            !trimmed.contains("PASTE_", ignoreCase = true) &&
            !trimmed.contains("YOUR_", ignoreCase = true)
    }

    /**
     * Both flag names and both message names are set, so a caller reading either naming sees the
     * failure.
     */
    fun errorJson(message: String): JSONObject = JSONObject()
        .put("ok", false)
        .put("success", false)
        .put("error", message)
        .put("message", message)

    suspend fun post(url: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val trimmedUrl = url.trim()
        if (!isStableAppsScriptUrl(trimmedUrl)) {
            return@withContext errorJson("Account API URL is not configured. Use the stable Apps Script /exec URL.")
        }
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(trimmedUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                // HttpURLConnection follows a redirect automatically only when the protocol stays
                // the same.
                instanceFollowRedirects = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty().trim()

            // Any trimmed reply not starting with "{", including an empty body, is reported as an
            // HTML error.
            if (!responseText.startsWith("{")) {
                return@withContext errorJson("The server returned HTML instead of JSON. Check the Web App deployment, access setting and /exec URL.")
            }

            val json = JSONObject(responseText)
            // For example, {"success":true} gains "ok":true. A reply that already has both keys
            // keeps them as sent, even if they disagree.
            if (!json.has("ok") && json.has("success")) json.put("ok", json.optBoolean("success"))
            if (!json.has("success") && json.has("ok")) json.put("success", json.optBoolean("ok"))
            json
        } catch (error: Exception) {
            // A JSONException from a malformed body that starts with "{" also ends up here.
            errorJson(error.message?.takeIf { it.isNotBlank() } ?: "Unable to contact the Launch Limit backend.")
        } finally {
            // Runs on every path once a connection exists, including the early HTML return.
            connection?.disconnect()
        }
    }
}
