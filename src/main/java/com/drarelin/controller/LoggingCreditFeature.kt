/*
 * Renders the logging-credit screen: it shows the account's available logging time, lists time
 * products to buy, starts and stops timed logging sessions, and charts saved runs. Background work
 * runs through Compose effects that call LoggingCreditManager: a one-time initialisation, a
 * refresh whenever the session token changes, bounded polling of a pending purchase, and a
 * ten-second heartbeat while a timed log runs. Saved runs flow from controller.savedRuns into
 * LogViewerCard. It picks one run and a chart mode, then hands the run to a summary row and to a
 * Canvas chart. The chart downsamples the samples before drawing them as scaled paths or event
 * ticks.
 */
package com.drarelin.controller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Screen palette. Only LoggingMuted is internal, so other files in the module can reuse it; the
 * rest stay private to this file.
 */
private val LoggingPanel = Color(0xFF111820)
private val LoggingRaised = Color(0xFF151D26)
private val LoggingBorder = Color(0xFF303A47)
private val LoggingRed = Color(0xFFFF263B)
private val LoggingText = Color(0xFFF7F9FC)
internal val LoggingMuted = Color(0xFFAAB5C4)
private val LoggingBlue = Color(0xFF66A9FF)
private val LoggingGreen = Color(0xFF35D47A)

/**
 * Builds the whole screen from state read on each composition: controller, DrareLinAccount,
 * LoggingCreditManager and CarProfileManager. The buttons launch suspend actions on a scope tied
 * to this composable, so any work still running is cancelled when the screen leaves composition.
 */
