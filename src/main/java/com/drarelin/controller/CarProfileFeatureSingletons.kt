/*
 * Keeps Compose label lambdas for vehicle screens in one object so each is built once and shared;
 * most are fixed text, but the sync label reads CarProfileManager.pendingCount whenever it
 * composes.
 */
package com.drarelin.controller

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CarProfileFeatureSingletons {
    val newVehicleNameLabel: @Composable () -> Unit = @Composable {
        Text("New vehicle name")
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons.
     */
    val createVehicleOfflineText: @Composable RowScope.() -> Unit = @Composable {
        Text("CREATE VEHICLE OFFLINE")
    }

    val assignSelectedControllerText: @Composable RowScope.() -> Unit = @Composable {
        Text("ASSIGN SELECTED CONTROLLER")
    }

    val syncButtonText: @Composable RowScope.() -> Unit = @Composable {
        // With a pendingCount of 3 this shows "SYNC 3 CHANGE(S)"; zero or a negative count shows
        // the general sync text.
        Text(if (CarProfileManager.pendingCount > 0) "SYNC ${CarProfileManager.pendingCount} CHANGE(S)" else "SYNC VEHICLES & PROFILES")
    }
}
