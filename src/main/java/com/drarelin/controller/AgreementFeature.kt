/*
 * Blocks the main UI until the connected controller's device ID has a valid signed agreement, and
 * shows that acceptance elsewhere as a status card. AgreementGate loads the stored receipt for the
 * current device through AgreementStore and renders either the wrapped content or the agreement
 * screen. The screen collects a name, an email, a drawn signature and two confirmations, then
 * hands them to submitAgreement in a coroutine. The resulting receipt returns through onAccepted
 * into the gate's state, which swaps the screen for the content. Shared colours and LegalCard give
 * the gate screen and the status card one look, and two helpers format a UTC timestamp and a hex
 * digest.
 */
package com.drarelin.controller

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Shown both on the status card and in the title of the agreement card on the signing screen.
 */
internal const val AGREEMENT_VERSION = "1.0.0"

internal const val LAUNCH_LIMIT_APP_VERSION = "1.8.0"

internal const val AGREEMENT_UPLOAD_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

internal const val AGREEMENT_UPLOAD_TOKEN = "YOUR_UPLOAD_TOKEN"

private const val PREFS_NAME = "launch_limit_legal_acceptance"

/**
 * Dark palette shared by the gate screen, the status card and the cards; every value is ARGB with
 * full alpha.
 */
internal val LegalBackground = Color(0xFF080D13)

internal val LegalPanel = Color(0xFF111820)

internal val LegalRaised = Color(0xFF151D26)

internal val LegalBorder = Color(0xFF303A47)

internal val LegalRed = Color(0xFFFF263B)

internal val LegalText = Color(0xFFF7F9FC)

internal val LegalMuted = Color(0xFFAAB5C4)

internal val LegalGreen = Color(0xFF35D47A)

/**
 * A raw string with no trimIndent, so clause lines must stay flush left or their indentation would
 * show. The leading and trailing newlines are removed by trim() where the screen displays it.
 */
internal const val AGREEMENT_TEXT = """
1. Product purpose and motorsport use. Launch Limit is an aftermarket performance controller intended for knowledgeable users. It can interrupt ignition-coil power and command auxiliary equipment. It is not an original vehicle-manufacturer safety system.

2. Assumption of risk. The user understands that installation, configuration and operation may cause engine, transmission, clutch, drivetrain, exhaust, catalytic-converter, turbocharger, supercharger, electrical, fuel-system, methanol-system or other vehicle damage. Incorrect use may also cause fire, loss of vehicle control, bodily injury or death.

3. Installation and verification. The product must be installed and tested by a competent person. Wiring, fusing, connectors, grounding, sensor selection, calibration, ignition-current capacity, methanol-system compatibility and the physical bypass must be verified for the specific vehicle before road or track use.

4. User responsibility. The user is solely responsible for all settings, activation methods, RPM limits, cut durations, throttle thresholds, clutch thresholds, methanol conditions and safety checks. The user must stop using the system immediately if operation is abnormal.

5. No warranty of vehicle compatibility. Vehicle wiring, sensors, ECU logic and electrical behaviour differ by model and modification level. No representation is made that the product is suitable for every vehicle or configuration.

6. Limitation of liability. To the fullest extent permitted by applicable law, the developer, supplier, seller, installer and their representatives will not be liable for indirect, consequential, special or incidental loss; loss of use; loss of profits; racing or event loss; towing; recovery; repair; replacement; personal injury; or property damage arising from installation, configuration or use. Nothing in this agreement excludes liability that cannot lawfully be excluded.

7. Indemnity. To the fullest extent permitted by law, the user agrees to indemnify the developer and supplier against claims arising from the user's installation, configuration, modification, resale or use of the product, except to the extent caused by liability that cannot lawfully be excluded.

8. Road legality and insurance. The user is responsible for confirming compliance with road, emissions, vehicle-approval, insurance, warranty, motorsport and workplace requirements. The product must not be used where prohibited.

9. Methanol safety. Methanol and water-methanol systems involve flammable or hazardous fluids, pressure, electrical loads and engine-damage risk. Launch Limit should command an appropriately protected external methanol controller or relay. The user must provide suitable low-level, flow, pressure and other safeguards where required.

10. Data and privacy. The user authorises storage of the name, email address, signature, controller device ID, firmware/hardware details, acceptance time, agreement version and document integrity information for agreement evidence, product support, ownership records and legal compliance. Records will be stored in a restricted Launch Limit Google Drive account and must not be shared except for legitimate support, legal, regulatory or security purposes.

11. Electronic signature. By checking the confirmation boxes and drawing a signature, the user confirms that the information supplied is correct, that the agreement was available to read, and that the electronic action is intended to constitute acceptance.

12. Versioning. Acceptance applies to the agreement version displayed in this document. A later material revision may require new acceptance.
"""

