/*
 * Renders a card that lists the non-deleted vehicles from CarProfileManager as buttons that select
 * them, and offers controls to create a vehicle, attach the account's selected controller serial
 * to the selected vehicle, and sync. Vehicle creation and sync run in a coroutine scope tied to
 * this composable. All other state is read from CarProfileManager and DrareLinAccount on each
 * recomposition.
 */
package com.drarelin.controller

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun CarProfilesCard(controller: DrareLinController) {
    val scope = rememberCoroutineScope()
    // The draft name survives recomposition, and the input handler cuts it to its first 60
    // characters.
    var vehicleName by remember { mutableStateOf("") }

    SectionCard("VEHICLE PROFILES", "◆") {
        Text("Each vehicle has its own controller and its own Launch, NLS and Meth profiles.")

        // Deleted vehicles stay in the manager's list and are only filtered out here.
        val activeVehicles = CarProfileManager.vehicles.filter { !it.deleted }
        if (activeVehicles.isEmpty()) {
            Text("No vehicles created yet.")
        } else {
            activeVehicles.forEach { vehicle ->
                OutlinedButton(
                    onClick = { CarProfileManager.selectVehicle(vehicle.vehicleId, controller) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    val selectedMark = if (CarProfileManager.selectedVehicleId == vehicle.vehicleId) "✓ " else ""
                    // A serial that is empty or only whitespace shows as "NO CONTROLLER".
                    val controllerText = vehicle.controllerSerial.ifBlank { "NO CONTROLLER" }
                    Text(selectedMark + vehicle.name + " • " + controllerText)
                }
            }
        }

        OutlinedTextField(
            value = vehicleName,
            onValueChange = { vehicleName = it.take(60) },
            label = { Text("New vehicle name") },
            modifier = Modifier.fillMaxWidth()
        )

        Button(
            onClick = {
                scope.launch {
                    // The field is cleared only when createVehicle returns true, so after a failed
                    // attempt the typed name stays for a retry.
                    val createdName = vehicleName
                    if (CarProfileManager.createVehicle(createdName, controller)) {
                        vehicleName = ""
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = vehicleName.isNotBlank()
        ) { Text("CREATE FREE VEHICLE SLOT") }

        val selected = CarProfileManager.selected
        // The assign controls appear only while a vehicle is selected.
        if (selected != null) {
            HorizontalDivider()
            Text("Selected vehicle: " + selected.name)
            Button(
                onClick = { CarProfileManager.assignSelectedController(DrareLinAccount.selectedSerial) },
                modifier = Modifier.fillMaxWidth(),
                enabled = DrareLinAccount.selectedSerial.isNotBlank()
            ) { Text("ASSIGN THIS CONTROLLER TO SELECTED VEHICLE") }
        }

        Button(
            onClick = { scope.launch { CarProfileManager.sync(controller) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = DrareLinAccount.isSignedIn && !CarProfileManager.syncing
        ) { Text(if (CarProfileManager.syncing) "SYNCING PROFILES..." else "SYNC VEHICLES, CONTROLLERS AND PROFILES") }

        Text(CarProfileManager.message)
    }
}
