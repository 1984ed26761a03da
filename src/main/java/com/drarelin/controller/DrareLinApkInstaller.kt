/*
 * Hands a downloaded APK to the system installer, and offers a check of whether this app may
 * request installs plus an intent for the settings screen that grants it. install does not check
 * that permission itself.
 */
package com.drarelin.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object DrareLinApkInstaller {

    fun canRequestInstall(context: Context): Boolean {
        // Before Android 8.0 there is no per-app install permission, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    fun unknownSourcesSettingsIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
    }

    fun install(context: Context, apkFile: File) {
        require(apkFile.exists()) { "The downloaded APK is missing." }
        // The authority must match a FileProvider declared with this suffix; getUriForFile throws
        // if the file is outside its configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.launchlimitupdates",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
        context.startActivity(intent)
    }
}
