package com.drarelin.controller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable that draws nothing.
internal val emptyContent: @Composable () -> Unit = {
}

/**
 * Shared content lambda for the header's close button, kept small to fit beside the title.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "CLOSE",
        color = UpdateText,
        fontSize = 11.sp,
    )
}

// Label changes once an APK has been downloaded and is ready to install.
internal val appUpdateButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = if (DrareLinUpdateManager.readyApkFile != null) "INSTALL APP UPDATE" else "DOWNLOAD APP UPDATE",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Label reads DrareLinUpdateManager.checking, so it switches to "CHECKING…" while a check runs
 * and back once it ends.
 */
internal val checkButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = if (DrareLinUpdateManager.checking) "CHECKING…" else "CHECK FOR UPDATES",
        color = UpdateText,
        fontWeight = FontWeight.Bold,
    )
}

// Title row of the update centre with its close button.
internal val updateCentreHeader: @Composable LazyItemScope.() -> Unit = {
    val manager = DrareLinUpdateManager
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the title column take all width left over after the close button, keeping
        // the button pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "UPDATE CENTRE", color = UpdateRed, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(text = "App and controller releases", color = UpdateMuted, fontSize = 12.sp)
        }
        // Closing goes through the manager rather than local state, so every screen sharing the
        // manager sees the centre as closed.
        OutlinedButton(
            onClick = manager::closeUpdateCentre,
            border = BorderStroke(1.dp, UpdateBorder),
            content = closeButtonText,
        )
    }
}

/**
 * Shows DrareLinUpdateManager.message as an amber notice; it reads the manager directly, so the
 * notice follows whatever message the manager currently holds.
 */
internal val updateMessageNotice: @Composable LazyItemScope.() -> Unit = {
    UpdateNotice(DrareLinUpdateManager.message, UpdateAmber)
}
