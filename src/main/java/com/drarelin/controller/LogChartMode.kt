/*
 * Names the modes a log chart can show, each paired with its display label.
 */
package com.drarelin.controller

enum class LogChartMode(val label: String) {
    RPM("RPM"),
    THROTTLE("Throttle %"),
    CLUTCH("Clutch state"),
    LAUNCH("Launch input"),
    IGNITION_CUT("Ignition cut"),
    RPM_THROTTLE("RPM + throttle"),
    EVENT_TIMELINE("Event timeline")
}