/**
 * Wraps the app content. It shows the agreement screen only while a known device is connected and
 * its receipt fails validation; otherwise it shows the content.
 */
@Composable
fun AgreementGate(
    controller: DrareLinController,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current

    // "UNKNOWN" and blank IDs count as not connected, so a link that has not yet reported its ID
    // falls through to the content instead of the screen.
    val connected = controller.connectionState == ConnectionState.CONNECTED &&
        controller.deviceId.isNotBlank() &&
        controller.deviceId != "UNKNOWN"

    // Keyed on deviceId, so switching to another unit reloads that unit's receipt. When nothing is
    // connected at first composition, null is stored and no load happens. onAccepted later
    // overwrites this state directly, so the gate passes without reading storage again.
    var agreementReceipt by remember(controller.deviceId) { mutableStateOf(if (connected) AgreementStore.load(context, controller.deviceId) else null) }

    // A failing check replaces the content entirely. The receipt that failed is still passed down
    // so its name and email can prefill the form.
    if (connected && !AgreementStore.isValidFor(
            agreementReceipt,
            controller.deviceId,
        )
    ) {
        AgreementScreen(
            controller = controller,
            existingReceipt = agreementReceipt,
            onAccepted = { agreementReceipt = it },
        )
    } else {
        // Reached both when no valid device is connected and when the receipt passes for this
        // device.
        content()
    }
}

/**
 * Shows ACCEPTED whenever any receipt loads for the device; it does not apply the isValidFor check
 * that the gate uses.
 */
@Composable
fun AgreementStatusCard(controller: DrareLinController) {
    val context = LocalContext.current
    // A separate remembered copy from the gate's, so clearing here updates this card at once but
    // does not touch the gate's state.
    var receipt by remember(controller.deviceId) { mutableStateOf(AgreementStore.load(context, controller.deviceId)) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), colors = CardDefaults.cardColors(containerColor = LegalPanel), border = BorderStroke(1.dp, LegalBorder)) {
        Column {
            Row(Modifier.fillMaxWidth().background(LegalRaised).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("LEGAL AGREEMENT", color = LegalRed, fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(color = LegalBorder)
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                AgreementDataRow("Agreement version", AGREEMENT_VERSION)
                AgreementDataRow("Status", if (receipt != null) "ACCEPTED" else "NOT ACCEPTED")
                // Falls back to the controller's live ID when there is no receipt, so the row
                // always names a device.
                AgreementDataRow("Device ID", receipt?.deviceId ?: controller.deviceId)
                AgreementDataRow("Accepted by", receipt?.fullName ?: "—")
                AgreementDataRow("Accepted at", receipt?.acceptedAtUtc ?: "—")
                AgreementDataRow("Record ID", receipt?.recordId ?: "—")
                // Removes the stored receipt for the current ID, then nulls local state so the
                // rows switch to "—" without recomposing from storage.
                OutlinedButton(
                    onClick = {
                        AgreementStore.clear(context, controller.deviceId)
                        receipt = null
                    },
                    border = BorderStroke(1.dp, LegalBorder),
                ) { Text("Clear local acceptance receipt") }
            }
        }
    }
}

/**
 * The label takes all spare width through weight(1f), which pushes the bold value to the right.
 * Top alignment keeps a wrapped value level with its label.
 */
