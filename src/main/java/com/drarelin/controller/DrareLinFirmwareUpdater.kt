/*
 * Pushes a verified firmware image to a connected controller over a comma-separated, line-based
 * text protocol and reports each stage through the onStatus callback. update checks OTA support,
 * hardware match and safety state, then verifies and reads the file, and installs a line handler
 * that diverts FW_-prefixed replies into an unbounded channel. It sends FW_BEGIN and waits for
 * FW_READY, then streams Base64 chunks that each need a matching FW_ACK, and finally sends FW_END
 * and waits for FW_COMPLETE. An exception sends FW_ABORT, and the finally block removes the
 * handler and closes the channel.
 */
package com.drarelin.controller

import android.util.Base64
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

object DrareLinFirmwareUpdater {
    suspend fun update(
        controller: DrareLinController,
        release: DrareLinUpdateRelease,
        firmwareFile: File,
        onStatus: (DrareLinTransferStatus) -> Unit
    ): Result<Unit> = runCatching {
        require(controller.firmwareOtaSupported) {
            "This controller firmware does not support app-driven OTA updates yet."
        }
        // A release hardware id of "*" is accepted for any controller.
        require(release.hardwareId.equals(controller.firmwareHardwareId, ignoreCase = true) || release.hardwareId == "*") {
            "This firmware is not intended for the connected controller hardware."
        }
        val safetyBeforeStart = controller.firmwareUpdateSafetyState()
        require(safetyBeforeStart.safe) { safetyBeforeStart.failedRequirements().joinToString(". ") }

        onStatus(DrareLinTransferStatus(DrareLinTransferStage.VERIFYING, progress = 0f, message = "Verifying controller firmware"))
        // The file is verified against the release before its bytes are read, and getOrThrow turns
        // a failed check into an exception that runCatching returns.
        val firmwareBytes = withContext(Dispatchers.IO) {
            DrareLinUpdateSecurity.verifyFile(firmwareFile, release).getOrThrow()
            firmwareFile.readBytes()
        }
        require(firmwareBytes.isNotEmpty()) { "The firmware file is empty." }

        val replies = Channel<String>(capacity = Channel.UNLIMITED)
        // The session id is 12 uppercase hex characters taken from a random UUID with its dashes
        // removed, and acknowledgements are matched against it.
        val sessionId = UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.US)
        // Firmware protocol lines (FW_ prefix) are routed to this update and reported as handled.
        controller.setFirmwareUpdateLineHandler { line ->
            val firmwareLine = line.startsWith("FW_", ignoreCase = true)
            if (firmwareLine) replies.trySend(line)
            firmwareLine
        }
        try {
            onStatus(DrareLinTransferStatus(DrareLinTransferStage.TRANSFERRING, progress = 0f, message = "Preparing controller"))
            controller.sendFirmwareUpdateLine(
                listOf(
                    "FW_BEGIN",
                    sessionId,
                    firmwareBytes.size.toString(),
                    release.sha256.lowercase(Locale.ROOT),
                    release.versionCode.toString(),
                    release.versionName,
                    release.hardwareId
                ).joinToString(",")
            )
            // FW_ERROR is also awaited so that throwIfFirmwareError can report a rejection instead
            // of the wait running until the timeout.
            val ready = awaitFirmwareLine(replies, 15_000, "FW_READY", "FW_ERROR")
            throwIfFirmwareError(ready)
            val readyParts = ready.split(',')
            // The third field of FW_READY is the chunk limit, so "FW_READY,ID,128" gives 128, and
            // a missing or non-numeric field falls back to the controller's maximum.
            val declaredChunkLimit = readyParts.getOrNull(2)?.toIntOrNull() ?: controller.firmwareMaximumChunkBytes
            val rawChunkBytes = calculateRawChunkSize(controller, sessionId, declaredChunkLimit)

            var offset = 0
            var sequence = 0
            while (offset < firmwareBytes.size) {
                // Safety is rechecked before every chunk, so a change mid-transfer aborts the
                // session with the UNSAFE_STATE reason.
                val safety = controller.firmwareUpdateSafetyState()
                if (!safety.safe) {
                    controller.sendFirmwareUpdateLine("FW_ABORT,$sessionId,UNSAFE_STATE")
                    throw IllegalStateException("Controller update stopped: ${safety.failedRequirements().joinToString(". ")}")
                }
                val byteCount = minOf(rawChunkBytes, firmwareBytes.size - offset)
                val rawChunk = firmwareBytes.copyOfRange(offset, offset + byteCount)
                val encoded = Base64.encodeToString(rawChunk, Base64.NO_WRAP)
                val checksum = crc32(rawChunk)
                val line = "FW_CHUNK,$sessionId,$sequence,$checksum,$encoded"
                var lastAcknowledgement = ""
                var acknowledged = false
                // Each chunk is sent at most three times, and an acknowledgement for another
                // session or sequence counts as a failed attempt, with a 120 ms pause before a
                // retry.
                for (attempt in 0..2) {
                    controller.sendFirmwareUpdateLine(line)
                    val acknowledgementLine = awaitFirmwareLine(replies, 12_000, "FW_ACK", "FW_ERROR")
                    lastAcknowledgement = acknowledgementLine
                    throwIfFirmwareError(acknowledgementLine)
                    val acknowledgementParts = acknowledgementLine.split(',')
                    if (acknowledgementParts.getOrNull(1) == sessionId && acknowledgementParts.getOrNull(2)?.toIntOrNull() == sequence) {
                        acknowledged = true
                        break
                    }
                    if (attempt < 2) delay(120L)
                }
                if (!acknowledged) {
                    throw IllegalArgumentException("Controller did not acknowledge firmware chunk $sequence. $lastAcknowledgement")
                }
                offset += byteCount
                sequence += 1
                // For example, a 300-byte image with 144-byte chunks reaches 144/300 = 0.48 after
                // the first chunk, which is shown as 48%.
                val progress = offset.toFloat() / firmwareBytes.size.toFloat()
                onStatus(
                    DrareLinTransferStatus(
                        DrareLinTransferStage.TRANSFERRING,
                        progress = progress.coerceIn(0f, 1f),
                        message = "Transferring firmware ${(progress * 100f).roundToInt()}%"
                    )
                )
            }

            controller.sendFirmwareUpdateLine("FW_END,$sessionId")
            onStatus(DrareLinTransferStatus(DrareLinTransferStage.INSTALLING, progress = 1f, message = "Controller is verifying and installing"))
            // FW_VERIFYING lines only start a new 30-second wait, and the loop ends only on
            // FW_COMPLETE, on FW_ERROR or on a timeout.
            while (true) {
                val completion = awaitFirmwareLine(replies, 30_000, "FW_VERIFYING", "FW_COMPLETE", "FW_ERROR")
                throwIfFirmwareError(completion)
                if (completion.startsWith("FW_COMPLETE", ignoreCase = true)) {
                    onStatus(
                        DrareLinTransferStatus(
                            DrareLinTransferStage.SUCCESS,
                            progress = 1f,
                            message = "Firmware transferred. The controller is restarting."
                        )
                    )
                    break
                }
            }
        } catch (exception: Exception) {
            // The abort is best effort, and runCatching keeps a failed send from replacing the
            // original exception.
            runCatching { controller.sendFirmwareUpdateLine("FW_ABORT,$sessionId,${exception.message.safeProtocolText()}") }
            throw exception
        } finally {
            controller.setFirmwareUpdateLineHandler(null)
            replies.close()
        }
    }

    private suspend fun awaitFirmwareLine(
        channel: Channel<String>,
        timeoutMs: Long,
        vararg prefixes: String
    ): String = withTimeout(timeoutMs) {
        var line = channel.receive()
        // Lines without a wanted prefix are received and discarded, and the one timeout covers the
        // whole wait, not each line.
        while (prefixes.none { line.startsWith(it, ignoreCase = true) }) {
            line = channel.receive()
        }
        line
    }

    private fun throwIfFirmwareError(line: String) {
        if (line.startsWith("FW_ERROR", ignoreCase = true)) {
            // The tag and session fields are dropped and the rest is joined with spaces, so
            // "FW_ERROR,ID,BAD,CRC" gives "BAD CRC".
            val detail = line.split(',').drop(2).joinToString(" ")
            throw IllegalStateException(detail.ifBlank { "The controller rejected the firmware update." })
        }
    }

    // Base64 turns every 3 raw bytes into 4 characters, so the room left after the line prefix is converted back to raw bytes.
    private fun calculateRawChunkSize(controller: DrareLinController, sessionId: String, controllerMaximum: Int): Int {
        // The prefix is measured with the widest sequence and checksum: 9 + 12 + 1 + 6 + 1 + 8 + 1
        // = 38, plus 1 gives 39, and a payload of 244 would leave (244 - 39) / 4 * 3 = 153 raw
        // bytes.
        val prefixLength = "FW_CHUNK,$sessionId,999999,FFFFFFFF,".length + 1
        val bleCapacity = ((controller.firmwareBlePayloadBytes() - prefixLength) / 4) * 3
        // A negative controller limit becomes 0, which then fails the minimum check below.
        val rawSize = minOf(144, controllerMaximum.coerceAtLeast(0), bleCapacity)
        if (rawSize < 24) {
            throw IllegalArgumentException("The BLE MTU is too small for safe firmware transfer. Reconnect and try again.")
        }
        return rawSize
    }

    private fun crc32(bytes: ByteArray): String {
        val checksum = CRC32()
        checksum.update(bytes)
        // The checksum is always eight zero-padded uppercase hex digits, the same width as the
        // FFFFFFFF placeholder used when sizing chunks.
        return String.format(Locale.US, "%08X", checksum.value)
    }

    /**
     * Commas and newlines are replaced so that the reason cannot add fields or end the line, and a
     * null or blank message becomes ABORTED.
     */
    private fun String?.safeProtocolText(): String = (this ?: "")
        .replace(',', ' ')
        .replace('\n', ' ')
        .take(80)
        .ifBlank { "ABORTED" }
}
