package com.drarelin.controller

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.drarelin.stubs.CloudBackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging time, a timed log and the saved run, through the LOGS screen and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoggingTimeTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns()).around(rule)
    private val ui by lazy { AppDriver(rule).also { it.pass(3_200) } }

    @Test
    fun claimBuyResumeLogAndTheSavedRun() {
        ui.click("Enable software test controller")
        // Every logged sample should carry this 5000 RPM, which the CSV check relies on.
        ui.slide("Engine RPM", 5000f)
        ui.register()
        ui.click("LOGS")
        ui.pass(500)
        // No free minutes before a verified controller is linked.
        ui.click("CONNECT CONTROLLER & CLAIM 5 FREE MINUTES")
        ui.pass(500)
        // The claim was refused, so the balance stays at zero.
        assertTrue(ui.sees("0m 00s available"))
        ui.click("DEVICE")
        ui.type("CONTROLLER PASSWORD", "secret-77")
        ui.click("REGISTER CONTROLLER")
        ui.pass(800)
        ui.click("VEHICLE")
        ui.type("New vehicle name", "Corolla")
        ui.click("CREATE FREE VEHICLE SLOT")
        ui.click("LOGS")
        ui.click("CONNECT CONTROLLER & CLAIM 5 FREE MINUTES")
        ui.pass(500)
        assertTrue(ui.sees("5m 00s available"))
        // Buying opens the checkout link in a VIEW intent instead of adding minutes.
        ui.click("BUY 60 MINUTES")
        ui.pass(500)
        val checkout = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.startsWith("https://checkout.billing-standin.invalid/pay/REF-"))
        ui.click("RESUME PENDING PAYMENT")
        ui.pass(500)
        assertTrue(ui.sees("Payment is still being confirmed."))
        CloudBackendStub.markPaid(CloudBackendStub.purchaseIds().single())
        ui.click("RESUME PENDING PAYMENT")
        ui.pass(500)
        assertTrue(ui.sees("Test payment confirmed. Logging time was added."))
        // The 5 free minutes plus the 60 bought give 65.
        assertTrue(ui.sees("65m 00s"))
        ui.click("START TIMED LOG")
        ui.pass(10_600)
        // Starting a timed log reserves 5 minutes for the session, which shows here 10.6 s later.
        assertTrue(ui.sees("Session time remaining: 5m 00s"))
        ui.click("STOP LOG")
        ui.pass(500)
        assertTrue(ui.sees("RUN 1") && ui.sees("MAX RPM") && ui.sees("5000"))
        ui.click("Share CSV")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val csv = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val rows = csv.trim().lines()
        // Each CSV row, header included, has 12 columns, with RPM in column 1.
        assertEquals(12, rows.first().split(',').size)
        // More than 50 rows must have been logged in about 10 s, each at the simulated 5000 RPM.
        assertTrue(rows.size > 50 && rows.drop(1).all { it.split(',')[1] == "5000" })
        ui.click("Delete")
        assertFalse(ui.sees("RUN 1"))
    }

    @Test
    fun heartbeatsEndTheSessionAtZero_andARunIsSavedOnlyWithSamples() = kotlinx.coroutines.runBlocking {
        val controller = DrareLinController(rule.activity)
        controller.startLogging()
        // A log stopped with no samples saves no run.
        controller.stopLogging()
        assertTrue(controller.savedRuns.isEmpty())
        controller.updateSimulationEnabled(true)
        DrareLinAccount.register("Ann Driver", "ann@example.com", "correct-horse-1")
        DrareLinAccount.addConnectedDevice(controller, "Ann's car", "secret-77")
        CarProfileManager.createVehicle("Corolla", controller)
        LoggingCreditManager.ensureWelcomeCredit()
        assertTrue(LoggingCreditManager.start(controller))
        // The welcome credit of 300 s is fully reserved by the session, leaving 0 available.
        assertEquals(300 to 0, LoggingCreditManager.reservedSeconds to LoggingCreditManager.availableSeconds)
        // Nine 30 s heartbeats use 270 of the 300 reserved seconds, and the tenth reaches 300 and
        // is refused.
        repeat(9) { assertTrue(LoggingCreditManager.heartbeat(controller, 30)) }
        assertFalse(LoggingCreditManager.heartbeat(controller, 30))
        assertEquals("Logging time is exhausted." to false, LoggingCreditManager.message to controller.loggingActive)
        // Running out of time ends the session, so its id is cleared.
        assertEquals("", LoggingCreditManager.activeSessionId)
    }

    @Test
    fun durationsAndPrices() {
        // 125 s is 2 minutes and 5 seconds, and a negative count shows as zero.
        assertEquals("2m 05s" to "0m 00s", LoggingCreditManager.formatDuration(125) to LoggingCreditManager.formatDuration(-4))
        // 12999 minor units of ZAR, given in lowercase, show as R129.99.
        assertEquals("R129.99", LoggingProduct("X", "X", 60, 12_999, "zar").displayPrice)
        // Any other currency is prefixed with its code, and a price of 0 shows as FREE.
        assertEquals("USD 4.50" to "FREE", LoggingProduct("X", "X", 60, 450, "USD").displayPrice to LoggingProduct("X", "X", 60, 0, "ZAR").displayPrice)
    }
}
