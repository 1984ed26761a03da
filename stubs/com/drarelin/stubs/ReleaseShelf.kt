/*
 * STAND-IN for the maker's update API (an Apps Script web app) and its file host. Part of the
 * cloud stand-in. At start it makes the releases it offers: an APK of this app's package with a
 * higher version (built with Debian's aapt, as the app's own build is) and a firmware image for
 * the controller stand-in's hardware. check_updates answers with the manifest the app reads, the
 * files are served for download, and installed-version and update-result reports are kept. Like
 * the app under Robolectric, the APK carries no signature.
 */
package com.drarelin.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object ReleaseShelf {
    const val APP_VERSION_CODE = 111
    const val APP_VERSION_NAME = "1.11.0"
    const val FIRMWARE_VERSION_CODE = 130
    const val FIRMWARE_VERSION_NAME = "1.3.0"
    private const val HOST = "https://updates.standin.invalid/files/"

    /** The lowest app version the firmware release may be installed with; a test may raise it. */
    var firmwareMinimumAppVersionCode = 110
    val reports = CopyOnWriteArrayList<JSONObject>()
    val files = mutableMapOf<String, ByteArray>()
    /** The names of the files served, in order; a test may hold serving until it counts down. */
    val served = CopyOnWriteArrayList<String>()
    @Volatile var hold: CountDownLatch? = null

    /** Makes the release files: a firmware image and, where aapt is installed, an app APK. */
    fun prepare() {
        firmwareMinimumAppVersionCode = 110
        reports.clear()
        files.clear(); served.clear(); hold = null
        files["DrareLin-LC2-$FIRMWARE_VERSION_NAME.bin"] = Random(130).nextBytes(3_000)
        runCatching { files["DrareLin-$APP_VERSION_NAME.apk"] = buildApk() }
    }

    internal fun handle(body: JSONObject): JSONObject {
        if (body.optString("apiKey") != System.getProperty("drarelin.updateApiKey")) return CloudBackendStub.fail("UNAUTHORISED")
        return when (body.optString("action")) {
            "check_updates" -> CloudBackendStub.ok().put("channel", "STABLE").put("checkedUtc", Instant.now().toString())
                .put("appUpdate", appRelease(body.optInt("appVersionCode")) ?: JSONObject())
                .put("firmwareUpdate", firmwareRelease(body) ?: JSONObject())
            "record_installed_versions", "record_update_result" -> { reports += body; CloudBackendStub.ok("Recorded") }
            else -> CloudBackendStub.fail("Unknown action: ${body.optString("action")}")
        }
    }

    internal fun serve(exchange: HttpExchange, name: String) {
        hold?.await()
        served += name
        val bytes = files[name] ?: return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun appRelease(installedCode: Int): JSONObject? {
        val name = "DrareLin-$APP_VERSION_NAME.apk"
        return release("APP-$APP_VERSION_CODE", "ANDROID_APP", "", APP_VERSION_CODE, APP_VERSION_NAME, 0, name, installedCode < APP_VERSION_CODE)
            ?.put("releaseNotes", JSONArray(listOf("Faster controller reconnection", "Clearer update messages")))
    }

    private fun firmwareRelease(request: JSONObject): JSONObject? {
        val hardware = request.optString("hardwareId")
        if (hardware != ControllerStandIn.HARDWARE_ID) return null
        val name = "DrareLin-LC2-$FIRMWARE_VERSION_NAME.bin"
        val available = request.optInt("firmwareVersionCode") < FIRMWARE_VERSION_CODE
        return release("FW-$FIRMWARE_VERSION_CODE", "CONTROLLER_FIRMWARE", hardware, FIRMWARE_VERSION_CODE, FIRMWARE_VERSION_NAME, firmwareMinimumAppVersionCode, name, available)
            ?.put("blockedByAppUpdate", available && request.optInt("appVersionCode") < firmwareMinimumAppVersionCode)
            ?.put("releaseNotes", JSONArray(listOf("Smoother launch-control cut", "Firmware updates over Bluetooth")))
    }

    private fun release(id: String, component: String, hardware: String, code: Int, versionName: String, minimumApp: Int, name: String, available: Boolean): JSONObject? {
        val bytes = files[name] ?: return null
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("releaseId", id).put("component", component).put("channel", "STABLE").put("hardwareId", hardware)
            .put("versionCode", code).put("versionName", versionName).put("minimumAppVersionCode", minimumApp).put("mandatory", false)
            .put("available", available).put("blockedByAppUpdate", false).put("fileName", name).put("sha256", sha)
            .put("sizeBytes", bytes.size).put("publishedUtc", "2026-12-01T09:00:00Z").put("downloadUrl", HOST + name)
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    private fun buildApk(): ByteArray {
        val dir = Files.createTempDirectory("standin-apk").toFile()
        try {
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.drarelin.controller" """ +
                    """android:versionCode="$APP_VERSION_CODE" android:versionName="$APP_VERSION_NAME"><uses-sdk android:minSdkVersion="26"/><application android:label="DrareLin"/></manifest>""",
            )
            val apk = File(dir, "app.apk")
            run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            return apk.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }
}
