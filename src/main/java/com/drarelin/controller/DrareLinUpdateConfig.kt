package com.drarelin.controller

/** Settings for the update API. */
object DrareLinUpdateConfig {
    /** Apps Script Web App URL ending in /exec; a setting, read at run time. */
    val UPDATE_API_URL: String get() = System.getProperty("drarelin.updateApiUrl", "PASTE_UPDATE_API_EXEC_URL")

    /** Key for the update API; a setting, read at run time. */
    val UPDATE_API_KEY: String get() = System.getProperty("drarelin.updateApiKey", "PASTE_UPDATE_API_KEY")

    /**
     * Passed as the update channel value.
     */
    const val UPDATE_CHANNEL = "STABLE"
    const val WEBSITE_URL = "https://updates-site.example"

    /** True once the URL is an Apps Script /exec URL and neither value is still a placeholder. */
    val isConfigured: Boolean
        get() {
            val url = UPDATE_API_URL.trim()
            val key = UPDATE_API_KEY.trim()
            // The trims make surrounding whitespace harmless, but the URL must match this prefix
            // and end in "/exec" exactly.
            return url.startsWith("https://script.google.com/macros/s/") &&
                url.endsWith("/exec") &&
                !url.contains("PASTE_", ignoreCase = true) &&
                key.isNotBlank() &&
                !key.contains("PASTE_", ignoreCase = true)
        }

    /** Whether firmware is cached automatically on unmetered networks. */
    const val AUTO_CACHE_FIRMWARE_ON_UNMETERED = true

    /** Interval between update checks: one day. */
    const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
}
