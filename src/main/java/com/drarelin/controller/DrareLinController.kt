/*
 * Holds the Compose-observable state of a BLE-connected vehicle controller. It turns user actions
 * into comma-separated text commands sent through BleUartManager, and parses the lines sent back
 * into live data, firmware info, licence state and events. Incoming lines pass through
 * handleBleLine, which first offers each line to an optional firmware-update handler and otherwise
 * dispatches on the first comma field. A software simulation builds the same LiveVehicleData from
 * slider values, so event detection, logging and the firmware safety check also work without
 * hardware. Status changes go into a capped, newest-first application log, and samples are kept
 * only while logging is active.
 */
package com.drarelin.controller

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Public properties are Compose snapshot state, so the UI recomposes when they change. Most have
 * private setters and change only through the methods below or the BLE callbacks. The
 * configuration objects and simulation inputs have public setters.
 */
class DrareLinController(private val context: Context) {
    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
        private set
    var connectedDeviceName by mutableStateOf("No controller")
        private set
    var firmwareVersion by mutableStateOf("Unknown")
        private set

    /**
     * These are filled from a FW_INFO reply. OTA support and the chunk limit go back to false and
     * 144 on disconnect.
     */
    var firmwareVersionCode by mutableStateOf(0)
        private set
    var firmwareHardwareId by mutableStateOf("")
        private set
    var firmwareOtaSupported by mutableStateOf(false)
        private set
    var firmwareMaximumChunkBytes by mutableStateOf(144)
        private set
    var hardwareRevision by mutableStateOf("Unknown")
        private set
    var deviceId by mutableStateOf("UNKNOWN")
        private set

    /**
     * Gates every methanol action: writeConfiguration sends methanol settings and primeMethanol
     * runs only when this is ACTIVE. It returns to UNKNOWN on disconnect and is set by LICENCE and
     * ERR replies and by install results.
     */
    var methLicenceState by mutableStateOf(MethLicenceState.UNKNOWN)
        private set
    var methLicenceMessage by mutableStateOf("Connect the controller to check the licence")
        private set

    var lastEvent by mutableStateOf("None")
        private set

    var liveData by mutableStateOf(LiveVehicleData())
        private set

    /**
     * The UI edits these freely, and they reach the controller only when writeConfiguration is
     * called. updateSimulation also reads them to decide which simulated functions are active.
     */
    var launchConfig by mutableStateOf(LaunchConfig())
    var nlsConfig by mutableStateOf(NlsConfig())
    var methConfig by mutableStateOf(MethConfig())
    var vehicleProfile by mutableStateOf(VehicleProfile())

    /**
     * Simulation inputs have no effect until updateSimulation is called again after a change.
     */
    var simulationEnabled by mutableStateOf(false)
    var simRpm by mutableFloatStateOf(3000f)
    var simThrottlePercent by mutableFloatStateOf(85f)
    var simClutchPressed by mutableStateOf(false)
    var simButtonPressed by mutableStateOf(false)
    var simBatteryVolts by mutableFloatStateOf(13.8f)

    var loggingActive by mutableStateOf(false)
        private set

    /**
     * currentSamples holds the run being recorded, and savedRuns is newest-first. applicationLog
     * is newest-first and capped at 200 entries, and discoveredDevices holds one entry per scanned
     * address.
     */
    val currentSamples = mutableStateListOf<LogSample>()
    val savedRuns = mutableStateListOf<SavedRun>()
    val applicationLog = mutableStateListOf<String>()
    val discoveredDevices = mutableStateListOf<BleDeviceItem>()

    /**
     * These hold the previous simulated states, which updateEvents compares to detect rising and
     * falling edges. Only the simulation path updates them, never LIVE lines.
     */
    private var previousLaunch = false
    private var previousNls = false
    private var previousMeth = false
    private var previousCut = false

    /**
     * When set, this callback sees every incoming line before normal parsing and returns true for
     * lines it consumes. It is cleared on disconnect, so lines after a reconnect go to normal
     * parsing unless a handler is set again.
     */
    private var firmwareUpdateLineHandler: ((String) -> Boolean)? = null

