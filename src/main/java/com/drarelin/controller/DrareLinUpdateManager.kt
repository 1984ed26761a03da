/*
 * Tracks app and controller-firmware updates as Compose-observable state. It asks the update
 * server for a manifest, downloads and verifies the APK or firmware it names, hands them to the
 * installer or the controller, and reports outcomes back to the server. initialise must run first:
 * it sets the context and installation id that every request and file path uses. checkForUpdates
 * then stores the manifest, re-checks files already on disk, reports installed versions and may
 * start a background firmware download. downloadAppUpdate feeds installReadyApp, and
 * cacheFirmwareUpdate feeds updateControllerFirmware, both through the shared file properties and
 * the single background caching job.
 */
package com.drarelin.controller

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Application-wide update state.
 *
 * Update checks run at most once every 24 hours unless forced. Firmware may be
 * cached in the background when the device is on an unmetered network.
 */
object DrareLinUpdateManager {
    /**
     * All keys live in one private preferences store: the installation id, the time of the last
     * successful check, and the last usable controller identity and firmware version.
     */
    private const val PREFERENCES_NAME = "drarelin_update_store_v1"
    private const val KEY_INSTALLATION_ID = "installationId"
    private const val KEY_LAST_CHECK_MS = "lastCheckMs"
    private const val KEY_LAST_CONTROLLER_SERIAL = "lastControllerSerial"
    private const val KEY_LAST_HARDWARE_ID = "lastHardwareId"
    private const val KEY_LAST_FIRMWARE_CODE = "lastFirmwareCode"
    private const val KEY_LAST_FIRMWARE_NAME = "lastFirmwareName"

    /**
     * Set once by initialise. rememberControllerInfo, rememberedControllerInfo and
     * recordInstalledVersions read it without initialising, so they may only run after initialise.
     */
    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed report or background download from cancelling the other jobs
     * in this scope. Main.immediate means state written from these jobs is set on the main thread.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Blank until initialise reads or creates it. It is sent with every request so the server can
     * match reports from the same install.
     */
    private var installationId: String = ""
    /**
     * Holds the only background firmware download. maybeCacheFirmware reads it to avoid starting a
     * second one, and updateControllerFirmware joins it before touching the file.
     */
    private var backgroundFirmwareCaching: Job? = null

    /**
     * Every observable property has a private setter, so only this object changes them and Compose
     * recomposes readers on each write.
     */
    var manifest: DrareLinUpdateManifest? by mutableStateOf(null)
        private set
    var checking: Boolean by mutableStateOf(false)
        private set
    var updateCentreVisible: Boolean by mutableStateOf(false)
        private set
    var appStatus: DrareLinTransferStatus by mutableStateOf(DrareLinTransferStatus())
        private set
    var firmwareStatus: DrareLinTransferStatus by mutableStateOf(DrareLinTransferStatus())
        private set
    var message: String by mutableStateOf("")
        private set

    /**
     * Each is non-null only while its file has passed verification, either after a download here
     * or when refreshCachedFiles re-checks it against the current manifest.
     */
    var readyApkFile: File? by mutableStateOf(null)
        private set
    var cachedFirmwareFile: File? by mutableStateOf(null)
        private set

    /**
     * Repeat calls return at once, so only the first context is kept, and it is the application
     * context, which has no activity lifetime.
     */
    fun initialise(context: Context) {
        if (::appContext.isInitialized) return

        appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing or blank stored id is replaced with a new random UUID, written asynchronously
        // with apply. Later runs read back the same id.
        installationId = prefs.getString(KEY_INSTALLATION_ID, "")
            .orEmpty()
            .ifBlank {
                UUID.randomUUID().toString().also { created ->
                    prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
                }
            }
        // Removes partial downloads left behind when an earlier run was interrupted.
        DrareLinUpdateFiles.deleteIncomplete(appContext)
    }

    fun openUpdateCentre() {
        updateCentreVisible = true
    }

    fun closeUpdateCentre() {
        updateCentreVisible = false
    }

    fun clearMessage() {
        message = ""
    }

