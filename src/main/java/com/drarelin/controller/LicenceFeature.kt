/*
 * Shows a paid methanol-licence screen in place of the licensed content until the controller's
 * licence state reads ACTIVE. The form collects a licence key and email, enabling submission only
 * for a signed-in account with a usable controller serial. Submission posts a JSON request to the
 * licence server on the IO dispatcher and maps the reply into a LicenceServerResult. A result that
 * is ok, licensed and carries a certificate has that certificate saved for the serial first and
 * then installed on the controller.
 */
package com.drarelin.controller

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Builds the activation body: the fixed action and API token, the feature code, and the caller's
 * vehicle, device, key, email and account token.
 */
internal suspend fun activateMethLicence(
    vehicleId: String,
    deviceId: String,
    licenceKey: String,
    email: String,
    accountToken: String
): LicenceServerResult = licenceRequest(JSONObject()
    .put("action", "activateLicence")
    .put("token", "YOUR_LICENCE_API_TOKEN")
    .put("vehicleId", vehicleId)
    .put("deviceId", deviceId)
    .put("feature", METH_FEATURE)
    .put("licenceKey", licenceKey)
    .put("email", email)
    .put("accountToken", accountToken))

/**
 * Every failure path returns a result instead of throwing, so callers only need to check ok and
 * licensed.
 */
private suspend fun licenceRequest(body: JSONObject): LicenceServerResult = withContext(Dispatchers.IO) { try {
    val conn = (URL("https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec").openConnection() as HttpURLConnection).apply {
        // Waits up to 15 s to connect and 20 s to read; doOutput must be true before the body can
        // be written.
        requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000; doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    // Closing the output stream after writing the UTF-8 body completes the request, and reading
    // responseCode then blocks for the reply.
    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    val code = conn.responseCode
    // Error replies are read from the error stream so their JSON message can be shown
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    // An empty or non-JSON body makes JSONObject throw, which lands in the catch with ok=false and
    // the exception's message.
    conn.disconnect(); val json = JSONObject(text)
    // Missing fields default to false or blank. The message prefers "message", then "error", then
    // a generic failure text.
    LicenceServerResult(json.optBoolean("ok", false), json.optBoolean("licensed", false), json.optString("certificate", ""), json.optString("message", json.optString("error", "Licence request failed")))
} catch (e: Exception) { LicenceServerResult(false, false, message = e.message ?: "Unable to contact the licence server") } }

@Composable
fun MethLicenceGate(
    controller: DrareLinController,
    account: DrareLinAccount,
    licensedContent: @Composable () -> Unit
) {
    // An active licence short-circuits to the licensed content, so none of the form state below is
    // created.
    if (controller.methLicenceState == MethLicenceState.ACTIVE) { licensedContent(); return }
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // With no selected car, the id and serial are empty, which keeps submission disabled.
    val car = CarProfileManager.selected; val carId = car?.vehicleId.orEmpty(); val serial = car?.controllerSerial.orEmpty()
    // The key clears when the serial changes. The email resets to the account email when the
    // serial or account email changes.
    var licenceKey by remember(serial) { mutableStateOf("") }; var email by remember(serial, account.email) { mutableStateOf(account.email) }
    // The local message is re-seeded whenever the controller's licence message changes, replacing
    // any earlier activation result.
    var working by remember { mutableStateOf(false) }; var message by remember(serial, controller.methLicenceMessage) { mutableStateOf(controller.methLicenceMessage) }
    // Outside simulation, the connected device id must equal the car's serial; serial "ABC" with
    // deviceId "XYZ" disables the button. Including !working blocks a second tap while a request
    // is running.
    val canSubmit = !working && (controller.connectionState == ConnectionState.CONNECTED || controller.simulationEnabled) && account.isSignedIn && serial.isNotBlank() && serial != "UNKNOWN" && (controller.simulationEnabled || controller.deviceId == serial)
    LazyColumn(Modifier.fillMaxSize().background(LicenceBackground), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { LicenceCard("METHANOL CONTROL — PAID FEATURE") {
            Text("Enter the Methanol licence key issued for this Launch Limit controller.", color = LicenceText, fontWeight = FontWeight.Bold); Spacer(Modifier.height(6.dp))
            LicenceRow("Vehicle", car?.name.orEmpty()); LicenceRow("Registered device", serial); LicenceRow("Account", account.email); LicenceRow("Controller status", controller.methLicenceState.name)
            if (controller.simulationEnabled) Text("TEST MODE: the licence is checked against Google Sheets for LL-ZA-TEST-0001.", color = LicenceRed, fontWeight = FontWeight.Bold)
            FriendlyStatusMessage(message)
        } }
        item { LicenceCard("ACTIVATE LICENCE") {
            // Typing "meth-ab1c x" becomes "METH-AB1CX": input is upper-cased with the US locale,
            // then anything but letters, digits and hyphens is dropped, and the result is capped
            // at 40 characters.
            OutlinedTextField(licenceKey, { licenceKey = it.uppercase(Locale.US).filter { c -> c.isLetterOrDigit() || c == '-' }.take(40) }, Modifier.fillMaxWidth(), label = { Text("Licence key") }, placeholder = { Text("METH-XXXX-XXXX-XXXX") }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters), colors = licenceFieldColours(), singleLine = true)
            // Whitespace is trimmed on every edit and the email is capped at 150 characters.
            OutlinedTextField(email, { email = it.trim().take(150) }, Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), colors = licenceFieldColours(), singleLine = true)
            // The key must be exactly METH plus three hyphen-separated groups of four upper-case
            // letters or digits, 19 characters in all.
            val validKey = Regex("^METH-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$").matches(licenceKey.trim().uppercase())
            val validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
            // The working flag and message are set before launching, so the button disables
            // immediately and the busy text shows during the network call.
            Button({ working = true; message = "Checking licence key"; scope.launch {
                // The server text is passed through ProductionMessages with a fallback before
                // display, and working is cleared whatever the outcome.
                val result = activateMethLicence(carId, serial, licenceKey, email, account.sessionToken); working = false; message = ProductionMessages.format(ProductionMessages.from(result.message, "We could not complete the licence request."))
                // A reply that is ok but not licensed, or that lacks a certificate, only updates
                // the message; nothing is stored or installed.
                if (result.ok && result.licensed && result.certificate.isNotBlank()) { MethLicenceStore.saveCertificate(context, serial, result.certificate); controller.installMethLicence(result.certificate) }
            } }, Modifier.fillMaxWidth(), enabled = canSubmit && validKey && validEmail, colors = ButtonDefaults.buttonColors(containerColor = LicenceRed, contentColor = LicenceText)) { SubtleBusyIndicator(working); Text(if (working) "ACTIVATING…" else "ACTIVATE METHANOL LICENCE", fontWeight = FontWeight.Bold) }
        } }
    }
}

