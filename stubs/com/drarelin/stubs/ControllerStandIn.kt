/*
 * STAND-IN for the DrareLin ignition controller, a Bluetooth LE device that can't be had here.
 * On Robolectric's Bluetooth shadows it is found by a scan, connects with the UART-style service
 * (6E400001/2/3, notifications through 0x2902), and answers the line protocol the app speaks from
 * its own state: identity, firmware and licence queries, settings (S, SAVE, READ_CFG,
 * RESTORE_DEFAULTS), methanol prime, licence installs (always refused: no certificate can be
 * checked here) and firmware transfers (CRC32 per chunk, SHA-256 of the image). While connected it
 * sends LIVE lines from its state. The methanol licence is LOCKED unless a test's own call to
 * [activateLicence] turns it on.
 */
package com.drarelin.stubs

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

object ControllerStandIn {
    const val NAME = "DrareLin LC-2"
    const val ADDRESS = "D4:1A:7C:00:20:01"
    const val DEVICE_ID = "DL-ZA-0001"
    const val HARDWARE_ID = "DL-LC2"

    private val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    private val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    private val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    private val BATTERY: UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")
    private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    private val DEFAULTS = linkedMapOf(
        "LCE" to "1", "LCT" to "0", "LCR" to "4000", "LCA" to "0", "LCAR" to "4500", "LCL" to "1", "LCLR" to "7000",
        "LCTPS" to "90", "LCH" to "100", "LCON" to "30", "LCOFF" to "30", "LCMAX" to "5000",
        "NLSE" to "1", "NLSA" to "1", "NLSR" to "4500", "NLST" to "150", "NLSTPS" to "90", "NLSCL" to "3.0",
        "NLSLK" to "300", "NLSMAX" to "350", "METHE" to "0",
    )

    /** Saved settings, as the controller keeps them after SAVE. */
    val store = linkedMapOf<String, String>()
    /** Every line the app wrote, in order. */
    val received = mutableListOf<String>()

    // The controller's own state, which its LIVE lines report.
    var rpm = 0
    var throttlePercent = 0f
    var clutchPressed = false
    var buttonPressed = false
    var batteryVolts = 13.6f
    var launchActive = false
    var nlsActive = false
    var methActive = false
    var ignitionCutActive = false
    var fault = "None"
    var firmwareVersionCode = 120
    var firmwareVersion = "1.2.0"
    var firmwareSha256 = ""
    /** The largest ATT MTU this device's radio agrees to. */
    var maximumMtu = 247
    /** False makes the device offer no UART service, as a wrong device would. */
    var uartService = true

    private var licenceActive = false
    private val pending = linkedMapOf<String, String>()
    private val inbox = StringBuilder()
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var tx: BluetoothGattCharacteristic? = null
    private var payloadBytes = 20
    private var transfer: Transfer? = null

    private class Transfer(val session: String, val size: Int, val sha256: String, val versionCode: Int, val versionName: String) {
        val image = ByteArrayOutputStream()
        var nextSequence = 0
    }

