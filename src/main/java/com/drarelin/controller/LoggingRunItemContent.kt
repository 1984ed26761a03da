/*
 * Draws one saved run as a card in a lazy list. Given an index, it shows the run's name, creation
 * time and sample count. Its Share button passes that run, with the held context, to the
 * controller.
 */
package com.drarelin.controller

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class LoggingRunItemContent(
    private val items: List<SavedRun>,
    private val controller: DrareLinController,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws before anything is drawn.
        val run = items[index]
        SectionCard(run.name, "▤") {
            Text("${run.created} • ${run.samples.size} samples", color = LoggingMuted)
            OutlinedButton(
                { controller.shareRun(context, run) },
                Modifier.fillMaxWidth(),
                content = {
                    Text("Share")
                }
            )
        }
    }
}
