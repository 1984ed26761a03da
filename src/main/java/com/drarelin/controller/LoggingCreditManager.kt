/*
 * Keeps the account's logging-time balance, the purchasable time packages, one pending checkout
 * and the active logging session as Compose-observable state, and changes each by posting JSON
 * actions to a backend through call. On an ok response, most actions pass the returned balance to
 * applyBalance and the payment environment to updatePaymentEnvironment; a failed one turns the
 * server's text into the shared message. A purchase runs buy, then the browser checkout, then
 * verifyPendingPurchase, which uses the purchase id and reference kept in shared preferences so
 * they survive a restart once initialise reloads them. A logging session runs start, then repeated
 * heartbeat calls, then stop, and each of these also switches logging on the DrareLinController.
 */
package com.drarelin.controller

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

object LoggingCreditManager {
    /**
     * Only the pending purchase id and reference are written to this preferences file; balance,
     * session and product state live in memory only.
     */
    private const val PREFS = "launch_limit_logging_store"
    private const val PENDING_PURCHASE_ID = "pendingPurchaseId"
    private const val PENDING_REFERENCE = "pendingReference"

    const val WELCOME_CREDIT_SECONDS = 300

    /**
     * Default catalogue shown until refreshProducts replaces it; prices are in cents, so 4_900
     * with "ZAR" is 49.00, and 3_600 seconds is the 60 minutes in the name.
     */
    val products = mutableStateListOf(
        LoggingProduct("LOG-60M", "60 Minutes", 3_600, 4_900, "ZAR"),
        LoggingProduct("LOG-120M", "120 Minutes", 7_200, 7_900, "ZAR")
    )

    /**
     * Written only by applyBalance and clear, and clamped there so it never goes below zero.
     */
    var availableSeconds by mutableIntStateOf(0)
        private set
    var activeSessionId by mutableStateOf("")
        private set
    /**
     * Seconds held for the current session: start sets it from reservedSeconds, and each heartbeat
     * sets it from remainingSessionSeconds.
     */
    var reservedSeconds by mutableIntStateOf(0)
        private set
    /**
     * A blank value means there is nothing to verify; savePending and clearPending keep it in step
     * with the preferences copy.
     */
    var pendingPurchaseId by mutableStateOf("")
        private set
    var pendingReference by mutableStateOf("")
        private set
    /**
     * Non-blank only while buy is running, because its finally block resets it even when the
     * request throws.
     */
    var purchasingProductId by mutableStateOf("")
        private set
    /**
     * Holds the upper-cased environment from the last response that carried one; isTestMode
     * compares it with "TEST".
     */
    var paymentEnvironment by mutableStateOf("")
        private set
    var welcomeCreditGranted by mutableStateOf(false)
        private set
    /**
     * Shared status line; almost every action overwrites it, and applyBalance replaces it with the
     * balance text.
     */
    var message by mutableStateOf("Your logging balance will appear here.")
        private set

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Restores only the pending purchase; balance and session stay empty until refreshed. After a
     * restart this must run before verifyPendingPurchase, or the blank id makes verification
     * return false at once.
     */
    fun initialise(context: Context) {
        pendingPurchaseId = prefs(context).getString(PENDING_PURCHASE_ID, "") ?: ""
        pendingReference = prefs(context).getString(PENDING_REFERENCE, "") ?: ""
    }

    /**
     * Resets all state except products and message; when no context is passed, the stored pending
     * purchase survives and a later initialise brings it back.
     */
    fun clear(context: Context? = null) {
        availableSeconds = 0
        activeSessionId = ""
        reservedSeconds = 0
        purchasingProductId = ""
        pendingPurchaseId = ""
        pendingReference = ""
        paymentEnvironment = ""
        welcomeCreditGranted = false
        context?.let {
            prefs(it).edit()
                .remove(PENDING_PURCHASE_ID)
                .remove(PENDING_REFERENCE)
                .apply()
        }
    }