@Composable
fun LoggingCreditsScreen(controller: DrareLinController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition, and again only if the
    // screen leaves and re-enters.
    LaunchedEffect(Unit) {
        LoggingCreditManager.initialise(context)
    }
    // Restarts whenever the session token changes, so signing in re-runs the welcome-credit check
    // and reloads products and balance. While signed out it does nothing.
    LaunchedEffect(DrareLinAccount.sessionToken) {
        if (DrareLinAccount.isSignedIn) {
            LoggingCreditManager.ensureWelcomeCredit(true)
            LoggingCreditManager.refreshProducts()
            LoggingCreditManager.refreshBalance()
        }
    }
    // Checks a pending purchase up to 24 times with 5-second gaps, about two minutes in all, and
    // stops as soon as verification returns true. A change to the pending id or the session token
    // cancels this loop and starts a fresh count of 24.
    LaunchedEffect(LoggingCreditManager.pendingPurchaseId, DrareLinAccount.sessionToken) {
        if (DrareLinAccount.isSignedIn && LoggingCreditManager.pendingPurchaseId.isNotBlank()) {
            repeat(24) {
                if (LoggingCreditManager.verifyPendingPurchase(context, true)) return@LaunchedEffect
                delay(5000)
            }
        }
    }
    // While a timed log runs with a non-blank session id, it waits 10 seconds and then reports 10
    // seconds of use; a false result ends the loop. Because the wait comes first, a log stopped
    // within its first 10 seconds sends no heartbeat from here. Changing either key cancels the
    // current wait and re-checks the loop condition.
    LaunchedEffect(controller.loggingActive, LoggingCreditManager.activeSessionId) {
        while (controller.loggingActive && LoggingCreditManager.activeSessionId.isNotBlank()) {
            delay(10_000)
            if (!LoggingCreditManager.heartbeat(controller, 10)) break
        }
    }

    // Items appear in this order: the time balance, the products, the logger controls, the viewer,
    // and then one row per saved run.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SectionCard("LOGGING TIME", "◷") {
                Text(
                    LoggingCreditManager.formatDuration(LoggingCreditManager.availableSeconds),
                    color = LoggingText,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black
                )
                Text("AVAILABLE", color = LoggingBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Five free minutes are added once after your first verified DrareLin controller is linked.",
                    color = LoggingMuted,
                    fontSize = 12.sp
                )
                Text(
                    "Purchased logging time belongs to your account and can be used across all your vehicles.",
                    color = LoggingMuted,
                    fontSize = 12.sp
                )
                // The test-mode notice is shown only when the manager reports test mode.
                if (LoggingCreditManager.isTestMode) {
                    TestModeNotice()
                }
                // Enabled only for a signed-in account; the claim itself runs in
                // startLoggingCredits.
                OutlinedButton(
                    onClick = { scope.launch { startLoggingCredits() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = DrareLinAccount.isSignedIn
                ) { Text("CONNECT CONTROLLER & CLAIM 5 FREE MINUTES") }
            }
        }
        item {
            SectionCard("BUY LOGGING TIME", "＋") {
                // busy is shared by every card and is true while any product purchase is in
                // progress, so this list cannot start a second purchase until the first one
                // clears.
                LoggingCreditManager.products.forEach { product ->
                    LoggingProductCard(
                        product = product,
                        busy = LoggingCreditManager.purchasingProductId.isNotBlank(),
                        signedIn = DrareLinAccount.isSignedIn,
                        onBuy = { scope.launch { context.buyLoggingProduct(product) } }
                    )
                }
                // This is the manual counterpart to the polling effect above; it appears only
                // while a purchase id is pending.
                if (LoggingCreditManager.pendingPurchaseId.isNotBlank()) {
                    OutlinedButton(
                        onClick = { scope.launch { verifyPendingLoggingPurchase(context) } },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("RESUME PENDING PAYMENT") }
                }
            }
        }
        item {
            // The selected vehicle is read once here so the label and the start button's enabled
            // check use the same value.
            val car = CarProfileManager.selected
            SectionCard("DATA LOGGER", "▤") {
                Text(
                    if (controller.loggingActive) "Recording ${controller.currentSamples.size} samples"
                    else "Logger stopped",
                    color = if (controller.loggingActive) LoggingGreen else LoggingText,
                    fontWeight = FontWeight.Bold
                )
                Text("Vehicle: ${car?.name ?: "None selected"}", color = LoggingMuted)
                Text(
                    "Session time remaining: ${LoggingCreditManager.formatDuration(LoggingCreditManager.reservedSeconds)}",
                    color = LoggingMuted
                )
                // Starting needs all four conditions: no log already running, a signed-in account,
                // a selected vehicle, and more than zero available seconds.
                Button(
                    onClick = { scope.launch { startLoggingCreditManager(controller) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !controller.loggingActive &&
                        DrareLinAccount.isSignedIn &&
                        car != null &&
                        LoggingCreditManager.availableSeconds > 0
                ) { Text("START TIMED LOG") }
                // Stopping is possible only while the logger is active.
                OutlinedButton(
                    onClick = { scope.launch { stopLoggingCreditManager(controller) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = controller.loggingActive
                ) { Text("STOP LOG") }
                Text(LoggingCreditManager.message, color = LoggingMuted, fontSize = 12.sp)
            }
        }
        item {
            // The viewer receives the whole run list; the items call below also adds one
            // SavedRunItem row for each index.
            LogViewerCard(controller.savedRuns)
        }
        items(controller.savedRuns.size) { index ->
            SavedRunItem(controller.savedRuns, index, controller, context)
        }
    }
}

/**
 * Lets the user choose one saved run and one chart mode, then shows that run's summary figures and
 * chart.
 */
@Composable
private fun LogViewerCard(runs: List<SavedRun>) {
    // Keyed on runs.size, so adding or removing a run resets the selection to the first run.
    // getOrNull below turns an out-of-range index, including 0 on an empty list, into null.
    var selectedRunIndex by remember(runs.size) { mutableIntStateOf(0) }
    // The chart mode is not keyed on the runs, so the chosen mode stays when the selected run
    // changes.
    var chartMode by remember { mutableStateOf(LogChartMode.RPM) }
    var runMenuOpen by remember { mutableStateOf(false) }
    var modeMenuOpen by remember { mutableStateOf(false) }
    val selectedRun = runs.getOrNull(selectedRunIndex)

    SectionCard("LOG VIEWER", "⌁") {
        // With no run to show, this leaves the card's content lambda right after the hint, so no
        // menus, summary or chart are built.
        if (selectedRun == null) {
            Text(
                "Complete a logging session to view charts here.",
                color = LoggingMuted,
                fontSize = 12.sp
            )
            return@SectionCard
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(modifier = Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { runMenuOpen = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(selectedRun.name, maxLines = 1)
                }
                DropdownMenu(
                    expanded = runMenuOpen,
                    onDismissRequest = { runMenuOpen = false }
                ) {
                    // Each menu entry shows the run's name and created value; choosing one stores
                    // its list index, not the run itself.
                    runs.forEachIndexed { index, run ->
                        DropdownMenuItem(
                            text = { Text("${run.name} • ${run.created}") },
                            onClick = {
                                selectedRunIndex = index
                                runMenuOpen = false
                            }
                        )
                    }
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { modeMenuOpen = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(chartMode.label, maxLines = 1)
                }
                DropdownMenu(
                    expanded = modeMenuOpen,
                    onDismissRequest = { modeMenuOpen = false }
                ) {
                    // Every chart mode is offered, in enum declaration order.
                    LogChartMode.values().forEach { mode ->
                        DropdownMenuItem(
                            text = { Text(mode.label) },
                            onClick = {
                                chartMode = mode
                                modeMenuOpen = false
                            }
                        )
                    }
                }
            }
        }
        LogSummaryRow(selectedRun)
        LightweightLogChart(selectedRun, chartMode)
        Text(
            "Viewing saved data does not use logging minutes.",
            color = LoggingMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * Derives four figures from a run's samples: peak RPM, peak throttle, elapsed time, and the number
 * of ignition-cut starts.
 */
@Composable
private fun LogSummaryRow(run: SavedRun) {
    val samples = run.samples
    // Whole seconds from the first to the last sample, truncated. For example, timestamps 1000 and
    // 8500 give 7500 / 1000 = 7s. One sample or none gives 0, and a last timestamp earlier than
    // the first is clamped to 0.
    val duration = if (samples.size > 1) {
        ((samples.last().timestampMs - samples.first().timestampMs) / 1000L).coerceAtLeast(0)
    } else 0L
    // An empty run shows 0 for both peaks.
    val maxRpm = samples.maxOfOrNull { it.rpm } ?: 0
    val maxTps = samples.maxOfOrNull { it.throttlePercent } ?: 0f
    // Counts rising edges only. For cut flags F,T,T,F,T the pairs (F,T) and (F,T) give 2, and a
    // cut already active on the first sample is not counted.
    val cutEvents = samples
        .zipWithNext()
        .count { (before, after) -> !before.ignitionCutActive && after.ignitionCutActive }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        LogStat("MAX RPM", maxRpm.toString(), Modifier.weight(1f))
        // US locale and zero decimals, so 87.6 prints as "88%" whatever the device locale is.
        LogStat("MAX TPS", String.format(Locale.US, "%.0f%%", maxTps), Modifier.weight(1f))
        LogStat("DURATION", "${duration}s", Modifier.weight(1f))
        LogStat("CUTS", cutEvents.toString(), Modifier.weight(1f))
    }
}

@Composable
private fun LogStat(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = LoggingRaised,
        border = BorderStroke(1.dp, LoggingBorder)
    ) {
        Column(Modifier.padding(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = LoggingText, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text(label, color = LoggingMuted, fontSize = 8.sp)
        }
    }
}

/**
 * Draws the selected run on a fixed 230dp-tall canvas, with the mode label overlaid at the top
 * left.
 */
@Composable
private fun LightweightLogChart(run: SavedRun, mode: LogChartMode) {
    // Remembered on run and mode, so downsampling is not repeated on recompositions that change
    // neither.
    val samples = remember(run, mode) { downsample(run.samples) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF090D12),
        border = BorderStroke(1.dp, LoggingBorder)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(230.dp)
                .padding(12.dp)
        ) {
            // The Canvas is the first child of the Box, so the text labels after it are drawn on
            // top of the chart.
            Canvas(Modifier.fillMaxSize()) {
                drawLogChart(samples, mode)
            }
            Text(
                mode.label.uppercase(Locale.US),
                color = LoggingMuted,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.TopStart)
            )
            // The two-colour legend is needed only in the combined mode, where two lines share one
            // chart.
            if (mode == LogChartMode.RPM_THROTTLE) {
                Text(
                    "RED RPM  •  BLUE TPS",
                    color = LoggingMuted,
                    fontSize = 9.sp,
                    modifier = Modifier.align(Alignment.BottomEnd)
                )
            }
        }
    }
}

/**
 * Caps the number of points drawn. Lists at or under maxPoints are returned as they are, not
 * copied.
 */
private fun downsample(samples: List<LogSample>, maxPoints: Int = 360): List<LogSample> {
    if (samples.size <= maxPoints) return samples
    val step = samples.size.toDouble() / maxPoints.toDouble()
    // Takes the source index floor(index * step). For example, with 1000 samples step ≈ 2.78,
    // giving picks 0, 2, 5, 8 and so on up to 997, so the last picked sample can sit a little
    // before the true end. The min call keeps any rounded index within bounds.
    return List(maxPoints) { index ->
        samples[min(samples.lastIndex, (index * step).toInt())]
    }
}

/**
 * Draws grid lines and then the series for the mode. The x position is always proportional to
 * elapsed time from the first sample, and the y scale depends on the mode.
 */
private fun DrawScope.drawLogChart(samples: List<LogSample>, mode: LogChartMode) {
    // At least two points are needed to form a line or a time span.
    if (samples.size < 2) return
    val width = size.width
    val height = size.height

    // Five lines at 0, ¼, ½, ¾ and the full height divide the chart into quarters.
    repeat(5) { line ->
        val y = line * height / 4f
        drawLine(
            color = LoggingBorder.copy(alpha = 0.35f),
            start = Offset(0f, y),
            end = Offset(width, y),
            strokeWidth = 1f
        )
    }

    val start = samples.first().timestampMs.toFloat()
    // Flooring the span at 1 ms avoids division by zero when every sample has the same timestamp.
    val duration = max(1f, samples.last().timestampMs - start)
    // Used only by the event timeline; drawPath computes the same x mapping itself.
    fun x(sample: LogSample) = ((sample.timestampMs - start) / duration) * width

    when (mode) {
        LogChartMode.RPM -> {
            // The scale top is the run's peak RPM but never below 1000. For example, an idle-only
            // peak of 650 is drawn at 65% of the height instead of filling the chart.
            val maxRpm = max(1000f, (samples.maxOfOrNull { it.rpm } ?: 9000).toFloat())
            drawPath(samples, height, start, duration, width, { it.rpm.toFloat() }, maxRpm, LoggingRed)
        }
        LogChartMode.THROTTLE -> {
            drawPath(samples, height, start, duration, width, { it.throttlePercent }, 100f, LoggingBlue)
        }
        LogChartMode.CLUTCH -> {
            // On/off channels map to 0 or 1 against a maximum of 1, so they draw as a square wave
            // at the bottom or top edge, with a thicker 3dp stroke.
            drawPath(samples, height, start, duration, width, { if (it.clutchPressed) 1f else 0f }, 1f, LoggingGreen, 3f)
        }
        LogChartMode.LAUNCH -> {
            drawPath(samples, height, start, duration, width, { if (it.launchActive || it.buttonPressed) 1f else 0f }, 1f, LoggingRed, 3f)
        }
        LogChartMode.IGNITION_CUT -> {
            drawPath(samples, height, start, duration, width, { if (it.ignitionCutActive) 1f else 0f }, 1f, LoggingRed, 3f)
        }
        LogChartMode.RPM_THROTTLE -> {
            // Both series share the canvas but keep separate scales: RPM against the run's peak
            // and throttle against 100.
            val maxRpm = max(1000f, (samples.maxOfOrNull { it.rpm } ?: 9000).toFloat())
            drawPath(samples, height, start, duration, width, { it.rpm.toFloat() }, maxRpm, LoggingRed)
            drawPath(samples, height, start, duration, width, { it.throttlePercent }, 100f, LoggingBlue)
        }
        LogChartMode.EVENT_TIMELINE -> {
            // Each sample can add a vertical tick in up to three fixed bands: launch or button in
            // the top 5–30% of the height, clutch at 38–63%, and ignition cut at 70–96%.
            samples.forEach { sample ->
                val px = x(sample)
                if (sample.launchActive || sample.buttonPressed) {
                    drawLine(LoggingGreen, Offset(px, height * 0.05f), Offset(px, height * 0.30f), strokeWidth = 2.dp.toPx())
                }
                if (sample.clutchPressed) {
                    drawLine(LoggingBlue, Offset(px, height * 0.38f), Offset(px, height * 0.63f), strokeWidth = 2.dp.toPx())
                }
                if (sample.ignitionCutActive) {
                    drawLine(LoggingRed, Offset(px, height * 0.70f), Offset(px, height * 0.96f), strokeWidth = 2.dp.toPx())
                }
            }
        }
    }
}

/**
 * Builds one polyline through all the samples and strokes it. strokeWidth is in dp and is
 * converted to pixels when drawn.
 */
private fun DrawScope.drawPath(
    samples: List<LogSample>,
    height: Float,
    start: Float,
    duration: Float,
    width: Float,
    value: (LogSample) -> Float,
    maxValue: Float,
    color: Color,
    strokeWidth: Float = 2.5f
) {
    val path = Path()
    samples.forEachIndexed { index, sample ->
        val ratio = value(sample).coerceIn(0f, maxValue) / maxValue
        // Canvas y grows downward, so the ratio is subtracted from the height; the 0.5 ratio lands
        // at height / 2 and a full-scale value at the top edge.
        val y = height - ratio * height
        val x = ((sample.timestampMs - start) / duration) * width
        // The first point starts the path and each later point extends it, giving one connected
        // line.
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = strokeWidth.dp.toPx(), cap = StrokeCap.Round)
    )
}

/**
 * Shows one product with its name, its minutes and its display price. A best-value product gets a
 * raised background, a red border and a savings line.
 */
@Composable
private fun LoggingProductCard(
    product: LoggingProduct,
    busy: Boolean,
    signedIn: Boolean,
    onBuy: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (product.isBestValue) LoggingRaised else LoggingPanel
        ),
        border = BorderStroke(1.dp, if (product.isBestValue) LoggingRed else LoggingBorder)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        product.name,
                        color = LoggingText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        "${product.totalMinutes} minutes of account-wide logging",
                        color = LoggingMuted,
                        fontSize = 12.sp
                    )
                }
                Text(
                    product.displayPrice,
                    color = LoggingText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
            if (product.isBestValue) {
                Text(
                    "BEST VALUE — SAVE R19",
                    color = LoggingRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Disabled while any purchase is running or when no account is signed in.
            Button(
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && signedIn
            ) {
                // Products priced at zero or less are labelled ADD instead of BUY.
                Text(if (product.priceCents <= 0) "ADD ${product.name.uppercase(Locale.US)}" else "BUY ${product.name.uppercase(Locale.US)}")
            }
        }
    }
}

@Composable
private fun TestModeNotice() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = LoggingBlue.copy(alpha = 0.10f)),
        border = BorderStroke(1.dp, LoggingBlue.copy(alpha = 0.55f))
    ) {
        Text(
            "TEST MODE ACTIVE: Yoco test payments and your 1-minute R1 product are enabled for safe checkout testing.",
            modifier = Modifier.padding(10.dp),
            color = LoggingText,
            fontSize = 11.sp
        )
    }
}
