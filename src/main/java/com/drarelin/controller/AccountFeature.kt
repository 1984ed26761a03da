/*
 * Builds the Compose UI for signing in, registering, resetting a password, registering a
 * controller, and a dropdown for picking among the account's devices. Both composables read
 * account data from the DrareLinAccount object and hand user actions back to it. In the card, each
 * field value lives in remembered MutableState. Buttons launch suspend helpers on the
 * composition's coroutine scope and pass them the state holders themselves, so each helper sees
 * the values current when it runs. Which fields are shown depends on the isSignedIn flag and the
 * mode string.
 */
package com.drarelin.controller

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The button's label is DrareLinAccount.selectedName. The menu shows each device as name and
 * serial, and choosing one passes that serial to DrareLinAccount.select and then closes the menu.
 */
@Composable
fun RegisteredDeviceSelector(controller: DrareLinController) {
    // The open flag is local to this composable instance and starts closed. Only the button opens
    // it, and only a dismiss or a selection closes it.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded.value = true }) {
            Text(DrareLinAccount.selectedName)
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DrareLinAccount.devices.forEach { device ->
                DropdownMenuItem(
                    text = { Text(device.name + " • " + device.serialNumber) },
                    onClick = {
                        DrareLinAccount.select(device.serialNumber)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/**
 * Shows one of two layouts: a sign-in, register or reset form while signed out, or the profile,
 * device list and controller registration while signed in.
 */
@Composable
fun AccountAndDevicesCard(controller: DrareLinController) {
    val scope = rememberCoroutineScope()
    // Holds one of the three strings offered by the buttons below. REGISTER adds the full name
    // field, RESET replaces the password field and submit button with a code, a new password and
    // two actions, and LOGIN adds neither.
    val mode = remember { mutableStateOf("LOGIN") }
    val fullName = remember { mutableStateOf("") }
    // The email is seeded from the account only on first composition. Later changes to
    // DrareLinAccount.email do not overwrite what the user typed.
    val email = remember { mutableStateOf(DrareLinAccount.email) }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val deviceSerial = remember { mutableStateOf("") }
    val devicePassword = remember { mutableStateOf("") }

    SectionCard("ACCOUNT & CONTROLLERS", "◎") {
        if (!DrareLinAccount.isSignedIn) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A tap only changes the mode and keeps all field values, so an email typed under
                // LOGIN is still there after switching to RESET.
                listOf("LOGIN", "REGISTER", "RESET").forEach { value ->
                    OutlinedButton(onClick = { mode.value = value }) { Text(value) }
                }
            }
            if (mode.value == "REGISTER") {
                OutlinedTextField(
                    value = fullName.value,
                    onValueChange = { fullName.value = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("FULL NAME") },
                )
            }
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.trim().take(150) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("EMAIL") },
            )
            if (mode.value == "RESET") {
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("SIX DIGIT CODE") },
                )
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it.take(128) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("NEW PASSWORD") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both actions get the email holder itself, not its text. The scope belongs to
                    // this composition, so its coroutines are cancelled when the card leaves it.
                    OutlinedButton(onClick = { scope.launch { requestPasswordReset(email) } }, modifier = Modifier.weight(1f)) { Text("SEND CODE") }
                    Button(onClick = { scope.launch { resetAccountPassword(email, code, newPassword) } }, modifier = Modifier.weight(1f)) { Text("RESET") }
                }
            } else {
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it.take(128) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PASSWORD") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                val ready = !DrareLinAccount.busy && Patterns.EMAIL_ADDRESS.matcher(email.value).matches() && password.value.length >= 10
                // One button serves both modes. submitAccountForm receives the mode holder and
                // reads it to choose between sign-in and account creation.
                Button(
                    onClick = { scope.launch { submitAccountForm(mode, fullName, email, password) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ready,
                ) {
                    // The indicator sits inside the button. Since ready is false while busy, the
                    // button is disabled whenever the indicator would be active.
                    SubtleBusyIndicator(DrareLinAccount.busy)
                    Text(if (mode.value == "REGISTER") "CREATE ACCOUNT" else "SIGN IN", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Text(DrareLinAccount.fullName, color = Color.White, fontWeight = FontWeight.Bold)
            Text(DrareLinAccount.email)
            Text("Your profiles are available offline and sync automatically when connected.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { scope.launch { refreshAccountData() } }, modifier = Modifier.weight(1f)) { Text("REFRESH") }
                OutlinedButton(onClick = { scope.launch { logoutAccount() } }, modifier = Modifier.weight(1f)) { Text("SIGN OUT") }
            }
            // Each line shows the device name and serial, then ACTIVE or LOCKED depending on
            // methActive.
            DrareLinAccount.devices.forEach { device ->
                Text(device.name + " • " + device.serialNumber + " • METH " + if (device.methActive) "ACTIVE" else "LOCKED")
            }
            HorizontalDivider()
            Text("Register connected controller", fontWeight = FontWeight.Bold)
            // This shows the id the controller reports, which can differ from the serial typed
            // below.
            Text("Serial detected: " + controller.deviceId)
            OutlinedTextField(
                value = deviceSerial.value,
                onValueChange = { deviceSerial.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("CONTROLLER SERIAL NUMBER") },
            )
            OutlinedTextField(
                value = devicePassword.value,
                onValueChange = { devicePassword.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("CONTROLLER PASSWORD") },
                visualTransformation = PasswordVisualTransformation(),
            )
            // The password needs at least six characters, and the controller's id must not be the
            // literal "UNKNOWN". Either five characters or an id of "UNKNOWN" keeps the button
            // disabled, whatever the serial field holds.
            val enabled = devicePassword.value.length >= 6 && controller.deviceId != "UNKNOWN"
            Button(
                onClick = { scope.launch { addDeviceAndClearPsk(controller, deviceSerial, devicePassword) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) { Text("REGISTER CONTROLLER") }
        }
        // This runs after the if/else, so the status message appears below both the signed-in and
        // the signed-out layouts.
        FriendlyStatusMessage(DrareLinAccount.statusMessage)
    }
}