    private val bleManager = BleUartManager(
        context = context,
        onConnectionStateChanged = { state, name ->
            connectionState = state
            if (name.isNotBlank()) {
                connectedDeviceName = name
            }

            when (state) {
                ConnectionState.CONNECTED -> {
                    log("BLE controller connected: $connectedDeviceName")
                    // Firmware info is requested as soon as the link is up, and the reply is
                    // handled in handleBleLine.
                    requestFirmwareInfo()
                }

                ConnectionState.DISCONNECTED -> {
                    // Licence and OTA state belong to one controller, so they return to their
                    // defaults on disconnect. The chunk limit goes back to the same 144 bytes used
                    // before any FW_INFO.
                    methLicenceState = MethLicenceState.UNKNOWN
                    methLicenceMessage = "Connect the controller to check the licence"
                    firmwareOtaSupported = false
                    firmwareMaximumChunkBytes = 144
                    firmwareUpdateLineHandler = null
                    log("BLE controller disconnected")
                }

                ConnectionState.ERROR -> log("BLE connection error")
                else -> Unit
            }
        },
        onLineReceived = { line -> handleBleLine(line) },
        onDeviceFound = { device ->
            val index = discoveredDevices.indexOfFirst { it.address == device.address }
            if (index >= 0) {
                discoveredDevices[index] = device
            } else {
                discoveredDevices.add(device)
            }
        },
        onLog = { message -> log(message) }
    )

    init {
        log("Launch Limit mobile application started")
    }

    /**
     * Cleanup is delegated entirely to the BLE manager.
     */
    fun close() {
        bleManager.close()
    }

    /**
     * Does nothing unless connected; the reply arrives as a FW_INFO line.
     */
    fun requestFirmwareInfo() {
        if (connectionState == ConnectionState.CONNECTED) {
            bleManager.sendLine("GET_FW_INFO")
        }
    }

    /**
     * Passing null removes the hook. The handler must return true only for lines it consumes,
     * because a true result skips all normal parsing.
     */
    fun setFirmwareUpdateLineHandler(handler: ((String) -> Boolean)?) {
        firmwareUpdateLineHandler = handler
    }

    /**
     * Unlike the other send paths, this throws IllegalStateException when not connected instead of
     * logging and returning.
     */
    fun sendFirmwareUpdateLine(line: String) {
        check(connectionState == ConnectionState.CONNECTED) {
            "The controller is not connected."
        }
        bleManager.sendLine(line)
    }

    /**
     * This is the BLE manager's write payload size, separate from the firmware's own chunk limit.
     */
    fun firmwareBlePayloadBytes(): Int = bleManager.maximumWritePayloadBytes()

    /**
     * A single snapshot of liveData means every check sees the same frame. Each field is one
     * precondition: 1.5% throttle counts as released, and 11.4 V fails the 11.5 V floor. A held
     * launch button also counts as launch active. The fault counts as clear when it is blank or
     * "None" in any letter case.
     */
    fun firmwareUpdateSafetyState(): FirmwareUpdateSafetyState {
        val data = liveData
        return FirmwareUpdateSafetyState(
            connected = connectionState == ConnectionState.CONNECTED,
            rpmZero = data.rpm == 0,
            throttleReleased = data.throttlePercent <= 2f,
            ignitionCutInactive = !data.ignitionCutActive,
            launchInactive = !data.launchActive && !data.buttonPressed,
            nlsInactive = !data.nlsActive,
            methInactive = !data.methActive,
            loggingInactive = !loggingActive,
            noControllerFault = data.controllerFault.equals("None", ignoreCase = true) ||
                data.controllerFault.isBlank(),
            stableVoltage = data.batteryVolts >= 11.5f
        )
    }

