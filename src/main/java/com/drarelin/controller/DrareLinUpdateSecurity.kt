package com.drarelin.controller

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest

/** Checks a downloaded release against what was published before it is used. */
object DrareLinUpdateSecurity {
    /** The size, when the release publishes one, and the SHA-256 must both match. */
    fun verifyFile(file: File, release: DrareLinUpdateRelease): Result<Unit> = runCatching {
        require(file.isFile && file.length() > 0L) { "The update file is missing or empty." }
        // A published size of zero or less means the release gives none, so only the checksum
        // decides then.
        require(release.sizeBytes <= 0L || file.length() == release.sizeBytes) {
            "The update file size did not match the published release."
        }
        // The digest below is formatted as lowercase hex and compared as a string, so only 64
        // lowercase hex digits are accepted; an uppercase checksum fails here rather than at the
        // comparison.
        require(release.sha256.matches(Regex("[0-9a-f]{64}"))) { "The release has no valid SHA-256 checksum." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            // read returns -1 only at end of file; a count of 0 adds nothing to the digest.
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"), so
        // the 32 digest bytes give the 64 characters checked above.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == release.sha256) { "The update file checksum did not match the published release." }
    }

    /** verifyFile, then the archive must be this app's package, signed as the installed app is. */
    fun verifyApk(context: Context, file: File, release: DrareLinUpdateRelease): Result<Unit> = runCatching {
        // getOrThrow rethrows the file failure inside this runCatching, so its message becomes
        // this result's failure.
        verifyFile(file, release).getOrThrow()
        val packageManager = context.packageManager
        // An archive whose certificates can't be read still parses without them; it then has no
        // signers, which never equal a signed installed app's.
        val archive = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: packageManager.getPackageArchiveInfo(file.path, 0)
            ?: throw IllegalArgumentException("The downloaded file is not a valid Android package.")
        // The package name is checked first, so an archive for another app fails here rather than
        // at the signer comparison.
        require(archive.packageName == context.packageName) { "The downloaded APK is for another app." }
        val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        require(signers(archive) == signers(installed)) { "The APK signature does not match the installed app." }
    }

    /**
     * Signers are compared as a set of sha256 values, so order and repeats don't matter; a package
     * with no signingInfo gives the empty set.
     */
    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners.orEmpty().map { sha256(it.toByteArray()) }.toSet()
}
