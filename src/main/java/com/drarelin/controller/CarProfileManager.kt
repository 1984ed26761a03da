/*
 * Keeps an offline store of vehicles and their LAUNCH, NLS and METH mode profiles in Compose state
 * lists, saves them as JSON strings in SharedPreferences, and synchronises them with a remote
 * backend. A local edit copies the controller's current settings into JSON, marks the record dirty
 * and persists at once. Applying a record goes the other way and writes that JSON back into the
 * controller's config objects. A sync pushes dirty or deleted vehicles, then profiles, then all
 * selections, and then pulls the cloud lists and merges them with rows that are still unsynced.
 * The chosen profile for each vehicle and type lives in a plain map, and a revision counter is
 * bumped to tell Compose when that map changes.
 */
package com.drarelin.controller

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in this one singleton, so every screen that reads these lists sees the same
 * records and the same selected vehicle.
 */
object CarProfileManager {

    /**
     * Records flagged deleted stay in this list until a successful push removes them, so every
     * reader filters on !deleted.
     */
    val vehicles = mutableStateListOf<VehicleRecord>()
    /**
     * Holds the profiles of every vehicle in one list, linked to their vehicle by vehicleId;
     * replaceMode and the merge in pullCloud key rows by profileId.
     */
    val modeProfiles = mutableStateListOf<ModeProfileRecord>()
    /**
     * Can name a vehicle that is missing or deleted; `selected` then falls back to the first live
     * vehicle. The value is empty when no vehicle exists.
     */
    var selectedVehicleId by mutableStateOf("")
        private set

    /**
     * Maps vehicleId to a map of type to profileId. This map is not observable, so every write to
     * it is followed by notifySelectionChanged. After createVehicle, for example, the new
     * vehicle's entry holds three ids: one LAUNCH, one NLS and one METH.
     */
    private val selections = mutableMapOf<String, MutableMap<ModeProfileType, String>>()
    /**
     * Serves only as a dependency: selectedMode reads it, and notifySelectionChanged increments
     * it.
     */
    private var selectionRevision by mutableIntStateOf(0)

    /**
     * Stays true for the whole body of sync, so a second sync that starts meanwhile returns false
     * at once.
     */
    var syncing by mutableStateOf(false)
        private set
    /**
     * Holds the status text for the UI. Most public methods overwrite it with the outcome of their
     * last action.
     */
    var message by mutableStateOf("Create or select a vehicle.")
        private set

    /**
     * Holds the application context, set once by initialize. While it is null, persist returns
     * without writing anything.
     */
    private var context: Context? = null

    /**
     * Resolves in order: the stored id if that vehicle is live, then the first non-deleted
     * vehicle, then null. With selectedVehicleId "A", where A is deleted, and vehicles [A, B], it
     * yields B and leaves selectedVehicleId unchanged.
     */
    val selected: VehicleRecord?
        get() = vehicles.firstOrNull { it.vehicleId == selectedVehicleId && !it.deleted }
            ?: vehicles.firstOrNull { !it.deleted }

    /**
     * Counts the records that a push still has to send. Selections are not counted, because
     * pushSelections sends every map on each sync. One dirty vehicle plus its three new profiles
     * gives 4.
     */
    val pendingCount: Int
        get() = vehicles.count { it.dirty || it.deleted } +
            modeProfiles.count { it.dirty || it.deleted }

    /**
     * Runs only once. Any later call returns at once, even with a different context. Keeping the
     * application context avoids holding on to an Activity.
     */
    fun initialize(c: Context) {
        if (context != null) return
        context = c.applicationContext
        val p = context!!.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        )

        // Each stored value is loaded even when empty, because the load functions turn a blank
        // string into an empty array or object.
        selectedVehicleId = p.getString(SELECTED_VEHICLE_KEY, "") ?: ""
        loadVehicles(p.getString(VEHICLES_KEY, "[]") ?: "")
        loadModeProfiles(p.getString(MODE_PROFILES_KEY, "[]") ?: "")
        loadSelections(p.getString(SELECTIONS_KEY, "{}") ?: "")

        // Repairs a stored id that is blank or that points at a vehicle which is now missing or
        // deleted. The result is empty when no live vehicle exists.
        if (selectedVehicleId.isBlank() ||
            vehicles.none { it.vehicleId == selectedVehicleId && !it.deleted }
        ) {
            selectedVehicleId = vehicles.firstOrNull { !it.deleted }?.vehicleId.orEmpty()
        }