@Composable
private fun AgreementDataRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f), color = LegalMuted, fontSize = 12.sp)
        Text(value, color = LegalText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The signing form. Submission is enabled only when every field, both confirmations, a signature
 * and a device ID are present.
 */
@Composable
private fun AgreementScreen(
    controller: DrareLinController,
    existingReceipt: AgreementReceipt?,
    onAccepted: (AgreementReceipt) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name and email are kept as MutableState holders and not only as delegates, because
    // submitAgreement receives the holders themselves. They are prefilled from any earlier
    // receipt.
    val fullNameState = remember { mutableStateOf(existingReceipt?.fullName ?: "") }
    var fullName by fullNameState
    val emailState = remember { mutableStateOf(existingReceipt?.email ?: "") }
    var email by emailState
    // Both confirmations start unchecked every time the screen opens, even when an earlier receipt
    // exists.
    var readConfirmed by remember { mutableStateOf(false) }
    var privacyConfirmed by remember { mutableStateOf(false) }
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    // A snapshot list, so strokes added by the pad or removed by "Clear signature" recompose
    // canSubmit.
    val strokes = remember { mutableStateListOf<SignatureStroke>() }
    // Looked up once per composition of this screen and passed to submitAgreement.
    val installationId = remember { AgreementStore.installationId(context) }
    val startScan = rememberBleScan(controller)
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // Only the ID is checked here, not the connection state, unlike the gate's own test.
    val connectedDevice = controller.deviceId.isNotBlank() && controller.deviceId != "UNKNOWN"
    // A name of "Al" has trimmed length 2 and keeps the button disabled, while "Ali" passes. The
    // !uploading term disables the button while a submission is running, which stops a second
    // launch.
    val canSubmit = fullName.trim().length >= 3 && emailValid && readConfirmed && privacyConfirmed && strokes.isNotEmpty() && connectedDevice && !uploading

    Surface(Modifier.fillMaxSize(), color = LegalBackground) {
        // statusBarsPadding is needed because the Surface fills the whole screen, status bar area
        // included.
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 14.dp),
        ) {
            item { Spacer(Modifier.height(8.dp)) }
            item {
                LegalCard("CONNECT THE CONTROLLER") {
                    Text("The agreement is linked to the physical Launch Limit unit. Connect it before signing.", color = LegalMuted)
                    Spacer(Modifier.height(8.dp))
                    // Shows the enum constant's name as the live connection status.
                    AgreementDataRow("Connection", controller.connectionState.name)
                    AgreementDataRow("Device ID", controller.deviceId)
                    AgreementDataRow("Firmware", controller.firmwareVersion)
                    AgreementDataRow("Hardware", controller.hardwareRevision)
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = startScan,
                        colors = ButtonDefaults.buttonColors(containerColor = LegalRed),
                    ) {
                        Icon(Icons.Default.Bluetooth, null)
                        Spacer(Modifier.width(7.dp))
                        Text("SCAN FOR LAUNCH LIMIT")
                    }
                    // Each device found by the scan gets its own Connect button, which calls
                    // controller.connect directly.
                    controller.discoveredDevices.forEach { device ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(device.name, color = LegalText, fontWeight = FontWeight.Bold)
                                Text("${device.address}  ${device.rssi} dBm", color = LegalMuted, fontSize = 11.sp)
                            }
                            OutlinedButton(
                                onClick = { controller.connect(device) },
                            ) { Text("Connect") }
                        }
                    }
                }
            }
            item {
                LegalCard("LEGAL AGREEMENT VERSION $AGREEMENT_VERSION") {
                    Text(
                        AGREEMENT_TEXT.trim(),
                        color = LegalText,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
            item { Spacer(Modifier.height(14.dp)) }
            item {
                LegalCard("YOUR DETAILS") {
                    OutlinedTextField(
                        value = fullName,
                        onValueChange = { fullName = it.take(100) },
                        label = { Text("Legal full name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = legalTextFieldColours(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.take(150) },
                        label = { Text("Email address") },
                        singleLine = true,
                        isError = email.isNotBlank() && !emailValid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                        colors = legalTextFieldColours(),
                    )
                }
            }
            item {
                LegalCard("SIGNATURE") {
                    Text("Sign in the box below", color = LegalMuted)
                    Spacer(Modifier.height(8.dp))
                    // The pad appends to this same list, which is what canSubmit and
                    // submitAgreement see. Clearing it empties the list and disables submission.
                    SignaturePad(strokes)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { strokes.clear() },
                    ) { Text("Clear signature") }
                }
            }
            item {
                LegalCard("CONFIRMATION") {
                    AgreementCheckbox(readConfirmed, { readConfirmed = it }, "I have read and understood the agreement, accept the stated risks and conditions, and intend my electronic signature to be binding.")
                    AgreementCheckbox(privacyConfirmed, { privacyConfirmed = it }, "I consent to my name, email address, signature, controller details and acceptance record being processed and stored for agreement, support and legal-record purposes.")
                }
            }
            item {
                if (errorMessage.isNotBlank()) {
                    // The colour depends on the wording: a message containing "saved" or
                    // "success", in any case, shows green, and anything else shows muted.
                    Text(errorMessage, color = if (errorMessage.contains("saved", true) || errorMessage.contains("success", true)) LegalGreen else LegalMuted, fontWeight = FontWeight.Bold)
                }
                // uploading is set before the coroutine starts, so the next frame already shows
                // the spinner and the button is disabled. The scope from rememberCoroutineScope is
                // cancelled if this screen leaves composition.
                Button(
                    onClick = {
                        uploading = true
                        errorMessage = "Creating and uploading agreement…"
                        scope.launch {
                            // The PDF, its SHA-256, the upload and the saved receipt; the status
                            // line shows the outcome and uploading is cleared either way.
                            submitAgreement(controller, installationId, context, onAccepted, strokes, fullNameState, emailState, errorMessageState, uploadingState)
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = LegalRed),
                ) {
                    if (uploading) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.size(8.dp))
                    }
                    Text("ACCEPT, SIGN AND UPLOAD", fontWeight = FontWeight.Bold)
                }
                // Explains why the button stays disabled when the controller has not supplied a
                // usable ID.
                if (!connectedDevice) {
                    Text(
                        "Connect a controller with a valid device ID before acceptance.",
                        color = LegalMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Starts a BLE scan, asking first for the permissions it needs when they are not all held; the DEVICE
 * screen scans the same way.
 */
@Composable
internal fun rememberBleScan(controller: DrareLinController): () -> Unit {
    val context = LocalContext.current
    // From API 31, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
    // location instead. The result is remembered so the callback and the click check use the same
    // array.
    val requiredPermissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // A permission counts if it was granted in this result or is already held. If any one is
    // missing, the scan simply does not start, with no message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (requiredPermissions.all { permission -> result[permission] == true || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED }) {
            controller.startBleScan()
        }
    }
    // The check runs at click time, so permissions granted outside the app are picked up. The
    // system dialog is shown only when at least one permission is missing.
    return {
        val allGranted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) controller.startBleScan() else permissionLauncher.launch(requiredPermissions)
    }
}

/**
 * A header strip in the accent colour, then a divider, then the caller's content in a padded
 * column. The ColumnScope receiver lets callers use column modifiers.
 */
@Composable
internal fun LegalCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = LegalPanel), border = BorderStroke(1.dp, LegalBorder)) {
        Column {
            Text(title, modifier = Modifier.fillMaxWidth().background(LegalRaised).padding(13.dp), color = LegalRed, fontWeight = FontWeight.Bold)
            HorizontalDivider(color = LegalBorder)
            Column(Modifier.padding(14.dp), content = content)
        }
    }
}

