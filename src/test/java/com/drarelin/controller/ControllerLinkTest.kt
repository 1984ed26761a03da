package com.drarelin.controller

import android.os.Looper
import com.drarelin.stubs.ControllerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.launch

/** DrareLinController over BleUartManager with the controller stand-in at the other end. */
@RunWith(RobolectricTestRunner::class)
class ControllerLinkTest {
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(StandIns())
    private val controller by lazy { DrareLinController(RuntimeEnvironment.getApplication()) }

    /**
     * Idling once may only post more work, so five passes let chains of posted callbacks (scan
     * result, connect, discovery, requests) finish.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

    private fun connect(): DrareLinController {
        controller.startBleScan()
        settle()
        controller.connect(controller.discoveredDevices.single())
        settle()
        return controller
    }

    @Test
    fun connect_identifiesTheController_andDisconnectResetsItsState() {
        connect()
        assertEquals(ConnectionState.CONNECTED, controller.connectionState)
        // Connecting sends exactly these four requests in this order, with the firmware
        // information asked for twice.
        assertEquals(listOf("GET_INFO", "GET_FW_INFO", "GET_LICENCES", "GET_FW_INFO"), ControllerStandIn.received.take(4))
        assertEquals(ControllerStandIn.DEVICE_ID to "REV-B", controller.deviceId to controller.hardwareRevision)
        assertEquals(MethLicenceState.LOCKED, controller.methLicenceState)
        assertTrue(controller.firmwareOtaSupported)
        ControllerStandIn.send("FW_INFO,7,1.2,HW,1,400")
        settle()
        // A FW_INFO reply carrying 400 as its last field raises the chunk limit from 144 to 192.
        assertEquals(192, controller.firmwareMaximumChunkBytes)
        controller.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, controller.connectionState)
        assertEquals(MethLicenceState.UNKNOWN to false, controller.methLicenceState to controller.firmwareOtaSupported)
        // Disconnecting puts the chunk limit back to 144, next to the licence and OTA flags
        // asserted just above.
        assertEquals(144, controller.firmwareMaximumChunkBytes)
    }

    @Test
    fun aLinkLostWithAnErrorStatus_isReported_andLeavesNoWriteRetrying() {
        connect()
        // The link drops with an error status. The following lines check that the write attempted
        // after the drop does not keep retrying.
        ControllerStandIn.dropLink()
        // The app sends a line before the error reaches the screen.
        shadowOf(Looper.getMainLooper()).runOneTask()
        controller.readConfiguration()
        settle()
        assertEquals(ConnectionState.ERROR, controller.connectionState)
        // Idling past 11 seconds runs any delayed retries, and afterwards no task may be left on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun writeConfiguration_queuesEveryLineInOrder_methanolOnlyUnderAnActiveLicence() {
        connect()
        // Methanol is enabled while the licence is still LOCKED.
        controller.methConfig = controller.methConfig.copy(enabled = true, onRpm = "3300")
        controller.writeConfiguration()
        settle()
        // Skips the identification lines sent at connect, so the list starts at the first setting.
        val sent = ControllerStandIn.received.dropWhile { !it.startsWith("S,") }
        assertEquals(listOf("S,LCE,1", "S,LCT,0", "S,LCR,4000"), sent.take(3))
        assertEquals(listOf("S,NLSMAX,350", "S,METHE,0", "SAVE"), sent.takeLast(3))
        // Without an active licence the write sends METHE,0, and the enabled flag in the app is
        // cleared to match.
        assertFalse(controller.methConfig.enabled)
        ControllerStandIn.activateLicence()
        settle()
        assertEquals(MethLicenceState.ACTIVE, controller.methLicenceState)
        controller.methConfig = controller.methConfig.copy(enabled = true, onRpm = "3300")
        controller.writeConfiguration()
        settle()
        assertEquals("3300" to "1", ControllerStandIn.store["METHON"] to ControllerStandIn.store["METHE"])
        // Under the licence, the methanol lines end the write at METHMAX, just before SAVE.
        assertEquals(listOf("S,METHMAX,30000", "SAVE"), ControllerStandIn.received.takeLast(2))
    }

    @Test
    fun liveLines_shortOnesIgnored_missingFieldsDefault_badNumbersZero() {
        connect()
        // A full LIVE line has 13 fields after the tag, and each one maps in order onto
        // LiveVehicleData.
        ControllerStandIn.send("LIVE,5200,4.1,90.0,4.2,1,0,13.1,1,0,1,1,35,Coil A")
        settle()
        assertEquals(LiveVehicleData(5200, 4.1f, 90f, 4.2f, true, false, 13.1f, true, false, true, true, 35, "Coil A"), controller.liveData)
        // This line has only 10 fields, so it is ignored and the previous RPM of 5200 stays.
        ControllerStandIn.send("LIVE,6000,4.1,90.0,4.2,1,0,13.1,1,0,1")
        settle()
        assertEquals(5200, controller.liveData.rpm)
        // With 11 fields the line is used. The missing last two default to 0 and "None", "fast"
        // parses to 0 and "yes" is read as false.
        ControllerStandIn.send("LIVE,fast,4.1,90.0,4.2,yes,0,13.1,1,0,1,1")
        settle()
        assertEquals(LiveVehicleData(0, 4.1f, 90f, 4.2f, false, false, 13.1f, true, false, true, true, 0, "None"), controller.liveData)
    }

    @Test
    fun replies_faultErrAckAndInfo_changeWhatTheScreensShow() {
        connect()
        ControllerStandIn.send("FAULT,Coil,open circuit")
        ControllerStandIn.send("ERR,LICENCE_STORE,write failed")
        settle()
        assertEquals("Coil open circuit", controller.liveData.controllerFault)
        assertTrue(controller.lastEvent.endsWith(" - Controller error: LICENCE_STORE write failed"))
        assertEquals(MethLicenceState.ERROR to "LICENCE_STORE write failed", controller.methLicenceState to controller.methLicenceMessage)
        ControllerStandIn.received.clear()
        // An ACK for an installed licence triggers GET_LICENCES, and an INFO line triggers
        // GET_LICENCES and then GET_FW_INFO, giving the order asserted below.
        ControllerStandIn.send("ACK,LICENCE_INSTALLED")
        ControllerStandIn.send("INFO,2.0.0,REV-C,LC2,1,")
        settle()
        assertEquals(listOf("GET_LICENCES", "GET_LICENCES", "GET_FW_INFO"), ControllerStandIn.received)
        // A blank device id field keeps the one already known.
        assertEquals("REV-C" to ControllerStandIn.DEVICE_ID, controller.hardwareRevision to controller.deviceId)
        // An EXPIRED licence is shown as ERROR, with the two trailing fields joined by a space as
        // its message.
        ControllerStandIn.send("LICENCE,METH,EXPIRED,renew,online")
        settle()
        assertEquals(MethLicenceState.ERROR to "renew online", controller.methLicenceState to controller.methLicenceMessage)
    }

    @Test
    fun notifications_splitAcrossLinesAreReassembled() {
        connect()
        // "EVENT,Launch armed" is split across two notifications and ends with CRLF, and the last
        // event is split across the next two and ends with a bare LF.
        ControllerStandIn.notify("EVENT,Launch ".toByteArray())
        ControllerStandIn.notify("armed\r\nLIVE,3100,1.0,12.5,0.3,0,0,13.8,0,0,0,0\nEVE".toByteArray())
        ControllerStandIn.notify("NT,Shift\n".toByteArray())
        settle()
        assertEquals(3100, controller.liveData.rpm)
        assertTrue(controller.lastEvent.endsWith(" - Shift"))
        assertTrue(controller.applicationLog.any { it.endsWith("] Launch armed") })
    }

    private fun firmwareUpdate(onLine: (String) -> Unit = {}): Result<Unit> {
        connect()
        // Runs the main looper 600 ms past the connect before the update starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        val image = ByteArray(1_000) { (it * 7).toByte() }
        val file = java.io.File(RuntimeEnvironment.getApplication().filesDir, "fw.bin").apply { writeBytes(image) }
        // The release carries the image's SHA-256 as lowercase hex, for the updater to check
        // against the file.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val release = DrareLinUpdateRelease("FW-130", "CONTROLLER_FIRMWARE", "STABLE", ControllerStandIn.HARDWARE_ID, 130, "1.3.0", 0, false, true, false, "fw.bin", sha, 1_000L, emptyList(), "", "")
        var result: Result<Unit>? = null
        // The update suspends on the main looper, so it only moves forward as the loop below runs
        // tasks one at a time.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { result = DrareLinFirmwareUpdater.update(controller, release, file) {} }
        var seen = 0
        while (result == null) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            ControllerStandIn.received.drop(seen).forEach(onLine)
            seen = ControllerStandIn.received.size
        }
        return result!!
    }

    @Test
    fun firmware_transfersInChunksSizedByTheMtu_andTheControllerHoldsTheImage() {
        // Caps the negotiated MTU so chunk sizes follow from it, as the comment below works out.
        ControllerStandIn.maximumMtu = 100
        assertTrue(firmwareUpdate().isSuccess)
        // 97 bytes a write, less the 39 the line's prefix may take, in Base64 groups: 42 raw bytes.
        val chunks = ControllerStandIn.received.filter { it.startsWith("FW_CHUNK") }
        assertEquals(42, android.util.Base64.decode(chunks.first().split(',')[4], android.util.Base64.NO_WRAP).size)
        // 1000 image bytes at 42 a chunk need 24 chunks, since 23 chunks only cover 966 bytes.
        assertEquals(24, chunks.size)
        assertEquals("1.3.0", ControllerStandIn.firmwareVersion)
    }

    @Test
    fun firmware_stopsWhenTheControllerTurnsUnsafe_andFailsOnAnErrorReply() {
        val unsafe = firmwareUpdate { line -> if (line.startsWith("FW_CHUNK") && line.split(',')[2] == "2") ControllerStandIn.send("LIVE,0,1.0,12.0,0.3,0,0,13.6,0,0,0,0,0,None") }
        assertEquals("Controller update stopped: Release the throttle", unsafe.exceptionOrNull()!!.message)
        // The updater's last line to the controller ends with UNSAFE_STATE.
        assertTrue(ControllerStandIn.received.last().endsWith(",UNSAFE_STATE"))
        // Field 1 of FW_BEGIN is echoed in the FW_ERROR reply, and the reply's message becomes the
        // failure message.
        val refused = firmwareUpdate { line -> if (line.startsWith("FW_BEGIN")) ControllerStandIn.send("FW_ERROR,${line.split(',')[1]},Flash write failed") }
        assertEquals("Flash write failed", refused.exceptionOrNull()!!.message)
    }

    @Test
    fun aDeviceWithoutTheUartService_endsInError() {
        // Without the UART service the connect cannot complete, so the state must end in ERROR.
        ControllerStandIn.uartService = false
        connect()
        assertEquals(ConnectionState.ERROR, controller.connectionState)
        assertTrue(controller.applicationLog.any { it.endsWith("Launch Limit UART service was not found") })
    }
}
