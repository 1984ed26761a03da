/*
 * Checks how CarProfileManager picks the selected vehicle and the selected mode profile when
 * stored choices point at deleted entries, and which create and assign calls it refuses. Each
 * refusal is checked through the text it leaves in CarProfileManager.message. Both tests share the
 * manager's singleton state, which the FreshApp rule empties before each test.
 */
package com.drarelin.controller

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Selection fallbacks and the refusals the vehicle and profile jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CarProfileManagerTest {
    /**
     * Clears the singletons' stored contexts and lists, so each test starts with no vehicles and
     * nothing selected.
     */
    @get:Rule val fresh = FreshApp()
    /**
     * The account is initialised before the controller exists, because both tests go on to create
     * vehicles through it.
     */
    private val controller by lazy {
        DrareLinAccount.initialize(ApplicationProvider.getApplicationContext())
        DrareLinController(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun selection_fallsBackToTheFirstLiveVehicleAndFirstProfileOfAType() = runBlocking {
        // After the reset, no vehicle exists, so nothing can be selected.
        assertNull(CarProfileManager.selected)
        assertTrue(CarProfileManager.createVehicle("Corolla", controller))
        val corolla = CarProfileManager.selected!!
        assertTrue(CarProfileManager.createVehicle("Escort", controller))
        // Creating a vehicle also selects it, so the newest one, Escort, is now the selection.
        assertEquals("Escort", CarProfileManager.selected!!.name)
        // The stored choice points at a deleted vehicle: the first live one is used instead.
        CarProfileManager.vehicles[1] = CarProfileManager.vehicles[1].copy(deleted = true)
        assertEquals(corolla.vehicleId, CarProfileManager.selected!!.vehicleId)
        assertTrue(CarProfileManager.createModeProfile(ModeProfileType.NLS, "Track", controller))
        // A newly created profile becomes the selected one for its type.
        assertEquals("Track", CarProfileManager.selectedMode(ModeProfileType.NLS)!!.name)
        // Without a live selected profile the first profile of the type answers.
        val track = CarProfileManager.modeProfiles.indexOfFirst { it.name == "Track" }
        CarProfileManager.modeProfiles[track] = CarProfileManager.modeProfiles[track].copy(deleted = true)
        // Street was never created here, so the vehicle must already have an NLS profile with that
        // name, and it is the one that answers.
        assertEquals("Street", CarProfileManager.selectedMode(ModeProfileType.NLS)!!.name)
        // The listing for the type leaves out the deleted Track profile.
        assertEquals(listOf("Street"), CarProfileManager.modesForSelectedVehicle(ModeProfileType.NLS).map { it.name })
    }

    @Test
    fun refusals_blankNames_noVehicle_duplicateController() = runBlocking {
        // This runs before any vehicle exists, so the profile is refused for that reason before
        // its name is checked.
        assertFalse(CarProfileManager.createModeProfile(ModeProfileType.LAUNCH, "Track", controller))
        assertEquals("Create or select a vehicle first.", CarProfileManager.message)
        assertFalse(CarProfileManager.createVehicle("   ", controller))
        assertEquals("Enter a vehicle name.", CarProfileManager.message)
        CarProfileManager.createVehicle("Corolla", controller)
        assertFalse(CarProfileManager.createModeProfile(ModeProfileType.LAUNCH, " ", controller))
        assertEquals("Enter a profile name.", CarProfileManager.message)
        // The serial is trimmed and upper-cased before it is stored.
        assertTrue(CarProfileManager.assignSelectedController(" ll-za-0007 "))
        assertEquals("LL-ZA-0007", CarProfileManager.selected!!.controllerSerial)
        CarProfileManager.createVehicle("Escort", controller)
        // Escort is now selected, and the serial already belongs to Corolla, so the same serial is
        // refused for Escort.
        assertFalse(CarProfileManager.assignSelectedController("LL-ZA-0007"))
        assertEquals("This controller is already assigned to another vehicle.", CarProfileManager.message)
    }
}