/**
 * Draws a bordered card with a raised title band and divider above a padded column; the
 * ColumnScope receiver lets callers place children directly in that column.
 */
@Composable private fun LicenceCard(title: String, content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth(), RoundedCornerShape(13.dp), CardDefaults.cardColors(containerColor = LicencePanel), border = BorderStroke(1.dp, LicenceBorder)) {
    Column { Text(title, Modifier.fillMaxWidth().background(LicenceRaised).padding(14.dp), color = LicenceRed, fontWeight = FontWeight.Bold); HorizontalDivider(color = LicenceBorder); Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
}

/**
 * The weighted label takes the spare width so the value sits at the right edge; a blank value
 * shows a dash, such as the vehicle name when no car is selected.
 */
@Composable private fun LicenceRow(label: String, value: String) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f), color = LicenceMuted); Text(value.ifBlank { "—" }, color = LicenceText, fontWeight = FontWeight.Bold)
}

@Composable private fun licenceFieldColours(): TextFieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = LicenceText, unfocusedTextColor = LicenceText, focusedContainerColor = LicenceBackground, unfocusedContainerColor = LicenceBackground, cursorColor = LicenceRed, focusedBorderColor = LicenceRed, unfocusedBorderColor = LicenceBorder, focusedLabelColor = LicenceRed, unfocusedLabelColor = LicenceMuted)

internal const val LICENCE_PREFS = "launch_limit_paid_licences"
/**
 * Sent as the "feature" field so the server knows which paid feature is being activated.
 */
private const val METH_FEATURE = "METH"
/**
 * Fixed dark palette used by the licence screen's cards, rows, fields and button.
 */
private val LicenceBackground = Color(0xFF080D13)
private val LicencePanel = Color(0xFF111820)
private val LicenceRaised = Color(0xFF151D26)
private val LicenceBorder = Color(0xFF303A47)
private val LicenceRed = Color(0xFFFF263B)
private val LicenceText = Color(0xFFF7F9FC)
private val LicenceMuted = Color(0xFFAAB5C4)
private val LicenceGreen = Color(0xFF35D47A)