    /**
     * The cases are tried in order, so the multi-update text wins over the single ones. Example:
     * updateCount 1, appAvailable true, app versionName "2.1" gives "APP UPDATE v2.1 AVAILABLE —
     * TAP TO UPDATE".
     */
    fun bannerText(): String? {
        val current = manifest ?: return null
        return when {
            current.updateCount >= 2 -> "2 UPDATES AVAILABLE — TAP TO VIEW"
            current.appAvailable -> "APP UPDATE v${current.appUpdate?.versionName} AVAILABLE — TAP TO UPDATE"
            current.firmwareAvailable && cachedFirmwareFile != null -> "CONTROLLER UPDATE v${current.firmwareUpdate?.versionName} READY — TAP TO UPDATE"
            current.firmwareAvailable -> "CONTROLLER UPDATE v${current.firmwareUpdate?.versionName} AVAILABLE — TAP TO VIEW"
            else -> null
        }
    }

    /**
     * Returns true only when a manifest was fetched now or one is still held within the interval.
     * It returns false when updates are not configured, a check is already running, or the server
     * does not answer ok.
     */
    suspend fun checkForUpdates(context: Context, controller: DrareLinController, force: Boolean = false): Boolean {
        initialise(context)
        if (!DrareLinUpdateConfig.isConfigured || checking) return false

        val prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        // The interval is one day, 86,400,000 ms. Inside that window an unforced call sends no
        // request and reports whether a manifest from an earlier check is still held in memory;
        // after a process restart that is false until the window passes or force is set.
        if (!force && now - lastCheck < DrareLinUpdateConfig.CHECK_INTERVAL_MS) {
            return manifest != null
        }

        // Stores the current controller first, then reads the store back. That way a controller
        // reporting no serial or hardware id still sends the values saved from an earlier
        // connection.
        rememberControllerInfo(controller)
        val controllerInfo = rememberedControllerInfo()
        // Set only after the interval check, and cleared in finally, so an exception from the
        // request cannot leave checks blocked.
        checking = true
        try {
            val request = JSONObject()
                .put("action", "check_updates")
                .put("channel", DrareLinUpdateConfig.UPDATE_CHANNEL)
                .put("installationId", installationId)
                .put("userId", DrareLinAccount.userId)
                .put("email", DrareLinAccount.email)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("appVersionName", BuildConfig.VERSION_NAME)
                .put("controllerSerial", controllerInfo.serial)
                .put("hardwareId", controllerInfo.hardwareId)
                .put("firmwareVersionCode", controllerInfo.firmwareVersionCode)
                .put("firmwareVersionName", controllerInfo.firmwareVersionName)

            val response = DrareLinUpdateHttp.post(request)
            if (!response.optBoolean("ok")) {
                // The server's "message" is preferred, then "error"; ProductionMessageMapper turns
                // it into user text, with the given fallback.
                message = ProductionMessageMapper.friendlyMessage(
                    response.optString("message", response.optString("error")),
                    "Updates could not be checked."
                )
                return false
            }

            manifest = DrareLinUpdateManifest.fromJson(response)
            // The check time is saved only after a successful response, so a failed check can be
            // retried immediately instead of waiting a day.
            prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()
            // The manifest must already be set, because these three calls read it. The refresh
            // must come before maybeCacheFirmware so that a file already on disk and verified
            // prevents a new download.
            refreshCachedFiles()
            recordInstalledVersions(controller)
            maybeCacheFirmware(controller)
            return true
        } finally {
            checking = false
        }
    }