/**
 * Only the Checkbox toggles; tapping the text does nothing. The 11dp top padding lines the first
 * text line up with the checkbox.
 */
@Composable
private fun AgreementCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, colors = CheckboxDefaults.colors(checkedColor = LegalRed))
        Text(
            text,
            color = LegalText,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 11.dp),
        )
    }
}

/**
 * Records each drag as a SignatureStroke holding a smoothed path and its raw points, and appends
 * each new stroke to the caller's list.
 */
@Composable
private fun SignaturePad(strokes: MutableList<SignatureStroke>) {
    // The stroke that the current drag extends. Moves that arrive while it is null are ignored.
    var activeStroke by remember { mutableStateOf<SignatureStroke?>(null) }
    // Incremented on every change, because mutating a Path in place does not notify Compose by
    // itself.
    var redrawTick by remember { mutableIntStateOf(0) }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .border(1.dp, LegalBorder, RoundedCornerShape(8.dp))
            .semantics { contentDescription = "Signature pad" }
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so this detector is installed once and always
                // appends to the same strokes list.
                detectDragGestures(
                    onDragStart = { start ->
                        val stroke = SignatureStroke().apply {
                            points += start
                            path.moveTo(start.x, start.y)
                        }
                        strokes += stroke
                        activeStroke = stroke
                        redrawTick++
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val stroke = activeStroke ?: return@detectDragGestures
                        val current = change.position
                        val previous = stroke.points.lastOrNull() ?: current
                        val mid = Offset((previous.x + current.x) / 2f, (previous.y + current.y) / 2f)
                        stroke.path.quadraticBezierTo(previous.x, previous.y, mid.x, mid.y)
                        stroke.points += current
                        redrawTick++
                    },
                    onDragEnd = {
                        activeStroke?.let { stroke ->
                            stroke.points.lastOrNull()?.let { last -> stroke.path.lineTo(last.x, last.y) }
                        }
                        activeStroke = null
                        redrawTick++
                    },
                    onDragCancel = { activeStroke = null; redrawTick++ },
                )
            },
    ) {
        // Reading the tick makes the canvas redraw while the paths are mutated in place.
        redrawTick
        // Every stroke is drawn in black at 4 px with round caps and joins, on the white
        // background set in the modifier.
        strokes.forEach { stroke ->
            drawPath(
                path = stroke.path,
                color = Color.Black,
                style = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * One colour set shared by both form fields, so focused and unfocused states keep the dark
 * background and the accent border.
 */
@Composable
private fun legalTextFieldColours() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LegalText,
    unfocusedTextColor = LegalText,
    focusedContainerColor = LegalBackground,
    unfocusedContainerColor = LegalBackground,
    focusedBorderColor = LegalRed,
    unfocusedBorderColor = LegalBorder,
    cursorColor = LegalRed,
    focusedLabelColor = LegalRed,
    unfocusedLabelColor = LegalMuted,
)

/**
 * Second-precision ISO-8601 text in UTC with a literal Z. A new formatter is built on each call,
 * and Locale.US keeps the digits ASCII.
 */
internal fun utcNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date())

/**
 * Lowercase hex with two characters per byte, 64 characters in total. "%02x" formats a negative
 * Byte as its unsigned value, so -1 gives "ff" and 10 gives "0a".
 */
internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { "%02x".format(it) }
