/*
 * STAND-IN for the maker's cloud back end: the Google Apps Script web apps behind the account,
 * vehicle/profile, logging-time, agreement, licence and update calls, and the billing checkout.
 * None of them can be had here, so this small HTTP server on 127.0.0.1 does their work in memory
 * for the start command and the tests. Mail it would send (password reset codes) is recorded in
 * [mail]; purchases stay unpaid until a test's own call to [markPaid]; licence activation always
 * refuses. Its starter points the app's settings at Apps Script-shaped https URLs and routes the
 * app's https requests to this server inside the JVM (URLStreamHandlerFactory).
 */
package com.drarelin.stubs

import com.drarelin.controller.LoggingCreditManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object CloudBackendStub {
    data class Mail(val to: String, val subject: String, val body: String)

    /** Every mail the back end would have sent, oldest first. */
    val mail = CopyOnWriteArrayList<Mail>()

    private const val PORT = "drarelin.standin.port"
    private const val ROUTED = "drarelin.standin.routed"
    private const val BASE = "https://script.google.com/macros/s/"

    private class Account(val userId: String, var fullName: String, val email: String, var salt: String, var passwordHash: String) {
        var welcomeCreditGranted = false
        var availableSeconds = 0
        var resetCode = ""
        var resetExpires = 0L
        val devices = mutableListOf<JSONObject>()
        val vehicles = linkedMapOf<String, JSONObject>()
        val profiles = linkedMapOf<String, JSONObject>()
        val selections = linkedMapOf<String, JSONObject>()
    }

    private class Purchase(val purchaseId: String, val email: String, val product: JSONObject, val reference: String) {
        var paid = false
        var applied = false
    }

    private class LoggingSession(val email: String, var reservedSeconds: Int)

    private var server: HttpServer? = null
    private val accounts = linkedMapOf<String, Account>()
    private val sessions = mutableMapOf<String, String>()
    private val purchases = mutableMapOf<String, Purchase>()
    private val loggingSessions = mutableMapOf<String, LoggingSession>()
    private var counter = 0

    private val products = listOf(
        product("LOG-1M-TEST", "1 Minute Test", 60, 100),
        product("LOG-60M", "60 Minutes", 3_600, 4_900),
        product("LOG-120M", "120 Minutes", 7_200, 7_900),
    )

    /** Starts a fresh, empty back end and points the app at it. */
    @Synchronized
    fun start() {
        stop()
        accounts.clear(); sessions.clear(); purchases.clear(); loggingSessions.clear(); mail.clear(); counter = 0; beforeAnswer = {}
        AgreementArchive.uploads.clear()
        ReleaseShelf.prepare()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> respond(exchange) }
            start()
        }
        System.setProperty(PORT, server!!.address.port.toString())
        System.setProperty("drarelin.accountApiUrl", "${BASE}STANDIN-ACCOUNTS/exec")
        System.setProperty("drarelin.profileApiUrl", "${BASE}STANDIN-PROFILES/exec")
        System.setProperty("drarelin.loggingApiUrl", "${BASE}STANDIN-LOGGING/exec")
        System.setProperty("drarelin.updateApiUrl", "${BASE}STANDIN-UPDATES/exec")
        System.setProperty("drarelin.updateApiKey", "standin-update-key")
        route()
    }

    /** Stops answering: the app then meets what it meets offline. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(PORT)
    }

    /** A test's own call: the payment behind this purchase went through. */
    @Synchronized
    fun markPaid(purchaseId: String) {
        purchases.getValue(purchaseId).paid = true
    }

    @Synchronized
    fun purchaseIds(): List<String> = purchases.keys.toList()

    @Synchronized
    fun vehicleNames(email: String): List<String> = accounts[email]?.vehicles?.values?.map { it.optString("vehicleName") }.orEmpty()

    /** A test's own hook, run with the action's name before the server answers it. */
    @Volatile var beforeAnswer: (String) -> Unit = {}

    /** The six-digit code in the newest reset mail, if any was sent. */
    fun lastResetCode(): String? = mail.lastOrNull()?.let { Regex("\\b\\d{6}\\b").find(it.body)?.value }

    private fun route() {
        if (System.getProperty(ROUTED) != null) return
        // The JDK accepts a URL stream-handler factory only once per JVM and throws on a second
        // call, so the ROUTED property keeps later start() calls from setting it again. The
        // handler reads PORT on every connection, so it always follows whichever server is
        // current.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    val port = System.getProperty(PORT)?.toIntOrNull() ?: throw IOException("Unable to contact the server.")
                    // The app gets a plain HttpURLConnection to loopback rather than an
                    // HttpsURLConnection, so no TLS takes place. Code that casts the connection to
                    // HttpsURLConnection fails here, though the same cast works against a real
                    // https service.
                    return URL("http", "127.0.0.1", port, "/" + url.host + url.file).openConnection()
                }
            }
        }
        System.setProperty(ROUTED, "true")
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/updates.standin.invalid/files/")) return ReleaseShelf.serve(exchange, path.substringAfterLast('/'))
        val (status, type, bytes) = try {
            when {
                exchange.requestMethod == "POST" && path.startsWith("/script.google.com/macros/s/") -> {
                    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    beforeAnswer(body.optString("action"))
                    val deployment = path.removePrefix("/script.google.com/macros/s/").substringBefore('/')
                    Triple(200, "application/json", synchronized(this) { handle(deployment, body) }.toString().toByteArray())
                }
                path.startsWith("/checkout.billing-standin.invalid/") ->
                    Triple(200, "text/html", "<html><body>Test checkout (stand-in). No payment is taken here.</body></html>".toByteArray())
                else -> Triple(404, "text/plain", "Not found".toByteArray())
            }
        } catch (error: Exception) {
            Triple(200, "application/json", fail(error.message ?: "Server error").toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(deployment: String, body: JSONObject): JSONObject {
        if (body.has("pdfBase64")) return AgreementArchive.store(body)
        val action = body.optString("action")
        if (action == "activateLicence") {
            return JSONObject().put("ok", false).put("licensed", false)
                .put("message", "Licence could not be found for this key and email.")
        }
        if (deployment == "STANDIN-UPDATES") return ReleaseShelf.handle(body)
        return when (action) {
            "register_account" -> register(body)
            "login" -> login(body)
            "request_password_reset" -> requestReset(body)
            "reset_password" -> resetPassword(body)
            else -> {
                val account = sessions[body.optString("sessionToken")]?.let { accounts[it] }
                    ?: return fail("Session invalid or expired. Please sign in again.")
                signedIn(action, account, body)
            }
        }
    }

    private fun signedIn(action: String, account: Account, body: JSONObject): JSONObject = when (action) {
        "logout" -> { sessions.remove(body.optString("sessionToken")); ok("Signed out") }
        "change_password" -> changePassword(account, body)
        "add_device" -> addDevice(account, body)
        "list_devices" -> ok().put("devices", JSONArray(account.devices))
        "upsert_vehicle" -> upsert(account.vehicles, body, "vehicleId", "VEH", listOf("vehicleName", "controllerSerial", "vehicleJson"))
        "delete_vehicle" -> {
            val vehicleId = body.optString("vehicleId")
            account.vehicles.remove(vehicleId)
            account.profiles.values.removeAll { it.optString("vehicleId") == vehicleId }
            account.selections.remove(vehicleId)
            ok("Vehicle deleted")
        }
        "upsert_mode_profile" -> if (body.optString("vehicleId") !in account.vehicles) {
            fail("Vehicle not found for this profile.")
        } else {
            upsert(account.profiles, body, "profileId", "PRF", listOf("vehicleId", "profileType", "profileName", "configJson"))
        }
        "delete_mode_profile" -> { account.profiles.remove(body.optString("profileId")); ok("Profile deleted") }
        "save_vehicle_selections" -> {
            val vehicleId = body.optString("vehicleId")
            account.selections[vehicleId] = JSONObject().put("vehicleId", vehicleId)
                .put("launchProfileId", body.optString("launchProfileId"))
                .put("nlsProfileId", body.optString("nlsProfileId"))
                .put("methProfileId", body.optString("methProfileId"))
            ok("Selections saved")
        }
        "list_vehicles" -> ok().put("vehicles", JSONArray(account.vehicles.values))
        "list_mode_profiles" -> ok().put("profiles", JSONArray(account.profiles.values))
        "list_vehicle_selections" -> ok().put("selections", JSONArray(account.selections.values))
        "ensure_logging_welcome_credit" -> welcomeCredit(account)
        "list_logging_products" -> billing(ok()).put("products", JSONArray(products))
        "get_logging_balance" -> billing(ok()).put("balance", balance(account))
        "start_logging_purchase" -> startPurchase(account, body)
        "verify_logging_purchase" -> verifyPurchase(account, body)
        "start_logging_session" -> startLogging(account, body)
        "logging_heartbeat" -> heartbeat(account, body)
        "stop_logging_session" -> stopLogging(account, body)
        else -> fail("Unknown action: $action")
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) return fail("invalid_email")
        if (password.length < 10) return fail("The new password must have at least 10 characters.")
        if (email in accounts) return fail("account_exists: An account already exists for this email address.")
        val salt = UUID.randomUUID().toString()
        val account = Account(nextId("USR"), body.optString("fullName").trim(), email, salt, hash(salt, password))
        accounts[email] = account
        return session(account, "Account created")
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.passwordHash != hash(account.salt, body.optString("password"))) {
            return fail("Incorrect email or password")
        }
        return session(account, "Signed in successfully")
    }

    private fun session(account: Account, message: String): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.email
        return ok(message).put("userId", account.userId).put("email", account.email)
            .put("fullName", account.fullName).put("sessionToken", token)
    }

    // Accounts are kept under the trimmed, lower-case address; the reset calls look it up as sent.
    private fun requestReset(body: JSONObject): JSONObject {
        // The same answer whether or not the address has an account, as a real service gives.
        accounts[body.optString("email")]?.let { account ->
            account.resetCode = (100_000 + java.security.SecureRandom().nextInt(900_000)).toString()
            account.resetExpires = System.currentTimeMillis() + 15 * 60_000L
            mail += Mail(account.email, "Your DrareLin password reset code", "Your reset code is ${account.resetCode}. It expires in 15 minutes.")
        }
        return ok("Reset code sent successfully. Check your email.")
    }

    private fun resetPassword(body: JSONObject): JSONObject {
        val account = accounts[body.optString("email")]
        if (account == null || account.resetCode.isBlank() || account.resetCode != body.optString("resetCode").trim() ||
            System.currentTimeMillis() > account.resetExpires
        ) {
            return fail("Reset code invalid or expired")
        }
        val newPassword = body.optString("newPassword")
        if (newPassword.length < 10) return fail("The new password must have at least 10 characters.")
        account.resetCode = ""
        account.passwordHash = hash(account.salt, newPassword)
        sessions.values.removeAll { it == account.email }
        return ok("Password reset successfully. Sign in with the new password.")
    }

    private fun changePassword(account: Account, body: JSONObject): JSONObject {
        if (account.passwordHash != hash(account.salt, body.optString("oldPassword"))) return fail("Current password is incorrect")
        val newPassword = body.optString("newPassword")
        if (newPassword.length < 10) return fail("The new password must have at least 10 characters.")
        account.passwordHash = hash(account.salt, newPassword)
        sessions.values.removeAll { it == account.email }
        return session(account, "Password changed successfully")
    }

    private fun addDevice(account: Account, body: JSONObject): JSONObject {
        val serial = body.optString("serialNumber").trim().uppercase()
        if (serial.isBlank() || serial == "UNKNOWN") return fail("A controller serial number is required.")
        if (body.optString("controllerPsk").length < 6) return fail("The controller password must have at least 6 characters.")
        if (accounts.values.any { other -> other !== account && other.devices.any { it.optString("serialNumber") == serial } }) {
            return fail("This controller is registered to another account.")
        }
        account.devices.removeAll { it.optString("serialNumber") == serial }
        account.devices += JSONObject().put("serialNumber", serial).put("controllerId", body.optString("controllerId", serial))
            .put("deviceName", body.optString("deviceName").ifBlank { serial }).put("methActive", false)
            .put("controllerAuthenticated", body.optBoolean("controllerAuthenticated"))
        return ok("Controller saved to your account")
    }

    private fun upsert(rows: MutableMap<String, JSONObject>, body: JSONObject, idKey: String, prefix: String, fields: List<String>): JSONObject {
        val given = body.optString(idKey)
        // Rows made offline carry a LOCAL id until the server gives them a permanent one.
        val id = if (given.isBlank() || given.contains("-LOCAL-")) nextId(prefix) else given
        val row = JSONObject().put(idKey, id).put("updatedUtc", Instant.now().toString())
        fields.forEach { row.put(it, body.optString(it)) }
        rows[id] = row
        return ok("Saved").put(idKey, id).put("updatedUtc", row.optString("updatedUtc"))
    }

    private fun welcomeCredit(account: Account): JSONObject {
        if (!account.welcomeCreditGranted) {
            if (account.devices.none { it.optBoolean("controllerAuthenticated") }) {
                return billing(fail("Link a verified DrareLin controller before claiming the free minutes."))
            }
            account.welcomeCreditGranted = true
            account.availableSeconds += LoggingCreditManager.WELCOME_CREDIT_SECONDS
        }
        return billing(ok()).put("welcomeCreditGranted", true).put("balance", balance(account))
    }

    private fun startPurchase(account: Account, body: JSONObject): JSONObject {
        val product = products.firstOrNull { it.optString("productId") == body.optString("productId") }
            ?: return billing(fail("Product not found"))
        val purchase = Purchase(nextId("PUR"), account.email, product, "REF-" + UUID.randomUUID().toString().take(8).uppercase())
        purchases[purchase.purchaseId] = purchase
        return billing(ok()).put("purchaseApplied", false).put("purchaseId", purchase.purchaseId)
            .put("reference", purchase.reference).put("checkoutUrl", "https://checkout.billing-standin.invalid/pay/${purchase.reference}")
    }

    private fun verifyPurchase(account: Account, body: JSONObject): JSONObject {
        val purchase = purchases[body.optString("purchaseId")]?.takeIf { it.email == account.email }
            ?: return billing(fail("Purchase not found"))
        if (purchase.paid && !purchase.applied) {
            purchase.applied = true
            account.availableSeconds += purchase.product.optInt("seconds")
        }
        return billing(ok()).put("status", if (purchase.applied) "APPLIED" else "PENDING").put("balance", balance(account))
    }

    private fun startLogging(account: Account, body: JSONObject): JSONObject {
        if (account.availableSeconds <= 0) return fail("Insufficient logging balance")
        val reserved = minOf(body.optInt("requestedReservationSeconds", 300).coerceAtLeast(1), account.availableSeconds)
        account.availableSeconds -= reserved
        val id = nextId("LOG")
        loggingSessions[id] = LoggingSession(account.email, reserved)
        return ok().put("loggingSessionId", id).put("reservedSeconds", reserved).put("balance", balance(account))
    }

    private fun heartbeat(account: Account, body: JSONObject): JSONObject {
        val session = loggingSessions[body.optString("loggingSessionId")]?.takeIf { it.email == account.email }
            ?: return fail("Logging session not found")
        session.reservedSeconds -= minOf(body.optInt("deltaSeconds").coerceAtLeast(0), session.reservedSeconds)
        // The reservation is topped up from the balance, so a session runs while time is left.
        val topUp = minOf(300 - session.reservedSeconds, account.availableSeconds).coerceAtLeast(0)
        session.reservedSeconds += topUp
        account.availableSeconds -= topUp
        if (session.reservedSeconds == 0) loggingSessions.remove(body.optString("loggingSessionId"))
        return ok().put("remainingSessionSeconds", session.reservedSeconds).put("balance", balance(account))
    }

    private fun stopLogging(account: Account, body: JSONObject): JSONObject {
        val session = loggingSessions.remove(body.optString("loggingSessionId"))?.takeIf { it.email == account.email }
            ?: return fail("Logging session not found")
        account.availableSeconds += session.reservedSeconds
        return ok("Logging stopped").put("balance", balance(account))
    }

    private fun balance(account: Account) = JSONObject()
        .put("availableSeconds", account.availableSeconds).put("welcomeCreditGranted", account.welcomeCreditGranted)

    private fun billing(reply: JSONObject) = reply.put("paymentEnvironment", "TEST")

    private fun product(id: String, name: String, seconds: Int, cents: Int) = JSONObject()
        .put("productId", id).put("name", name).put("seconds", seconds).put("priceCents", cents).put("currency", "ZAR")

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    internal fun nextId(prefix: String) = "%s-%04d".format(prefix, ++counter)

    internal fun ok(message: String = "OK") = JSONObject().put("ok", true).put("message", message)

    internal fun fail(error: String) = JSONObject().put("ok", false).put("error", error).put("message", error)

    internal fun decode(base64: String): ByteArray = Base64.getDecoder().decode(base64)
}
