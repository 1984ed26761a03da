/*
 * Holds ten preconditions for a firmware update. safe is true only when all of them hold, and
 * failedRequirements turns each false one into an instruction, in declaration order.
 */
package com.drarelin.controller

data class FirmwareUpdateSafetyState(
    val connected: Boolean,
    val rpmZero: Boolean,
    val throttleReleased: Boolean,
    val ignitionCutInactive: Boolean,
    val launchInactive: Boolean,
    val nlsInactive: Boolean,
    val methInactive: Boolean,
    val loggingInactive: Boolean,
    val noControllerFault: Boolean,
    val stableVoltage: Boolean,
) {
    /**
     * A getter with no backing field, so it is recomputed on every read.
     */
    val safe: Boolean
        get() = connected && rpmZero && throttleReleased && ignitionCutInactive && launchInactive &&
            nlsInactive && methInactive && loggingInactive && noControllerFault && stableVoltage

    /**
     * This list is empty exactly when safe is true. For example, a disconnected controller with
     * logging running gives two entries, with the connect entry first.
     */
    fun failedRequirements(): List<String> = buildList {
        if (!connected) add("Connect the controller")
        if (!rpmZero) add("Engine RPM must be zero")
        if (!throttleReleased) add("Release the throttle")
        if (!ignitionCutInactive) add("Ignition cut must be inactive")
        if (!launchInactive) add("Launch control must be inactive")
        if (!nlsInactive) add("No-lift shift must be inactive")
        if (!methInactive) add("Methanol output must be inactive")
        if (!loggingInactive) add("Stop the logging session")
        if (!noControllerFault) add("Clear the controller fault")
        // The 11.5 V figure exists only in this text, and this class just reports the flag.
        if (!stableVoltage) add("Controller voltage must be at least 11.5 V")
    }
}
