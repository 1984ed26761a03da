/*
 * Checks DrareLinController.updateSimulation's rules by setting the simulated pedals, RPM and
 * throttle, running one update and reading the resulting liveData flags. Each test starts from a
 * controller with simulation on at 5000 RPM and 95 % throttle, then changes only the config field
 * it checks. The last test covers primeMethanol in simulation: it is blocked without a licence,
 * and after one the typed duration is clamped or falls back.
 */
package com.drarelin.controller

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** updateSimulation's launch, NLS, methanol and cut rules, and primeMethanol in simulation. */
@RunWith(RobolectricTestRunner::class)
class SimulationRulesTest {
    /**
     * 5000 RPM and 95 % throttle clear the default launch and methanol thresholds, so only the
     * setting under test decides the result.
     */
    private val controller = DrareLinController(ApplicationProvider.getApplicationContext()).apply {
        updateSimulationEnabled(true)
        simRpm = 5000f
        simThrottlePercent = 95f
    }

    /**
     * Each call sets both pedals before a single update, so no state from the previous call's
     * pedals is left in the result.
     */
    private fun live(clutch: Boolean, button: Boolean): LiveVehicleData {
        controller.simClutchPressed = clutch
        controller.simButtonPressed = button
        controller.updateSimulation()
        return controller.liveData
    }

    @Test
    fun launch_followsTheTriggerMode() {
        // NLS is off so that it cannot affect the launch flags being checked.
        controller.nlsConfig = controller.nlsConfig.copy(enabled = false)
        val expected = mapOf(
            TriggerMode.CLUTCH to listOf(false, true, false, true),
            TriggerMode.BUTTON to listOf(false, false, true, true),
            TriggerMode.EITHER to listOf(false, true, true, true),
            TriggerMode.BOTH to listOf(false, false, false, true),
            TriggerMode.DISABLED to listOf(false, false, false, false),
        )
        expected.forEach { (mode, results) ->
            controller.launchConfig = controller.launchConfig.copy(triggerMode = mode)
            // The four pairs are clutch and button: neither, clutch only, button only and both, in
            // the order of the expected lists.
            val actual = listOf(false to false, true to false, false to true, true to true).map { (c, b) -> live(c, b).launchActive }
            assertEquals(mode.name, results, actual)
        }
    }

    @Test
    fun launch_needsThrottleAndRpmThresholds_withFallbacksForBadSettings() {
        controller.nlsConfig = controller.nlsConfig.copy(enabled = false)
        // 5200 is above the simulated 5000, so launch cannot engage.
        controller.launchConfig = controller.launchConfig.copy(launchRpm = "5200")
        assertFalse(live(clutch = true, button = false).launchActive)
        // An unparsable RPM falls back to 4000 and a bad threshold to 90 %.
        controller.launchConfig = controller.launchConfig.copy(launchRpm = "fast", tpsThresholdPercent = "")
        assertTrue(live(clutch = true, button = false).launchActive)
        // 89 % is just under the 90 % fallback threshold.
        controller.simThrottlePercent = 89f
        assertFalse(live(clutch = true, button = false).launchActive)
    }

    @Test
    fun nls_needsTheClutchPedalWhateverTheTrigger() {
        // The trigger is set to button only, yet NLS below still follows only the clutch.
        controller.launchConfig = controller.launchConfig.copy(triggerMode = TriggerMode.BUTTON)
        assertFalse(live(clutch = false, button = true).nlsActive)
        assertTrue(live(clutch = true, button = false).nlsActive)
    }

    @Test
    fun cutTime_nlsOverLaunch_thenLaunchCutOff_elseZero() {
        controller.launchConfig = controller.launchConfig.copy(cutOffMs = "45")
        controller.nlsConfig = controller.nlsConfig.copy(cutTimeMs = "180")
        // With both active, the NLS cut time of 180 wins over the launch cut-off of 45.
        live(clutch = true, button = false).let { assertTrue(it.launchActive && it.nlsActive && it.ignitionCutActive); assertEquals(180, it.cutRemainingMs) }
        controller.nlsConfig = controller.nlsConfig.copy(enabled = false)
        live(clutch = true, button = false).let { assertTrue(it.ignitionCutActive); assertEquals(45, it.cutRemainingMs) }
        // Releasing the clutch ends the cut, resets the remaining time to 0 and logs the release
        // event.
        live(clutch = false, button = false).let { assertFalse(it.ignitionCutActive); assertEquals(0, it.cutRemainingMs) }
        assertTrue(controller.lastEvent.endsWith(" - Launch control released"))
    }

    @Test
    fun methanol_onlyInsideItsRpmWindowAboveThreshold() {
        // 5000 RPM lies between 3000 and 6500, and 95 % is above 70 %, so methanol runs.
        controller.methConfig = controller.methConfig.copy(enabled = true, onRpm = "3000", offRpm = "6500", tpsThresholdPercent = "70")
        assertTrue(live(clutch = false, button = false).methActive)
        // 6600 is above the off RPM of 6500.
        controller.simRpm = 6600f
        assertFalse(live(clutch = false, button = false).methActive)
        controller.simRpm = 4000f
        // 4000 RPM is back inside the window, but 60 % throttle is below the 70 % threshold.
        controller.simThrottlePercent = 60f
        assertFalse(live(clutch = false, button = false).methActive)
    }

    @Test
    fun primeMethanol_needsTheLicence_clampsAndFallsBack() {
        controller.methConfig = controller.methConfig.copy(primeDurationMs = "1500")
        controller.primeMethanol()
        assertTrue(controller.applicationLog.first().endsWith("Methanol prime blocked: paid licence is not active"))
        controller.installMethLicence("SIMULATED-CERTIFICATE")
        assertEquals(MethLicenceState.ACTIVE, controller.methLicenceState)
        // 20000 is capped at 5000, 40 is raised to 100, text falls back to 1000, and 2500 is in
        // range and unchanged.
        mapOf("20000" to 5000, "40" to 100, "abc" to 1000, "2500" to 2500).forEach { (typed, sent) ->
            controller.methConfig = controller.methConfig.copy(primeDurationMs = typed)
            controller.primeMethanol()
            assertEquals("Simulated methanol prime: $sent ms", controller.lastEvent)
        }
    }
}
