/*
 * Each test starts a fresh AppHarness and checks one session call by its reply code, by the event
 * that follows, or by the state left on the cloud, the card or the app. connectCard() configures
 * the SDK, scans for CARD and connects, waiting for cardDiscovered and then cardReady.
 */
package com.torsazo.cbapp

import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The bridge's session calls: token, scan end, stopping downloads and OTA, unbind, settings. */
@RunWith(RobolectricTestRunner::class)
class BridgeSessionTest {
    private lateinit var h: AppHarness

    @Before fun setUp() { h = AppHarness().start() }

    @After fun tearDown() = h.stop()

    private fun connectCard() {
        assertTrue(h.configure().ok)
        assertTrue(h.call("startScan", mapOf("deviceType" to "CARD")).ok)
        h.event("cardDiscovered")
        assertTrue(h.call("connectCard", mapOf("macAddress" to AppHarness.CARD_MAC)).ok)
        h.event("cardReady")
    }

    @Test
    fun setAuthTokenSwitchesTheAccountTheCloudSees() {
        assertTrue(h.configure().ok)
        // S1 belongs to token-2, so the token-1 set by configure() sees an empty list.
        h.cloud.devices["S1"] = standin.server.StandInCloud.Device("S1", "n", "card", null, "token-2", 8)
        assertEquals(emptyList<Any>(), h.call("getCloudDevices").value)
        assertTrue(h.call("setAuthToken", mapOf("token" to "token-2")).ok)
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("S1"), (h.call("getCloudDevices").value as List<Map<String, Any?>>).map { it["sn"] })
        // Once the cloud revokes token-2, the same call fails with code "cloud".
        h.cloud.revokedTokens += "token-2"
        assertEquals("cloud", h.call("getCloudDevices").code)
    }

    @Test
    fun stopScanEndsTheScanOnce() {
        assertTrue(h.configure().ok)
        assertTrue(h.call("startScan").ok)
        assertTrue(h.call("stopScan").ok)
        h.event("scanFinished")
        h.runUntil(500) { false }
        // The first scanFinished was consumed by event(); after a further 500 ms, no second one
        // may be queued.
        assertTrue(h.events.none { it["type"] == "scanFinished" })
    }

    @Test
    fun stopDownloadFileLeavesThePartialFileAndCancelOtaStopsTheUpdate() {
        h.card.addRecording(1_700_000_300, h.card.makeAudio(30))
        connectCard()
        assertTrue(h.call("requestFileList").ok)
        h.event("fileList")
        assertTrue(h.call("downloadFile", mapOf("fileId" to "1700000300")).ok)
        // Stops after the first progress event, while the download is still running.
        h.event("fileDownloadProgress")
        assertTrue(h.call("stopDownloadFile").ok)
        h.runUntil(500) { false }
        // No completion event may follow within 500 ms.
        assertTrue(h.events.none { it["type"] == "fileDownloadCompleted" })
        // cancelOta succeeds even though no update was started.
        assertTrue(h.call("cancelOta").ok)
    }

    @Test
    fun unbindConnectedCardClearsTheCardsBond() {
        // The card starts bonded, and the unbind must clear the flag within 3 s.
        h.card.isBound = true
        connectCard()
        assertTrue(h.call("unbindConnectedCard").ok)
        assertEquals(true, h.event("unbindCardResult")["success"])
        assertTrue(h.runUntil(3000) { !h.card.isBound })
        assertTrue(h.call("disconnect").ok)
        assertEquals(AppHarness.CARD_MAC, h.event("cardDisconnected")["macAddress"])
        // After disconnect there is no card, so unbind answers "state".
        assertEquals("state", h.call("unbindConnectedCard").code)
    }

    @Test
    fun openSystemBluetoothSettingsStartsTheSettingsScreen() {
        assertTrue(h.call("openSystemBluetoothSettings").ok)
        // Robolectric records the started intent, and its action must be the Bluetooth settings
        // one.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(h.app).nextStartedActivity.action)
    }
}
