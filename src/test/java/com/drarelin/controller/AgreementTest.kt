/*
 * Tests the agreement gate that stands before the app once a controller is connected. fillIn
 * connects the controller without saving a receipt, so the gate appears, then fills in name and
 * email; the tests draw a signature, tick the two confirmation boxes by their index on screen and
 * press accept. A successful accept uploads a PDF to AgreementArchive, saves a receipt in
 * AgreementStore for the controller's device id and opens the app. Robolectric's native graphics
 * mode is used so canvas drawing is real.
 */
package com.drarelin.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.drarelin.stubs.AgreementArchive
import com.drarelin.stubs.CloudBackendStub
import com.drarelin.stubs.ControllerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The legal agreement: gate, PDF, upload to the stand-in, receipt and status card. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgreementTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns()).around(rule)
    private val ui by lazy { AppDriver(rule).also { it.pass(3_200) } }

    /**
     * The button counts as enabled when its semantics carry no Disabled entry; getOrElseNullable
     * yields null when the entry is absent.
     */
    private fun acceptButtonEnabled() = ui.find("ACCEPT, SIGN AND UPLOAD").fetchSemanticsNode().config
        .getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Disabled) { null } == null

    private fun fillIn(name: String = "Ann Driver", email: String = "ann@example.com") {
        ui.connectController(withReceipt = false)
        ui.type("Legal full name", name)
        ui.type("Email address", email)
    }

    @Test
    fun accept_signedPdfIsUploaded_receiptSaved_appOpens_statusCardClears() {
        fillIn()
        ui.draw("Signature pad")
        // Scrolls the confirmation section into view so both checkboxes are composed before tick
        // picks them by index.
        ui.find("CONFIRMATION", inView = true)
        ui.tick(1)
        ui.tick(2)
        ui.click("ACCEPT, SIGN AND UPLOAD")
        ui.pass(2_000)
        val upload = AgreementArchive.uploads.single()
        // ISO-8859-1 turns each byte into one character, so the PDF bytes can be searched as text.
        val pdf = String(upload.pdf, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.trimEnd().endsWith("%%EOF"))
        // PDF writes literal strings inside parentheses, hence each field is looked for wrapped in
        // them.
        listOf("Full legal name: Ann Driver", "Email address: ann@example.com", "Device ID: ${ControllerStandIn.DEVICE_ID}", "Electronic signature:")
            .forEach { assertTrue(it, "($it)" in pdf) }
        assertEquals("ann@example.com", upload.fields.getString("email"))
        // Past the gate the app shows the DEVICE screen's Bluetooth card.
        assertTrue(ui.sees("BLUETOOTH CONTROLLER"))
        ui.find("Clear local acceptance receipt", inView = true)
        assertTrue(ui.sees("ACCEPTED") && ui.sees(upload.recordId))
        ui.click("Clear local acceptance receipt")
        assertTrue(ui.sees("NOT ACCEPTED"))
        // Clearing the receipt removes it from storage, not just from the card.
        assertNull(AgreementStore.load(rule.activity, ControllerStandIn.DEVICE_ID))
    }

    @Test
    fun accept_needsNameEmailBothBoxesAndSignature_andAFailedUploadKeepsTheGateClosed() {
        // A two-letter name and an email without a domain both fail validation.
        fillIn(name = "An", email = "ann@")
        ui.draw("Signature pad")
        ui.find("CONFIRMATION", inView = true)
        ui.tick(1)
        ui.tick(2)
        assertFalse(acceptButtonEnabled())
        ui.type("Legal full name", "Ann Driver")
        assertFalse(acceptButtonEnabled())
        ui.type("Email address", "ann@example.com")
        assertTrue(acceptButtonEnabled())
        // Unticking either confirmation box disables accept again; the next tick restores it
        // before the signature is cleared.
        ui.tick(2)
        assertFalse(acceptButtonEnabled())
        ui.tick(2)
        ui.click("Clear signature")
        assertFalse(acceptButtonEnabled())
        ui.draw("Signature pad")
        // With the cloud stopped, the upload fails: the offline message shows, the gate stays, and
        // no receipt is stored.
        CloudBackendStub.stop()
        ui.click("ACCEPT, SIGN AND UPLOAD")
        ui.pass(1_500)
        assertTrue(ui.sees("You appear to be offline. Changes are saved on this phone and will sync later.  (N02)"))
        assertTrue(ui.sees("ACCEPT, SIGN AND UPLOAD"))
        assertNull(AgreementStore.load(rule.activity, ControllerStandIn.DEVICE_ID))
    }

    @Test
    fun receipts_areValidOnlyForTheirOwnDeviceId_evenWhenKeysCollide() {
        // The receipt names device DL/ZA-1 and agreement version 1.0.0.
        val receipt = AgreementReceipt("1.0.0", "DL/ZA-1", "Ann Driver", "ann@example.com", "2026-12-01T10:00:00Z", "AGR-1", "FILE-1", "ab")
        AgreementStore.save(rule.activity, receipt)
        assertTrue(AgreementStore.isValidFor(AgreementStore.load(rule.activity, "DL/ZA-1"), "DL/ZA-1"))
        // "DL_ZA_1" shares the stored key but is another controller.
        assertFalse(AgreementStore.isValidFor(AgreementStore.load(rule.activity, "DL_ZA_1"), "DL_ZA_1"))
        // A receipt for an older agreement version is not valid, even for the right device.
        assertFalse(AgreementStore.isValidFor(receipt.copy(agreementVersion = "0.9.0"), "DL/ZA-1"))
        assertNull(AgreementStore.load(rule.activity, "UNKNOWN"))
    }
}
