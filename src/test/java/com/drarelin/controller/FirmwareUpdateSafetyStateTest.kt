/*
 * Checks FirmwareUpdateSafetyState, whose safe flag needs all ten of its flags to hold and whose
 * failedRequirements lists the failing ones in a fixed order, whatever order the flags were
 * changed in.
 */
package com.drarelin.controller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareUpdateSafetyStateTest {
    private val safe = FirmwareUpdateSafetyState(true, true, true, true, true, true, true, true, true, true)

    @Test
    fun everyFlagMustHold_andFailuresAreListedInCheckOrder() {
        assertTrue(safe.safe)
        assertEquals(emptyList<String>(), safe.failedRequirements())
        // Three flags fail here, and the list below gives them in check order, not the order they
        // were changed.
        val unsafe = safe.copy(stableVoltage = false, throttleReleased = false, connected = false)
        assertFalse(unsafe.safe)
        assertEquals(
            listOf("Connect the controller", "Release the throttle", "Controller voltage must be at least 11.5 V"),
            unsafe.failedRequirements(),
        )
        assertFalse(safe.copy(loggingInactive = false).safe)
    }
}