    /**
     * Identity fields change only while no real controller is connected. Enabling fills in a test
     * identity with a LOCKED licence and computes one simulated frame. Disabling restores the
     * initial identity values and turns methanol off.
     */
    fun updateSimulationEnabled(enabled: Boolean) {
        simulationEnabled = enabled
        if (enabled && connectionState != ConnectionState.CONNECTED) {
            connectedDeviceName = "Software test controller"
            firmwareVersion = "SIM-1.0.0"
            firmwareVersionCode = 0
            firmwareHardwareId = "SIMULATED"
            firmwareOtaSupported = false
            hardwareRevision = "SIMULATED"
            deviceId = "LL-ZA-TEST-0001"
            methLicenceState = MethLicenceState.LOCKED
            methLicenceMessage = "Test controller ready for online licence activation"
            // Computes liveData immediately, so values exist before the first input change.
            updateSimulation()
            log("Simulation test controller enabled: $deviceId")
        } else if (!enabled && connectionState != ConnectionState.CONNECTED) {
            connectedDeviceName = "No controller"
            firmwareVersion = "Unknown"
            firmwareVersionCode = 0
            firmwareHardwareId = ""
            firmwareOtaSupported = false
            hardwareRevision = "Unknown"
            deviceId = "UNKNOWN"
            methLicenceState = MethLicenceState.UNKNOWN
            methLicenceMessage = "Connect the controller to check the licence"
            methConfig = methConfig.copy(enabled = false)
            log("Simulation test controller disabled")
        }
    }

    /**
     * Clearing first means the list shows only devices seen during this scan.
     */
    fun startBleScan() {
        discoveredDevices.clear()
        connectionState = ConnectionState.SCANNING
        bleManager.startScan()
    }

    /**
     * State drops back to DISCONNECTED only if still scanning, so stopping a scan does not
     * overwrite CONNECTING or CONNECTED.
     */
    fun stopBleScan() {
        bleManager.stopScan()
        if (connectionState == ConnectionState.SCANNING) {
            connectionState = ConnectionState.DISCONNECTED
        }
    }

    fun connect(item: BleDeviceItem) {
        // State is set to CONNECTING before the attempt; the BLE callback later replaces it with
        // the outcome.
        connectionState = ConnectionState.CONNECTING
        connectedDeviceName = item.name
        bleManager.connect(item.device)
    }

    fun disconnect() {
        bleManager.disconnect()
    }

    fun readConfiguration() {
        if (connectionState == ConnectionState.CONNECTED) {
            bleManager.sendLine("READ_CFG")
            log("Configuration read requested")
        } else {
            log("Cannot read configuration: controller is not connected")
        }
    }

    fun requestLicences() {
        if (connectionState == ConnectionState.CONNECTED) {
            // The licence shows UNKNOWN until the controller answers with a LICENCE or ERR line.
            methLicenceState = MethLicenceState.UNKNOWN
            methLicenceMessage = "Checking controller licence"
            bleManager.sendLine("GET_LICENCES")
            log("Controller licence status requested")
        }
    }

    fun installMethLicence(certificate: String) {
        // Blank certificates and those longer than 1800 characters are rejected before the
        // connection is even checked.
        if (certificate.isBlank() || certificate.length > 1800) {
            methLicenceState = MethLicenceState.ERROR
            methLicenceMessage = "The licence certificate is invalid"
            return
        }

        // With simulation on and no real link, the licence becomes ACTIVE locally and the
        // certificate content is not examined.
        if (simulationEnabled && connectionState != ConnectionState.CONNECTED) {
            methLicenceState = MethLicenceState.ACTIVE
            methLicenceMessage = "Test activation successful for $deviceId"
            log("Simulated methanol licence installed for $deviceId")
            return
        }

        if (connectionState != ConnectionState.CONNECTED) {
            methLicenceState = MethLicenceState.ERROR
            methLicenceMessage = "Connect the controller before installing the licence"
            return
        }

        methLicenceState = MethLicenceState.INSTALLING
        methLicenceMessage = "Installing licence on controller"
        // The certificate goes as the second comma field. The final state comes later from ACK,
        // which triggers a licence re-query, or from ERR.
        bleManager.sendLine("INSTALL_LICENCE,$certificate")
        log("Methanol licence installation requested")
    }

