/*
 * Pairs a label, value text, symbol and colour defaulting to TextPrimary.
 */
package com.drarelin.controller

import androidx.compose.ui.graphics.Color

data class Metric(
    val label: String,
    val value: String,
    val symbol: String,
    val valueColour: Color = TextPrimary,
)