        // The branches are checked in order: having no vehicle outranks pending changes, which
        // outrank the plain count.
        message = when {
            vehicles.none { !it.deleted } -> "Create a vehicle. Internet is not required."
            pendingCount > 0 -> "$pendingCount change(s) waiting to sync."
            else -> "${vehicles.count { !it.deleted }} vehicle(s) available offline."
        }
    }

    /**
     * Empties memory only, unless deleteCache is true; then every key in the PREFS file is erased.
     * Without deleteCache, the stored data stays on disk, and initialize will not reload it later
     * because context stays set. message and syncing are left unchanged.
     */
    fun clear(deleteCache: Boolean = false) {
        vehicles.clear()
        modeProfiles.clear()
        selections.clear()
        selectedVehicleId = ""
        notifySelectionChanged()

        if (deleteCache) {
            context?.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            )?.edit()?.clear()?.apply()
        }
    }

    /**
     * Returns the explicitly selected profile if it still belongs to the selected vehicle, has
     * this type and is live. Otherwise it returns the first live profile of this type for that
     * vehicle. So a selection that points at a deleted LAUNCH profile falls back to the next
     * LAUNCH profile in list order, and the result is null only when the vehicle has none.
     */
    fun selectedMode(type: ModeProfileType): ModeProfileRecord? {
        // Read so that Compose observers recompose when selections change.
        selectionRevision
        val vehicle = selected ?: return null
        val profileId = selections[vehicle.vehicleId]?.get(type)
        return modeProfiles.firstOrNull {
            it.profileId == profileId &&
                it.vehicleId == vehicle.vehicleId &&
                it.type == type &&
                !it.deleted
        } ?: modeProfiles.firstOrNull {
            it.vehicleId == vehicle.vehicleId &&
                it.type == type &&
                !it.deleted
        }
    }

    /**
     * Needs no read of selectionRevision: the result depends only on the observable modeProfiles
     * list and selectedVehicleId. Entries keep their order from modeProfiles.
     */
    fun modesForSelectedVehicle(type: ModeProfileType): List<ModeProfileRecord> {
        val vehicleId = selected?.vehicleId ?: return emptyList()
        return modeProfiles.filter {
            it.vehicleId == vehicleId &&
                it.type == type &&
                !it.deleted
        }
    }

    /**
     * Trims the name and cuts it to 60 characters, then rejects it if blank. Creates the vehicle
     * with a local id, makes it selected, adds three default profiles, pushes them into the
     * controller and persists, all before any network call.
     */
    suspend fun createVehicle(name: String, controller: DrareLinController): Boolean {
        val display = name.trim().take(60)
        if (display.isBlank()) {
            message = "Enter a vehicle name."
            return false
        }

        // Prefers the account's selected serial. If that is absent or blank, it uses the
        // controller's deviceId unless that is "UNKNOWN" or starts with "SIM-". For example, no
        // account serial and deviceId "SIM-01" give an empty serial.
        val serial = DrareLinAccount.selectedSerial
            ?.takeIf { it.isNotBlank() }
            ?: controller.deviceId.takeIf {
                it != "UNKNOWN" &&
                    !it.startsWith("SIM-")
            }
            .orEmpty()

        // vehicleJson is a snapshot of the controller's current vehicleProfile, which applyVehicle
        // can later restore.
        val vehicle = VehicleRecord(
            vehicleId = localId("VEH"),
            name = display,
            controllerSerial = serial,
            vehicleJson = vehicleToJson(controller).toString(),
            dirty = true,
            updatedUtc = nowUtc()
        )

        // The id must be selected before applySelectedVehicle runs, because that method resolves
        // the vehicle through `selected`. persist runs last, so one write covers the vehicle, its
        // profiles and the selections.
        vehicles += vehicle
        selectedVehicleId = vehicle.vehicleId
        ensureDefaultModeProfiles(vehicle, controller)
        applySelectedVehicle(controller)
        persist()
        message = "Vehicle created locally. It will sync when internet is available."
        return true
    }

    /**
     * Adds one profile named "Street" for each of the three types. Each holds a snapshot of the
     * controller's current config for that type and becomes the selection for that type. Existing
     * profiles are not checked, so every call adds three more.
     */
    private fun ensureDefaultModeProfiles(
        vehicle: VehicleRecord,
        controller: DrareLinController
    ) {
        listOf(
            ModeProfileType.LAUNCH to "Street",
            ModeProfileType.NLS to "Street",
            ModeProfileType.METH to "Street"
        ).forEach { (type, name) ->
            val profile = ModeProfileRecord(
                profileId = localId(type.name),
                vehicleId = vehicle.vehicleId,
                type = type,
                name = name,
                configJson = configToJson(type, controller).toString(),
                dirty = true,
                updatedUtc = nowUtc()
            )
            // Writing the selection alone is not seen by Compose; the single
            // notifySelectionChanged after the loop covers all three writes.
            modeProfiles += profile
            selectionMap(vehicle.vehicleId)[type] = profile.profileId
        }
        notifySelectionChanged()
    }

    /**
     * Needs a selected vehicle and a name that is not blank once trimmed and cut to 60 characters.
     * The new profile snapshots the controller's current config, becomes the selection for its
     * type and is applied to the controller, which writes back the same values it was built from.
     */
    suspend fun createModeProfile(
        type: ModeProfileType,
        name: String,
        controller: DrareLinController
    ): Boolean {
        val vehicle = selected ?: run {
            message = "Create or select a vehicle first."
            return false
        }

        val profileName = name.trim().take(60)
        if (profileName.isBlank()) {
            message = "Enter a profile name."
            return false
        }

        val profile = ModeProfileRecord(
            profileId = localId(type.name),
            vehicleId = vehicle.vehicleId,
            type = type,
            name = profileName,
            configJson = configToJson(type, controller).toString(),
            dirty = true,
            updatedUtc = nowUtc()
        )

        modeProfiles += profile
        selectionMap(vehicle.vehicleId)[type] = profile.profileId
        notifySelectionChanged()
        applyMode(profile, controller)
        persist()
        message = "${type.name} profile created locally."
        return true
    }

    /**
     * An unknown or deleted id returns without changing anything, including message. Otherwise it
     * selects the vehicle, points the account at the vehicle's controller serial if it has one,
     * and loads the vehicle and its selected profiles into the controller.
     */
    fun selectVehicle(vehicleId: String, controller: DrareLinController) {
        val vehicle = vehicles.firstOrNull {
            it.vehicleId == vehicleId && !it.deleted
        } ?: return

        selectedVehicleId = vehicle.vehicleId
        notifySelectionChanged()

        if (vehicle.controllerSerial.isNotBlank()) {
            DrareLinAccount.select(vehicle.controllerSerial)
        }

        applySelectedVehicle(controller)
        persist()
        message = "${vehicle.name} selected."
    }

    /**
     * The profile must belong to the selected vehicle, have the given type and be live; otherwise
     * the call does nothing. On a match it is recorded as the selection, written into the
     * controller and persisted.
     */
    fun selectMode(
        type: ModeProfileType,
        profileId: String,
        controller: DrareLinController
    ) {
        val vehicle = selected ?: return
        val profile = modeProfiles.firstOrNull {
            it.profileId == profileId &&
                it.vehicleId == vehicle.vehicleId &&
                it.type == type &&
                !it.deleted
        } ?: return

        selectionMap(vehicle.vehicleId)[type] = profile.profileId
        notifySelectionChanged()
        applyMode(profile, controller)
        persist()
        message = "${profile.name} ${type.name.lowercase()} profile selected."
    }

    /**
     * Normalises the serial by trimming it, uppercasing it and cutting it to 40 characters, so "
     * ab12 " becomes "AB12". It is rejected if another live vehicle already holds it. A blank
     * serial never counts as a duplicate, so it clears the assignment. The account's selected
     * serial is not changed here.
     */
    fun assignSelectedController(serial: String): Boolean {
        val vehicle = selected ?: return false
        val cleanSerial = serial.trim().uppercase().take(40)

        val duplicate = vehicles.any {
            it.vehicleId != vehicle.vehicleId &&
                !it.deleted &&
                cleanSerial.isNotBlank() &&
                it.controllerSerial == cleanSerial
        }

        if (duplicate) {
            message = "This controller is already assigned to another vehicle."
            return false
        }

        replaceVehicle(
            vehicle.vehicleId,
            vehicle.copy(
                controllerSerial = cleanSerial,
                dirty = true,
                updatedUtc = nowUtc()
            )
        )
        persist()
        message = "Controller assignment saved locally."
        return true
    }

    /**
     * Takes the vehicle name from the controller's profileName, or keeps the old name if that is
     * blank. It stores a fresh snapshot of the controller's vehicle settings and marks the record
     * dirty for the next sync.
     */
    suspend fun saveVehicle(controller: DrareLinController): Boolean {
        val vehicle = selected ?: run {
            message = "Create or select a vehicle first."
            return false
        }

        val profileName = controller.vehicleProfile.profileName
            .trim()
            .ifBlank { vehicle.name }

        replaceVehicle(
            vehicle.vehicleId,
            vehicle.copy(
                name = profileName,
                vehicleJson = vehicleToJson(controller).toString(),
                dirty = true,
                updatedUtc = nowUtc()
            )
        )
        persist()
        message = "Vehicle saved locally."
        return true
    }

    /**
     * Overwrites whichever profile selectedMode resolves, so with no explicit selection the first
     * live profile of the type receives the controller's current config.
     */
    suspend fun saveMode(type: ModeProfileType, controller: DrareLinController): Boolean {
        val profile = selectedMode(type) ?: run {
            message = "Create or select a ${type.name.lowercase()} profile first."
            return false
        }

        replaceMode(
            profile.profileId,
            profile.copy(
                configJson = configToJson(type, controller).toString(),
                dirty = true,
                updatedUtc = nowUtc()
            )
        )
        persist()
        message = "${profile.name} saved locally."
        return true
    }

    /**
     * The result reflects only the vehicle save, and the results of saveMode are ignored. With no
     * vehicle, saveVehicle fails and selectedMode is null for every type, so nothing is saved.
     * Each step persists on its own.
     */
    suspend fun save(controller: DrareLinController): Boolean {
        val vehicleSaved = saveVehicle(controller)
        ModeProfileType.values().forEach { type ->
            if (selectedMode(type) != null) saveMode(type, controller)
        }
        return vehicleSaved
    }

    /**
     * Passing no controller means cloud data is merged and stored but not pushed into the
     * controller. quiet suppresses the sign-in and offline messages, but the final success or
     * pending message is still set.
     */
    suspend fun refresh(): Boolean = sync(controller = null, quiet = true)

    /**
     * Returns true only when no record is left pending after the pull. It returns false without
     * touching message when a sync is already running.
     */
    suspend fun sync(
        controller: DrareLinController?,
        quiet: Boolean = false
    ): Boolean {
        if (!DrareLinAccount.isSignedIn) {
            if (!quiet) message = "Sign in once before cloud synchronisation."
            return false
        }
        if (syncing) return false

        syncing = true
        // Any exception stops the remaining steps. Work that already succeeded stays in place and
        // persist stores it. For example, if the vehicle push succeeds and the profile push fails,
        // the vehicle is clean and the profiles stay dirty for the next attempt.
        return try {
            pushVehicles()
            pushModeProfiles()
            pushSelections()
            pullCloud(controller)
            persist()
            // pendingCount can be above zero after a full run, because pullCloud re-inserts local
            // rows that were still dirty, such as edits made while a push was waiting.
            message = if (pendingCount == 0) {
                "Vehicles and profiles synchronised."
            } else {
                "$pendingCount change(s) still waiting to sync."
            }
            pendingCount == 0
        } catch (_: Exception) {
            persist()
            if (!quiet) {
                message = "Offline. Local vehicles and profiles remain available."
            }
            false
        } finally {
            syncing = false
        }
    }

    /**
     * Loops over a copy of the list, so removing or replacing rows inside the loop does not
     * disturb the iteration. Clean, live records are skipped. Any reply without ok throws, and the
     * rows after it are not sent.
     */
    private suspend fun pushVehicles() {
        vehicles.toList().forEach { vehicle ->
            if (!vehicle.dirty && !vehicle.deleted) return@forEach

            val response = call(
                JSONObject()
                    .put(
                        "action",
                        if (vehicle.deleted) {
                            "delete_vehicle"
                        } else {
                            "upsert_vehicle"
                        }
                    )
                    .put("vehicleId", vehicle.vehicleId)
                    .put("vehicleName", vehicle.name)
                    .put("controllerSerial", vehicle.controllerSerial)
                    .put("vehicleJson", vehicle.vehicleJson)
            )

            // The exception text is the reply's message, or its error text when message is absent.
            if (!response.optBoolean("ok")) {
                throw IllegalStateException(
                    response.optString(
                        "message",
                        response.optString("error")
                    )
                )
            }

            // A confirmed deletion drops the vehicle, every profile with its vehicleId and its
            // selection map, so no orphaned profile is pushed later in this sync.
            if (vehicle.deleted) {
                vehicles.removeAll { it.vehicleId == vehicle.vehicleId }
                modeProfiles.removeAll { it.vehicleId == vehicle.vehicleId }
                selections.remove(vehicle.vehicleId)
            } else {
                // The server can return a new id in place of the local one; if the reply has no
                // vehicleId, the local id is kept.
                val finalVehicleId = response.optString(
                    "vehicleId",
                    vehicle.vehicleId
                )
                val updatedUtc = response.optString(
                    "updatedUtc",
                    nowUtc()
                )

                // The live record is kept: an edit saved while this push was waiting stays, and
                // stays dirty for the next sync.
                val current = vehicles.firstOrNull { it.vehicleId == vehicle.vehicleId } ?: vehicle
                // Updates the row by its old id. If the row vanished during the push, `current`
                // falls back to the pushed copy, and replaceVehicle appends it.
                replaceVehicle(
                    vehicle.vehicleId,
                    current.copy(
                        vehicleId = finalVehicleId,
                        dirty = current != vehicle,
                        updatedUtc = updatedUtc
                    )
                )
                // Runs after the row is updated so that the profiles and the selection follow the
                // new id. Because pushModeProfiles copies the list after this, its profiles are
                // sent with the server's vehicle id.
                migrateVehicleId(vehicle.vehicleId, finalVehicleId)
            }
        }
    }

    /**
     * Mirrors pushVehicles for profiles and runs after it, so each profile's vehicleId already
     * refers to the server id. Clean, live profiles are skipped, and a reply without ok throws.
     */
    private suspend fun pushModeProfiles() {
        modeProfiles.toList().forEach { profile ->
            if (!profile.dirty && !profile.deleted) return@forEach

            val response = call(
                JSONObject()
                    .put(
                        "action",
                        if (profile.deleted) {
                            "delete_mode_profile"
                        } else {
                            "upsert_mode_profile"
                        }
                    )
                    .put("profileId", profile.profileId)
                    .put("vehicleId", profile.vehicleId)
                    .put("profileType", profile.type.name)
                    .put("profileName", profile.name)
                    .put("configJson", profile.configJson)
            )

            if (!response.optBoolean("ok")) {
                throw IllegalStateException(
                    response.optString(
                        "message",
                        response.optString("error")
                    )
                )
            }

            // Removes the profile locally only after the server confirms the deletion.
            if (profile.deleted) {
                modeProfiles.removeAll {
                    it.profileId == profile.profileId
                }
            } else {
                // Adopts the server's profile id when one is returned, or keeps the local id
                // otherwise.
                val finalProfileId = response.optString(
                    "profileId",
                    profile.profileId
                )
                val updatedUtc = response.optString(
                    "updatedUtc",
                    nowUtc()
                )

                // As for vehicles, an edit saved while this push was waiting is kept and stays dirty.
                val current = modeProfiles.firstOrNull { it.profileId == profile.profileId } ?: profile
                replaceMode(
                    profile.profileId,
                    current.copy(
                        profileId = finalProfileId,
                        dirty = current != profile,
                        updatedUtc = updatedUtc
                    )
                )
                // Moves the vehicle's selection for this type to the new id, but only when it
                // pointed at the old one.
                migrateProfileId(
                    profile.vehicleId,
                    profile.type,
                    profile.profileId,
                    finalProfileId
                )
            }
        }
    }

    /**
     * Sends every vehicle's selection map on each sync, whether or not it changed. A type with no
     * entry is sent as an empty string. It runs after the profile push, so the ids sent are the
     * server's ids.
     */
    private suspend fun pushSelections() {
        selections.forEach { (vehicleId, selected) ->
            val response = call(
                JSONObject()
                    .put("action", "save_vehicle_selections")
                    .put("vehicleId", vehicleId)
                    .put("launchProfileId", selected[ModeProfileType.LAUNCH].orEmpty())
                    .put("nlsProfileId", selected[ModeProfileType.NLS].orEmpty())
                    .put("methProfileId", selected[ModeProfileType.METH].orEmpty())
            )

            if (!response.optBoolean("ok")) {
                throw IllegalStateException(
                    response.optString(
                        "message",
                        response.optString("error")
                    )
                )
            }
        }
    }

    /**
     * Fetches the vehicle, profile and selection lists. If any reply lacks ok, it throws before
     * local state is touched. It then rebuilds the lists from the cloud, with local unsynced rows
     * overriding cloud rows that have the same id. Local clean rows that the cloud no longer lists
     * are dropped.
     */
    private suspend fun pullCloud(controller: DrareLinController?) {
        val vehicleResponse = call(
            JSONObject().put("action", "list_vehicles")
        )
        val profileResponse = call(
            JSONObject().put("action", "list_mode_profiles")
        )
        val selectionResponse = call(
            JSONObject().put("action", "list_vehicle_selections")
        )

        if (
            !vehicleResponse.optBoolean("ok") ||
            !profileResponse.optBoolean("ok") ||
            !selectionResponse.optBoolean("ok")
        ) {
            throw IllegalStateException("Cloud profile sync failed.")
        }

        // Unsynced local rows take precedence over the cloud copies.
        val localVehicles = vehicles.filter { it.dirty || it.deleted }
        val localModes = modeProfiles.filter { it.dirty || it.deleted }

        // Cloud rows are built without dirty or deleted arguments, so they take the record's
        // defaults.
        val cloudVehicles = mutableListOf<VehicleRecord>()
        val vehicleArray = vehicleResponse.optJSONArray("vehicles")
        if (vehicleArray != null) {
            for (i in 0 until vehicleArray.length()) {
                val row = vehicleArray.getJSONObject(i)
                cloudVehicles += VehicleRecord(
                    vehicleId = row.optString("vehicleId"),
                    name = row.optString("vehicleName"),
                    controllerSerial = row.optString("controllerSerial"),
                    vehicleJson = row.optString("vehicleJson", "{}"),
                    updatedUtc = row.optString("updatedUtc")
                )
            }
        }

        val cloudModes = mutableListOf<ModeProfileRecord>()
        val profileArray = profileResponse.optJSONArray("profiles")
        if (profileArray != null) {
            for (i in 0 until profileArray.length()) {
                val row = profileArray.getJSONObject(i)
                // Enum.valueOf throws IllegalArgumentException for an unknown type name. That
                // happens before any list is cleared, so the sync fails with local state left
                // whole.
                cloudModes += ModeProfileRecord(
                    profileId = row.optString("profileId"),
                    vehicleId = row.optString("vehicleId"),
                    type = ModeProfileType.valueOf(
                        row.optString("profileType")
                    ),
                    name = row.optString("profileName"),
                    configJson = row.optString("configJson", "{}"),
                    updatedUtc = row.optString("updatedUtc")
                )
            }
        }

        // Replacement starts here. Example: cloud [A, B] and a dirty local B give [A, local B],
        // and a dirty local C that is not in the cloud is appended to give [A, local B, C].
        vehicles.clear()
        vehicles += cloudVehicles
        localVehicles.forEach { local ->
            val index = vehicles.indexOfFirst {
                it.vehicleId == local.vehicleId
            }
            if (index >= 0) vehicles[index] = local else vehicles += local
        }

        modeProfiles.clear()
        modeProfiles += cloudModes
        localModes.forEach { local ->
            val index = modeProfiles.indexOfFirst {
                it.profileId == local.profileId
            }
            if (index >= 0) modeProfiles[index] = local else modeProfiles += local
        }

        // Replaces all selections with the cloud copy, which pushSelections updated just before.
        // Blank ids are stored as empty strings, which selectedMode never matches, so it falls
        // back to the first profile.
        selections.clear()
        val selectionArray = selectionResponse.optJSONArray("selections")
        if (selectionArray != null) {
            for (i in 0 until selectionArray.length()) {
                val row = selectionArray.getJSONObject(i)
                val vehicleId = row.optString("vehicleId")
                selections[vehicleId] = mutableMapOf(
                    ModeProfileType.LAUNCH to row.optString("launchProfileId"),
                    ModeProfileType.NLS to row.optString("nlsProfileId"),
                    ModeProfileType.METH to row.optString("methProfileId")
                )
            }
        }
        notifySelectionChanged()

        // The selected vehicle may have vanished in the merge, so the same repair as in initialize
        // runs again.
        if (
            selectedVehicleId.isBlank() ||
            vehicles.none { it.vehicleId == selectedVehicleId && !it.deleted }
        ) {
            selectedVehicleId = vehicles.firstOrNull { !it.deleted }?.vehicleId.orEmpty()
        }

        // Only sync with a controller applies the merged data; refresh leaves the controller as it
        // is.
        controller?.let { applySelectedVehicle(it) }
    }

    /**
     * Writes all four keys through one editor. apply updates the in-memory preferences at once and
     * writes to disk in the background. The dirty and deleted flags are stored, so unsynced work
     * survives a restart.
     */
    private fun persist() {
        val appContext = context ?: return

        val vehicleJson = JSONArray()
        vehicles.forEach { vehicle ->
            vehicleJson.put(
                JSONObject()
                    .put("vehicleId", vehicle.vehicleId)
                    .put("vehicleName", vehicle.name)
                    .put("controllerSerial", vehicle.controllerSerial)
                    .put("vehicleJson", vehicle.vehicleJson)
                    .put("dirty", vehicle.dirty)
                    .put("deleted", vehicle.deleted)
                    .put("updatedUtc", vehicle.updatedUtc)
            )
        }

        val modeJson = JSONArray()
        modeProfiles.forEach { profile ->
            modeJson.put(
                JSONObject()
                    .put("profileId", profile.profileId)
                    .put("vehicleId", profile.vehicleId)
                    .put("profileType", profile.type.name)
                    .put("profileName", profile.name)
                    .put("configJson", profile.configJson)
                    .put("dirty", profile.dirty)
                    .put("deleted", profile.deleted)
                    .put("updatedUtc", profile.updatedUtc)
            )
        }

        // Selections are stored as an object keyed by vehicleId, and each value maps a type name
        // to a profile id.
        val selectedJson = JSONObject()
        selections.forEach { (vehicleId, selected) ->
            val item = JSONObject()
            selected.forEach { (type, profileId) ->
                item.put(type.name, profileId)
            }
            selectedJson.put(vehicleId, item)
        }

        appContext.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).edit()
            .putString(VEHICLES_KEY, vehicleJson.toString())
            .putString(MODE_PROFILES_KEY, modeJson.toString())
            .putString(SELECTED_VEHICLE_KEY, selectedVehicleId)
            .putString(SELECTIONS_KEY, selectedJson.toString())
            .apply()
    }

    /**
     * Clears the list first, so bad input leaves it empty or partly filled. A parse error is
     * swallowed by runCatching, and any rows read before the failing row stay loaded.
     */
    private fun loadVehicles(raw: String) {
        vehicles.clear()
        runCatching {
            val array = JSONArray(raw.ifBlank { "[]" })
            for (i in 0 until array.length()) {
                val row = array.getJSONObject(i)
                vehicles += VehicleRecord(
                    vehicleId = row.optString("vehicleId"),
                    name = row.optString("vehicleName"),
                    controllerSerial = row.optString("controllerSerial"),
                    vehicleJson = row.optString("vehicleJson", "{}"),
                    dirty = row.optBoolean("dirty"),
                    deleted = row.optBoolean("deleted"),
                    updatedUtc = row.optString("updatedUtc")
                )
            }
        }
    }

    /**
     * An unknown profileType makes valueOf throw, which ends the loop; the profiles read before it
     * are kept.
     */
    private fun loadModeProfiles(raw: String) {
        modeProfiles.clear()
        runCatching {
            val array = JSONArray(raw.ifBlank { "[]" })
            for (i in 0 until array.length()) {
                val row = array.getJSONObject(i)
                modeProfiles += ModeProfileRecord(
                    profileId = row.optString("profileId"),
                    vehicleId = row.optString("vehicleId"),
                    type = ModeProfileType.valueOf(
                        row.optString("profileType")
                    ),
                    name = row.optString("profileName"),
                    configJson = row.optString("configJson", "{}"),
                    dirty = row.optBoolean("dirty"),
                    deleted = row.optBoolean("deleted"),
                    updatedUtc = row.optString("updatedUtc")
                )
            }
        }
    }

    /**
     * Blank profile ids are skipped, so a type with no stored id resolves through the fallback in
     * selectedMode. A value that is not an object makes getJSONObject throw, which ends the loop.
     */
    private fun loadSelections(raw: String) {
        selections.clear()
        runCatching {
            val json = JSONObject(raw.ifBlank { "{}" })
            val vehicleIds = json.keys()
            while (vehicleIds.hasNext()) {
                val vehicleId = vehicleIds.next()
                val row = json.getJSONObject(vehicleId)
                val map = mutableMapOf<ModeProfileType, String>()
                ModeProfileType.values().forEach { type ->
                    row.optString(type.name).takeIf { it.isNotBlank() }?.let {
                        map[type] = it
                    }
                }
                selections[vehicleId] = map
            }
        }
        notifySelectionChanged()
    }

    /**
     * Adds the credentials to the caller's payload object itself, then posts it. The endpoint
     * comes from the drarelin.profileApiUrl system property, with a built-in default.
     */
    private suspend fun call(payload: JSONObject): JSONObject {
        payload
            .put("apiKey", "YOUR_API_KEY")
            .put("sessionToken", DrareLinAccount.sessionToken)

        return BackendApiClient.post(
            System.getProperty("drarelin.profileApiUrl", "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec"),
            payload
        )
    }

    /**
     * Instant.toString gives an ISO-8601 UTC timestamp that ends in "Z".
     */
    private fun nowUtc(): String = Instant.now().toString()

    /**
     * Builds the prefix, then "-LOCAL-", then the first 18 characters of a random UUID with its
     * dashes removed, uppercased. For "VEH" the result has 3 + 7 + 18 = 28 characters. Profiles
     * use their type name as the prefix.
     */
    private fun localId(prefix: String): String =
        "$prefix-LOCAL-${UUID.randomUUID().toString().replace("-", "").uppercase().take(18)}"

    /**
     * Creates and stores an empty map the first time a vehicle is used. Callers must call
     * notifySelectionChanged after writing to it.
     */
    private fun selectionMap(vehicleId: String): MutableMap<ModeProfileType, String> {
        return selections.getOrPut(vehicleId) { mutableMapOf() }
    }

    /**
     * Rewrites the vehicleId of every matching profile in place, moves the selection map to the
     * new key (storing an empty map if there was none) and follows the selected vehicle to its new
     * id. Equal ids return at once.
     */
    private fun migrateVehicleId(oldId: String, newId: String) {
        if (oldId == newId) return
        for (index in 0 until modeProfiles.size) {
            val profile = modeProfiles[index]
            if (profile.vehicleId == oldId) {
                modeProfiles[index] = profile.copy(vehicleId = newId)
            }
        }
        selections[newId] = selections.remove(oldId) ?: mutableMapOf()
        if (selectedVehicleId == oldId) selectedVehicleId = newId
        notifySelectionChanged()
    }

    /**
     * Changes the selection only when it pointed at the old id, so a selection the user moved
     * elsewhere meanwhile stays. selectionMap may store an empty map for the vehicle as a side
     * effect.
     */
    private fun migrateProfileId(
        vehicleId: String,
        type: ModeProfileType,
        oldId: String,
        newId: String
    ) {
        if (oldId == newId) return
        val selected = selectionMap(vehicleId)
        if (selected[type] == oldId) {
            selected[type] = newId
            notifySelectionChanged()
        }
    }

    /**
     * Any change to the value makes Compose recompose readers of selectedMode, because the map
     * itself is not observable.
     */
    private fun notifySelectionChanged() {
        selectionRevision++
    }

    /**
     * Replaces the first row with this id, or appends the record when no row has that id.
     */
    private fun replaceVehicle(vehicleId: String, updated: VehicleRecord) {
        val index = vehicles.indexOfFirst { it.vehicleId == vehicleId }
        if (index >= 0) vehicles[index] = updated else vehicles += updated
    }

    /**
     * Works like replaceVehicle, keyed by profileId.
     */
    private fun replaceMode(profileId: String, updated: ModeProfileRecord) {
        val index = modeProfiles.indexOfFirst { it.profileId == profileId }
        if (index >= 0) modeProfiles[index] = updated else modeProfiles += updated
    }

    /**
     * Loads the vehicle settings first, then the resolved profile of each type. A type with no
     * profile leaves the controller's config for that type as it was.
     */
    private fun applySelectedVehicle(controller: DrareLinController) {
        val vehicle = selected ?: return
        applyVehicle(vehicle, controller)
        ModeProfileType.values().forEach { type ->
            selectedMode(type)?.let { applyMode(it, controller) }
        }
    }

    /**
     * The keys written here must match those applyVehicle reads, or a saved value will not come
     * back.
     */
    private fun vehicleToJson(controller: DrareLinController): JSONObject {
        val vehicle = controller.vehicleProfile
        return JSONObject()
            .put("profileName", vehicle.profileName)
            .put("manufacturer", vehicle.manufacturer)
            .put("model", vehicle.model)
            .put("year", vehicle.year)
            .put("engine", vehicle.engine)
            .put("transmission", vehicle.transmission)
            .put("cylinders", vehicle.cylinders)
            .put("rpmPulsesPerRevolution", vehicle.rpmPulsesPerRevolution)
            .put("throttleClosedVolts", vehicle.throttleClosedVolts)
            .put("throttleWideOpenVolts", vehicle.throttleWideOpenVolts)
            .put("clutchThresholdVolts", vehicle.clutchThresholdVolts)
            .put("optionalCanEnabled", vehicle.optionalCanEnabled)
            .put("canBitrate", vehicle.canBitrate)
    }

    /**
     * Each branch serialises one of the controller's config objects. Its keys must match the keys
     * that applyMode reads for the same type.
     */
    private fun configToJson(
        type: ModeProfileType,
        controller: DrareLinController
    ): JSONObject = when (type) {
        ModeProfileType.LAUNCH -> {
            val c = controller.launchConfig
            JSONObject()
                .put("enabled", c.enabled)
                .put("triggerMode", c.triggerMode.name)
                .put("launchRpm", c.launchRpm)
                .put("alternateEnabled", c.alternateEnabled)
                .put("alternateRpm", c.alternateRpm)
                .put("lockoutEnabled", c.lockoutEnabled)
                .put("lockoutRpm", c.lockoutRpm)
                .put("tpsThresholdEnabled", c.tpsThresholdEnabled)
                .put("tpsThresholdPercent", c.tpsThresholdPercent)
                .put("hysteresisRpm", c.hysteresisRpm)
                .put("cutOnMs", c.cutOnMs)
                .put("cutOffMs", c.cutOffMs)
                .put("maxActiveMs", c.maxActiveMs)
        }

        ModeProfileType.NLS -> {
            val c = controller.nlsConfig
            JSONObject()
                .put("enabled", c.enabled)
                .put("automatic", c.automatic)
                .put("minimumRpm", c.minimumRpm)
                .put("cutTimeMs", c.cutTimeMs)
                .put("tpsThresholdPercent", c.tpsThresholdPercent)
                .put("clutchThresholdVolts", c.clutchThresholdVolts)
                .put("retriggerLockoutMs", c.retriggerLockoutMs)
                .put("maximumCutMs", c.maximumCutMs)
        }

        ModeProfileType.METH -> {
            val c = controller.methConfig
            JSONObject()
                .put("enabled", c.enabled)
                .put("onRpm", c.onRpm)
                .put("offRpm", c.offRpm)
                .put("tpsThresholdPercent", c.tpsThresholdPercent)
                .put("onHysteresisRpm", c.onHysteresisRpm)
                .put("offHysteresisRpm", c.offHysteresisRpm)
                .put("minimumBatteryVolts", c.minimumBatteryVolts)
                .put("lowLevelProtection", c.lowLevelProtection)
                .put("flowProtection", c.flowProtection)
                .put("primeDurationMs", c.primeDurationMs)
                .put("maximumRunMs", c.maximumRunMs)
        }
    }

    /**
     * Does nothing if the stored JSON does not parse. A missing key turns a string field into ""
     * and optionalCanEnabled into false, but a missing profileName falls back to the record's
     * name. So, unlike applyMode, absent keys clear fields instead of keeping current values.
     */
    private fun applyVehicle(vehicle: VehicleRecord, controller: DrareLinController) {
        val json = runCatching {
            JSONObject(vehicle.vehicleJson)
        }.getOrNull() ?: return

        controller.vehicleProfile = controller.vehicleProfile.copy(
            profileName = json.optString("profileName", vehicle.name),
            manufacturer = json.optString("manufacturer"),
            model = json.optString("model"),
            year = json.optString("year"),
            engine = json.optString("engine"),
            transmission = json.optString("transmission"),
            cylinders = json.optString("cylinders"),
            rpmPulsesPerRevolution = json.optString("rpmPulsesPerRevolution"),
            throttleClosedVolts = json.optString("throttleClosedVolts"),
            throttleWideOpenVolts = json.optString("throttleWideOpenVolts"),
            clutchThresholdVolts = json.optString("clutchThresholdVolts"),
            optionalCanEnabled = json.optBoolean("optionalCanEnabled"),
            canBitrate = json.optString("canBitrate")
        )
    }

    /**
     * Does nothing if the stored JSON does not parse. A missing string key keeps the controller's
     * current value, while a missing boolean key reads as false.
     */
    private fun applyMode(
        profile: ModeProfileRecord,
        controller: DrareLinController
    ) {
        val json = runCatching {
            JSONObject(profile.configJson)
        }.getOrNull() ?: return

        when (profile.type) {
            ModeProfileType.LAUNCH -> {
                val current = controller.launchConfig
                controller.launchConfig = current.copy(
                    enabled = json.optBoolean("enabled"),
                    triggerMode = runCatching {
                        TriggerMode.valueOf(
                            json.optString(
                                "triggerMode",
                                current.triggerMode.name
                            )
                        )
                    }.getOrDefault(current.triggerMode),
                    launchRpm = json.optString("launchRpm", current.launchRpm),
                    alternateEnabled = json.optBoolean("alternateEnabled"),
                    alternateRpm = json.optString("alternateRpm", current.alternateRpm),
                    lockoutEnabled = json.optBoolean("lockoutEnabled"),
                    lockoutRpm = json.optString("lockoutRpm", current.lockoutRpm),
                    tpsThresholdEnabled = json.optBoolean("tpsThresholdEnabled"),
                    tpsThresholdPercent = json.optString(
                        "tpsThresholdPercent",
                        current.tpsThresholdPercent
                    ),
                    hysteresisRpm = json.optString("hysteresisRpm", current.hysteresisRpm),
                    cutOnMs = json.optString("cutOnMs", current.cutOnMs),
                    cutOffMs = json.optString("cutOffMs", current.cutOffMs),
                    maxActiveMs = json.optString("maxActiveMs", current.maxActiveMs)
                )
            }

            ModeProfileType.NLS -> {
                val current = controller.nlsConfig
                controller.nlsConfig = current.copy(
                    enabled = json.optBoolean("enabled"),
                    automatic = json.optBoolean("automatic"),
                    minimumRpm = json.optString("minimumRpm", current.minimumRpm),
                    cutTimeMs = json.optString("cutTimeMs", current.cutTimeMs),
                    tpsThresholdPercent = json.optString(
                        "tpsThresholdPercent",
                        current.tpsThresholdPercent
                    ),
                    clutchThresholdVolts = json.optString(
                        "clutchThresholdVolts",
                        current.clutchThresholdVolts
                    ),
                    retriggerLockoutMs = json.optString(
                        "retriggerLockoutMs",
                        current.retriggerLockoutMs
                    ),
                    maximumCutMs = json.optString(
                        "maximumCutMs",
                        current.maximumCutMs
                    )
                )
            }

            ModeProfileType.METH -> {
                val current = controller.methConfig
                controller.methConfig = current.copy(
                    enabled = json.optBoolean("enabled"),
                    onRpm = json.optString("onRpm", current.onRpm),
                    offRpm = json.optString("offRpm", current.offRpm),
                    tpsThresholdPercent = json.optString(
                        "tpsThresholdPercent",
                        current.tpsThresholdPercent
                    ),
                    onHysteresisRpm = json.optString(
                        "onHysteresisRpm",
                        current.onHysteresisRpm
                    ),
                    offHysteresisRpm = json.optString(
                        "offHysteresisRpm",
                        current.offHysteresisRpm
                    ),
                    minimumBatteryVolts = json.optString(
                        "minimumBatteryVolts",
                        current.minimumBatteryVolts
                    ),
                    lowLevelProtection = json.optBoolean("lowLevelProtection"),
                    flowProtection = json.optBoolean("flowProtection"),
                    primeDurationMs = json.optString(
                        "primeDurationMs",
                        current.primeDurationMs
                    ),
                    maximumRunMs = json.optString(
                        "maximumRunMs",
                        current.maximumRunMs
                    )
                )
            }
        }
    }

    /**
     * The stored data lives in this preferences file. persist, initialize and clear must all use
     * the same file name and keys.
     */
    private const val PREFS = "launch_limit_vehicle_profiles_v1"
    private const val VEHICLES_KEY = "vehicles"
    private const val MODE_PROFILES_KEY = "modeProfiles"
    private const val SELECTED_VEHICLE_KEY = "selectedVehicle"
    private const val SELECTIONS_KEY = "modeSelections"
}
