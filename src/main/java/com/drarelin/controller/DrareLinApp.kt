/*
 * Builds the main app screen, which runs behind AgreementGate. The header, the update banner, a
 * row of tabs and the chosen screen are stacked in a column, and the update centre replaces all of
 * them while the update manager says it is visible. A saveable AppScreen value picks which screen
 * fills the space left below the tabs. Each settings screen reads one config or profile value from
 * the controller and, on every edit, assigns back a copy with one field changed, so the controller
 * keeps the edited state. Actions such as write, prime, connect, scan and profile saving go to the
 * controller or to CarProfileManager, and suspend calls are launched in a scope owned by the
 * composable that started them.
 */
package com.drarelin.controller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The app after the splash: header, update banner, the row of screens and the chosen screen, all
 * behind the agreement gate. The update centre, when open, takes the place of the screens.
 */
@Composable
fun DrareLinApp(controller: DrareLinController) {
    // This context is used only by the update check launched once below.
    val context = LocalContext.current
    // rememberSaveable keeps the chosen tab across recreation, and an enum is saveable without a
    // custom saver. The tab starts on DASHBOARD. It is declared outside the gate and the
    // update-centre branch, so opening and closing the centre returns to the same tab.
    var screen by rememberSaveable { mutableStateOf(AppScreen.DASHBOARD) }
    // Unforced: the manager itself keeps to one check a day.
    LaunchedEffect(Unit) { DrareLinUpdateManager.checkForUpdates(context, controller) }

    // systemBarsPadding keeps the whole app clear of the status and navigation bars, while the
    // background colour still fills the area behind them.
    Box(Modifier.fillMaxSize().background(AppBackground).systemBarsPadding()) {
        // Everything that follows is passed to AgreementGate as its content lambda.
        AgreementGate(controller) {
            // This flag is read during composition. When it is set, the centre replaces the
            // header, banner, tabs and screen together, not just the body.
            if (DrareLinUpdateManager.updateCentreVisible) {
                DrareLinUpdateCentre(controller)
            } else {
                Column(Modifier.fillMaxSize()) {
                    AppHeader(controller)
                    // bannerText() returning null means no banner row at all. A non-null string is
                    // shown as the tappable red strip.
                    DrareLinUpdateManager.bannerText()?.let { DrareLinUpdateBanner(it) }
                    // Tapping a tab only writes screen. The when block below then composes the
                    // matching screen in place of the old one.
                    ScreenRow(screen) { screen = it }
                    // weight(1f) gives the chosen screen all the height left after the header,
                    // banner and tabs. Each screen's fillMaxSize list therefore scrolls inside
                    // that area instead of pushing the tabs off screen.
                    Box(Modifier.weight(1f)) {
                        // ScreenRow draws a tab for every AppScreen entry, so any new entry also
                        // needs a branch here.
                        when (screen) {
                            AppScreen.DASHBOARD -> DashboardScreen(controller)
                            AppScreen.LAUNCH -> LaunchScreen(controller)
                            AppScreen.NLS -> NlsScreen(controller)
                            // The methanol screen is the only one wrapped in a second gate.
                            // MethLicenceGate receives the controller and DrareLinAccount, and
                            // MethanolScreen is passed as its content.
                            AppScreen.METH -> MethLicenceGate(controller, DrareLinAccount) { MethanolScreen(controller) }
                            AppScreen.LOGS -> LoggingCreditsScreen(controller)
                            AppScreen.VEHICLE -> VehicleScreen(controller)
                            AppScreen.DEVICE -> DeviceScreen(controller)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AppHeader(controller: DrareLinController) {
    // The weighted middle column takes the width left after the wordmark and spacer, so long
    // device names stay beside the wordmark.
    Row(Modifier.fillMaxWidth().background(AppRaised).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("DRARELIN", color = AccentRed, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(controller.connectedDeviceName, color = TextPrimary, fontWeight = FontWeight.Bold)
            // The state is read once so that the text and its colour come from the same value.
            val state = controller.connectionState
            // For example, CONNECTED with simulation on reads "CONNECTED  •  SIMULATION" in green.
            // ERROR is red, and every other state is grey.
            Text(
                state.name + if (controller.simulationEnabled) "  •  SIMULATION" else "",
                color = when (state) {
                    ConnectionState.CONNECTED -> AppGreen
                    ConnectionState.ERROR -> AccentRed
                    else -> TextSecondary
                },
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun ScreenRow(current: AppScreen, onSelect: (AppScreen) -> Unit) {
    // horizontalScroll comes before padding, so the padding belongs to the scrolled content. When
    // the labels are wider than the screen, the row scrolls sideways instead of wrapping.
    Row(
        Modifier.fillMaxWidth().background(AppPanel).horizontalScroll(rememberScrollState()).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Tabs follow the declaration order of AppScreen.entries. Clip comes before background and
        // clickable, so both the fill and the touch ripple keep the rounded shape. Padding comes
        // last, so the whole padded chip is tappable.
        AppScreen.entries.forEach { entry ->
            Text(
                entry.shortLabel,
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (entry == current) AccentRed else AppRaised)
                    .clickable { onSelect(entry) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                color = TextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun ScreenList(content: LazyListScope.() -> Unit) {
    // Every screen shares this scrolling list with 12 dp padding and spacing. content is a
    // LazyListScope builder, not a composable, so screens add item blocks, and any remember-based
    // call must run before the builder.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

/**
 * The dashboard has three items: a grid of live readings, the last event text, and the software
 * test controller card.
 */
@Composable
private fun DashboardScreen(controller: DrareLinController) = ScreenList {
    item {
        // liveData is read once for this item, so every tile in one pass shows values from the
        // same snapshot.
        val data = controller.liveData
        // flag turns an active state into "ACTIVE" or "OFF". colour turns it red when active.
        fun flag(active: Boolean) = if (active) "ACTIVE" else "OFF"
        fun colour(active: Boolean) = if (active) AccentRed else TextPrimary
        // Twelve tiles. Locale.US keeps the decimal point as "." whatever the device language. The
        // clutch tile puts its voltage in the unit slot. The battery tile turns amber below 11.5
        // V, so 11.49 is amber and 11.50 is not. The fault tile is green only when the text equals
        // "None" ignoring case, and red for anything else. Methanol uses green when active, not
        // red.
        val metrics = listOf(
            Metric("ENGINE SPEED", data.rpm.toString(), "rpm"),
            Metric("THROTTLE", String.format(Locale.US, "%.1f", data.throttlePercent), "%"),
            Metric("THROTTLE SENSOR", String.format(Locale.US, "%.2f", data.throttleVolts), "V"),
            Metric("CLUTCH", if (data.clutchPressed) "PRESSED" else "RELEASED", String.format(Locale.US, "%.1f V", data.clutchVolts)),
            Metric("LAUNCH BUTTON", if (data.buttonPressed) "PRESSED" else "RELEASED", ""),
            Metric("BATTERY", String.format(Locale.US, "%.2f", data.batteryVolts), "V", if (data.batteryVolts < 11.5f) AppAmber else TextPrimary),
            Metric("LAUNCH CONTROL", flag(data.launchActive), "", colour(data.launchActive)),
            Metric("NO-LIFT SHIFT", flag(data.nlsActive), "", colour(data.nlsActive)),
            Metric("METHANOL", flag(data.methActive), "", if (data.methActive) AppGreen else TextPrimary),
            Metric("IGNITION CUT", flag(data.ignitionCutActive), "", colour(data.ignitionCutActive)),
            Metric("CUT REMAINING", data.cutRemainingMs.toString(), "ms"),
            Metric("FAULT", data.controllerFault, "", if (data.controllerFault.equals("None", true)) AppGreen else AccentRed),
        )
        // chunked(3) splits the twelve metrics into four rows of three. Each tile has weight(1f),
        // so the tiles in a row share its width equally.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            metrics.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { MetricTile(it, Modifier.weight(1f)) }
                }
            }
        }
    }
    // lastEvent is shown exactly as the controller holds it.
    item { SectionCard("LAST EVENT", "⚡") { Text(controller.lastEvent, color = TextPrimary) } }
    item {
        SectionCard("SOFTWARE TEST CONTROLLER", "⚙") {
            // Turning simulation on goes through updateSimulationEnabled, while the sliders and
            // switches below assign the sim properties directly.
            SettingSwitch("Enable software test controller", controller.simulationEnabled) { controller.updateSimulationEnabled(it) }
            // The simulated inputs are shown only while simulation is enabled. Turning it off
            // hides them but does not reset their values here.
            if (controller.simulationEnabled) {
                // Each slider writes straight to the controller on every drag step. For example,
                // the RPM slider is bounded to 0..9000 and its label rounds to whole rpm.
                SimulationSlider("Engine RPM", controller.simRpm, 0f..9000f, "%.0f") { controller.simRpm = it }
                SimulationSlider("Throttle %", controller.simThrottlePercent, 0f..100f, "%.0f") { controller.simThrottlePercent = it }
                SimulationSlider("Battery V", controller.simBatteryVolts, 9f..16f, "%.1f") { controller.simBatteryVolts = it }
                SettingSwitch("Clutch pressed", controller.simClutchPressed) { controller.simClutchPressed = it }
                SettingSwitch("Launch button pressed", controller.simButtonPressed) { controller.simButtonPressed = it }
            }
        }
    }
}

@Composable
private fun MetricTile(metric: Metric, modifier: Modifier) {
    // The tile takes its width from the caller's modifier, which the dashboard sets to an equal
    // weighted share.
    Surface(modifier, RoundedCornerShape(10.dp), color = AppRaised, border = BorderStroke(1.dp, AppBorder)) {
        Column(Modifier.padding(8.dp)) {
            // maxLines = 1 cuts off long labels and values instead of letting a tile grow taller
            // than the others in its row.
            Text(metric.label, color = TextSecondary, fontSize = 9.sp, maxLines = 1)
            Text(metric.value, color = metric.valueColour, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(metric.symbol, color = TextSecondary, fontSize = 10.sp)
        }
    }
}

@Composable
private fun SimulationSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, onChange: (Float) -> Unit) {
    // The label shows the current value in the given format with Locale.US. For example, 3500.6
    // with "%.0f" reads "Engine RPM: 3501".
    Text("$label: ${String.format(Locale.US, format, value)}", color = TextPrimary, fontSize = 13.sp)
    // The content description gives the slider the same spoken name as its label. valueRange keeps
    // the reported values inside the caller's bounds.
    Slider(value, onChange, Modifier.semantics { contentDescription = label }, valueRange = range)
}

/** A whole row that toggles, so the label itself can be tapped. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row makes the whole row one switch control for taps and accessibility. The
    // Switch gets a null callback so it only displays the state, and one tap cannot toggle twice.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = TextPrimary)
        Switch(checked, null)
    }
}

/**
 * Values pass through as text without parsing or checks. numeric only chooses the decimal
 * keyboard, which is the default, or the text keyboard.
 */
@Composable
private fun SettingField(label: String, value: String, numeric: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
    )
}

/**
 * Both buttons act on the controller's current configuration. Edits on the screens above are not
 * written until WRITE is pressed.
 */
@Composable
private fun ConfigActions(controller: DrareLinController) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { controller.writeConfiguration() }, Modifier.weight(1f)) { Text("WRITE", fontWeight = FontWeight.Bold) }
        OutlinedButton(onClick = { controller.restoreDefaults() }, Modifier.weight(1f)) { Text("RESTORE DEFAULTS", color = TextPrimary) }
    }
}

@Composable
private fun TriggerModePicker(mode: TriggerMode, onChange: (TriggerMode) -> Unit) {
    // Plain remember, not saveable, so the menu closes after recreation.
    var open by remember { mutableStateOf(false) }
    Box {
        // The button shows the current mode's display text and only opens the menu.
        OutlinedButton(onClick = { open = true }, Modifier.fillMaxWidth()) { Text("Trigger: ${mode.display}", color = TextPrimary) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an entry reports it to the caller first and then closes the menu.
            TriggerMode.entries.forEach { entry ->
                DropdownMenuItem(text = { Text(entry.display) }, onClick = { onChange(entry); open = false })
            }
        }
    }
}

/**
 * The launch screen stacks the launch profiles card, the settings card, a fixed information card
 * and the write/restore actions.
 */
@Composable
private fun LaunchScreen(controller: DrareLinController) = ScreenList {
    item { ModeProfilesCard(ModeProfileType.LAUNCH, controller) }
    item {
        // c is the config read for this composition. Each control copies c with one field changed
        // and assigns the whole copy to controller.launchConfig, so every other field keeps its
        // value as last read.
        val c = controller.launchConfig
        val set = { changed: LaunchConfig -> controller.launchConfig = changed }
        SectionCard("LAUNCH CONTROL", "⚑") {
            SettingSwitch("Launch control enabled", c.enabled) { set(c.copy(enabled = it)) }
            TriggerModePicker(c.triggerMode) { set(c.copy(triggerMode = it)) }
            SettingField("Launch RPM", c.launchRpm) { set(c.copy(launchRpm = it)) }
            SettingSwitch("Alternate launch RPM", c.alternateEnabled) { set(c.copy(alternateEnabled = it)) }
            SettingField("Alternate RPM", c.alternateRpm) { set(c.copy(alternateRpm = it)) }
            SettingSwitch("RPM lockout", c.lockoutEnabled) { set(c.copy(lockoutEnabled = it)) }
            SettingField("Lockout RPM", c.lockoutRpm) { set(c.copy(lockoutRpm = it)) }
            SettingSwitch("Throttle threshold", c.tpsThresholdEnabled) { set(c.copy(tpsThresholdEnabled = it)) }
            SettingField("Throttle threshold %", c.tpsThresholdPercent) { set(c.copy(tpsThresholdPercent = it)) }
            SettingField("Hysteresis RPM", c.hysteresisRpm) { set(c.copy(hysteresisRpm = it)) }
            SettingField("Cut on ms", c.cutOnMs) { set(c.copy(cutOnMs = it)) }
            SettingField("Cut off ms", c.cutOffMs) { set(c.copy(cutOffMs = it)) }
            SettingField("Maximum active ms", c.maxActiveMs) { set(c.copy(maxActiveMs = it)) }
        }
    }
    // The information card's lines come from the shared
    // ComposableSingletonsMainActivity.cardInformationLines, which the no-lift shift screen also
    // uses.
    item { SectionCard("CUT BEHAVIOUR", "!", ComposableSingletonsMainActivity.cardInformationLines) }
    item { ConfigActions(controller) }
}

/**
 * This screen has the same layout as the launch screen, built over NlsConfig.
 */
@Composable
private fun NlsScreen(controller: DrareLinController) = ScreenList {
    item { ModeProfilesCard(ModeProfileType.NLS, controller) }
    item {
        // Edits follow the same copy-and-assign pattern as the launch screen, writing to
        // controller.nlsConfig.
        val c = controller.nlsConfig
        val set = { changed: NlsConfig -> controller.nlsConfig = changed }
        SectionCard("NO-LIFT SHIFT", "⇅") {
            SettingSwitch("No-lift shift enabled", c.enabled) { set(c.copy(enabled = it)) }
            SettingSwitch("Automatic", c.automatic) { set(c.copy(automatic = it)) }
            SettingField("Minimum RPM", c.minimumRpm) { set(c.copy(minimumRpm = it)) }
            SettingField("Cut time ms", c.cutTimeMs) { set(c.copy(cutTimeMs = it)) }
            SettingField("Throttle threshold %", c.tpsThresholdPercent) { set(c.copy(tpsThresholdPercent = it)) }
            SettingField("Clutch threshold V", c.clutchThresholdVolts) { set(c.copy(clutchThresholdVolts = it)) }
            SettingField("Retrigger lockout ms", c.retriggerLockoutMs) { set(c.copy(retriggerLockoutMs = it)) }
            SettingField("Maximum cut ms", c.maximumCutMs) { set(c.copy(maximumCutMs = it)) }
        }
    }
    item { SectionCard("CUT BEHAVIOUR", "!", ComposableSingletonsMainActivity.cardInformationLines) }
    item { ConfigActions(controller) }
}

/**
 * Unlike the launch and NLS screens, this one has no information card. It adds a PRIME button
 * instead.
 */
@Composable
private fun MethanolScreen(controller: DrareLinController) = ScreenList {
    item { ModeProfilesCard(ModeProfileType.METH, controller) }
    item {
        // Edits copy c with one field changed and assign the copy to controller.methConfig.
        val c = controller.methConfig
        val set = { changed: MethConfig -> controller.methConfig = changed }
        SectionCard("METHANOL", "◉") {
            SettingSwitch("Methanol enabled", c.enabled) { set(c.copy(enabled = it)) }
            SettingField("On RPM", c.onRpm) { set(c.copy(onRpm = it)) }
            SettingField("Off RPM", c.offRpm) { set(c.copy(offRpm = it)) }
            SettingField("Throttle threshold %", c.tpsThresholdPercent) { set(c.copy(tpsThresholdPercent = it)) }
            SettingField("On hysteresis RPM", c.onHysteresisRpm) { set(c.copy(onHysteresisRpm = it)) }
            SettingField("Off hysteresis RPM", c.offHysteresisRpm) { set(c.copy(offHysteresisRpm = it)) }
            SettingField("Minimum battery V", c.minimumBatteryVolts) { set(c.copy(minimumBatteryVolts = it)) }
            SettingSwitch("Low-level protection", c.lowLevelProtection) { set(c.copy(lowLevelProtection = it)) }
            SettingSwitch("Flow protection", c.flowProtection) { set(c.copy(flowProtection = it)) }
            SettingField("Prime duration ms", c.primeDurationMs) { set(c.copy(primeDurationMs = it)) }
            SettingField("Maximum run ms", c.maximumRunMs) { set(c.copy(maximumRunMs = it)) }
            // PRIME calls the controller straight away. It does not wait for WRITE.
            OutlinedButton(onClick = { controller.primeMethanol() }, Modifier.fillMaxWidth()) { Text("PRIME", color = TextPrimary) }
        }
    }
    item { ConfigActions(controller) }
}

@Composable
private fun VehicleScreen(controller: DrareLinController) = ScreenList {
    item {
        // The scope is tied to this item's composition and carries the suspend save started by
        // SAVE VEHICLE.
        val scope = rememberCoroutineScope()
        // v is read once. Each field copies it with one value changed and assigns the copy to
        // controller.vehicleProfile.
        val v = controller.vehicleProfile
        val set = { changed: VehicleProfile -> controller.vehicleProfile = changed }
        SectionCard("VEHICLE PROFILE", "◆") {
            // Free-text fields pass numeric = false to get the text keyboard. Year, counts, volts
            // and the CAN bitrate keep the decimal keyboard.
            SettingField("Profile name", v.profileName, numeric = false) { set(v.copy(profileName = it)) }
            SettingField("Manufacturer", v.manufacturer, numeric = false) { set(v.copy(manufacturer = it)) }
            SettingField("Model", v.model, numeric = false) { set(v.copy(model = it)) }
            SettingField("Year", v.year) { set(v.copy(year = it)) }
            SettingField("Engine", v.engine, numeric = false) { set(v.copy(engine = it)) }
            SettingField("Transmission", v.transmission, numeric = false) { set(v.copy(transmission = it)) }
            SettingField("Cylinders", v.cylinders) { set(v.copy(cylinders = it)) }
            SettingField("RPM pulses per revolution", v.rpmPulsesPerRevolution) { set(v.copy(rpmPulsesPerRevolution = it)) }
            SettingField("Throttle closed V", v.throttleClosedVolts) { set(v.copy(throttleClosedVolts = it)) }
            SettingField("Throttle wide open V", v.throttleWideOpenVolts) { set(v.copy(throttleWideOpenVolts = it)) }
            SettingField("Clutch threshold V", v.clutchThresholdVolts) { set(v.copy(clutchThresholdVolts = it)) }
            SettingSwitch("Optional CAN", v.optionalCanEnabled) { set(v.copy(optionalCanEnabled = it)) }
            SettingField("CAN bitrate", v.canBitrate) { set(v.copy(canBitrate = it)) }
            // Passes null where ModeProfilesCard passes its ModeProfileType.
            Button(onClick = { scope.launch { saveSelectedProfile(null, controller) } }, Modifier.fillMaxWidth()) { Text("SAVE VEHICLE", fontWeight = FontWeight.Bold) }
        }
    }
    // The vehicle list card sits below the editor.
    item { CarProfilesCard(controller) }
}

/** The selected vehicle's profiles of one type, with select, add and save. */
@Composable
private fun ModeProfilesCard(type: ModeProfileType, controller: DrareLinController) {
    // Coroutines launched here are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // adding switches the card between the inline add form and the add/save buttons. Neither it
    // nor newName survives recreation.
    var adding by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    SectionCard("${type.name} PROFILES", "◇") {
        // The selected profile is looked up in each composition. Only its profileId is used, to
        // mark one button.
        val selected = CarProfileManager.selectedMode(type)
        val profiles = CarProfileManager.modesForSelectedVehicle(type)
        // An empty list shows this hint, and the add and save buttons below still appear.
        if (profiles.isEmpty()) Text("Create or select a vehicle on VEHICLE to keep profiles.", color = TextSecondary, fontSize = 12.sp)
        // Tapping a profile selects it by profileId for this type.
        profiles.forEach { profile ->
            OutlinedButton(onClick = { CarProfileManager.selectMode(type, profile.profileId, controller) }, Modifier.fillMaxWidth()) {
                // A "✓ " prefix marks the profile whose id matches the selection. When nothing is
                // selected, no button is marked.
                Text((if (profile.profileId == selected?.profileId) "✓ " else "") + profile.name, color = TextPrimary)
            }
        }
        if (adding) {
            // The add dialog opens in place: a platform dialog window with a text field never
            // settles under Robolectric, where the app is run and tested.
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), color = AppRaised, border = BorderStroke(1.dp, AccentRed)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("New ${type.name} profile", color = TextPrimary, fontWeight = FontWeight.Bold)
                    // newName holds the typed text while the form is open.
                    OutlinedTextField(
                        newName,
                        { newName = it },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = ComposableSingletonsMainActivity.newProfileNameLabel,
                        placeholder = ComposableSingletonsMainActivity.exampleTrackText,
                    )
                    // align(Alignment.End) pushes the Cancel and Add buttons to the right edge of
                    // the form.
                    Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel closes the form but leaves newName as typed, so reopening shows
                        // the earlier text.
                        TextButton(onClick = { adding = false }, content = ComposableSingletonsMainActivity.cancelButtonText)
                        Button(
                            onClick = {
                                scope.launch {
                                    // The form closes and clears only when createModeProfile
                                    // returns true. On false it stays open with the text kept, and
                                    // CarProfileManager.message below can show why.
                                    if (CarProfileManager.createModeProfile(type, newName, controller)) {
                                        adding = false
                                        newName = ""
                                    }
                                }
                            },
                            content = ComposableSingletonsMainActivity.addButtonText,
                        )
                    }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opening the inline form replaces this button row until Cancel or a successful
                // add.
                TextButton(onClick = { adding = true }) { ComposableSingletonsMainActivity.addProfileButtonText() }
                // Saves through saveSelectedProfile with this card's type in a coroutine.
                SmallSecondaryButton("SAVE PROFILE") { scope.launch { saveSelectedProfile(type, controller) } }
            }
        }
        // The manager's message is drawn in every mode of the card, under the form or the buttons.
        Text(CarProfileManager.message, color = TextSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun DeviceScreen(controller: DrareLinController) {
    // rememberBleScan is called here, outside the ScreenList builder, because that builder is not
    // a composable. The returned action is then used by the SCAN button.
    val startScan = rememberBleScan(controller)
    ScreenList {
        item {
            SectionCard("BLUETOOTH CONTROLLER", "ᛒ") {
                // These lines show the controller's values as plain text, with the connection
                // state by its enum name.
                DeviceLine("Connection", controller.connectionState.name)
                DeviceLine("Controller", controller.connectedDeviceName)
                DeviceLine("Device ID", controller.deviceId)
                DeviceLine("Firmware", controller.firmwareVersion)
                DeviceLine("Hardware", controller.hardwareRevision)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SCAN runs the remembered scan action, and DISCONNECT calls the controller
                    // directly.
                    Button(onClick = startScan, Modifier.weight(1f), content = ComposableSingletonsMainActivity.scanButtonText)
                    OutlinedButton(onClick = { controller.disconnect() }, Modifier.weight(1f), content = ComposableSingletonsMainActivity.disconnectButtonText)
                }
                OutlinedButton(onClick = { controller.readConfiguration() }, Modifier.fillMaxWidth()) { Text("READ CONFIGURATION", color = TextPrimary) }
            }
        }
        // The discovered-devices header is added only when there is at least one result.
        if (controller.discoveredDevices.isNotEmpty()) item(content = ComposableSingletonsMainActivity.discoveredDevicesHeader)
        // One lazy item is created per discovered device. Each item reads its device by index from
        // the controller's current list.
        items(controller.discoveredDevices.size) { index ->
            val device = controller.discoveredDevices[index]
            Row(Modifier.fillMaxWidth().background(AppPanel, RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(device.name, color = TextPrimary, fontWeight = FontWeight.Bold)
                    // Shows the address and the signal strength in dBm under the name.
                    Text("${device.address}  ${device.rssi} dBm", color = TextSecondary, fontSize = 11.sp)
                }
                // Connect passes this exact discovered device to the controller.
                OutlinedButton(onClick = { controller.connect(device) }, content = ComposableSingletonsAgreementFeature.connectButtonText)
            }
        }
        // The account, registered-controller and agreement cards follow the scan results.
        item { AccountAndDevicesCard(controller) }
        item { SectionCard("REGISTERED CONTROLLER", "◎") { RegisteredDeviceSelector(controller) } }
        item { AgreementStatusCard(controller) }
        item {
            SectionCard("UPDATES", "⇩") {
                // Shows the installed app's version name from BuildConfig.
                DeviceLine("App version", BuildConfig.VERSION_NAME)
                // Opening the centre sets the flag that DrareLinApp reads, so the centre replaces
                // the whole tabbed layout.
                SmallSecondaryButton("OPEN UPDATE CENTRE") { DrareLinUpdateManager.openUpdateCentre() }
            }
        }
        item {
            SectionCard("APPLICATION LOG", "≡") {
                // CLEAR goes through the controller, and the lines below are redrawn from
                // applicationLog.
                SmallSecondaryButton("CLEAR") { controller.clearApplicationLog() }
                // Every log line is drawn inside this one card, in list order.
                controller.applicationLog.forEach { Text(it, color = TextSecondary, fontSize = 11.sp) }
            }
        }
    }
}

@Composable
private fun DeviceLine(label: String, value: String) {
    // The weighted label fills the space on the left, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = TextSecondary, fontSize = 13.sp)
        Text(value, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