    /**
     * Updates memory and preferences together; apply() writes the preferences in the background.
     */
    private fun savePending(context: Context, purchaseId: String, reference: String) {
        pendingPurchaseId = purchaseId
        pendingReference = reference
        prefs(context).edit()
            .putString(PENDING_PURCHASE_ID, purchaseId)
            .putString(PENDING_REFERENCE, reference)
            .apply()
    }

    private fun clearPending(context: Context) {
        pendingPurchaseId = ""
        pendingReference = ""
        prefs(context).edit()
            .remove(PENDING_PURCHASE_ID)
            .remove(PENDING_REFERENCE)
            .apply()
    }

    // Every backend request carries the API key and the current account session.
    private suspend fun call(body: JSONObject): JSONObject =
        BackendApiClient.post(
            System.getProperty("drarelin.loggingApiUrl", "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"),
            body
                .put("apiKey", "YOUR_API_KEY")
                .put("sessionToken", DrareLinAccount.sessionToken)
        )

    /**
     * Asks the backend to grant the one-off welcome credit if it is still owed. With quiet set, a
     * failure leaves the message alone, and any ok response returns true whether the credit is new
     * or was already granted.
     */
    suspend fun ensureWelcomeCredit(quiet: Boolean = true): Boolean {
        if (!DrareLinAccount.isSignedIn) return false
        val response = call(JSONObject().put("action", "ensure_logging_welcome_credit"))
        if (!response.optBoolean("ok")) {
            if (!quiet) message = ProductionMessageMapper.friendlyMessage(
                response.optString("message", response.optString("error")),
                "The free logging credit could not be checked."
            )
            return false
        }
        // Falls back to alreadyGranted when welcomeCreditGranted is missing; applyBalance on the
        // next line may override it again from the balance object.
        welcomeCreditGranted = response.optBoolean("welcomeCreditGranted", response.optBoolean("alreadyGranted"))
        response.optJSONObject("balance")?.let(::applyBalance)
        updatePaymentEnvironment(response)
        return true
    }

