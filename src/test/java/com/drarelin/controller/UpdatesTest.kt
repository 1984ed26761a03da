package com.drarelin.controller

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.drarelin.stubs.ControllerStandIn
import com.drarelin.stubs.ReleaseShelf
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** App and controller updates through the update centre, against the update API stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns()).around(rule)
    private val ui by lazy { AppDriver(rule).also { it.pass(3_200) } }

    /**
     * Connects, opens the centre and forces a check, then lets 1 s pass for the manifest to load.
     */
    private fun connectAndOpenCentre() {
        ui.connectController()
        ui.click("OPEN UPDATE CENTRE")
        ui.click("CHECK FOR UPDATES")
        ui.pass(1_000)
    }

    @Test
    fun updateCentre_appDownloadVerifyInstall_andControllerFirmwareTransfer() {
        connectAndOpenCentre()
        assertTrue(ui.sees("Version ${ReleaseShelf.APP_VERSION_NAME} (${ReleaseShelf.APP_VERSION_CODE})"))
        ui.click("DOWNLOAD APP UPDATE")
        ui.pass(1_500)
        assertTrue(ui.sees("App update verified and ready to install"))
        // Grants the install permission so that installing starts an activity.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        ui.click("INSTALL APP UPDATE")
        val installer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        // The package is handed over as a content URI, not a file path.
        assertEquals("content", installer.data!!.scheme)
        ui.click("UPDATE CONTROLLER")
        ui.pass(4_000)
        assertTrue(ui.sees("Firmware transferred. The controller is restarting."))
        // The controller ends up holding the image whose hash the manifest published.
        assertEquals(DrareLinUpdateManager.manifest!!.firmwareUpdate!!.sha256, ControllerStandIn.firmwareSha256)
        ui.click("CLOSE")
        // After closing, the banner still counts two updates.
        assertTrue(ui.sees("2 UPDATES AVAILABLE — TAP TO VIEW"))
    }

    @Test
    fun updateController_waitsForTheBackgroundDownloadOfTheSameFirmware() {
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val unmetered = ShadowNetworkCapabilities.newInstance().also { capabilities ->
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        // The active network is made unmetered with internet access, the condition this test sets
        // up for a download to run in the background.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, unmetered)
        // The shelf holds its downloads until the latch is released, so the button is pressed
        // while the background download is still in flight.
        ReleaseShelf.hold = CountDownLatch(1)
        connectAndOpenCentre()
        ui.click("UPDATE CONTROLLER")
        ui.pass(300)
        ReleaseShelf.hold!!.countDown()
        ui.pass(4_000)
        assertTrue(ui.sees("Firmware transferred. The controller is restarting."))
        // The firmware file was served once, so the button reused the background download.
        assertEquals(1, ReleaseShelf.served.count { it.endsWith(".bin") })
    }

    @Test
    fun updateCentre_refusesFirmwareWhileTheThrottleIsOpen() {
        // With 10 % throttle the safety state fails its throttle requirement.
        ControllerStandIn.throttlePercent = 10f
        connectAndOpenCentre()
        assertTrue(ui.texts().any { it.endsWith("Release the throttle") })
        ui.click("UPDATE CONTROLLER")
        ui.pass(500)
        // An empty hash means no image reached the controller.
        assertEquals("", ControllerStandIn.firmwareSha256)
    }

    @Test
    fun firmwareThatNeedsANewerApp_isRefusedBeforeAnyTransfer() {
        // Raises the firmware's minimum app version to 111, which the installed app does not meet,
        // as the message below shows.
        ReleaseShelf.firmwareMinimumAppVersionCode = 111
        connectAndOpenCentre()
        assertTrue(ui.sees("Install the required DrareLin app update first."))
        ui.click("UPDATE CONTROLLER")
        ui.pass(500)
        assertEquals(DrareLinTransferStage.FAILED, DrareLinUpdateManager.firmwareStatus.stage)
        // The refusal comes before FW_BEGIN, so no transfer was started.
        assertTrue(ControllerStandIn.received.none { it.startsWith("FW_BEGIN") })
    }

    @Test
    fun rules_dayRule_banner_badDownload() = runBlocking {
        val context = rule.activity
        val controller = DrareLinController(context)
        // A forced check always asks the shelf and replaces the manifest.
        assertTrue(DrareLinUpdateManager.checkForUpdates(context, controller, force = true))
        assertEquals("APP UPDATE v${ReleaseShelf.APP_VERSION_NAME} AVAILABLE — TAP TO UPDATE", DrareLinUpdateManager.bannerText())
        // Within a day an unforced check asks nothing and answers from the manifest held.
        ReleaseShelf.files.clear()
        assertTrue(DrareLinUpdateManager.checkForUpdates(context, controller))
        assertTrue(DrareLinUpdateManager.manifest!!.appAvailable)
        // The published file no longer matches: the download fails and nothing is left behind.
        ReleaseShelf.files["DrareLin-${ReleaseShelf.APP_VERSION_NAME}.apk"] = ByteArray(10)
        // The 10 bytes do not match the published hash, so the download returns null and marks the
        // app transfer FAILED.
        assertEquals(null, DrareLinUpdateManager.downloadAppUpdate(context))
        assertEquals(DrareLinTransferStage.FAILED, DrareLinUpdateManager.appStatus.stage)
        assertFalse(File(context.filesDir, "drarelin_updates/android/DrareLin-${ReleaseShelf.APP_VERSION_NAME}.apk").exists())
    }
}
