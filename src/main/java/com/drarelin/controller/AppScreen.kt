/*
 * Lists the app's seven screens, each paired with a full title and a shorter uppercase label.
 */
package com.drarelin.controller

enum class AppScreen(
    val title: String,
    val shortLabel: String
) {
    DASHBOARD("Dashboard", "LIVE"),
    LAUNCH("Launch Control", "LAUNCH"),
    NLS("No-Lift Shift", "NLS"),
    METH("Methanol", "METH"),
    LOGS("Data Logs", "LOGS"),
    VEHICLE("Vehicle Profile", "VEHICLE"),
    DEVICE("Device", "DEVICE")
}
