/*
 * Holds fixed pieces of Compose UI as lambda values: button labels, a dialog's field label and
 * hint, informational text lines and two ready-made list items. Each lambda is created once with
 * the object and takes no parameters, so every caller gets the same instance and the same content.
 * The two list-item lambdas wrap the content lambdas declared before them in a titled card.
 */
package com.drarelin.controller

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Nothing here captures outside values, so one instance per val can serve every caller.
 */
internal object ComposableSingletonsMainActivity {
    val addProfileButtonText: @Composable () -> Unit = {
        Text("+ Add Profile", color = AccentRed, fontWeight = FontWeight.Bold)
    }

    val newProfileNameLabel: @Composable () -> Unit = {
        Text("New profile name")
    }

    val exampleTrackText: @Composable () -> Unit = {
        Text("Example: Track", color = TextSecondary.copy(alpha = 0.65f))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
     * RowScope labels can be passed directly as a button's content.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("CANCEL", color = TextPrimary, fontWeight = FontWeight.Bold)
    }

    val addButtonText: @Composable RowScope.() -> Unit = {
        Text("ADD", fontWeight = FontWeight.Bold)
    }

    /**
     * Two fixed notes, each drawn through InformationLine, meant to be placed inside a column.
     */
    val cardInformationLines: @Composable ColumnScope.() -> Unit = {
        InformationLine("The configured cut ends when the timer expires or the clutch is released, whichever occurs first.")
        InformationLine("The controller must restore ignition after an RPM, throttle, clutch, supply or watchdog fault.")
    }

    val startButtonText: @Composable RowScope.() -> Unit = {
        Text("START", fontWeight = FontWeight.Bold)
    }

    val stopButtonText: @Composable RowScope.() -> Unit = {
        Text("STOP", color = TextPrimary, fontWeight = FontWeight.Bold)
    }

    val loggedChannelsContent: @Composable ColumnScope.() -> Unit = {
        InformationLine("RPM and raw pulse timing")
        InformationLine("Throttle voltage and percentage")
        InformationLine("Clutch and launch-button states")
        InformationLine("Battery voltage")
        InformationLine("Launch, NLS, methanol and ignition-cut states")
        InformationLine("Faults, events and controller status")
        InformationLine("Optional future vehicle-specific CAN profile values")
    }

    /**
     * The LazyItemScope receiver lets this be passed as the content of a lazy list item. It reads
     * loggedChannelsContent only when it composes, so the declaration order of the two vals does
     * not matter.
     */
    val loggedChannelsItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = "LOGGED CHANNELS",
            watermark = "◷",
            content = loggedChannelsContent,
        )
    }

    val savedRunsEmptyContent: @Composable ColumnScope.() -> Unit = {
        Text("No saved runs yet", color = TextSecondary)
    }

    /**
     * The card content is always the empty-state text, because no run data reaches this lambda.
     */
    val savedRunsItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = "SAVED RUNS",
            watermark = "▦",
            content = savedRunsEmptyContent,
        )
    }

    val scanButtonText: @Composable RowScope.() -> Unit = {
        Text("SCAN", fontWeight = FontWeight.Bold)
    }

    val disconnectButtonText: @Composable RowScope.() -> Unit = {
        Text("DISCONNECT", color = TextPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * The 4 dp horizontal padding applies only to this header text.
     */
    val discoveredDevicesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "DISCOVERED DEVICES",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = AccentRed,
            fontWeight = FontWeight.Bold,
        )
    }
}
