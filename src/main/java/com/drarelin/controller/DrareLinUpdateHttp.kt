/*
 * Sends JSON requests to a configured update API and downloads update files over HTTP. post copies
 * the caller's body, adds the configured key and sends it as a POST. It always hands back a
 * JSONObject: either the parsed reply or an object built by error(). A 3xx reply is not followed
 * by the POST connection; readRedirectedResult fetches the Location target with a separate GET.
 * download streams into a ".part" sibling file, checks the result, renames it over the destination
 * and returns it wrapped in a Result.
 */
package com.drarelin.controller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object DrareLinUpdateHttp {
    /**
     * Runs on the IO dispatcher, and every exception becomes an error object, so callers only need
     * to inspect the returned JSON.
     */
    suspend fun post(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        if (!DrareLinUpdateConfig.isConfigured) {
            return@withContext error("The DrareLin Update API is not configured.")
        }

        // Parsing the body again from its string form means the key is added to a new object and
        // the caller's body stays unchanged.
        val payload = JSONObject(body.toString()).put(
            "apiKey",
            DrareLinUpdateConfig.UPDATE_API_KEY
        )
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(DrareLinUpdateConfig.UPDATE_API_URL.trim()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                // With automatic redirects off, a 3xx reaches the branch below, which reads the
                // Location target with a GET instead of sending the POST again.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            val response = when {
                responseCode in 300..399 -> {
                    val location = connection.getHeaderField("Location")
                        ?: return@withContext error("The update service redirected without a destination.")
                    readRedirectedResult(location)
                }
                else -> (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        reader.readText()
                    }.orEmpty()
            }.trim()

            // Keeps empty or HTML bodies away from the JSONObject parser.
            if (!response.startsWith("{")) {
                return@withContext error("The update service returned an invalid response.")
            }
            JSONObject(response).apply {
                // A reply with only "success" gains a matching "ok", so {"success":true} becomes
                // {"success":true,"ok":true}; an existing "ok" is left as it is.
                if (!has("ok") && has("success")) put("ok", optBoolean("success"))
            }
        } catch (exception: Exception) {
            // A null or blank exception message falls back to the generic text.
            error(exception.message?.takeIf { it.isNotBlank() } ?: "Unable to contact the DrareLin Update API.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Throws IOException on failure, including non-2xx replies, where inputStream throws; when
     * called from post, that catch block turns it into an error object.
     */
    @Throws(IOException::class)
    fun readRedirectedResult(location: String): String {
        val connection = URL(location).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(
        url: String,
        destination: File,
        expectedSizeBytes: Long,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // Any failed require ends up as Result.failure through runCatching instead of
            // throwing.
            require(url.startsWith("https://")) { "The update download URL is invalid." }
            destination.parentFile?.mkdirs()
            // Download into a temporary file and move it into place only once it is complete.
            val temporaryFile = File(destination.parentFile, "${destination.name}.part")
            // Removes a partial file left over from an earlier attempt, so writing starts from
            // zero bytes.
            temporaryFile.delete()

            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 20_000
                    readTimeout = 90_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/octet-stream,*/*")
                }
                val responseCode = connection.responseCode
                require(responseCode in 200..299) { "Download failed with HTTP $responseCode." }
                val contentType = connection.contentType.orEmpty().lowercase()
                require(!contentType.contains("text/html")) {
                    "Google Drive returned a web page instead of the update file."
                }

                // Sets the progress denominator: the expected size if it is positive, else the
                // server's Content-Length, else 0, which sends no progress until the final 1f. For
                // example, with 5,000,000 expected, 1,250,000 bytes read reports 0.25.
                val contentLength = expectedSizeBytes.takeIf { it > 0L } ?: connection.contentLengthLong.takeIf { it > 0L } ?: 0L
                BufferedInputStream(connection.inputStream).use { input ->
                    temporaryFile.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var transferred = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            transferred += count
                            if (contentLength > 0L) onProgress((transferred.toFloat() / contentLength).coerceIn(0f, 1f))
                        }
                        // Forces the bytes to disk before the length checks and the rename.
                        output.fd.sync()
                    }
                }

                require(temporaryFile.length() > 0L) { "The downloaded update file was empty." }
                // The exact-size check is skipped when expectedSizeBytes is zero or negative.
                require(expectedSizeBytes <= 0L || temporaryFile.length() == expectedSizeBytes) {
                    "The update file size did not match the published release."
                }
                if (destination.exists()) destination.delete()
                require(temporaryFile.renameTo(destination)) { "The downloaded update could not be saved." }
                // Reports completion even when no length was known during the transfer.
                onProgress(1f)
            } finally {
                connection.disconnect()
            }
            destination
        }
    }

    /**
     * Fills both "ok"/"success" and "error"/"message" so a failure is seen whichever key a caller
     * reads.
     */
    fun error(message: String): JSONObject = JSONObject()
        .put("ok", false)
        .put("success", false)
        .put("error", message)
        .put("message", message)
}