    /**
     * The status moves through DOWNLOADING, VERIFYING, then READY or FAILED. On any failure the
     * file is deleted and the stage is reported. Returns null without a manifest or an available
     * app release.
     */
    suspend fun downloadAppUpdate(context: Context): File? {
        initialise(context)
        val current = manifest ?: return null
        val release = current.appUpdate?.takeIf { it.available } ?: return null
        appStatus = DrareLinTransferStatus(
            stage = DrareLinTransferStage.DOWNLOADING,
            progress = 0f,
            message = "Downloading DrareLin ${release.versionName}"
        )

        // The path comes from the release alone, which is how refreshCachedFiles finds the same
        // APK again after a restart.
        val apkFile = DrareLinUpdateFiles.destination(appContext, release)
        val download = DrareLinUpdateHttp.download(
            url = release.downloadUrl,
            destination = apkFile,
            expectedSizeBytes = release.sizeBytes,
            onProgress = { progress ->
                appStatus = DrareLinTransferStatus(
                    stage = DrareLinTransferStage.DOWNLOADING,
                    progress = progress,
                    message = "Downloading app update ${Math.round(progress * 100)}%"
                )
            }
        )
        if (download.isFailure) {
            apkFile.delete()
            val error = download.exceptionOrNull()?.message ?: "App update download failed."
            appStatus = DrareLinTransferStatus(DrareLinTransferStage.FAILED, progress = 0f, message = error)
            recordUpdateResult(release, "FAILED", error, "DOWNLOAD")
            return null
        }

        appStatus = DrareLinTransferStatus(
            stage = DrareLinTransferStage.VERIFYING,
            progress = 1f,
            message = "Verifying APK signature and checksum"
        )
        // Verification reads the whole APK, so it runs on the IO dispatcher instead of the main
        // thread.
        val verification = withContext(Dispatchers.IO) {
            DrareLinUpdateSecurity.verifyApk(appContext, apkFile, release)
        }
        if (verification.isFailure) {
            apkFile.delete()
            val error = verification.exceptionOrNull()?.message ?: "The APK could not be verified."
            appStatus = DrareLinTransferStatus(DrareLinTransferStage.FAILED, progress = 0f, message = error)
            recordUpdateResult(release, "FAILED", error, "VERIFY")
            return null
        }

        // Older files are removed only after the new one has verified, so a failed download keeps
        // whatever was cached before.
        DrareLinUpdateFiles.removeOldFiles(appContext, release)
        readyApkFile = apkFile
        appStatus = DrareLinTransferStatus(
            stage = DrareLinTransferStage.READY,
            progress = 1f,
            message = "App update verified and ready to install"
        )
        recordUpdateResult(release, "READY", "APK verified", "VERIFY")
        return apkFile
    }

    /**
     * Returns true once DrareLinApkInstaller.install returns without throwing. Any Throwable marks
     * the app status FAILED and returns false.
     */
    fun installReadyApp(context: Context): Boolean {
        val file = readyApkFile ?: return false
        return try {
            appStatus = DrareLinTransferStatus(
                DrareLinTransferStage.INSTALLING,
                1f,
                "Opening Android installer"
            )
            DrareLinApkInstaller.install(context, file)
            true
        } catch (error: Throwable) {
            appStatus = DrareLinTransferStatus(
                DrareLinTransferStage.FAILED,
                progress = 0f,
                message = error.message ?: "Android could not open the installer."
            )
            false
        }
    }

    /**
     * With quiet set, failures update firmwareStatus and the server report but leave the
     * user-facing message alone; the background caching uses this.
     */
    suspend fun cacheFirmwareUpdate(context: Context, quiet: Boolean = false): File? {
        initialise(context)
        val current = manifest ?: return null
        val release = current.firmwareUpdate?.takeIf { it.available } ?: return null
        val firmwareFile = DrareLinUpdateFiles.destination(appContext, release)
        // A file already on disk that verifies is reused: there is no download and no result
        // report.
        if (firmwareFile.exists() && DrareLinUpdateSecurity.verifyFile(firmwareFile, release).isSuccess) {
            cachedFirmwareFile = firmwareFile
            firmwareStatus = DrareLinTransferStatus(
                DrareLinTransferStage.READY,
                1f,
                "Firmware cached and ready"
            )
            return firmwareFile
        }

        firmwareStatus = DrareLinTransferStatus(
            stage = DrareLinTransferStage.DOWNLOADING,
            progress = 0f,
            message = "Downloading controller firmware"
        )
        val download = DrareLinUpdateHttp.download(
            url = release.downloadUrl,
            destination = firmwareFile,
            expectedSizeBytes = release.sizeBytes,
            onProgress = { progress ->
                firmwareStatus = DrareLinTransferStatus(
                    stage = DrareLinTransferStage.DOWNLOADING,
                    progress = progress,
                    message = "Caching firmware ${Math.round(progress * 100)}%"
                )
            }
        )
        // The partially written file is deleted so the exists-and-verify check above never picks
        // it up.
        if (download.isFailure) {
            firmwareFile.delete()
            val error = download.exceptionOrNull()?.message ?: "Firmware download failed."
            firmwareStatus = DrareLinTransferStatus(DrareLinTransferStage.FAILED, progress = 0f, message = error)
            if (!quiet) message = error
            recordUpdateResult(release, "FAILED", error, "DOWNLOAD")
            return null
        }

        val verification = withContext(Dispatchers.IO) {
            DrareLinUpdateSecurity.verifyFile(firmwareFile, release)
        }
        if (verification.isFailure) {
            firmwareFile.delete()
            val error = verification.exceptionOrNull()?.message ?: "Firmware checksum verification failed."
            firmwareStatus = DrareLinTransferStatus(DrareLinTransferStage.FAILED, progress = 0f, message = error)
            if (!quiet) message = error
            recordUpdateResult(release, "FAILED", error, "VERIFY")
            return null
        }

        // Older firmware files are cleared only after the new one passes its checksum.
        DrareLinUpdateFiles.removeOldFiles(appContext, release)
        cachedFirmwareFile = firmwareFile
        firmwareStatus = DrareLinTransferStatus(
            DrareLinTransferStage.READY,
            1f,
            "Firmware cached and ready"
        )
        recordUpdateResult(release, "READY", "Firmware cached", "VERIFY")
        return firmwareFile
    }

