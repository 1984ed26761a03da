/*
 * Maps update releases to files under filesDir/drarelin_updates, with app APKs in an android
 * subdirectory and every other component in firmware. destination chooses the directory and
 * sanitizes the published file name, while deleteIncomplete and removeOldFiles delete leftover
 * .part files or superseded finished files. isUnmetered checks the active network.
 */
package com.drarelin.controller

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File

/** Locations of downloaded update files (app APK and firmware images) in private app storage. */
object DrareLinUpdateFiles {
    private const val UPDATE_ROOT = "drarelin_updates"

    /**
     * Calls mkdirs on every call, so callers can write into the returned directory directly.
     */
    fun appDirectory(context: Context): File =
        File(context.filesDir, "$UPDATE_ROOT/android").also { it.mkdirs() }

    fun firmwareDirectory(context: Context): File =
        File(context.filesDir, "$UPDATE_ROOT/firmware").also { it.mkdirs() }

    /**
     * Only the exact component "ANDROID_APP" goes to the app directory; any other value goes to
     * firmware.
     */
    fun destination(context: Context, release: DrareLinUpdateRelease): File {
        val directory = if (release.component == "ANDROID_APP") appDirectory(context) else firmwareDirectory(context)
        return File(directory, safeFileName(release.fileName, release))
    }

    /** Deletes leftover .part files from both update directories. */
    fun deleteIncomplete(context: Context) {
        listOf(appDirectory(context), firmwareDirectory(context))
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.name.endsWith(".part") }
            .forEach { it.delete() }
    }

    /** Deletes all finished files of the release's component except the release's own destination;
     *  .part files are left alone. */
    fun removeOldFiles(context: Context, release: DrareLinUpdateRelease) {
        val keep = destination(context, release).canonicalPath
        val directory = if (release.component == "ANDROID_APP") appDirectory(context) else firmwareDirectory(context)
        // Canonical paths are compared so the kept file still matches if the paths are written
        // differently; a null listing deletes nothing.
        directory.listFiles()?.filter { !it.name.endsWith(".part") && it.canonicalPath != keep }?.forEach { it.delete() }
    }

    fun isUnmetered(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or no capabilities, the result is false.
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun safeFileName(publishedName: String, release: DrareLinUpdateRelease): String {
        val extension = if (release.component == "ANDROID_APP") ".apk" else ".bin"
        val fallback = "DrareLin-${release.versionName}$extension"
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my app.apk" becomes "my_app.apk"; a blank name for ANDROID_APP version 2.0 becomes
        // "DrareLin-2.0.apk".
        val safe = publishedName.ifBlank { fallback }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Any dot counts as an extension, so firmware "image" becomes "image.bin", but "v1.2" is
        // left unchanged.
        return if (safe.contains('.')) safe else "$safe$extension"
    }
}
