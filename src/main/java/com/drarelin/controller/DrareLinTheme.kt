/*
 * Defines the app's colour palette, maps it onto a Material dark colour scheme, and provides small
 * composables that the screens share. SectionCard gives every screen the same titled panel, and
 * the bullet line, small button, spinner and status message keep styling in one place.
 * FriendlyStatusMessage asks ProductionMessages for a tone and turns it into a palette colour. The
 * splash shows the brand and the BuildConfig version on the app background.
 */
package com.drarelin.controller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's palette, the same values the legal, licence and logging screens use.
val AccentRed = Color(0xFFFF263B)
/**
 * Public colours can be used from other modules. The internal ones below are visible only inside
 * this module.
 */
val TextPrimary = Color(0xFFF7F9FC)
val TextSecondary = Color(0xFFAAB5C4)
internal val AppBackground = Color(0xFF080D13)
internal val AppPanel = Color(0xFF111820)
internal val AppRaised = Color(0xFF151D26)
internal val AppBorder = Color(0xFF303A47)
internal val AppGreen = Color(0xFF35D47A)
internal val AppAmber = Color(0xFFFFB020)

/**
 * Maps the palette onto Material roles, so stock Buttons, Sliders and Switches pick up AccentRed
 * as primary without per-call colours. Errors also use AccentRed.
 */
val DrareLinColourScheme = darkColorScheme(
    primary = AccentRed,
    onPrimary = TextPrimary,
    secondary = TextSecondary,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = AppPanel,
    onSurface = TextPrimary,
    surfaceVariant = AppRaised,
    onSurfaceVariant = TextSecondary,
    outline = AppBorder,
    error = AccentRed,
)

/** A titled panel; the watermark glyph sits at the right of the title bar. */
@Composable
fun SectionCard(title: String, watermark: String, content: @Composable ColumnScope.() -> Unit) {
    // The card is full width with a raised title bar, a divider, and then the caller's content.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = AppPanel),
        border = BorderStroke(1.dp, AppBorder),
    ) {
        // The weighted title takes the spare width, which keeps the watermark glyph at the right
        // end.
        Row(Modifier.fillMaxWidth().background(AppRaised).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = AccentRed, fontWeight = FontWeight.Bold)
            Text(watermark, color = TextSecondary.copy(alpha = 0.5f), fontSize = 18.sp)
        }
        HorizontalDivider(color = AppBorder)
        // content runs in ColumnScope with 8 dp spacing, so callers emit their rows directly and
        // may use Column modifiers.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun InformationLine(text: String) {
    // Prefixes the text with a bullet and two spaces.
    Text("•  $text", color = TextSecondary, fontSize = 13.sp)
}

@Composable
fun SmallSecondaryButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, AppBorder)) {
        Text(label, color = TextPrimary, fontSize = 12.sp)
    }
}

/** A small spinner placed before a button label while a request runs; nothing when idle. */
@Composable
fun SubtleBusyIndicator(busy: Boolean) {
    // When idle, the function returns before drawing anything, so the label is not shifted.
    if (!busy) return
    CircularProgressIndicator(Modifier.size(16.dp), color = TextPrimary, strokeWidth = 2.dp)
    // The spacer keeps 8 dp between the spinner and the label that follows it.
    Spacer(Modifier.size(8.dp))
}

/** Shows a message already made friendly, coloured by the tone ProductionMessages gives it. */
@Composable
fun FriendlyStatusMessage(message: String) {
    // A blank message draws nothing.
    if (message.isBlank()) return
    // The when is exhaustive over UiMessageTone, so each tone has exactly one colour, and a new
    // tone needs a branch here.
    val colour = when (ProductionMessages.from(message).tone) {
        UiMessageTone.SUCCESS -> AppGreen
        UiMessageTone.WARNING -> AppAmber
        UiMessageTone.ERROR -> AccentRed
        UiMessageTone.INFO -> TextSecondary
    }
    Text(message, color = colour, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun DrareLinBrandSplash() {
    Box(Modifier.fillMaxSize().background(AppBackground), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("DRARELIN", color = AccentRed, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Text("IGNITION CONTROLLER", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The version shown comes from BuildConfig, with a "v" in front.
            Text("v${BuildConfig.VERSION_NAME}", color = TextSecondary, fontSize = 12.sp)
        }
    }
}
