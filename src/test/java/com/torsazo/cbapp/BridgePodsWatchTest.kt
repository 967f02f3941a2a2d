/*
 * Drives the pods and the watch through the bridge channel, each test on a fresh AppHarness.
 * scan() configures the SDK, scans for one device type and waits for its discovered event; the
 * connect call that follows names the scanned MAC. Results are checked in reply codes, in the
 * events that follow, and in the pods' recorded commands, state map and recordings, or in the
 * watch's files and recordings. The pods OTA tests share startPodsOta(), which leaves an update
 * running.
 */
package com.torsazo.cbapp

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInCloud
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgePodsWatchTest {
    private lateinit var h: AppHarness

    @Before fun setUp() { h = AppHarness().start() }

    @After fun tearDown() = h.stop()

    /**
     * type is the startScan deviceType, and event is the discovery event to wait for. The connect
     * calls need that event first: without it, connectPods and connectWatch answer "device".
     */
    private fun scan(type: String, event: String) {
        assertTrue(h.configure().ok)
        assertTrue(h.call("startScan", mapOf("deviceType" to type)).ok)
        h.event(event)
    }

    @Suppress("UNCHECKED_CAST")
    private fun files() = (h.event("fileList")["files"] as List<Map<String, Any?>>)

    @Test
    fun podsConnectListDownloadAndDelete() {
        val audio = h.pods.makeAudio(2)
        // addRecording returns the file's serial number, which the bridge lists as its id string.
        val sn = h.pods.addRecording("a.opus", audio, 0)
        scan("PODS", "podsDiscovered")
        assertTrue(h.call("connectPods", mapOf("macAddress" to AppHarness.PODS_MAC)).ok)
        assertTrue(h.call("requestFileList").ok)
        assertEquals(listOf(sn.toString()), files().map { it["id"] })
        assertTrue(h.call("downloadFile", mapOf("fileId" to sn.toString())).ok)
        assertArrayEquals(audio, File(h.event("fileDownloadCompleted")["localPath"] as String).readBytes())
        assertTrue(h.call("deleteFile", mapOf("fileId" to sn.toString())).ok)
        assertEquals(true, h.event("fileDeleteCompleted")["success"])
        assertTrue(h.pods.recordings().isEmpty())
    }

    @Test
    fun podsDownloadOverWifiThenSwitchWifiOff() {
        val audio = h.pods.makeAudio(2)
        val sn = h.pods.addRecording("w.opus", audio, 0)
        scan("PODS", "podsDiscovered")
        assertTrue(h.call("connectPods", mapOf("macAddress" to AppHarness.PODS_MAC)).ok)
        assertTrue(h.call("requestFileList").ok)
        files()
        assertTrue(h.call("switchPodsWifi", mapOf("on" to true)).ok)
        // Waits until the pods have received a command with this prefix after Wi-Fi was switched
        // on, then lets 300 ms more pass before the download asks for Wi-Fi.
        assertTrue(h.runUntil { h.pods.commands.any { it.startsWith("*APP#hello#") } })
        h.runUntil(300) { false }
        assertTrue(h.call("downloadFile", mapOf("fileId" to sn.toString(), "useWifi" to true)).ok)
        // The Wi-Fi download is given 30 s.
        assertArrayEquals(audio, File(h.event("fileDownloadCompleted", 30_000)["localPath"] as String).readBytes())
        assertTrue(h.call("switchPodsWifi", mapOf("on" to false)).ok)
        // Switching Wi-Fi off is checked in the pods' commands, within 5 s.
        assertTrue(h.runUntil(5_000) { h.pods.commands.any { it.startsWith("*APP#wifi#0") } })
    }

    @Test
    fun podsByMacRecordAndLocalUnbind() {
        assertTrue(h.configure().ok)
        // With no deviceType, the scan still finds the pods.
        assertTrue(h.call("startScan").ok)
        h.event("podsDiscovered")
        val byMac = h.call("connectPodsByMac", mapOf("macAddress" to AppHarness.PODS_MAC))
        // toString() puts the whole reply into the failure message.
        assertTrue(byMac.toString(), byMac.ok)
        val rec = h.call("startRecord")
        assertTrue(rec.toString(), rec.ok)
        assertEquals("RECORDING", h.event("recordState")["state"])
        // Records for 500 ms of wall-clock time before stopping.
        h.runUntil(500) { false }
        assertTrue(h.call("stopRecord").ok)
        h.event("recordState") { it["state"] == "STOPPED" }
        // single() also asserts that the pods hold exactly one recording.
        val size = h.pods.recordings().values.single().bytes.size
        // At least 80 * 5 * 3 = 1,200 bytes must have been recorded.
        assertTrue("recorded $size bytes", size >= 80 * 5 * 3)
        // With formatFlash true, the pods must have no recordings afterwards.
        assertTrue(h.call("unbindPodsLocal", mapOf("formatFlash" to true)).ok)
        assertEquals(true, h.event("unbindPodsLocalResult")["success"])
        assertTrue(h.pods.recordings().isEmpty())
    }

    @Test
    fun podsServerBindUsesTheAuthSnThenUnbinds() {
        scan("PODS", "podsDiscovered")
        assertTrue(h.call("connectPodsFromScan", mapOf("macAddress" to AppHarness.PODS_MAC)).ok)
        // Needs name and timeZoneHours besides macAddress: with the address alone, the reply is
        // "arg".
        val bind = h.call("bindConnectedPodsWithServer", mapOf("macAddress" to AppHarness.PODS_MAC, "name" to "Ears", "timeZoneHours" to 8))
        assertTrue(bind.toString(), bind.ok)
        assertEquals(true, h.event("podsBindWithServerResult")["success"])
        // The cloud keys the device by the pods' authsn value, so unbind passes that value too.
        val authSn = h.pods.state["authsn"]!![0]
        assertEquals("pods", h.cloud.devices[authSn]!!.type)
        assertTrue(h.call("unbindPodsWithServer", mapOf("sn" to authSn)).ok)
        assertEquals(true, h.event("unbindPodsServerResult")["success"])
        assertTrue(h.cloud.devices.isEmpty())
    }

    @Test
    fun podsUploadGoesThroughTheAdaptersUploadChain() {
        scan("PODS", "podsDiscovered")
        assertTrue(h.call("connectPods", mapOf("macAddress" to AppHarness.PODS_MAC)).ok)
        val local = File(h.app.filesDir, "p.opus").apply { writeBytes(h.pods.makeAudio(1)) }
        // podsFileSn names the file on the pods. Only one object must reach storage, and its key
        // is not checked.
        assertTrue(h.call("uploadLocalFileToOss", mapOf("fileId" to "5", "localPath" to local.path, "podsFileSn" to 5)).ok)
        val done = h.event("fileUploadToOssCompleted")
        assertEquals(done.toString(), true, done["success"])
        assertEquals(1, h.cloud.objects.size)
        assertArrayEquals(local.readBytes(), h.cloud.objects.values.single())
    }

    private fun startPodsOta() {
        // Each image begins with its version line; the case is offered 2.0.0 and the pods 2.1.0.
        h.cloud.firmware["case"] = StandInCloud.Firmware("2.0.0", "2.0.0\ncase image".toByteArray())
        h.cloud.firmware["pods"] = StandInCloud.Firmware("2.1.0", "2.1.0\npods image".toByteArray())
        scan("PODS", "podsDiscovered")
        assertTrue(h.call("connectPods", mapOf("macAddress" to AppHarness.PODS_MAC)).ok)
        // Waits for the first battery event after connecting before asking for the update check.
        h.event("battery")
        assertTrue(h.call("requestOtaCheck").ok)
        val check = h.event("otaCheckResult")
        assertEquals(check.toString(), true, check["hasUpdate"])
        assertTrue(h.call("startOtaFromCheckResult").ok)
        // Returns once progress is above zero, so the update is under way; the cast relies on
        // progress being sent as a Float.
        h.event("otaProgress") { (it["progress"] as Float) > 0f }
    }

    @Test
    fun podsOtaUpdatesTheCaseThenThePods() {
        startPodsOta()
        // Progress must reach exactly 0.8f before completion.
        h.event("otaProgress") { it["progress"] == 0.8f }
        assertEquals(true, h.event("otaCompleted")["success"])
        // version#child reaches the pods image's 2.1.0 only after otaCompleted, within the default
        // 20 s.
        assertTrue("the pods step follows", h.runUntil { h.pods.state["version#child"]!![0] == "2.1.0" })
        // version holds the case image's 2.0.0.
        assertEquals("2.0.0", h.pods.state["version"]!![0])
    }

    @Test
    fun cancelOtaStopsThePodsMidUpdate() {
        startPodsOta()
        assertTrue(h.call("cancelOta").ok)
        // Cancelling ends the update with success false.
        assertEquals(false, h.event("otaCompleted")["success"])
        h.runUntil(1_000) { false }
        // After a further second, both versions still read 1.0.0.
        assertEquals(listOf("1.0.0", "1.0.0"), listOf(h.pods.state["version"]!![0], h.pods.state["version#child"]!![0]))
    }

    @Test
    fun watchConnectListRecordDownloadAndDelete() {
        val audio = h.watch.makeAudio(2)
        h.watch.addRecording(1_700_000_200, audio)
        scan("WATCH", "watchDiscovered")
        assertTrue(h.call("connectWatch", mapOf("macAddress" to AppHarness.WATCH_MAC)).ok)
        h.event("watchConnected")
        assertTrue(h.call("requestFileList").ok)
        assertEquals(listOf("1700000200"), files().map { it["id"] })
        assertTrue(h.call("downloadFile", mapOf("fileId" to "1700000200")).ok)
        // The watch download is checked on disk rather than by event:
        // cacheDir/ticdevice_downloads/<id>.ogg counts as complete once its length equals the
        // recording's size.
        val saved = File(h.app.cacheDir, "ticdevice_downloads/1700000200.ogg")
        assertTrue(h.runUntil { saved.length() == audio.size.toLong() })
        assertArrayEquals(audio, saved.readBytes())
        // The watch has no Wi-Fi transfer: the SDK reports FEATURE_NOT_SUPPORTED and nothing is fetched.
        saved.delete()
        // The call itself is accepted even though nothing is fetched.
        assertTrue(h.call("downloadFile", mapOf("fileId" to "1700000200", "useWifi" to true)).ok)
        h.runUntil(500) { false }
        assertTrue(!saved.exists())
        assertTrue(h.call("deleteFile", mapOf("fileId" to "1700000200")).ok)
        // Deletion is seen only on the watch: the loop ends when its recordings are empty, or
        // after 3 s.
        h.runUntil(3000) { h.watch.recordings().isEmpty() }
        assertTrue(h.watch.recordings().isEmpty())
    }

    @Test
    fun podsThatNeverAnswerTheConnectTimeOut() {
        scan("PODS", "podsDiscovered")
        // Set after discovery, so only the connect goes unanswered.
        h.pods.answersConnect = false
        // call waits up to the default 20 s of wall-clock time for the bridge's own timeout.
        val reply = h.call("connectPodsFromScan", mapOf("macAddress" to AppHarness.PODS_MAC))
        assertEquals("connect_timeout", reply.code)
        // The error details carry the MAC that was asked for.
        assertEquals(mapOf("macAddress" to AppHarness.PODS_MAC), reply.details)
    }

    @Test
    fun connectErrorsAreReported() {
        assertTrue(h.configure().ok)
        // No scan has been run, so neither device is known.
        assertEquals("device", h.call("connectPods", mapOf("macAddress" to AppHarness.PODS_MAC)).code)
        assertEquals("device", h.call("connectWatch", mapOf("macAddress" to AppHarness.WATCH_MAC)).code)
        // Once configured but with no pods connected, the pods calls answer "state".
        assertEquals("state", h.call("switchPodsWifi", mapOf("on" to true)).code)
        assertEquals("state", h.call("unbindPodsLocal").code)
        assertEquals("arg", h.call("bindConnectedPodsWithServer", mapOf("macAddress" to AppHarness.PODS_MAC)).code)
    }
}