    suspend fun refreshProducts(): Boolean {
        if (!DrareLinAccount.isSignedIn) return false
        val response = call(JSONObject().put("action", "list_logging_products"))
        if (!response.optBoolean("ok")) {
            message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
            return false
        }
        val array = response.optJSONArray("products")
        val parsed = mutableListOf<LoggingProduct>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val product = LoggingProduct(
                    productId = item.optString("productId"),
                    name = item.optString("name"),
                    seconds = item.optInt("seconds"),
                    priceCents = item.optInt("priceCents"),
                    currency = item.optString("currency", "ZAR")
                )
                // Entries with no id or with zero or negative seconds are dropped, for example one
                // whose seconds field is missing and reads as 0.
                if (product.productId.isNotBlank() && product.seconds > 0) parsed.add(product)
            }
        }
        // An empty or fully invalid list keeps the current catalogue instead of clearing it, yet
        // the method still returns true.
        if (parsed.isNotEmpty()) {
            products.clear()
            // Sorted by length, so a 3_600-second package is listed before a 7_200-second one.
            products.addAll(parsed.sortedBy { it.seconds })
        }
        updatePaymentEnvironment(response)
        return true
    }

    suspend fun refreshBalance(): Boolean {
        if (!DrareLinAccount.isSignedIn) return false
        val response = call(JSONObject().put("action", "get_logging_balance"))
        if (!response.optBoolean("ok")) {
            message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
            return false
        }
        response.optJSONObject("balance")?.let(::applyBalance)
        updatePaymentEnvironment(response)
        return true
    }

    /**
     * Returns true when the server applied the purchase at once or when the checkout page opened;
     * true therefore does not mean payment has finished.
     */
    suspend fun buy(context: Context, product: LoggingProduct): Boolean {
        if (!DrareLinAccount.isSignedIn) {
            message = "Sign in before purchasing logging time."
            return false
        }
        purchasingProductId = product.productId
        message = "Preparing ${product.name} logging package…"
        try {
            // Each tap sends a new random clientPurchaseId.
            val response = call(
                JSONObject()
                    .put("action", "start_logging_purchase")
                    .put("productId", product.productId)
                    .put("clientPurchaseId", UUID.randomUUID().toString())
            )
            // Runs before the ok check, so even a rejected response can switch isTestMode.
            updatePaymentEnvironment(response)
            if (!response.optBoolean("ok")) {
                message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
                return false
            }
            if (response.optBoolean("purchaseApplied")) {
                response.optJSONObject("balance")?.let(::applyBalance)
                clearPending(context)
                message = "${product.name} was added to your account."
                return true
            }
            val purchaseId = response.optString("purchaseId")
            val reference = response.optString("reference")
            val checkoutUrl = response.optString("checkoutUrl")
            // All three values are needed: the browser opens the URL, and verifyPendingPurchase
            // sends the id and reference.
            if (purchaseId.isBlank() || reference.isBlank() || checkoutUrl.isBlank()) {
                message = "Checkout could not be opened. Please try again. (P02)"
                return false
            }
            // Saved before the browser opens, so verification can still run if the app is killed
            // during checkout.
            savePending(context, purchaseId, reference)
            return try {
                // Only ActivityNotFoundException is caught, and the saved pending purchase stays
                // in place so it can still be verified.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                message = if (isTestMode) {
                    "Paystack test checkout opened. No real money will be charged."
                } else {
                    "Complete payment, then return to DrareLin."
                }
                true
            } catch (error: ActivityNotFoundException) {
                message = "No browser is available to open checkout. (P04)"
                false
            }
        } finally {
            purchasingProductId = ""
        }
    }

    /**
     * Returns false without a request when nothing is pending. Only APPLIED clears the pending
     * purchase; every other status keeps it so a later call can try again. quiet hides failure and
     * status messages but not the success text.
     */
    suspend fun verifyPendingPurchase(context: Context, quiet: Boolean = false): Boolean {
        if (!DrareLinAccount.isSignedIn || pendingPurchaseId.isBlank()) return false
        val response = call(
            JSONObject()
                .put("action", "verify_logging_purchase")
                .put("purchaseId", pendingPurchaseId)
                .put("paymentReference", pendingReference)
        )
        updatePaymentEnvironment(response)
        if (!response.optBoolean("ok")) {
            if (!quiet) message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
            return false
        }
        // Upper-casing with Locale.US lets "applied" match and keeps the device language from
        // changing letters such as i.
        val status = response.optString("status").uppercase(Locale.US)
        if (status == "APPLIED") {
            response.optJSONObject("balance")?.let(::applyBalance)
            clearPending(context)
            message = if (isTestMode) {
                "Test payment confirmed. Logging time was added."
            } else {
                "Payment confirmed. Logging time was added."
            }
            return true
        }
        if (!quiet) {
            // Any status not listed, including blank, gets the generic in-progress text.
            message = when (status) {
                "PENDING", "PAYMENT_PENDING", "CREATED" -> "Payment is still being confirmed."
                "FAILED" -> "Payment failed. No logging time was added."
                "CANCELLED" -> "Payment was cancelled. No logging time was added."
                "REFUNDED" -> "This payment was refunded."
                "PAYMENT_CONFIRMED" -> "Payment was confirmed and is being applied."
                else -> "Payment confirmation is still in progress."
            }
        }
        return false
    }

    /**
     * Needs a selected vehicle with a controller serial. If the controller is already logging it
     * returns true without contacting the backend; otherwise it asks for a 300-second reservation.
     */
    suspend fun start(controller: DrareLinController): Boolean {
        val selected = CarProfileManager.selected ?: run {
            message = "Select a vehicle first."
            return false
        }
        if (selected.controllerSerial.isBlank()) {
            message = "Assign a controller to this vehicle first."
            return false
        }
        if (controller.loggingActive) return true
        // Mode profiles that are not selected are sent as empty strings.
        val request = JSONObject()
            .put("action", "start_logging_session")
            .put("vehicleId", selected.vehicleId)
            .put("controllerSerial", selected.controllerSerial)
            .put("launchProfileId", CarProfileManager.selectedMode(ModeProfileType.LAUNCH)?.profileId ?: "")
            .put("nlsProfileId", CarProfileManager.selectedMode(ModeProfileType.NLS)?.profileId ?: "")
            .put("methProfileId", CarProfileManager.selectedMode(ModeProfileType.METH)?.profileId ?: "")
            .put("requestedReservationSeconds", 300)
            .put("clientSessionId", UUID.randomUUID().toString())
        val response = call(request)
        if (!response.optBoolean("ok")) {
            message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
            return false
        }
        // If the server omits the id, activeSessionId stays blank and every later heartbeat
        // returns false immediately.
        activeSessionId = response.optString("loggingSessionId")
        reservedSeconds = response.optInt("reservedSeconds")
        response.optJSONObject("balance")?.let(::applyBalance)
        // The controller starts logging only after the server has accepted the session.
        controller.startLogging()
        message = "Logging started."
        return true
    }

    /**
     * Reports the seconds used since the last call, clamped to 1..30, so 45 is sent as 30 and 0 as
     * 1. Returns false and stops the controller when the server rejects the call or the
     * reservation runs out.
     */
    suspend fun heartbeat(controller: DrareLinController, seconds: Int = 10): Boolean {
        if (activeSessionId.isBlank() || !controller.loggingActive) return false
        val response = call(
            JSONObject()
                .put("action", "logging_heartbeat")
                .put("loggingSessionId", activeSessionId)
                .put("deltaSeconds", seconds.coerceIn(1, 30))
        )
        // A rejected heartbeat ends the session on the device as well, so the next heartbeat
        // returns false without a request.
        if (!response.optBoolean("ok")) {
            message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
            controller.stopLogging()
            activeSessionId = ""
            reservedSeconds = 0
            return false
        }
        reservedSeconds = response.optInt("remainingSessionSeconds")
        response.optJSONObject("balance")?.let(::applyBalance)
        // At zero remaining seconds the session id is cleared, so stop afterwards only stops the
        // controller and sends nothing.
        if (reservedSeconds <= 0) {
            controller.stopLogging()
            activeSessionId = ""
            message = "Logging time is exhausted."
            return false
        }
        return true
    }

    /**
     * The controller stops first and the local session is cleared whatever the server answers, so
     * a failed stop request is not retried.
     */
    suspend fun stop(controller: DrareLinController): Boolean {
        controller.stopLogging()
        if (activeSessionId.isBlank()) return true
        val response = call(
            JSONObject()
                .put("action", "stop_logging_session")
                .put("loggingSessionId", activeSessionId)
        )
        activeSessionId = ""
        reservedSeconds = 0
        if (response.optBoolean("ok")) {
            response.optJSONObject("balance")?.let(::applyBalance)
            message = "Logging stopped."
            return true
        }
        message = ProductionMessageMapper.friendlyMessage(response.optString("message", response.optString("error")))
        return false
    }

    val isTestMode: Boolean
        get() = paymentEnvironment.equals("TEST", ignoreCase = true)

    /**
     * For example 3_725 gives "62m 05s"; minutes never roll into hours, and negatives show "0m
     * 00s".
     */
    fun formatDuration(totalSeconds: Int): String {
        val value = totalSeconds.coerceAtLeast(0)
        return "%dm %02ds".format(Locale.US, value / 60, value % 60)
    }

    /**
     * A missing availableSeconds reads as 0, and a missing welcomeCreditGranted keeps the current
     * value. Because this overwrites message, callers that want their own text set it after
     * calling here.
     */
    private fun applyBalance(balance: JSONObject) {
        availableSeconds = balance.optInt("availableSeconds").coerceAtLeast(0)
        welcomeCreditGranted = balance.optBoolean("welcomeCreditGranted", welcomeCreditGranted)
        message = "${formatDuration(availableSeconds)} available"
    }

    /**
     * Prefers paymentEnvironment and falls back to paystackEnvironment; a blank value leaves the
     * previous environment, so responses without it do not switch test mode off.
     */
    private fun updatePaymentEnvironment(response: JSONObject) {
        val value = response.optString("paymentEnvironment", response.optString("paystackEnvironment"))
        if (value.isNotBlank()) paymentEnvironment = value.uppercase(Locale.US)
    }
}
