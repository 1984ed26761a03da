/*
 * Draws one saved run as a card in a lazy list. It picks the run by index and shows its name,
 * creation text and sample count. Its buttons pass the run to the controller to share as CSV or to
 * delete.
 */
package com.drarelin.controller

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun LazyItemScope.SavedRunItem(
    items: List<SavedRun>,
    index: Int,
    controller: DrareLinController,
    context: Context,
) {
    // The index must be inside items, or this throws before anything is drawn.
    val run = items[index]
    // Locale.US keeps the uppercased title the same on any device language, so a Turkish locale
    // cannot change how "i" is uppercased.
    SectionCard(run.name.uppercase(Locale.US), "▦") {
        Text(run.created, color = TextSecondary, fontSize = 12.sp)
        Text("${run.samples.size} samples", color = TextPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SmallSecondaryButton("Share CSV") { controller.shareRun(context, run) }
            SmallSecondaryButton("Delete") { controller.deleteRun(run) }
        }
    }
}
