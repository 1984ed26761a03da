/*
 * Drives MainActivity through AppDriver for everything that needs neither cloud nor controller:
 * the splash, the screen row, the simulated test controller, launch and NLS settings, mode
 * profiles, vehicles and the application log. The rule chain leaves out the outer setup that the
 * cloud tests add, and the driver does not wait out the splash, so each test calls pass itself.
 * Assertions read the screen's texts in layout order, which lets a heading's value be found as the
 * next text after it.
 */
package com.drarelin.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that need no cloud or controller, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)
    /**
     * No splash wait here, so the first test can still see the splash.
     */
    private val ui by lazy { AppDriver(rule) }

    private fun shows(text: String) = ui.sees(text)

    @Test
    fun start_splashThenHeaderScreenRowAndEveryScreen() {
        // After one second the splash title shows and the LIVE header does not yet.
        ui.pass(1_000)
        assertTrue(shows("IGNITION CONTROLLER"))
        assertFalse(shows("LIVE"))
        ui.pass(2_200)
        val texts = ui.texts()
        // Keeping only screen labels and dropping repeats keeps first occurrences, so the row must
        // list them in AppScreen's entry order.
        assertEquals(AppScreen.entries.map { it.shortLabel }, texts.filter { label -> AppScreen.entries.any { it.shortLabel == label } }.distinct())
        assertTrue(texts.containsAll(listOf("No controller", "DISCONNECTED", "ENGINE SPEED", "LAST EVENT")))
        mapOf(
            "LAUNCH" to "LAUNCH CONTROL", "NLS" to "NO-LIFT SHIFT", "METH" to "METHANOL CONTROL — PAID FEATURE",
            "LOGS" to "LOGGING TIME", "VEHICLE" to "VEHICLE PROFILE", "DEVICE" to "BLUETOOTH CONTROLLER",
        ).forEach { (tab, card) ->
            ui.click(tab)
            assertTrue("$tab shows $card", shows(card))
        }
    }

    @Test
    fun softwareTestController_drivesTheDashboard() {
        ui.pass(3_200)
        ui.click("Enable software test controller")
        // The header marks the simulated controller with SIMULATION.
        assertTrue(shows("DISCONNECTED  •  SIMULATION"))
        ui.slide("Engine RPM", 5000f)
        ui.slide("Throttle %", 95f)
        ui.click("Clutch pressed")
        ui.pass(400)
        val texts = ui.texts()
        // The status word is the text straight after its card's heading in layout order.
        assertEquals("ACTIVE", texts[texts.indexOf("LAUNCH CONTROL") + 1])
        assertEquals("ACTIVE", texts[texts.indexOf("NO-LIFT SHIFT") + 1])
        // With both active the no-lift shift cut time is the one that counts.
        assertEquals("150", texts[texts.indexOf("CUT REMAINING") + 1])
        assertTrue(texts.any { it.endsWith(" - Launch control active") })
        // A second tap turns the test controller off again.
        ui.click("Enable software test controller")
        assertTrue(shows("No controller"))
    }

    @Test
    fun launchSettings_editTriggerAndRestoreDefaults() {
        ui.pass(3_200)
        ui.click("LAUNCH")
        ui.type("Launch RPM", "4200")
        // The first tap opens the trigger choices; the second picks one.
        ui.click("Trigger: Clutch")
        ui.click("Clutch or button")
        assertTrue(shows("Trigger: Clutch or button"))
        assertTrue(shows("4200"))
        // Restore brings back launch RPM 4000 and the clutch trigger.
        ui.click("RESTORE DEFAULTS")
        assertTrue(shows("Trigger: Clutch"))
        assertTrue(shows("4000"))
        assertFalse(shows("4200"))
    }

    @Test
    fun nlsSettings_editAndRestoreDefaults() {
        ui.pass(3_200)
        ui.click("NLS")
        ui.type("Minimum RPM", "6100")
        ui.type("Cut time ms", "220")
        assertTrue(shows("6100") && shows("220"))
        ui.click("RESTORE DEFAULTS")
        // The NLS defaults are 4500 RPM and 150 ms, the cut time the dashboard shows while
        // simulating.
        assertTrue(shows("4500") && shows("150"))
    }

    @Test
    fun modeProfiles_addRefusesEmptyName_createSelectAndSave() {
        ui.pass(3_200)
        ui.click("VEHICLE")
        ui.type("New vehicle name", "Corolla")
        // Mode profiles belong to the selected vehicle, which starts with a ticked Street profile.
        ui.click("CREATE FREE VEHICLE SLOT")
        ui.click("LAUNCH")
        assertTrue(shows("✓ Street"))
        ui.click("+ Add Profile")
        // ADD with an empty name is refused with a message.
        ui.click("ADD")
        assertTrue(shows("Enter a profile name."))
        ui.type("New profile name", "Track")
        ui.click("ADD")
        assertTrue(shows("✓ Track") && shows("Street"))
        ui.type("Launch RPM", "4800")
        ui.click("SAVE PROFILE")
        assertTrue(shows("Track saved locally."))
        // Switching profiles reloads each profile's saved values.
        ui.click("Street")
        assertTrue(shows("✓ Street") && shows("4000"))
        ui.click("Track")
        assertTrue(shows("✓ Track") && shows("4800"))
    }

    @Test
    fun vehicle_editCreateSaveAndSwitchVehicles() {
        ui.pass(3_200)
        ui.click("VEHICLE")
        ui.type("Manufacturer", "Toyota")
        ui.type("New vehicle name", "Corolla")
        ui.click("CREATE FREE VEHICLE SLOT")
        // A new vehicle becomes the selected one and has no controller.
        assertTrue(shows("✓ Corolla • NO CONTROLLER"))
        ui.type("Model", "AE86")
        ui.click("SAVE VEHICLE")
        assertTrue(shows("Vehicle saved locally."))
        ui.type("Manufacturer", "Ford")
        ui.type("New vehicle name", "Escort")
        ui.click("CREATE FREE VEHICLE SLOT")
        // The manufacturer typed before creating goes to the new vehicle.
        assertTrue(shows("✓ Escort • NO CONTROLLER") && shows("Ford"))
        ui.click("Corolla • NO CONTROLLER")
        // Switching back restores the first vehicle's saved fields.
        assertTrue(shows("✓ Corolla • NO CONTROLLER") && shows("Toyota") && shows("AE86"))
    }

    @Test
    fun applicationLog_newestFirstAndClear() {
        ui.pass(3_200)
        ui.click("Enable software test controller")
        ui.click("DEVICE")
        ui.find("APPLICATION LOG")
        // Log lines are the texts starting with "[", newest first.
        val log = ui.texts().filter { it.startsWith("[") }
        assertTrue(log[0], log[0].endsWith("Simulation test controller enabled: LL-ZA-TEST-0001"))
        assertTrue(log.last().endsWith("Launch Limit mobile application started"))
        ui.click("CLEAR")
        assertTrue(ui.texts().none { it.startsWith("[") })
    }
}
