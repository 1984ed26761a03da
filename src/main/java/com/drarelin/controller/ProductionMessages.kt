/*
 * Turns raw account and licence messages into user-facing text with a tone and, for most problems,
 * a short reference code. from picks the text by ordered keyword rules, format turns the result
 * into one display string, and response chooses which raw field to pass in based on whether the
 * call succeeded. Success messages get a second, simpler rewording in cleanSuccess.
 */
package com.drarelin.controller

import java.util.Locale

object ProductionMessages {
    /**
     * Null becomes an empty string, so every later check can treat null and blank input the same
     * way.
     */
    private fun raw(value: String?): String = value.orEmpty().trim()

    /**
     * Final user-facing copy boundary for accounts and licences.
     * Technical Apps Script details are translated before reaching the UI.
     */
    fun from(value: String?, fallback: String = "Please try again."): FriendlyUiMessage {
        val message = raw(value)
        // Missing input gives the fallback with INFO tone and no reference, unlike unrecognised
        // text, which gives ERROR with U01.
        if (message.isBlank()) return FriendlyUiMessage(fallback, UiMessageTone.INFO)
        // Locale.US keeps lowercasing the same on every device, so keyword matching does not
        // depend on the phone's language.
        val lower = message.lowercase(Locale.US)
        // The first matching rule wins, so error keywords take priority over success keywords:
        // "network sync saved" gives N02, not a success message.
        return when {
            lower.contains("api key") || lower.contains("unauthorised") || lower.contains("unauthorized") ->
                FriendlyUiMessage("This service is not configured correctly yet. Please contact Northwind Tuning support.", UiMessageTone.ERROR, "A01")
            lower.contains("stable apps script") || lower.contains("exec url") || lower.contains("returned html") ->
                FriendlyUiMessage("Cloud services are temporarily unavailable. Your saved profiles remain available offline.", UiMessageTone.WARNING, "N01")
            lower.contains("unable to contact") || lower.contains("network") || lower.contains("timeout") || lower.contains("offline") || lower.contains("failed to connect") ->
                FriendlyUiMessage("You appear to be offline. Changes are saved on this phone and will sync later.", UiMessageTone.WARNING, "N02")
            lower.contains("invalid_email") || lower.contains("invalid email") ->
                FriendlyUiMessage("Enter a valid email address.", UiMessageTone.WARNING)
            // "password" alone is not enough: "password saved" skips this rule and is treated as a
            // success by the later rule.
            lower.contains("password") && (lower.contains("incorrect") || lower.contains("invalid") || lower.contains("match")) ->
                FriendlyUiMessage("The email address or password is incorrect.", UiMessageTone.ERROR, "L01")
            lower.contains("account_locked") || lower.contains("too many") ->
                FriendlyUiMessage("This account is temporarily locked after several unsuccessful attempts. Try again later or reset the password.", UiMessageTone.ERROR, "L02")
            lower.contains("already exists") || lower.contains("account_exists") ->
                FriendlyUiMessage("An account already exists for this email address. Sign in instead.", UiMessageTone.WARNING)
            lower.contains("reset code") && (lower.contains("invalid") || lower.contains("expired")) ->
                FriendlyUiMessage("That reset code is invalid or has expired. Request a new code.", UiMessageTone.ERROR, "R01")
            lower.contains("licence") && (lower.contains("not found") || lower.contains("could not be found")) ->
                FriendlyUiMessage("We could not validate that licence. Check the key and purchase email.", UiMessageTone.ERROR, "M01")
            lower.contains("already assigned") ->
                FriendlyUiMessage("This licence is already linked to another controller.", UiMessageTone.ERROR, "M02")
            lower.contains("email") && lower.contains("does not match") ->
                FriendlyUiMessage("The purchase email does not match this licence.", UiMessageTone.ERROR, "M03")
            // Success text goes through cleanSuccess, which keeps the original wording when none
            // of its specific patterns apply.
            lower.contains("success") || lower.contains("created") || lower.contains("saved") ||
                lower.contains("synced") || lower.contains("synchronised") || lower.contains("activated") ||
                lower.contains("signed out") -> FriendlyUiMessage(cleanSuccess(message), UiMessageTone.SUCCESS)
            // Pending-sync messages are shown word for word, without any reference code.
            lower.contains("pending") || lower.contains("waiting to sync") || lower.contains("will sync") ->
                FriendlyUiMessage(message, UiMessageTone.INFO)
            else -> FriendlyUiMessage(fallback, UiMessageTone.ERROR, "U01")
        }
    }

    /**
     * On success the message field is used. On failure the error field is used, or the message
     * field if the error is blank. For example, ok=false, error="" and message="timeout" gives the
     * N02 offline text.
     */
    fun response(message: String?, error: String?, ok: Boolean): String =
        format(from(if (ok) raw(message) else raw(error).ifBlank { raw(message) }, if (ok) "Done." else "Something went wrong. Please try again."))

    /**
     * A non-blank reference is added after two spaces in parentheses, as in "...support.  (A01)".
     */
    fun format(message: FriendlyUiMessage): String =
        if (message.reference.isBlank()) message.text else "${message.text}  (${message.reference})"

    /**
     * Matches the original text while ignoring case, and the first matching pattern wins.
     */
    private fun cleanSuccess(value: String): String =
        when {
            value.contains("account", ignoreCase = true) && value.contains("created", ignoreCase = true) -> "Your account is ready."
            value.contains("profile", ignoreCase = true) && value.contains("saved", ignoreCase = true) -> "Profile saved on this phone."
            // "syn" matches both "synced" and "synchronised". Because this check comes before the
            // licence check, "licence activated and synced" gives "Your data is up to date."
            value.contains("syn", ignoreCase = true) -> "Your data is up to date."
            value.contains("licence", ignoreCase = true) && value.contains("activated", ignoreCase = true) -> "Methanol control is now licensed for this controller."
            else -> value
        }
}
