package com.torsazo.cbapp

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeCardTest {
    private lateinit var h: AppHarness

    @Before fun setUp() { h = AppHarness().start() }

    @After fun tearDown() = h.stop()

    @Test
    fun scanConnectAndListTheCardsFiles() {
        assertEquals("sdk", h.call("startScan").code)
        assertTrue(h.configure().ok)
        assertTrue(h.call("startScan", mapOf("deviceType" to "CARD")).ok)
        val found = h.event("cardDiscovered")
        assertEquals(AppHarness.CARD_MAC, found["macAddress"])
        assertEquals("S02412ABCD0001", found["serialNumber"])
        h.card.addRecording(1_700_000_000, h.card.makeAudio(2))
        assertTrue(h.call("connectCard", mapOf("macAddress" to AppHarness.CARD_MAC)).ok)
        assertTrue(h.call("requestFileList").ok)
        @Suppress("UNCHECKED_CAST")
        val files = h.event("fileList")["files"] as List<Map<String, Any?>>
        assertEquals(listOf("1700000000"), files.map { it["id"] })
    }
}