    fun writeConfiguration() {
        if (connectionState != ConnectionState.CONNECTED) {
            log("Cannot write configuration: controller is not connected")
            return
        }

        // Sends one S,key,value line per setting, with booleans as 1 or 0. String fields are sent
        // exactly as typed, with no parsing or range check here.
        val commands = mutableListOf(
            "S,LCE,${launchConfig.enabled.bool()}",
            "S,LCT,${launchConfig.triggerMode.protocolValue}",
            "S,LCR,${launchConfig.launchRpm}",
            "S,LCA,${launchConfig.alternateEnabled.bool()}",
            "S,LCAR,${launchConfig.alternateRpm}",
            "S,LCL,${launchConfig.lockoutEnabled.bool()}",
            "S,LCLR,${launchConfig.lockoutRpm}",
            "S,LCTPS,${launchConfig.tpsThresholdPercent}",
            "S,LCH,${launchConfig.hysteresisRpm}",
            "S,LCON,${launchConfig.cutOnMs}",
            "S,LCOFF,${launchConfig.cutOffMs}",
            "S,LCMAX,${launchConfig.maxActiveMs}",
            "S,NLSE,${nlsConfig.enabled.bool()}",
            "S,NLSA,${nlsConfig.automatic.bool()}",
            "S,NLSR,${nlsConfig.minimumRpm}",
            "S,NLST,${nlsConfig.cutTimeMs}",
            "S,NLSTPS,${nlsConfig.tpsThresholdPercent}",
            "S,NLSCL,${nlsConfig.clutchThresholdVolts}",
            "S,NLSLK,${nlsConfig.retriggerLockoutMs}",
            "S,NLSMAX,${nlsConfig.maximumCutMs}"
        )

        // Without an active licence, no methanol values are sent. Methanol is instead disabled
        // both on the controller and locally.
        if (methLicenceState == MethLicenceState.ACTIVE) {
            commands += listOf(
                "S,METHE,${methConfig.enabled.bool()}",
                "S,METHON,${methConfig.onRpm}",
                "S,METHOFF,${methConfig.offRpm}",
                "S,METHTPS,${methConfig.tpsThresholdPercent}",
                "S,METHLO,${methConfig.lowLevelProtection.bool()}",
                "S,METHFL,${methConfig.flowProtection.bool()}",
                "S,METHMAX,${methConfig.maximumRunMs}"
            )
        } else {
            methConfig = methConfig.copy(enabled = false)
            commands += "S,METHE,0"
            log("Methanol settings were not written because the feature is not licensed")
        }

        // SAVE is queued after every setting line.
        commands += "SAVE"
        commands.forEach { bleManager.sendLine(it) }
        log("Configuration write queued")
    }

    /**
     * Local defaults are restored even when disconnected. The controller is told to restore its
     * own only when connected.
     */
    fun restoreDefaults() {
        launchConfig = LaunchConfig()
        nlsConfig = NlsConfig()
        methConfig = MethConfig()
        log("Local settings restored to defaults")
        if (connectionState == ConnectionState.CONNECTED) {
            bleManager.sendLine("RESTORE_DEFAULTS")
        }
    }

    fun primeMethanol() {
        if (methLicenceState != MethLicenceState.ACTIVE) {
            log("Methanol prime blocked: paid licence is not active")
            return
        }

        // The duration text is parsed and clamped to 100..5000 ms, falling back to 1000 ms. For
        // example, "8000" becomes 5000, "50" becomes 100, and "abc" becomes 1000.
        val requestedMilliseconds = methConfig.primeDurationMs.toIntOrNull()
            ?.coerceIn(100, 5000) ?: 1000

        if (connectionState == ConnectionState.CONNECTED) {
            bleManager.sendLine("METH_PRIME,$requestedMilliseconds")
            log("Methanol prime requested for $requestedMilliseconds ms")
        } else if (simulationEnabled) {
            lastEvent = "Simulated methanol prime: $requestedMilliseconds ms"
            log(lastEvent)
        } else {
            log("Cannot prime methanol: controller is not connected")
        }
    }

    fun startLogging() {
        // Starting again discards any unsaved samples from the previous run.
        currentSamples.clear()
        loggingActive = true
        log("Data logging started")
    }

    fun stopLogging() {
        if (!loggingActive) return
        loggingActive = false
        if (currentSamples.isNotEmpty()) {
            val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            // The name comes from the current count, so with two saved runs the next is "Run 3".
            // The new run is inserted at index 0, keeping the list newest-first.
            val run = SavedRun("Run ${savedRuns.size + 1}", now, currentSamples.toList())
            savedRuns.add(0, run)
            log("Data log saved: ${run.name} (${run.samples.size} samples)")
        } else {
            log("Logging stopped with no samples")
        }
    }

    fun deleteRun(run: SavedRun) {
        // Only the in-memory list changes.
        savedRuns.remove(run)
        log("Deleted ${run.name}")
    }

