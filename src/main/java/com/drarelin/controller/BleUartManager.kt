/*
 * Manages a Bluetooth LE text link to a device that exposes a UART-style GATT service. The flow
 * runs from startScan, which reports found devices, to connect, then to the GATT callback chain:
 * connection, MTU request, service discovery and enabling notifications on the TX characteristic,
 * ending in markReady. Outgoing lines are encoded, queued and written to the RX characteristic one
 * at a time, with writeInProgress held until onCharacteristicWrite arrives. Incoming notifications
 * are buffered and split on newlines. Listener calls from scan and GATT callbacks are posted to
 * the main looper.
 */
package com.drarelin.controller

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.UUID

/**
 * The connection listener receives a state plus a device name or message, which may be empty.
 * onLineReceived gets one trimmed, non-empty line per call.
 */
class BleUartManager(
    private val context: Context,
    private val onConnectionStateChanged: (ConnectionState, String) -> Unit,
    private val onLineReceived: (String) -> Unit,
    private val onDeviceFound: (BleDeviceItem) -> Unit,
    private val onLog: (String) -> Unit,
) {
    companion object {
        val UART_SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_RX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_TX_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * This is the standard client characteristic configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it makes the TX characteristic send notifications.
         */
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Posts listener calls to the main looper. It also carries the scan timeout, tagged with
     * scanCallback as its token so the timeout can be cancelled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter

    private var gatt: BluetoothGatt? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds decoded text that has no newline yet. The object is also the lock for pendingBytes.
     */
    private val receiveBuffer = StringBuilder()
    /**
     * Raw bytes after the last newline, kept until a later notification completes the line.
     */
    private var pendingBytes = ByteArray(0)
    /**
     * FIFO of encoded lines waiting to be written. writeInProgress stays true from a started write
     * until onCharacteristicWrite.
     */
    private val writeQueue: ArrayDeque<ByteArray> = ArrayDeque()
    private var writeInProgress = false
    private var scanning = false
    /**
     * 23 is the default BLE ATT MTU. It applies until onMtuChanged reports a larger value, and
     * every reset returns to it.
     */
    private var negotiatedMtu = 23

    /**
     * Three bytes of each packet go to the ATT header. An MTU of 247 gives 244, the default 23
     * gives 20, and the result never falls below 20.
     */
    fun maximumWritePayloadBytes(): Int = (negotiatedMtu - 3).coerceAtLeast(20)

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val name = try {
                // Falls back from the cached name to the advertised name to a fixed label. A
                // missing connect permission gives "BLE device".
                device.name ?: result.scanRecord?.deviceName ?: "Unnamed BLE device"
            } catch (_: SecurityException) {
                "BLE device"
            }
            mainHandler.post {
                onDeviceFound(
                    BleDeviceItem(
                        device = device,
                        name = name,
                        address = device.address,
                        rssi = result.rssi,
                    )
                )
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag makes the pending timeout and any later stopScan do nothing.
            scanning = false
            mainHandler.post {
                onLog("BLE scan failed: code $errorCode")
                onConnectionStateChanged(ConnectionState.ERROR, "")
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        val bluetoothAdapter = adapter
        if (bluetoothAdapter == null) {
            onConnectionStateChanged(ConnectionState.ERROR, "Bluetooth unavailable")
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            onConnectionStateChanged(ConnectionState.ERROR, "Bluetooth is off")
            return
        }
        try {
            // The flag is set before starting so the catch below can undo it if the scanner
            // throws.
            scanning = true
            bluetoothAdapter.bluetoothLeScanner.startScan(scanCallback)
            onLog("BLE scan started")
            // The scan stops itself after 10 s and reports DISCONNECTED, but only if it is still
            // running. A scan stopped earlier by connect or stopScan is left alone, and an earlier
            // scan's timer is dropped so it cannot end this one.
            mainHandler.removeCallbacksAndMessages(scanCallback)
            HandlerCompat.postDelayed(mainHandler, {
                if (scanning) {
                    stopScan()
                    onConnectionStateChanged(ConnectionState.DISCONNECTED, "")
                }
            }, scanCallback, 10_000)
        } catch (exception: SecurityException) {
            scanning = false
            onLog("BLE scan permission missing: ${exception.message}")
            onConnectionStateChanged(ConnectionState.ERROR, "")
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Repeated calls are no-ops and log nothing.
        if (!scanning) return
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        }
        scanning = false
        onLog("BLE scan stopped")
    }

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        stopScan()
        // Tears down any earlier link and its queue first, so the listener sees DISCONNECTED
        // before CONNECTING.
        disconnect()
        try {
            // autoConnect is false and LE transport is forced. The handle is stored at once, so
            // disconnect can cancel an attempt still in progress.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            onConnectionStateChanged(ConnectionState.CONNECTING, safeDeviceName(device))
        } catch (exception: SecurityException) {
            onLog("BLE connect permission missing: ${exception.message}")
            onConnectionStateChanged(ConnectionState.ERROR, safeDeviceName(device))
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: SecurityException) {
        }
        gatt = null
        rxCharacteristic = null
        txCharacteristic = null
        // A partial line from this link must not prefix the next connection's first line.
        synchronized(receiveBuffer) {
            receiveBuffer.setLength(0)
            pendingBytes = ByteArray(0)
        }
        writeQueue.clear()
        writeInProgress = false
        negotiatedMtu = 23
        // Reported synchronously on the caller's thread, even when no link existed.
        onConnectionStateChanged(ConnectionState.DISCONNECTED, "")
    }

    fun close() {
        stopScan()
        disconnect()
    }

    @SuppressLint("MissingPermission")
    fun sendLine(line: String) {
        // Surrounding whitespace is trimmed and one newline appended, so "  PING " becomes the
        // bytes of "PING\n". Lines are not split to fit maximumWritePayloadBytes.
        val bytes = "${line.trim()}\n".toByteArray(StandardCharsets.UTF_8)
        synchronized(writeQueue) {
            writeQueue.add(bytes)
        }
        writeNext()
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun writeNext() {
        // With no link, or before discovery has set rxCharacteristic, the packet stays queued. A
        // later sendLine or write completion sends it, while disconnect discards it.
        if (writeInProgress) return
        val currentGatt = gatt ?: return
        val characteristic = rxCharacteristic ?: return
        val nextPacket = synchronized(writeQueue) {
            if (writeQueue.isEmpty()) null else writeQueue.removeFirst()
        } ?: return

        try {
            // Default writes are acknowledged, and that acknowledgement triggers
            // onCharacteristicWrite, which releases the writeInProgress gate.
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            characteristic.value = nextPacket
            @Suppress("DEPRECATION")
            writeInProgress = currentGatt.writeCharacteristic(characteristic)
            if (!writeInProgress) {
                // The stack is busy: put the packet back and retry shortly.
                synchronized(writeQueue) {
                    writeQueue.addFirst(nextPacket)
                }
                // The retry runs on the main looper. writeNext is @Synchronized, so it cannot
                // overlap a call from a binder callback.
                mainHandler.postDelayed({ writeNext() }, 100)
            }
        } catch (exception: SecurityException) {
            writeInProgress = false
            mainHandler.post { onLog("BLE write permission missing: ${exception.message}") }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // On any non-success status the GATT is closed, forgotten with its characteristics, and
            // an error is reported, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The field is cleared only when it is the same object, so a late callback from an
                // earlier connection cannot forget a newer one.
                if (this@BleUartManager.gatt === gatt) this@BleUartManager.gatt = null
                rxCharacteristic = null
                txCharacteristic = null
                mainHandler.post {
                    onConnectionStateChanged(ConnectionState.ERROR, safeDeviceName(gatt.device))
                }
                gatt.close()
                return
            }

            when (newState) {
                // A raw connection still counts as CONNECTING. CONNECTED is reported only by
                // markReady, after notifications are enabled.
                BluetoothProfile.STATE_CONNECTED -> {
                    mainHandler.post {
                        onConnectionStateChanged(ConnectionState.CONNECTING, safeDeviceName(gatt.device))
                    }
                    gatt.requestMtu(247)
                    gatt.discoverServices()
                }
                // A drop from the remote side resets link state and closes this handle. The
                // receive buffers are left as they are.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    rxCharacteristic = null
                    txCharacteristic = null
                    writeQueue.clear()
                    writeInProgress = false
                    negotiatedMtu = 23
                    mainHandler.post {
                        onConnectionStateChanged(ConnectionState.DISCONNECTED, safeDeviceName(gatt.device))
                    }
                    gatt.close()
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Values below the default are raised to 23.
                negotiatedMtu = mtu.coerceAtLeast(23)
                mainHandler.post { onLog("BLE MTU negotiated: $negotiatedMtu") }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post {
                    onLog("BLE service discovery failed: $status")
                    onConnectionStateChanged(ConnectionState.ERROR, safeDeviceName(gatt.device))
                }
                return
            }

            val service = gatt.getService(UART_SERVICE_UUID)
            rxCharacteristic = service?.getCharacteristic(UART_RX_UUID)
            txCharacteristic = service?.getCharacteristic(UART_TX_UUID)

            // If the service or either characteristic is missing, an error is reported, but the
            // GATT stays open.
            if (service == null || rxCharacteristic == null || txCharacteristic == null) {
                mainHandler.post {
                    onLog("Launch Limit UART service was not found")
                    onConnectionStateChanged(ConnectionState.ERROR, safeDeviceName(gatt.device))
                }
                return
            }

            // Notifications are enabled locally, then the descriptor is written. markReady runs at
            // once if there is no descriptor or the write could not be queued; otherwise
            // onDescriptorWrite runs it.
            txCharacteristic?.let { characteristic ->
                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
                if (descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    val scheduled = gatt.writeDescriptor(descriptor)
                    if (!scheduled) {
                        markReady(gatt)
                    }
                } else {
                    markReady(gatt)
                }
            }
        }

        // A successful descriptor write marks the link ready.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                markReady(gatt)
            } else {
                mainHandler.post {
                    onLog("BLE notification setup failed: $status")
                    onConnectionStateChanged(ConnectionState.ERROR, safeDeviceName(gatt.device))
                }
            }
        }

        // Older platform versions deliver the value through the characteristic. Newer ones use the
        // overload below, which passes the value directly.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handleReceived(characteristic.value ?: ByteArray(0))
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleReceived(value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The gate is released even on failure. The failed packet is not retried, and the next
            // one is sent.
            writeInProgress = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post { onLog("BLE write failed: $status") }
            }
            writeNext()
        }
    }

    /**
     * The link is reported CONNECTED, then GET_INFO is queued as the first outgoing line, which
     * also flushes lines queued before readiness.
     */
    private fun markReady(gatt: BluetoothGatt) {
        mainHandler.post {
            onConnectionStateChanged(ConnectionState.CONNECTED, safeDeviceName(gatt.device))
        }
        sendLine("GET_INFO")
    }

    private fun handleReceived(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        synchronized(receiveBuffer) {
            // Bytes after the last '\n' wait for the next notification, so a UTF-8 character split
            // between two notifications is decoded whole.
            val all = pendingBytes + bytes
            // end is one past the last newline, or 0 when none exists. With empty pendingBytes and
            // bytes "OK\nVE", end is 3: "OK\n" is decoded and "VE" waits. With no newline, all
            // bytes wait.
            val end = all.lastIndexOf('\n'.code.toByte()) + 1
            pendingBytes = all.copyOfRange(end, all.size)
            receiveBuffer.append(String(all, 0, end, StandardCharsets.UTF_8))
            while (true) {
                val newlineIndex = receiveBuffer.indexOf("\n")
                if (newlineIndex < 0) break
                // Trimming also removes a trailing '\r', and blank lines are dropped.
                val line = receiveBuffer.substring(0, newlineIndex).trim()
                receiveBuffer.delete(0, newlineIndex + 1)
                if (line.isNotEmpty()) {
                    mainHandler.post { onLineReceived(line) }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun safeDeviceName(device: BluetoothDevice): String {
        return try {
            // Uses the address when the name is unknown or the permission is missing.
            device.name ?: device.address
        } catch (_: SecurityException) {
            device.address
        }
    }
}
