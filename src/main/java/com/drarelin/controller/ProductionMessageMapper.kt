/*
 * Turns a raw failure message into one fixed user-facing sentence, picked by case-insensitive
 * keyword matching, with a short code in parentheses at the end. When the input is missing or
 * matches no rule, the caller's fallback text is returned instead. map is a second name for the
 * same conversion.
 */
package com.drarelin.controller

object ProductionMessageMapper {
    /** Converts technical backend, network or parsing failures into a concise production message. */
    fun friendlyMessage(rawMessage: String?, fallback: String = "Something went wrong. Please try again."): String {
        // The input is trimmed first, so null, empty and whitespace-only messages all return the
        // fallback right away.
        val message = rawMessage?.trim()?.takeIf { it.isNotBlank() } ?: return fallback
        // Rules are checked from top to bottom and the first match wins, so "purchase timeout"
        // gives the N01 text and never reaches the P02 purchase rule.
        return when {
            message.contains("UNAUTHORISED", ignoreCase = true) || message.contains("API key", ignoreCase = true) ->
                "This service is not configured correctly yet. Please contact Northwind Tuning support. (A01)"

            message.contains("timeout", ignoreCase = true) ->
                "The service took too long to respond. Please try again. (N01)"

            message.contains("network", ignoreCase = true) ||
                message.contains("internet", ignoreCase = true) ||
                message.contains("unable to resolve host", ignoreCase = true) ->
                "No internet connection is available. Your local information remains saved. (N02)"

            // Both words are needed: "session expired" gives L01, but "session started" alone
            // falls through to the later rules.
            message.contains("session", ignoreCase = true) &&
                (message.contains("expired", ignoreCase = true) || message.contains("invalid", ignoreCase = true)) ->
                "Your session has expired. Please sign in again. (L01)"

            message.contains("product", ignoreCase = true) &&
                message.contains("not found", ignoreCase = true) ->
                "This logging package is currently unavailable. Please refresh and try again. (P01)"

            message.contains("purchase", ignoreCase = true) ->
                "The logging-hours purchase could not be completed. Please try again. (P02)"

            message.contains("balance", ignoreCase = true) ->
                "Your logging balance could not be updated. Please try again. (P03)"

            else -> fallback
        }
    }

    /**
     * Returns exactly what friendlyMessage returns for the same arguments.
     */
    fun map(rawMessage: String?, fallback: String = "Something went wrong. Please try again."): String =
        friendlyMessage(rawMessage, fallback)
}