    /**
     * Returns true only when DrareLinFirmwareUpdater reports success. A release blocked by a
     * pending app update fails before any file work or transfer.
     */
    suspend fun updateControllerFirmware(context: Context, controller: DrareLinController): Boolean {
        initialise(context)
        val current = manifest ?: return false
        val release = current.firmwareUpdate?.takeIf { it.available } ?: return false
        if (release.blockedByAppUpdate) {
            firmwareStatus = DrareLinTransferStatus(
                DrareLinTransferStage.FAILED,
                progress = 0f,
                message = "Install the required DrareLin app update first."
            )
            return false
        }

        // A cached file is used without re-verifying here; it was verified when cachedFirmwareFile
        // was set by refreshCachedFiles or cacheFirmwareUpdate. A background download still running
        // is awaited first, so two downloads never write the same file. If nothing is cached, a
        // foreground download runs, and a null from it ends the update with false.
        backgroundFirmwareCaching?.join()
        val firmware = cachedFirmwareFile ?: cacheFirmwareUpdate(context) ?: return false
        // Each status from the updater replaces firmwareStatus, so the UI follows the transfer
        // live.
        val result = DrareLinFirmwareUpdater.update(controller, release, firmware) { status ->
            firmwareStatus = status
        }
        if (result.isSuccess) {
            recordUpdateResult(release, "SUCCESS", "Firmware transferred; controller restarting", "INSTALL")
            return true
        }

        val error = result.exceptionOrNull()?.message ?: "Controller firmware update failed."
        // Keeps the last reported progress, so a failure shows how far the transfer got.
        firmwareStatus = DrareLinTransferStatus(
            stage = DrareLinTransferStage.FAILED,
            progress = firmwareStatus.progress,
            message = error
        )
        recordUpdateResult(release, "FAILED", error, "INSTALL")
        return false
    }