    fun shareRun(context: Context, run: SavedRun) {
        // The header's column order matches the values appended below. Floats use a US locale, so
        // the decimal point never collides with the comma delimiter. Commas in the fault text
        // become semicolons for the same reason.
        val csv = buildString {
            append("timestamp_ms,rpm,throttle_v,throttle_percent,clutch,button,battery_v,launch,nls,meth,ignition_cut,fault\n")
            run.samples.forEach { sample ->
                append(
                    listOf(
                        sample.timestampMs,
                        sample.rpm,
                        sample.throttleVolts.format(3),
                        sample.throttlePercent.format(1),
                        sample.clutchPressed,
                        sample.buttonPressed,
                        sample.batteryVolts.format(2),
                        sample.launchActive,
                        sample.nlsActive,
                        sample.methActive,
                        sample.ignitionCutActive,
                        sample.fault.replace(',', ';')
                    ).joinToString(",")
                )
                append('\n')
            }
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, "Launch Limit - ${run.name}")
            // The CSV is shared as plain extra text, not as a file attachment.
            putExtra(Intent.EXTRA_TEXT, csv)
        }
        // Uses the context passed in, not the one stored in this class.
        context.startActivity(Intent.createChooser(intent, "Share data log"))
    }

    fun clearApplicationLog() {
        applicationLog.clear()
    }

    /**
     * Builds one frame of LiveVehicleData from the simulation inputs and the current
     * configuration. It then runs the same sample capture as live data, plus edge detection.
     */
    fun updateSimulation() {
        val rpm = simRpm.roundToInt()
        val throttlePercent = simThrottlePercent
        // Maps 0..100% linearly onto 0.5..4.5 V, so 85% gives 0.5 + 0.85 × 4 = 3.9 V.
        val throttleVolts = 0.5f + (throttlePercent / 100f) * 4.0f

        // The trigger mode decides which simulated inputs arm launch control, and DISABLED never
        // arms it.
        val clutchReady = when (launchConfig.triggerMode) {
            TriggerMode.DISABLED -> false
            TriggerMode.CLUTCH -> simClutchPressed
            TriggerMode.BUTTON -> simButtonPressed
            TriggerMode.EITHER -> simClutchPressed || simButtonPressed
            TriggerMode.BOTH -> simClutchPressed && simButtonPressed
        }

        // Fields that hold no number fall back to fixed values. If the launch fields are blank,
        // the starting inputs of 3000 rpm and 85% leave launch off, since 85 < 90 and 3000 < 4000.
        val launchConfigured = launchConfig.launchRpm.toIntOrNull() ?: 4000
        val launchThreshold = launchConfig.tpsThresholdPercent.toFloatOrNull() ?: 90f
        val launch = launchConfig.enabled && clutchReady &&
            throttlePercent >= launchThreshold && rpm >= launchConfigured

        val nlsConfigured = nlsConfig.minimumRpm.toIntOrNull() ?: 4500
        val nlsThreshold = nlsConfig.tpsThresholdPercent.toFloatOrNull() ?: 90f
        // No-lift shift uses the clutch input directly, whatever the trigger mode.
        val nls = nlsConfig.enabled && simClutchPressed &&
            throttlePercent >= nlsThreshold && rpm >= nlsConfigured

        val methOn = methConfig.onRpm.toIntOrNull() ?: 3000
        val methOff = methConfig.offRpm.toIntOrNull() ?: 6500
        val methThreshold = methConfig.tpsThresholdPercent.toFloatOrNull() ?: 70f
        // The RPM window is inclusive at both ends. If the on value exceeds the off value, the
        // range is empty and methanol never activates.
        val meth = methConfig.enabled && rpm in methOn..methOff &&
            throttlePercent >= methThreshold

        val cut = launch || nls
        // When both are active, the no-lift shift cut time is reported instead of the launch one.
        val cutTime = when {
            nls -> nlsConfig.cutTimeMs.toIntOrNull() ?: 150
            launch -> launchConfig.cutOffMs.toIntOrNull() ?: 30
            else -> 0
        }

        liveData = LiveVehicleData(
            rpm = rpm,
            throttleVolts = throttleVolts,
            throttlePercent = throttlePercent,
            clutchVolts = if (simClutchPressed) 4.2f else 0.3f,
            clutchPressed = simClutchPressed,
            buttonPressed = simButtonPressed,
            batteryVolts = simBatteryVolts,
            launchActive = launch,
            nlsActive = nls,
            methActive = meth,
            ignitionCutActive = cut,
            cutRemainingMs = cutTime,
            controllerFault = "None"
        )

        // Edge detection runs before sample capture on every simulated frame.
        updateEvents(launch, nls, meth, cut)
        captureSampleIfRequired()
    }

    private fun updateEvents(launch: Boolean, nls: Boolean, meth: Boolean, cut: Boolean) {
        // Each call records at most one event: the first matching transition in this order. If
        // launch and the ignition cut start together, only "Launch control active" is recorded,
        // but all four previous flags are still updated.
        when {
            launch && !previousLaunch -> setEvent("Launch control active")
            !launch && previousLaunch -> setEvent("Launch control released")
            nls && !previousNls -> setEvent("No-lift shift cut active")
            !nls && previousNls -> setEvent("No-lift shift finished")
            meth && !previousMeth -> setEvent("Methanol injection active")
            !meth && previousMeth -> setEvent("Methanol injection stopped")
            cut && !previousCut -> setEvent("Ignition cut active")
            !cut && previousCut -> setEvent("Ignition restored")
        }

        previousLaunch = launch
        previousNls = nls
        previousMeth = meth
        previousCut = cut
    }

    private fun captureSampleIfRequired() {
        // Once 50,000 samples are held, later frames of the same run are dropped silently.
        if (!loggingActive || currentSamples.size >= 50_000) return
        val data = liveData
        currentSamples.add(
            LogSample(
                timestampMs = System.currentTimeMillis(),
                rpm = data.rpm,
                throttleVolts = data.throttleVolts,
                throttlePercent = data.throttlePercent,
                clutchPressed = data.clutchPressed,
                buttonPressed = data.buttonPressed,
                batteryVolts = data.batteryVolts,
                launchActive = data.launchActive,
                nlsActive = data.nlsActive,
                methActive = data.methActive,
                ignitionCutActive = data.ignitionCutActive,
                fault = data.controllerFault
            )
        )
    }

    private fun handleBleLine(line: String) {
        // An active firmware update handler consumes the lines it recognises.
        val otaHandler = firmwareUpdateLineHandler
        if (otaHandler != null && otaHandler(line)) {
            // The last comma field is dropped and the text capped at 120 characters, so "A,B,C" is
            // logged as "A,B".
            log("RX OTA: ${line.substringBeforeLast(',').take(120)}")
            return
        }

        log("RX: $line")
        val parts = line.split(',')
        // The command word is matched case-insensitively. Later fields are used as sent, and
        // unknown commands are only logged.
        when (parts.firstOrNull()?.uppercase(Locale.US)) {
            "LIVE" -> {
                // A LIVE line needs at least 12 fields, the command plus 11 values; shorter lines
                // are ignored. Fields 12 and 13 are optional, and any unparsable number becomes 0.
                // Flags are true only for the exact text "1".
                if (parts.size >= 12) {
                    liveData = LiveVehicleData(
                        rpm = parts[1].toIntOrNull() ?: 0,
                        throttleVolts = parts[2].toFloatOrNull() ?: 0f,
                        throttlePercent = parts[3].toFloatOrNull() ?: 0f,
                        clutchVolts = parts[4].toFloatOrNull() ?: 0f,
                        clutchPressed = parts[5] == "1",
                        buttonPressed = parts[6] == "1",
                        batteryVolts = parts[7].toFloatOrNull() ?: 0f,
                        launchActive = parts[8] == "1",
                        nlsActive = parts[9] == "1",
                        methActive = parts[10] == "1",
                        ignitionCutActive = parts[11] == "1",
                        cutRemainingMs = parts.getOrNull(12)?.toIntOrNull() ?: 0,
                        controllerFault = parts.getOrNull(13) ?: "None"
                    )
                    // Live frames feed the recorder directly and do not pass through updateEvents.
                    captureSampleIfRequired()
                }
            }

            "INFO" -> {
                // Missing fields keep the current values, and the device id is taken from field 5
                // only when present and non-blank.
                firmwareVersion = parts.getOrElse(1) { firmwareVersion }
                hardwareRevision = parts.getOrElse(2) { hardwareRevision }
                deviceId = parts.getOrNull(5)?.ifBlank { null } ?: deviceId
                // An INFO reply triggers both a licence query and another firmware info request.
                requestLicences()
                requestFirmwareInfo()
            }

            "LICENCE" -> {
                val feature = parts.getOrNull(1)?.uppercase(Locale.US)
                val state = parts.getOrNull(2)?.uppercase(Locale.US)
                // Only the METH feature is handled; other feature names are ignored.
                if (feature == "METH") {
                    when (state) {
                        "ACTIVE" -> {
                            methLicenceState = MethLicenceState.ACTIVE
                            methLicenceMessage = "Permanent methanol licence active"
                            log("Methanol licence confirmed by controller")
                        }
                        "LOCKED", "INACTIVE", "NONE" -> {
                            methLicenceState = MethLicenceState.LOCKED
                            methLicenceMessage = "Methanol feature requires a paid licence"
                            // A locked licence also forces methanol off in the local config.
                            methConfig = methConfig.copy(enabled = false)
                        }
                        else -> {
                            methLicenceState = MethLicenceState.ERROR
                            // For any other state, the remaining fields are joined with spaces to
                            // form the message.
                            methLicenceMessage = parts.drop(3).joinToString(" ")
                                .ifBlank { "Unknown licence response" }
                        }
                    }
                }
            }

            "ACK" -> {
                // A successful install does not set ACTIVE directly. The licence is queried again,
                // and the LICENCE reply sets the final state.
                if (parts.getOrNull(1)?.uppercase(Locale.US) == "LICENCE_INSTALLED") {
                    requestLicences()
                }
            }

            "EVENT" -> setEvent(parts.drop(1).joinToString(" "))
            "FAULT" -> {
                val fault = parts.drop(1).joinToString(" ").ifBlank { "Unknown fault" }
                // The fault is merged into the current liveData, so the other live values stay.
                // The next LIVE line replaces it with field 13 or "None".
                liveData = liveData.copy(controllerFault = fault)
                setEvent("Fault: $fault")
            }

            "FW_INFO" -> {
                firmwareVersionCode = parts.getOrNull(1)?.toIntOrNull() ?: 0
                firmwareVersion = parts.getOrNull(2)?.ifBlank { null } ?: firmwareVersion
                // A blank or missing hardware id falls back to the hardware revision from INFO.
                firmwareHardwareId = parts.getOrNull(3)?.ifBlank { null } ?: hardwareRevision
                firmwareOtaSupported = parts.getOrNull(4) == "1"
                // The chunk limit is clamped to 24..192 bytes, so 300 becomes 192. A missing or
                // non-numeric value gives 144.
                firmwareMaximumChunkBytes = parts.getOrNull(5)?.toIntOrNull()
                    ?.coerceIn(24, 192) ?: 144
                log(
                    "Firmware info: $firmwareVersion ($firmwareVersionCode), " +
                        "$firmwareHardwareId, OTA=$firmwareOtaSupported"
                )
            }

            "ERR" -> {
                val errorFeature = parts.getOrNull(1)?.uppercase(Locale.US)
                // Any error whose first field contains LICENCE marks the methanol licence as
                // failed.
                if (errorFeature?.contains("LICENCE") == true) {
                    methLicenceState = MethLicenceState.ERROR
                    methLicenceMessage = parts.drop(1).joinToString(" ")
                }
                setEvent("Controller error: ${parts.drop(1).joinToString(" ")}")
            }
        }
    }

    private fun setEvent(message: String) {
        // Events carry a millisecond timestamp and are also written to the application log.
        lastEvent = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + " - $message"
        log(message)
    }

    private fun log(message: String) {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
        // Newest entries go first, and the oldest are trimmed until at most 200 remain.
        applicationLog.add(0, "[$timestamp] $message")
        while (applicationLog.size > 200) {
            applicationLog.removeAt(applicationLog.lastIndex)
        }
    }

    /**
     * The US locale keeps "." as the decimal separator, so 3.9f with 3 decimals gives "3.900".
     */
    private fun Float.format(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)
    /**
     * Converts flags to the 1 or 0 form used in commands.
     */
    private fun Boolean.bool(): Int = if (this) 1 else 0
}
