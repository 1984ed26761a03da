/*
 * Holds the update notices, the banner and the update centre screen. The centre reads
 * DrareLinUpdateManager's state in every composition: manifest, checking, the app and firmware
 * transfer statuses, and the ready or cached files. Its buttons launch the manager's suspend calls
 * in this composition's scope. The app release button moves through download, install, and the
 * unknown-sources settings page in turn. The firmware section lists the controller's unmet safety
 * requirements and enables flashing only when the controller reports it safe.
 */
package com.drarelin.controller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Update-only names for shared palette colours. Changing the palette changes the update screens
 * too.
 */
internal val UpdateText = TextPrimary
internal val UpdateRed = AccentRed
internal val UpdateMuted = TextSecondary
internal val UpdateBorder = AppBorder
internal val UpdateAmber = AppAmber

/** A bordered notice in the given colour; nothing is shown for a blank message. */
@Composable
internal fun UpdateNotice(message: String, colour: Color) {
    if (message.isBlank()) return
    // The fill is the same colour at 10% alpha with a solid 1 dp border, so a notice in any colour
    // stays readable on the dark background.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(10.dp), color = colour.copy(alpha = 0.10f), border = BorderStroke(1.dp, colour)) {
        Text(message, Modifier.padding(10.dp), color = colour, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** The banner under the header; a tap opens the update centre. */
@Composable
internal fun DrareLinUpdateBanner(text: String) {
    // clickable comes before padding, so the whole padded strip opens the centre.
    Text(
        text,
        Modifier.fillMaxWidth().background(UpdateRed).clickable { DrareLinUpdateManager.openUpdateCentre() }.padding(10.dp),
        color = UpdateText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun DrareLinUpdateCentre(controller: DrareLinController) {
    // The context is passed to manager calls and used to start the settings activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = DrareLinUpdateManager
    LazyColumn(
        Modifier.fillMaxSize().background(AppBackground),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header and message notice come from the shared content values updateCentreHeader and
        // updateMessageNotice.
        item(content = updateCentreHeader)
        item(content = updateMessageNotice)
        item {
            // force = true, unlike the unforced check at app start. The button is disabled while
            // manager.checking is set, which blocks overlapping checks from here.
            OutlinedButton(
                onClick = { scope.launch { manager.checkForUpdates(context, controller, force = true) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !manager.checking,
                border = BorderStroke(1.dp, UpdateBorder),
                content = checkButtonText,
            )
        }
        // The manifest is read once for the list. When it is null, only the prompt appears, and
        // neither release card is built.
        val current = manager.manifest
        if (current == null) {
            item { Text("No update information yet. Check for updates.", color = UpdateMuted) }
        }
        // The app card appears only when the manifest has an appUpdate.
        current?.appUpdate?.let { release ->
            item {
                SectionCard("APP RELEASE", "⇩") {
                    ReleaseLines(release)
                    TransferLines(manager.appStatus)
                    if (release.available) {
                        Button(
                            onClick = {
                                if (manager.readyApkFile == null) {
                                    scope.launch { manager.downloadAppUpdate(context) }
                                } else if (DrareLinApkInstaller.canRequestInstall(context)) {
                                    manager.installReadyApp(context)
                                } else {
                                    context.startActivity(DrareLinApkInstaller.unknownSourcesSettingsIntent(context))
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = appUpdateButtonText,
                        )
                    } else {
                        Text("This app is up to date.", color = UpdateMuted)
                    }
                }
            }
        }
        // The firmware card appears only when the manifest has a firmwareUpdate.
        current?.firmwareUpdate?.let { release ->
            item {
                SectionCard("CONTROLLER RELEASE", "⚙") {
                    ReleaseLines(release)
                    TransferLines(manager.firmwareStatus)
                    // The notice is added above the controls but does not disable them. Only the
                    // safety state and the transfer stage do.
                    if (release.blockedByAppUpdate) UpdateNotice("Install the required DrareLin app update first.", UpdateAmber)
                    if (release.available) {
                        // Each failed requirement is listed as a bullet. UPDATE CONTROLLER is
                        // enabled only when safety.safe is true and no transfer is running.
                        val safety = controller.firmwareUpdateSafetyState()
                        safety.failedRequirements().forEach { InformationLine(it) }
                        // The cache button is shown only until a cached file exists, and is
                        // disabled while a download is running.
                        if (manager.cachedFirmwareFile == null) {
                            OutlinedButton(
                                onClick = { scope.launch { manager.cacheFirmwareUpdate(context) } },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = manager.firmwareStatus.stage != DrareLinTransferStage.DOWNLOADING,
                            ) { Text("CACHE FIRMWARE") }
                        }
                        Button(
                            onClick = { scope.launch { manager.updateControllerFirmware(context, controller) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = safety.safe && manager.firmwareStatus.stage != DrareLinTransferStage.TRANSFERRING,
                        ) { Text("UPDATE CONTROLLER", fontWeight = FontWeight.Bold) }
                    } else {
                        Text("The controller firmware is up to date.", color = UpdateMuted)
                    }
                }
            }
        }
    }
}

@Composable
private fun ReleaseLines(release: DrareLinUpdateRelease) {
    Text("Version ${release.versionName} (${release.versionCode})", color = UpdateText, fontWeight = FontWeight.Bold)
    Text("${release.displaySize}  •  ${release.publishedUtc}", color = UpdateMuted, fontSize = 12.sp)
    // Releases marked mandatory get a red label above their notes.
    if (release.mandatory) Text("MANDATORY UPDATE", color = UpdateRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    release.releaseNotes.forEach { InformationLine(it) }
}

@Composable
private fun TransferLines(status: DrareLinTransferStatus) {
    // An idle transfer shows nothing. Any other stage shows a progress bar and the status message,
    // in red when it has failed.
    if (status.stage == DrareLinTransferStage.IDLE) return
    LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth(), color = UpdateRed)
    Text(status.message, color = if (status.stage == DrareLinTransferStage.FAILED) UpdateRed else UpdateText, fontSize = 12.sp)
}
