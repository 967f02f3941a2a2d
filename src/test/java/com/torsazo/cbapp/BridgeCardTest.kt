/*
 * Drives the card through the bridge channel the way Dart would, with a new AppHarness for each
 * test. Most tests shape the card first (its recordings, bond or ignored commands), then call
 * connect(), which configures the SDK, scans for CARD and waits for cardDiscovered and then
 * cardReady. Each step's reply is checked, and its outcome is read from the event that follows or
 * from the card's and cloud's state afterwards. files() consumes the next fileList event, so it
 * must follow requestFileList.
 */
package com.torsazo.cbapp

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInCloud
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeCardTest {
    private lateinit var h: AppHarness
    private val sn = "S02412ABCD0001"

    @Before fun setUp() { h = AppHarness().start() }

    /**
     * Stops the cloud and uninstalls the pods and watch the harness set up.
     */
    @After fun tearDown() = h.stop()

    private fun connect() {
        // The SDK must be configured first: in argumentsAndStateAreChecked, requestFileList before
        // configureSdk answers with code "sdk".
        assertTrue(h.configure().ok)
        assertTrue(h.call("startScan", mapOf("deviceType" to "CARD")).ok)
        h.event("cardDiscovered")
        assertTrue(h.call("connectCard", mapOf("macAddress" to AppHarness.CARD_MAC)).ok)
        h.event("cardReady")
    }

    @Suppress("UNCHECKED_CAST")
    private fun files() = (h.event("fileList")["files"] as List<Map<String, Any?>>)

    @Test
    fun scanConnectAndListTheCardsFiles() {
        // Recordings are added before connecting, so they are on the card when the list is asked
        // for.
        h.card.addRecording(1_700_000_000, h.card.makeAudio(2))
        connect()
        assertTrue(h.call("requestFileList").ok)
        assertEquals(listOf("1700000000"), files().map { it["id"] })
    }

    @Test
    fun connectBySerialFailsForAnAbsentCardAndFindsThePresentOne() {
        assertTrue(h.configure().ok)
        // Allows 90 s of wall-clock time for the failed search and expects error code "connect",
        // not a timeout.
        val absent = h.call("connectCardBySerial", mapOf("serialNumber" to "S02412ZZZZ9999"), 90_000)
        assertEquals("connect", absent.code)
        assertTrue(h.call("connectCardBySerial", mapOf("serialNumber" to sn)).ok)
        h.event("cardReady")
    }

    @Test
    fun connectBySerialTimesOutWhenTheCardNeverAnswersTheHandshake() {
        assertTrue(h.configure().ok)
        h.card.ignores += 1
        // Uses send, not call, so the test can watch the card's commands while the reply is still
        // pending.
        val reply = h.send("connectCardBySerial", mapOf("serialNumber" to sn))
        assertTrue(h.runUntil { 1 in h.card.commandsSeen })
        // The SDK waits on the handshake with no timer of its own: the bridge's 45 s answers.
        assertTrue(h.runUntil(stepMs = 1000) { reply.get() != null })
        assertEquals("connect_timeout", reply.get()!!.code)
    }

    @Test
    fun downloadOverBleGivesTheRecordingsBytesThenDeleteRemovesIt() {
        val audio = h.card.makeAudio(3)
        h.card.addRecording(1_700_000_100, audio)
        connect()
        assertTrue(h.call("requestFileList").ok)
        // Consumes the fileList event; the download is asked for by id only after the list has
        // come.
        files()
        assertTrue(h.call("downloadFile", mapOf("fileId" to "1700000100")).ok)
        val done = h.event("fileDownloadCompleted")
        // The completion event carries the local path, and the file there must hold exactly the
        // recording's bytes.
        assertArrayEquals(audio, File(done["localPath"] as String).readBytes())
        assertTrue(h.call("deleteFile", mapOf("fileId" to "1700000100")).ok)
        assertEquals(true, h.event("fileDeleteCompleted")["success"])
        assertTrue(h.card.recordings.isEmpty())
    }

    @Test
    fun downloadOverWifiJoinsTheHotspotAndFetchesTheRecording() {
        val audio = h.card.makeAudio(3)
        h.card.addRecording(1_700_000_200, audio)
        connect()
        assertTrue(h.call("requestFileList").ok)
        files()
        assertTrue(h.call("downloadFile", mapOf("fileId" to "1700000200", "useWifi" to true)).ok)
        // The Wi-Fi path gets 30 s rather than the default 20 s.
        val done = h.event("fileDownloadCompleted", 30_000)
        assertArrayEquals(audio, File(done["localPath"] as String).readBytes())
        assertTrue("the card closes its Wi-Fi", h.runUntil(5_000) { !h.card.hotspotOpen })
        // done is always false, so this always runs a full second of wall-clock time and lets late
        // events arrive.
        h.runUntil(1_000) { false }
        // h.events holds only what came after fileDownloadCompleted, because event() took
        // everything up to it.
        assertEquals("the link dropping after the file is no error", null, h.events.find { it["type"] == "error" })
    }

    @Test
    fun recordingGrowsWhileItRecordsAndStopsIntoAFile() {
        connect()
        assertTrue(h.call("startRecord").ok)
        val started = h.event("recordState") { it["state"] == "RECORDING" }
        // Runs 600 ms of wall-clock time so the card records data before the stop.
        h.runUntil(600) { false }
        assertTrue(h.call("stopRecord").ok)
        val stopped = h.event("recordState") { it["state"] == "STOPPED" }
        assertEquals(started["sessionId"], stopped["sessionId"])
        // The card keys its recordings by the session id the events reported.
        val recording = h.card.recordings[stopped["sessionId"] as Int]!!
        // At least 160 * 5 * 4 = 3,200 bytes must have been recorded.
        assertTrue("recorded ${recording.size} bytes", recording.size >= 160 * 5 * 4)
    }

    @Test
    fun serverBindAndUnbindKeepTheCloudsDeviceList() {
        connect()
        assertTrue(h.call("bindConnectedCardWithServer", mapOf("sn" to sn, "name" to "Desk", "macAddress" to AppHarness.CARD_MAC)).ok)
        assertEquals(true, h.event("cardBindWithServerResult")["success"])
        // The owner is the token passed in configure().
        assertEquals("token-1", h.cloud.devices[sn]!!.owner)
        @Suppress("UNCHECKED_CAST")
        val listed = h.call("getCloudDevices").value as List<Map<String, Any?>>
        assertEquals(listOf(sn), listed.map { it["sn"] })
        assertTrue(h.call("unbindCardWithServer", mapOf("sn" to sn, "clearHistory" to true)).ok)
        assertEquals(true, h.event("unbindCardResult")["success"])
        assertTrue(h.cloud.devices.isEmpty())
    }

    @Test
    fun serverRefusesABindToAnotherAccount() {
        // The card is already registered to token-2, a different account from the token-1 that
        // configure() sets.
        h.cloud.devices[sn] = StandInCloud.Device(sn, "theirs", "card", null, "token-2", 8)
        connect()
        // The reply may be a success or error code "bind"; the refusal itself is checked in the
        // event.
        assertTrue(h.call("bindConnectedCardWithServer", mapOf("sn" to sn, "name" to "Desk", "macAddress" to AppHarness.CARD_MAC)).let { it.code == "bind" || it.ok })
        assertEquals(false, h.event("cardBindWithServerResult")["success"])
    }

    @Test
    fun uploadSendsTheFileToObjectStorageAndRegistersIt() {
        connect()
        val local = File(h.app.filesDir, "up.avo").apply { writeBytes(h.card.makeAudio(1)) }
        assertTrue(h.call("uploadLocalFileToOss", mapOf("fileId" to "42", "localPath" to local.path)).ok)
        val done = h.event("fileUploadToOssCompleted")
        assertEquals(done.toString(), true, done["success"])
        // Rebuilds the storage key from the URL: an ossUrl ending in "voice_record/x.avo" gives
        // the key "voice_record/x.avo".
        val key = "voice_record/" + (done["ossUrl"] as String).substringAfter("voice_record/")
        assertArrayEquals(local.readBytes(), h.cloud.objects[key])
        // The upload is also registered as one audio entry in the cloud.
        assertEquals(1, h.cloud.audio.size)
    }

    @Test
    fun otaCheckOffersNewerFirmwareAndUpdatesTheCard() {
        // Each byte of the 500-byte image is its index wrapped every 256 (255, then 0), so the
        // installed copy can be compared byte for byte.
        h.cloud.firmware["card"] = StandInCloud.Firmware("9.9.9", ByteArray(500) { it.toByte() }, uid = 7)
        connect()
        assertTrue(h.call("requestOtaCheck").ok)
        val check = h.event("otaCheckResult")
        assertEquals(true, check["hasUpdate"])
        assertEquals("9.9.9", check["version"])
        assertTrue(h.call("startOtaFromCheckResult").ok)
        // OTA gets 60 s of wall-clock time.
        assertEquals(true, h.event("otaCompleted", 60_000)["success"])
        // single() also asserts that the card installed exactly one image.
        assertArrayEquals(ByteArray(500) { it.toByte() }, h.card.installedFirmware.single())
    }

    @Test
    fun argumentsAndStateAreChecked() {
        // Before configureSdk, a device call fails with code "sdk"; a configureSdk missing its
        // other arguments fails with "arg".
        assertEquals("sdk", h.call("requestFileList").code)
        assertEquals("arg", h.call("configureSdk", mapOf("serverEnvironment" to "prd")).code)
        assertTrue(h.configure().ok)
        // Once configured but with no card connected, the code is "state". connectCard with no
        // macAddress gives "arg", and with an address no harness device uses, "device".
        assertEquals("state", h.call("requestFileList").code)
        assertEquals("arg", h.call("connectCard").code)
        assertEquals("device", h.call("connectCard", mapOf("macAddress" to "00:00:00:00:00:09")).code)
        // An unknown method is answered with notImplemented, not with an error.
        assertEquals("notImplemented", h.call("noSuchMethod").kind)
        assertFalse(h.call("unbindConnectedCard").ok)
    }
}
