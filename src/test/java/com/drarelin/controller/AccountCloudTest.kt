/*
 * Checks sign-up, sign-in, password reset, controller registration and vehicle sync against
 * CloudBackendStub, mostly by tapping through MainActivity with AppDriver. State is read back from
 * the DrareLinAccount and CarProfileManager singletons and from what the stub recorded (sent mail,
 * reset codes, stored vehicle names). Some steps call the account methods directly inside
 * runBlocking to reach cases the screens make awkward. Within a test the order matters: an account
 * must exist before a controller can be registered, and a vehicle must exist before it can be
 * assigned and synced.
 */
package com.drarelin.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.drarelin.stubs.CloudBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account, registered controllers and vehicle sync against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountCloudTest {
    /**
     * The compose rule is the innermost link of the chain, so the activity launches only after the
     * two outer rules have run their setup.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns()).around(rule)
    /**
     * Lazy, so the driver is built inside the test once the activity runs; its 3,200 ms wait
     * covers the 1,000 + 2,200 ms splash that AppFlowTest waits out before the screen row appears.
     */
    private val ui by lazy { AppDriver(rule).also { it.pass(3_200) } }

    @Test
    fun account_registerSignOutWrongPasswordResetAndSignIn() {
        ui.register()
        assertTrue(ui.sees("Ann Driver") && ui.sees("SIGN OUT"))
        ui.click("SIGN OUT")
        ui.pass(500)
        assertTrue(ui.sees("Signed out."))
        ui.click("LOGIN")
        ui.type("PASSWORD", "wrong-password-1")
        ui.click("SIGN IN")
        ui.pass(500)
        // Matched exactly, including the two spaces before the error code.
        assertTrue(ui.sees("The email address or password is incorrect.  (L01)"))
        ui.click("RESET")
        ui.click("SEND CODE")
        ui.pass(500)
        // CloudBackendStub.mail keeps every sent message in order, so last() is the reset mail
        // just requested.
        assertEquals("ann@example.com", CloudBackendStub.mail.last().to)
        ui.type("SIX DIGIT CODE", CloudBackendStub.lastResetCode()!!)
        ui.type("NEW PASSWORD", "new-password-22")
        // RESET#2 taps the second node whose text is RESET, not the first match that find would
        // return.
        ui.click("RESET#2")
        ui.pass(500)
        assertTrue(ui.sees("Password reset successfully. Sign in with the new password."))
        ui.click("LOGIN")
        ui.type("PASSWORD", "new-password-22")
        ui.click("SIGN IN")
        ui.pass(800)
        assertTrue(ui.sees("Ann Driver"))
        // Changing the password needs the session from the sign-in above; the two logins then show
        // the old password stops working and the new one works.
        assertTrue(runBlocking { DrareLinAccount.changePassword("new-password-22", "third-password-3") })
        assertFalse(runBlocking { DrareLinAccount.login("ann@example.com", "new-password-22") })
        assertTrue(runBlocking { DrareLinAccount.login("ann@example.com", "third-password-3") })
    }

    @Test
    fun controllers_registerTheSimulatedControllerAndPickIt() {
        ui.click("Enable software test controller")
        ui.register()
        // The serial field gets a display name; the list row joins that name with the simulated
        // controller's serial LL-ZA-TEST-0001.
        ui.type("CONTROLLER SERIAL NUMBER", "Ann's race car")
        ui.type("CONTROLLER PASSWORD", "secret-77")
        ui.click("REGISTER CONTROLLER")
        ui.pass(800)
        assertTrue(ui.sees("Ann's race car • LL-ZA-TEST-0001 • METH LOCKED"))
        // The picker shows the selected controller's name; the first such text is the field it was typed into.
        ui.find("REGISTERED CONTROLLER", inView = true)
        ui.click("Ann's race car#2")
        // Picking the list entry is what sets selectedSerial.
        ui.click("Ann's race car • LL-ZA-TEST-0001")
        assertEquals("LL-ZA-TEST-0001", DrareLinAccount.selectedSerial)
    }

    @Test
    fun vehicles_madeOfflineSyncAndComeBackAfterAFreshSignIn() {
        ui.click("Enable software test controller")
        // The vehicle is created before any account exists, so it lives only on the phone until
        // the sync below pushes it.
        ui.click("VEHICLE")
        ui.type("New vehicle name", "Corolla")
        ui.click("CREATE FREE VEHICLE SLOT")
        ui.register()
        ui.type("CONTROLLER PASSWORD", "secret-77")
        ui.click("REGISTER CONTROLLER")
        ui.pass(800)
        ui.click("VEHICLE")
        // Links the vehicle to LL-ZA-TEST-0001, which the check after the fresh sign-in reads
        // back.
        ui.click("ASSIGN THIS CONTROLLER TO SELECTED VEHICLE")
        // The vehicle is saved again while its push waits for the answer: that edit stays for the next sync.
        val renamed = DrareLinController(rule.activity).apply { vehicleProfile = vehicleProfile.copy(profileName = "Corolla GR") }
        // The hook runs before the stub answers an action; on the first upsert_vehicle it saves
        // the rename and then clears itself, so the second sync runs undisturbed.
        CloudBackendStub.beforeAnswer = { action ->
            if (action == "upsert_vehicle") runBlocking { CarProfileManager.saveVehicle(renamed) }.also { CloudBackendStub.beforeAnswer = {} }
        }
        ui.click("SYNC VEHICLES, CONTROLLERS AND PROFILES")
        ui.pass(1_000)
        assertTrue(ui.sees("1 change(s) still waiting to sync."))
        ui.click("SYNC VEHICLES, CONTROLLERS AND PROFILES")
        ui.pass(1_000)
        assertTrue(ui.sees("Vehicles and profiles synchronised."))
        // One name on the server: the rename replaced the pushed vehicle rather than adding a
        // second one.
        assertEquals(listOf("Corolla GR"), CloudBackendStub.vehicleNames("ann@example.com"))
        // Logging out empties the local vehicle list, so everything checked next must have come
        // back from the server at sign-in.
        runBlocking { DrareLinAccount.logout() }
        assertTrue(CarProfileManager.vehicles.isEmpty())
        assertTrue(runBlocking { DrareLinAccount.login("ann@example.com", "correct-horse-1") })
        val corolla = CarProfileManager.selected!!
        assertEquals("Corolla GR" to "LL-ZA-TEST-0001", corolla.name to corolla.controllerSerial)
        // The vehicle's launch modes return as the single default Street profile.
        assertEquals(listOf("Street"), CarProfileManager.modesForSelectedVehicle(ModeProfileType.LAUNCH).map { it.name })
    }

    @Test
    fun rules_failedLoginKeepsSession_existingEmail_wrongCode_selectionFallback_offline() = runBlocking {
        // pass(0) does nothing itself; it only triggers the lazy driver and its splash wait.
        ui.pass(0)
        assertTrue(DrareLinAccount.register("Ann Driver", "ann@example.com", "correct-horse-1"))
        val token = DrareLinAccount.sessionToken
        assertFalse(DrareLinAccount.login("ann@example.com", "not-the-password"))
        assertEquals(token, DrareLinAccount.sessionToken)
        assertFalse(DrareLinAccount.register("Ann Again", "ANN@example.com", "correct-horse-2"))
        assertEquals("An account already exists for this email address. Sign in instead.", DrareLinAccount.statusMessage)
        assertTrue(DrareLinAccount.requestReset(" Ann@Example.com "))
        // Picks a code that surely differs from the real one: 000000, or 111111 if 000000 happens
        // to be the real code.
        assertFalse(DrareLinAccount.resetPassword("ann@example.com", "000000".takeIf { it != CloudBackendStub.lastResetCode() } ?: "111111", "new-password-22"))
        assertEquals("That reset code is invalid or has expired. Request a new code.  (R01)", DrareLinAccount.statusMessage)
        // A selected serial the server no longer lists falls back to the first listed controller.
        DrareLinAccount.select("GONE-0001")
        DrareLinAccount.refreshDevices()
        // No controller is registered in this test, so the list is empty and the fallback leaves
        // the selection empty.
        assertEquals("", DrareLinAccount.selectedSerial)
        // The wrong attempt did not use up the real code, and the padded, mixed-case email is
        // still accepted.
        assertTrue(DrareLinAccount.resetPassword(" Ann@Example.com ", CloudBackendStub.lastResetCode()!!, "new-password-22"))
        // Offline: local vehicles stay, the cached session stays, and the message says so.
        CarProfileManager.createVehicle("Corolla", DrareLinController(rule.activity))
        CloudBackendStub.stop()
        // sync reports false when the cloud cannot be reached.
        assertFalse(CarProfileManager.sync(null))
        assertEquals("Offline. Local vehicles and profiles remain available.", CarProfileManager.message)
        assertEquals(listOf("Corolla"), CarProfileManager.vehicles.map { it.name })
        // A failed offline login leaves the cached token as it was and ends its message with N02.
        assertFalse(DrareLinAccount.login("ann@example.com", "correct-horse-1"))
        assertEquals(token, DrareLinAccount.sessionToken)
        assertTrue(DrareLinAccount.statusMessage.endsWith("(N02)"))
    }
}
