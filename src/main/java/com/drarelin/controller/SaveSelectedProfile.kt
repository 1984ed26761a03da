/*
 * A null type saves the vehicle profile; any other type saves that mode's profile.
 */
package com.drarelin.controller

suspend fun saveSelectedProfile(type: ModeProfileType?, controller: DrareLinController) {
    if (type == null) CarProfileManager.saveVehicle(controller) else CarProfileManager.saveMode(type, controller)
}