    /** Puts the controller in range, powered, with the app allowed to scan and connect. */
    fun install() {
        store.clear(); store.putAll(DEFAULTS); pending.clear(); received.clear(); inbox.clear()
        rpm = 0; throttlePercent = 0f; clutchPressed = false; buttonPressed = false; batteryVolts = 13.6f
        launchActive = false; nlsActive = false; methActive = false; ignitionCutActive = false; fault = "None"
        firmwareVersionCode = 120; firmwareVersion = "1.2.0"; firmwareSha256 = ""; uartService = true; maximumMtu = 247
        licenceActive = false; gatt = null; transfer = null
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { connection -> handler.post { accept(connection) } }
        @Suppress("DEPRECATION")
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -58, 0L))
    }

    /** A test's own call: the methanol licence is now active on the controller. */
    fun activateLicence() {
        licenceActive = true
        send("LICENCE,METH,ACTIVE")
    }

    /** The radio link drops with an error status (8, a supervision timeout); the lost link takes no writes. */
    fun dropLink() {
        val connection = gatt ?: return
        Shadow.extract<ShadowBluetoothGatt>(connection).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        handler.post { appCallback?.onConnectionStateChange(connection, 8, BluetoothProfile.STATE_DISCONNECTED) }
    }

    /** Sends raw bytes as one notification, as the radio would deliver them. */
    fun notify(bytes: ByteArray) {
        val connection = gatt ?: return
        handler.post { appCallback?.onCharacteristicChanged(connection, tx!!, bytes) }
    }

    fun send(line: String) {
        // Notifications carry at most the negotiated payload, so long lines arrive in pieces.
        "$line\n".toByteArray().asList().chunked(payloadBytes).forEach { notify(it.toByteArray()) }
    }

    private fun accept(connection: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(connection)
        val callback = shadow.gattCallback
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notifying = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notifying.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(notifying)
        // A wrong device offers some other service (here: battery) and no UART.
        shadow.addDiscoverableService(if (uartService) service else BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY))
        gatt = connection
        appCallback = callback
        tx = notifying
        // Sits between the shadow and the app, so every line the app writes reaches the controller.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = callback.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = callback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = callback.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                val agreed = minOf(mtu, maximumMtu)
                payloadBytes = agreed - 3
                callback.onMtuChanged(g, agreed, status)
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                receive(c.value)
                // The radio confirms a write later, never inside the write call itself.
                handler.post { callback.onCharacteristicWrite(g, c, status) }
            }
        })
        shadow.notifyConnection(ADDRESS)
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (gatt !== connection || shadow.isClosed || !shadow.isConnected) return
                send(live())
                handler.postDelayed(this, 500)
            }
        }, 500)
    }

    private fun live(): String {
        fun flag(on: Boolean) = if (on) "1" else "0"
        val throttleVolts = 0.5f + throttlePercent / 100f * 4f
        return "LIVE,$rpm,${"%.3f".format(throttleVolts)},${"%.1f".format(throttlePercent)},${if (clutchPressed) "4.20" else "0.30"}," +
            "${flag(clutchPressed)},${flag(buttonPressed)},${"%.2f".format(batteryVolts)},${flag(launchActive)},${flag(nlsActive)}," +
            "${flag(methActive)},${flag(ignitionCutActive)},0,$fault"
    }

    private fun receive(bytes: ByteArray) {
        inbox.append(String(bytes))
        while (true) {
            val end = inbox.indexOf("\n")
            if (end < 0) return
            val line = inbox.substring(0, end).trim()
            inbox.delete(0, end + 1)
            if (line.isNotEmpty()) {
                received += line
                answer(line)
            }
        }
    }

    private fun answer(line: String) {
        val parts = line.split(',')
        when (parts[0]) {
            "GET_INFO" -> send("INFO,$firmwareVersion,REV-B,LC2,1,$DEVICE_ID")
            "GET_FW_INFO" -> send("FW_INFO,$firmwareVersionCode,$firmwareVersion,$HARDWARE_ID,1,144")
            "GET_LICENCES" -> send("LICENCE,METH,${if (licenceActive) "ACTIVE" else "LOCKED"}")
            "READ_CFG" -> { store.forEach { (key, value) -> send("CFG,$key,$value") }; send("ACK,READ_CFG") }
            "S" -> if (parts.size == 3 && parts[1].isNotBlank()) {
                pending[parts[1]] = parts[2]
                send("ACK,S,${parts[1]}")
            } else {
                send("ERR,SETTING,Malformed setting line")
            }
            "SAVE" -> { store.putAll(pending); pending.clear(); send("ACK,SAVE") }
            "RESTORE_DEFAULTS" -> { store.clear(); store.putAll(DEFAULTS); pending.clear(); send("ACK,RESTORE_DEFAULTS") }
            "METH_PRIME" -> if (licenceActive) {
                send("ACK,METH_PRIME,${parts.getOrNull(1)}")
                send("EVENT,Methanol prime ${parts.getOrNull(1)} ms")
            } else {
                send("ERR,METH_LOCKED,Methanol licence required")
            }
            "INSTALL_LICENCE" -> send("ERR,LICENCE_INVALID,The licence certificate could not be verified")
            "FW_BEGIN" -> beginTransfer(parts)
            "FW_CHUNK" -> chunk(parts)
            "FW_END" -> endTransfer(parts)
            "FW_ABORT" -> transfer = null
            else -> send("ERR,UNKNOWN_COMMAND,${parts[0]}")
        }
    }

    private fun beginTransfer(parts: List<String>) {
        val session = parts.getOrNull(1).orEmpty()
        val size = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val hardware = parts.getOrNull(6).orEmpty()
        when {
            parts.size < 7 || size <= 0 -> send("FW_ERROR,$session,Malformed firmware header")
            hardware != HARDWARE_ID && hardware != "*" -> send("FW_ERROR,$session,Firmware is for other hardware")
            else -> {
                transfer = Transfer(session, size, parts[3].lowercase(), parts[4].toIntOrNull() ?: 0, parts[5])
                send("FW_READY,$session,144")
            }
        }
    }

    private fun chunk(parts: List<String>) {
        val current = transfer
        val session = parts.getOrNull(1).orEmpty()
        if (current == null || current.session != session || parts.size < 5) return send("FW_ERROR,$session,No firmware session")
        val sequence = parts[2].toIntOrNull() ?: -1
        // A chunk sent again after a lost acknowledgement is acknowledged again, not written twice.
        if (sequence == current.nextSequence - 1) return send("FW_ACK,$session,$sequence")
        if (sequence != current.nextSequence) return send("FW_ERROR,$session,Chunk $sequence out of order")
        val bytes = Base64.decode(parts[4], Base64.NO_WRAP)
        val crc = CRC32().apply { update(bytes) }.value
        if (!parts[3].equals("%08X".format(crc), ignoreCase = true)) return send("FW_ERROR,$session,Chunk $sequence CRC mismatch")
        current.image.write(bytes)
        current.nextSequence++
        send("FW_ACK,$session,$sequence")
    }

    private fun endTransfer(parts: List<String>) {
        val current = transfer ?: return send("FW_ERROR,${parts.getOrNull(1)},No firmware session")
        transfer = null
        send("FW_VERIFYING,${current.session}")
        val image = current.image.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        if (image.size != current.size || sha != current.sha256) return send("FW_ERROR,${current.session},Firmware image SHA-256 mismatch")
        firmwareSha256 = sha
        firmwareVersionCode = current.versionCode
        firmwareVersion = current.versionName
        send("FW_COMPLETE,${current.session}")
    }
}