    /**
     * The hardware id falls back from firmwareHardwareId to hardwareRevision unless that is
     * "Unknown", compared case-insensitively. Example: firmwareHardwareId "", hardwareRevision
     * "unknown" and deviceId "UNKNOWN" make both blank, so nothing is written and the earlier
     * values stay. If only one is known, both are written, and the blank one replaces its stored
     * value.
     */
    private fun rememberControllerInfo(controller: DrareLinController) {
        val hardwareId = controller.firmwareHardwareId.ifBlank {
            controller.hardwareRevision.takeUnless { it.equals("Unknown", true) }.orEmpty()
        }
        val serial = controller.deviceId.takeUnless { it.isBlank() || it.equals("UNKNOWN", true) }.orEmpty()
        if (hardwareId.isBlank() && serial.isBlank()) return

        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_CONTROLLER_SERIAL, serial)
            .putString(KEY_LAST_HARDWARE_ID, hardwareId)
            .putInt(KEY_LAST_FIRMWARE_CODE, controller.firmwareVersionCode)
            .putString(KEY_LAST_FIRMWARE_NAME, controller.firmwareVersion)
            .apply()
    }

    /**
     * Defaults when nothing has been stored yet: blank serial and hardware id, code 0, name
     * "Unknown".
     */
    private fun rememberedControllerInfo(): RememberedControllerInfo {
        val prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return RememberedControllerInfo(
            serial = prefs.getString(KEY_LAST_CONTROLLER_SERIAL, "") ?: "",
            hardwareId = prefs.getString(KEY_LAST_HARDWARE_ID, "") ?: "",
            firmwareVersionCode = prefs.getInt(KEY_LAST_FIRMWARE_CODE, 0),
            firmwareVersionName = prefs.getString(KEY_LAST_FIRMWARE_NAME, "Unknown") ?: ""
        )
    }

    /**
     * Both lookups run on IO and take the manifest releases without checking available. A file
     * missing, failing verification, or without a matching release sets the property to null, so
     * files that do not match the current manifest are not offered.
     */
    private suspend fun refreshCachedFiles() {
        readyApkFile = withContext(Dispatchers.IO) {
            val release = manifest?.appUpdate ?: return@withContext null
            val file = DrareLinUpdateFiles.destination(appContext, release)
            file.takeIf {
                it.exists() && DrareLinUpdateSecurity.verifyApk(appContext, it, release).isSuccess
            }
        }
        cachedFirmwareFile = withContext(Dispatchers.IO) {
            val release = manifest?.firmwareUpdate ?: return@withContext null
            val file = DrareLinUpdateFiles.destination(appContext, release)
            file.takeIf { it.exists() && DrareLinUpdateSecurity.verifyFile(it, release).isSuccess }
        }
    }

    /**
     * The launched job runs cacheFirmwareUpdate quietly, then reports versions again so the server
     * receives the caching outcome through firmwareStatus.message.
     */
    private fun maybeCacheFirmware(controller: DrareLinController) {
        val release = manifest?.firmwareUpdate ?: return
        // Background caching is skipped for unavailable or app-blocked firmware, and unless the
        // network is unmetered, nothing is already cached and no background download is running.
        if (!release.available || release.blockedByAppUpdate) return
        if (DrareLinUpdateFiles.isUnmetered(appContext) && cachedFirmwareFile == null && backgroundFirmwareCaching?.isActive != true) {
            backgroundFirmwareCaching = backgroundScope.launch {
                cacheFirmwareUpdate(appContext, quiet = true)
                recordInstalledVersions(controller)
            }
        }
    }

    /**
     * Fire-and-forget: the controller info is stored and read back before launch, and the server
     * response is ignored.
     */
    internal fun recordInstalledVersions(controller: DrareLinController) {
        if (!DrareLinUpdateConfig.isConfigured) return
        rememberControllerInfo(controller)
        val controllerInfo = rememberedControllerInfo()
        backgroundScope.launch {
            val request = JSONObject()
                .put("action", "record_installed_versions")
                .put("installationId", installationId)
                .put("userId", DrareLinAccount.userId)
                .put("email", DrareLinAccount.email)
                .put("controllerSerial", controllerInfo.serial)
                .put("hardwareId", controllerInfo.hardwareId)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("appVersionName", BuildConfig.VERSION_NAME)
                .put("firmwareVersionCode", controllerInfo.firmwareVersionCode)
                .put("firmwareVersionName", controllerInfo.firmwareVersionName)
                .put("lastUpdateResult", firmwareStatus.message)
            DrareLinUpdateHttp.post(request)
        }
    }

    /**
     * Called with result READY, FAILED or SUCCESS and stage DOWNLOAD, VERIFY or INSTALL. The post
     * runs in the background scope and its response is not read.
     */
    private fun recordUpdateResult(
        release: DrareLinUpdateRelease,
        result: String,
        messageText: String,
        stage: String
    ) {
        if (!DrareLinUpdateConfig.isConfigured) return
        backgroundScope.launch {
            val request = JSONObject()
                .put("action", "record_update_result")
                .put("installationId", installationId)
                .put("releaseId", release.releaseId)
                .put("component", release.component)
                .put("result", result)
                .put("message", messageText)
                .put("details", JSONObject().put("stage", stage))
            DrareLinUpdateHttp.post(request)
        }
    }

    /**
     * The controller identity and firmware version as read back from preferences, used to build
     * both kinds of version request.
     */
    private data class RememberedControllerInfo(
        val serial: String,
        val hardwareId: String,
        val firmwareVersionCode: Int,
        val firmwareVersionName: String
    )
}
