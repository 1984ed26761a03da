/*
 * One stroke as a Compose Path paired with a mutable list of Offset points.
 */
package com.drarelin.controller

import androidx.compose.ui.geometry.Offset

/**
 * Defaults are built per instance, but copy() reuses the same Path and list objects.
 */
internal data class SignatureStroke(val path: androidx.compose.ui.graphics.Path = androidx.compose.ui.graphics.Path(), val points: MutableList<Offset> = mutableListOf())
