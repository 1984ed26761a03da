/*
 * Describes one purchasable logging package, deriving whole minutes, a price label and a
 * best-value flag from its fields.
 */
package com.drarelin.controller

import java.util.Locale

data class LoggingProduct(
    val productId: String,
    val name: String,
    val seconds: Int,
    val priceCents: Int,
    val currency: String,
) {
    /**
     * Negative seconds count as zero, and 150 seconds gives 2 minutes.
     */
    val totalMinutes: Int get() = seconds.coerceAtLeast(0) / 60

    val displayPrice: String
        get() = if (priceCents <= 0) {
            "FREE"
        } else {
            val symbol = if (currency.equals("ZAR", ignoreCase = true)) "R" else "$currency "
            String.format(Locale.US, "%s%.2f", symbol, priceCents / 100.0)
        }

    val isBestValue: Boolean
        get() = productId == "LOG-120M"
}
