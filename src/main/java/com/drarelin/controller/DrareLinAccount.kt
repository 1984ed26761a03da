/*
 * Keeps the signed-in account, its session token and its registered controllers in observable
 * state that the UI can read. It also persists all of this to private shared preferences so the
 * account still works offline. initialize must run first: it loads the cache and supplies the
 * context, and until then save does nothing. Each public network action runs inside work, which
 * raises busy, and then reports through statusMessage. Successful actions store fresh server data
 * and call save, so the JSON device cache stays in step with the devices list.
 */
package com.drarelin.controller

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Launch Limit account and session state: sign-in, password management and the
 * list of registered controllers, cached in shared preferences for offline use.
 */
object DrareLinAccount {
    /**
     * Preference file that holds both the account fields and the device cache under DEVICES_CACHE.
     */
    private const val PREFS = "launch_limit_secure_session_v3"
    private const val DEVICES_CACHE = "devicesCache"

    /**
     * Stays null until initialize, and save checks this to skip writing before then.
     */
    private var context: Context? = null

    /**
     * Compose state, so any composable that reads these properties recomposes when a sign-in, a
     * logout or a sync changes them.
     */
    var userId by mutableStateOf("")
        internal set
    var email by mutableStateOf("")
        internal set
    var fullName by mutableStateOf("")
        internal set
    var sessionToken by mutableStateOf("")
        internal set
    var selectedSerial by mutableStateOf("")
        internal set

    var statusMessage by mutableStateOf("Sign in or create a Launch Limit account.")
        internal set
    /**
     * A single flag rather than a count, so if two work blocks overlap, it turns false when the
     * first of them ends.
     */
    var busy by mutableStateOf(false)
        private set

    val devices = mutableStateListOf<RegisteredDrareLinDevice>()

    val isSignedIn: Boolean
        get() = sessionToken.isNotBlank()

    /**
     * Falls back to the first device when selectedSerial matches none, and is null only when the
     * list is empty.
     */
    val selectedDevice: RegisteredDrareLinDevice?
        get() = devices.firstOrNull { it.serialNumber == selectedSerial } ?: devices.firstOrNull()

    /** Label of the registered controller in use, for the controller picker. */
    val selectedName: String
        get() = selectedDevice?.let { it.name.ifBlank { it.serialNumber } } ?: "No registered controller"

    fun initialize(c: Context) {
        // A second call is ignored, so state already loaded or changed in memory is never
        // overwritten from preferences.
        if (context != null) return
        context = c.applicationContext
        // getString may return null, so each field defaults to an empty string.
        val prefs = context!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        userId = prefs.getString("userId", "") ?: ""
        email = prefs.getString("email", "") ?: ""
        fullName = prefs.getString("fullName", "") ?: ""
        sessionToken = prefs.getString("sessionToken", "") ?: ""
        selectedSerial = prefs.getString("selectedSerial", "") ?: ""
        loadDevicesCache(prefs.getString(DEVICES_CACHE, "[]") ?: "")
        // Car profiles load only after the account cache is in place.
        CarProfileManager.initialize(context!!)
        // A cached non-blank token counts as signed in without any server check.
        if (isSignedIn) statusMessage = "Cached account loaded. Cloud sync will resume when online."
    }

    fun select(serial: String) {
        selectedSerial = serial
        save()
    }

    /**
     * Rewrites every field and the whole device list each time, and apply queues the write without
     * waiting for it.
     */
    internal fun save() {
        val c = context ?: return
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("userId", userId)
            .putString("email", email)
            .putString("fullName", fullName)
            .putString("sessionToken", sessionToken)
            .putString("selectedSerial", selectedSerial)
            .putString(DEVICES_CACHE, devicesToJson().toString())
            .apply()
    }

    /**
     * Keys must match the ones loadDevicesCache reads back, and the name is stored under
     * "deviceName".
     */
    private fun devicesToJson(): JSONArray {
        val a = JSONArray()
        devices.forEach { device ->
            a.put(
                JSONObject()
                    .put("serialNumber", device.serialNumber)
                    .put("controllerId", device.controllerId)
                    .put("deviceName", device.name)
                    .put("methActive", device.methActive)
            )
        }
        return a
    }

