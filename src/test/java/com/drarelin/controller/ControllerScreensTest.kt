package com.drarelin.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.drarelin.stubs.ControllerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that need a connected controller, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class ControllerScreensTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns()).around(rule)
    /**
     * Lets 3.2 s pass on first use, before any screen is driven.
     */
    private val ui by lazy { AppDriver(rule).also { it.pass(3_200) } }

    @Test
    fun agreementGate_showsTheAgreementForAControllerWithoutReceipt() {
        // A controller connected without a receipt is held at the legal agreement.
        ui.connectController(withReceipt = false)
        assertTrue(ui.sees("LEGAL AGREEMENT VERSION 1.0.0") && ui.sees("ACCEPT, SIGN AND UPLOAD"))
    }

    @Test
    fun device_scanConnectReadLiveDataWriteRestoreAndDisconnect() {
        ui.connectController()
        assertTrue(ui.sees(ControllerStandIn.DEVICE_ID) && ui.sees("CONNECTED") && ui.sees("1.2.0"))
        ui.click("READ CONFIGURATION")
        ui.pass(300)
        ui.find("APPLICATION LOG")
        // The received configuration line shows up in the application log with an RX prefix.
        assertTrue(ui.texts().any { it.endsWith("RX: CFG,LCR,4000") })
        ControllerStandIn.rpm = 3200
        ui.click("LIVE")
        ui.pass(1_100)
        assertTrue(ui.sees("3200"))
        ui.click("LAUNCH")
        ui.type("Launch RPM", "4200")
        ui.click("WRITE")
        ui.pass(300)
        assertEquals("4200", ControllerStandIn.store["LCR"])
        ui.click("NLS")
        ui.type("Minimum RPM", "5000")
        ui.click("WRITE")
        ui.pass(300)
        assertEquals("5000", ControllerStandIn.store["NLSR"])
        ui.click("RESTORE DEFAULTS")
        ui.pass(300)
        // Restoring defaults puts back 4000 for LCR and 4500 for NLSR, overwriting the two values
        // written above.
        assertEquals("4000" to "4500", ControllerStandIn.store["LCR"] to ControllerStandIn.store["NLSR"])
        assertTrue(ui.sees("4500"))
        ui.click("DEVICE")
        ui.click("DISCONNECT")
        assertTrue(ui.sees("DISCONNECTED"))
    }

    @Test
    fun methanol_lockedActivationRefused_thenLicensedSettingsAndPrimeReachTheController() {
        ui.connectController()
        // The account is registered directly, without the screens, before the vehicle slot is
        // created.
        runBlocking { DrareLinAccount.register("Ann Driver", "ann@example.com", "correct-horse-1") }
        ui.click("VEHICLE")
        ui.type("New vehicle name", "Corolla")
        ui.click("CREATE FREE VEHICLE SLOT")
        ui.click("METH")
        assertTrue(ui.sees("METHANOL CONTROL — PAID FEATURE"))
        ui.type("Licence key", "meth-ab12-cd34-ef56")
        ui.click("ACTIVATE METHANOL LICENCE")
        ui.pass(800)
        assertTrue(ui.sees("We could not validate that licence. Check the key and purchase email.  (M01)"))
        ControllerStandIn.activateLicence()
        ui.pass(300)
        ui.type("On RPM", "3300")
        ui.click("Methanol enabled")
        ui.click("PRIME")
        ui.click("WRITE")
        ui.pass(300)
        // Priming sends a separate METH_PRIME line with a duration of 1500.
        assertTrue("METH_PRIME,1500" in ControllerStandIn.received)
        assertEquals("3300" to "1", ControllerStandIn.store["METHON"] to ControllerStandIn.store["METHE"])
    }
}
