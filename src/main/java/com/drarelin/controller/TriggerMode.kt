/*
 * Trigger source choices, each with a display label and a fixed integer code from 0 to 4.
 */
package com.drarelin.controller

enum class TriggerMode(val display: String, val protocolValue: Int) {
    CLUTCH("Clutch", 0),
    BUTTON("External button", 1),
    EITHER("Clutch or button", 2),
    BOTH("Clutch and button", 3),
    DISABLED("Disabled", 4)
}