    private fun loadDevicesCache(raw: String) {
        devices.clear()
        // Malformed JSON is swallowed, and any entries added before the failure stay in the list.
        runCatching {
            val a = JSONArray(raw.ifBlank { "[]" })
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                devices.add(
                    RegisteredDrareLinDevice(
                        serialNumber = o.optString("serialNumber"),
                        controllerId = o.optString("controllerId"),
                        name = o.optString("deviceName"),
                        methActive = o.optBoolean("methActive")
                    )
                )
            }
        }
        // Repairs the selection so it points to a real device: with cached devices A and B and a
        // saved serial C, the selection becomes A, and with no devices it becomes blank.
        if (selectedSerial.isBlank() || devices.none { it.serialNumber == selectedSerial }) {
            selectedSerial = devices.firstOrNull()?.serialNumber ?: ""
        }
    }

    // The deployment's URL is a setting, read at run time.
    internal suspend fun call(body: JSONObject): JSONObject = BackendApiClient.post(
        System.getProperty("drarelin.accountApiUrl", "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"),
        body.put("apiKey", "YOUR_API_KEY")
    )

    /**
     * Adds the current token to the caller's object, so the body must be built before logout
     * clears the token.
     */
    internal suspend fun auth(body: JSONObject): JSONObject = call(body.put("sessionToken", sessionToken))

    /**
     * The finally block resets busy even when block throws or the coroutine is cancelled.
     */
    private suspend fun <T> work(block: suspend () -> T): T {
        busy = true
        try {
            return block()
        } finally {
            busy = false
        }
    }

    suspend fun register(name: String, address: String, password: String): Boolean = work {
        try {
            val r = call(
                JSONObject()
                    .put("action", "register_account")
                    .put("fullName", name.trim())
                    .put("email", address.trim().lowercase(Locale.US))
                    .put("password", password)
            )
            // Set before the ok check, so the server's failure message is shown too.
            statusMessage = ProductionMessages.response(
                r.optString("message"),
                r.optString("error"),
                r.optBoolean("ok")
            )
            // Exits only the work lambda, and the account fields keep their old values.
            if (!r.optBoolean("ok")) return@work false
            this@DrareLinAccount.userId = r.optString("userId")
            // Stores the normalized input address, whereas login stores the address the server
            // returns.
            this@DrareLinAccount.email = address.trim().lowercase(Locale.US)
            this@DrareLinAccount.fullName = name.trim()
            this@DrareLinAccount.sessionToken = r.optString("sessionToken")
            // Saved before the follow-up syncs, so an exception thrown by them still returns false
            // but leaves the new session stored.
            save()
            refreshDevicesInternal()
            CarProfileManager.refresh()
            true
        } catch (e: Exception) {
            statusMessage = ProductionMessages.format(
                ProductionMessages.from(e.message, "We could not create the account. Please try again.")
            )
            false
        }
    }

    suspend fun login(address: String, password: String): Boolean = work {
        try {
            val r = call(
                JSONObject()
                    .put("action", "login")
                    .put("email", address.trim().lowercase(Locale.US))
                    .put("password", password)
            )
            statusMessage = ProductionMessages.response(
                r.optString("message"),
                r.optString("error"),
                r.optBoolean("ok")
            )
            if (!r.optBoolean("ok")) return@work false
            this@DrareLinAccount.userId = r.optString("userId")
            this@DrareLinAccount.email = r.optString("email")
            this@DrareLinAccount.fullName = r.optString("fullName")
            this@DrareLinAccount.sessionToken = r.optString("sessionToken")
            save()
            refreshDevicesInternal()
            CarProfileManager.refresh()
            LoggingCreditManager.refreshBalance()
            true
        } catch (e: Exception) {
            // Every exception gets this message, whatever its cause, and an exception before the
            // ok check leaves the cached account unchanged.
            statusMessage = "Offline. Cached account and profiles remain available."
            false
        }
    }

    suspend fun logout(): Boolean = work {
        // The server logout must run before the token is cleared, because auth reads sessionToken,
        // and its failures are ignored so signing out always finishes locally.
        runCatching { auth(JSONObject().put("action", "logout")) }
        userId = ""
        email = ""
        fullName = ""
        sessionToken = ""
        selectedSerial = ""
        devices.clear()
        CarProfileManager.clear(true)
        LoggingCreditManager.clear()
        // Persists the blank fields and an empty device array, so the next initialize starts
        // signed out.
        save()
        statusMessage = "Signed out."
        true
    }

    /**
     * Needs no session token, and returns the server's ok flag.
     */
    suspend fun requestReset(address: String): Boolean = work {
        try {
            val r = call(JSONObject().put("action", "request_password_reset").put("email", address.trim().lowercase(Locale.US)))
            statusMessage = ProductionMessages.response(r.optString("message"), r.optString("error"), r.optBoolean("ok"))
            r.optBoolean("ok")
        } catch (e: Exception) {
            statusMessage = ProductionMessages.format(ProductionMessages.from(e.message, "We could not send a reset code. Please try again."))
            false
        }
    }

    suspend fun resetPassword(address: String, code: String, newPassword: String): Boolean = work {
        try {
            val r = call(
                JSONObject()
                    .put("action", "reset_password")
                    .put("email", address.trim().lowercase(Locale.US))
                    .put("resetCode", code)
                    .put("newPassword", newPassword)
            )
            statusMessage = ProductionMessages.response(r.optString("message"), r.optString("error"), r.optBoolean("ok"))
            r.optBoolean("ok")
        } catch (e: Exception) {
            statusMessage = ProductionMessages.format(ProductionMessages.from(e.message, "We could not reset the password. Please try again."))
            false
        }
    }

    /**
     * Goes through auth, so the current token must be valid.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Boolean = work {
        try {
            val r = auth(
                JSONObject()
                    .put("action", "change_password")
                    .put("oldPassword", oldPassword)
                    .put("newPassword", newPassword)
            )
            statusMessage = ProductionMessages.response(r.optString("message"), r.optString("error"), r.optBoolean("ok"))
            if (r.optBoolean("ok")) {
                // The server issues a replacement token, and if the response has none, optString
                // yields "" and isSignedIn becomes false.
                sessionToken = r.optString("sessionToken")
                save()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            statusMessage = ProductionMessages.format(ProductionMessages.from(e.message, "We could not update the password. Please try again."))
            false
        }
    }

    suspend fun addConnectedDevice(controller: DrareLinController, name: String, psk: String): Boolean = work {
        try {
            // Normalizes the serial, for example " ab12 " becomes "AB12", and the same value is
            // sent as both serialNumber and controllerId.
            val serial = controller.deviceId.trim().uppercase(Locale.US)
            // controllerAuthenticated is true in simulation or when the controller reports
            // CONNECTED.
            val r = auth(
                JSONObject()
                    .put("action", "add_device")
                    .put("serialNumber", serial)
                    .put("controllerId", serial)
                    .put("deviceName", name.ifBlank { serial })
                    .put("controllerPsk", psk)
                    .put("controllerAuthenticated", controller.simulationEnabled || controller.connectionState == ConnectionState.CONNECTED)
            )
            statusMessage = ProductionMessages.response(r.optString("message"), r.optString("error"), r.optBoolean("ok"))
            if (!r.optBoolean("ok")) return@work false
            // The result is ignored, so a failed sync still leads to the selection below.
            refreshDevicesInternal()
            // Overrides the repair done inside the refresh, and the extra save persists the
            // choice, even when the new serial is not yet listed, in which case selectedDevice
            // falls back to the first device.
            selectedSerial = serial
            save()
            true
        } catch (e: Exception) {
            statusMessage = ProductionMessages.format(ProductionMessages.from(e.message, "We could not add this controller. Please try again."))
            false
        }
    }

    /**
     * Public entry that raises busy, while code already inside work calls refreshDevicesInternal
     * directly so that a nested work block cannot clear busy early.
     */
    suspend fun refreshDevices(): Boolean = work { refreshDevicesInternal() }

    internal suspend fun refreshDevicesInternal(): Boolean {
        // Makes no network request without a token.
        if (!isSignedIn) return false
        return try {
            val r = auth(JSONObject().put("action", "list_devices"))
            // On a refusal the current list is left unchanged.
            if (!r.optBoolean("ok")) {
                statusMessage = ProductionMessages.response(r.optString("message"), r.optString("error"), r.optBoolean("ok"))
                return false
            }
            // The list is cleared only after an ok response, and a missing "devices" array leaves
            // it empty.
            devices.clear()
            val a = r.optJSONArray("devices")
            if (a != null) {
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    devices.add(
                        RegisteredDrareLinDevice(
                            o.optString("serialNumber"),
                            o.optString("controllerId"),
                            o.optString("deviceName"),
                            o.optBoolean("methActive")
                        )
                    )
                }
            }
            // Same selection repair as loadDevicesCache, applied to the list from the server.
            if (selectedSerial.isBlank() || devices.none { it.serialNumber == selectedSerial }) {
                selectedSerial = devices.firstOrNull()?.serialNumber ?: ""
            }
            // Writes the synced list as the cache that initialize loads next time.
            save()
            statusMessage = "Controller list synced."
            true
        } catch (e: Exception) {
            // Reports the current list size, for example "Showing 3 cached controller(s).", and a
            // parse failure partway through leaves only the entries added so far.
            statusMessage = "Offline. Showing ${devices.size} cached controller(s)."
            false
        }
    }
}
