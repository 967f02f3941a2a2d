/*
 * Drives the device SDK end to end against an AppHarness. setUp starts the harness, initialises
 * TicDeviceSDK with its app, points the SDK at its cloud with an auth token and takes the device
 * manager. Listener and callback objects store each result in seen under a string key; await waits
 * for a key and removes it, so one await consumes one event. The connect helpers scan, take the
 * discovered device, connect and wait until it is reported ready or connected. Each test then
 * checks the SDK's answers against the state held by the harness's card, pods, watch and cloud.
 */
package com.torsazo.ticdevice

import com.torsazo.cbapp.AppHarness
import com.torsazo.ticdevice.callback.Alarm
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.callback.HealthDataCallback
import com.torsazo.ticdevice.callback.HeartRateData
import com.torsazo.ticdevice.callback.SleepData
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.callback.WatchFaceParams
import com.torsazo.ticdevice.callback.WatchFaceParamsCallback
import com.torsazo.ticdevice.model.ConnectWifiHotspotListener
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.WifiHotspotCredentials
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicPermissionUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** SDK jobs that no bridge method reaches, through TicDeviceSDK.initialize → getDeviceManager() → the devices. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private lateinit var h: AppHarness
    private lateinit var manager: TicDeviceManager
    /**
     * Every listener and callback writes here and await reads from here. A key keeps only its
     * latest value until await or clear removes it.
     */
    private val seen = ConcurrentHashMap<String, Any?>()

    @Before fun setUp() {
        h = AppHarness().start()
        TicDeviceSDK.initialize(h.app)
        TicDeviceSDK.setServerBaseUrl(h.cloud.baseUrl)
        TicDeviceSDK.setAuthToken("token-1")
        manager = TicDeviceSDK.getDeviceManager()
    }

    @After fun tearDown() = h.stop()

    /**
     * Fails the test with "no" plus the key when h.runUntil returns false. Otherwise it removes
     * and returns the value, so the same key can be awaited again for a later event.
     */
    private fun await(key: String): Any? {
        assertTrue("no $key", h.runUntil { seen.containsKey(key) })
        return seen.remove(key)
    }

    private fun connectCard(): TicCardDevice {
        manager.cardEventListener = object : TicCardEventListener {
            override fun onDeviceDiscovered(device: TicCardDevice) { seen["found"] = device }
            override fun onDeviceReady(device: TicCardDevice) { seen["ready"] = device }
            override fun onBatteryUpdated(device: TicCardDevice, info: BatteryInfo) { seen["battery"] = info }
            override fun onStorageInfoReceived(device: TicCardDevice, info: StorageInfo) { seen["storage"] = info }
            override fun onVersionReceived(device: TicCardDevice, firmwareVersion: String) { seen["version"] = firmwareVersion }
            override fun onMicGainReceived(device: TicCardDevice, dmicMode: Int) { seen["mic"] = dmicMode }
            override fun onSyncTimeCompleted(device: TicCardDevice, success: Boolean) { seen["time"] = success }
            override fun onWifiConfigCompleted(device: TicCardDevice, success: Boolean) { seen["wifi"] = success }
            // Record events use "record-" plus the state name, so successive states land under
            // different keys instead of overwriting one another.
            override fun onRecordStateChanged(device: TicCardDevice?, info: RecordInfo) { seen["record-" + info.state] = info }
            override fun onAutoSyncCompleted(device: TicCardDevice, sessionId: Int, localPath: String) { seen["synced"] = localPath }
            override fun onDeviceStatusRaw(device: TicCardDevice, state: Int) { seen["status"] = state }
            override fun onError(device: TicCardDevice?, error: TicDeviceError) { seen["error"] = error }
        }
        manager.scan(DeviceType.CARD)
        // The card from the discovery event is the one connected; its onConnected is ignored, and
        // readiness comes from the listener's onDeviceReady.
        val card = await("found") as TicCardDevice
        manager.connectCard(card, object : CardConnectionCallback {
            override fun onConnected(device: TicCardDevice) {}
            override fun onDisconnected(device: TicCardDevice) {}
            override fun onError(error: TicDeviceError) { seen["error"] = error }
        })
        await("ready")
        return card
    }

    /**
     * Both hotspot tests share this listener. Success and failure use the same key, so the await
     * returns either credentials or an error.
     */
    private val hotspot = object : ConnectWifiHotspotListener {
        override fun onSuccess(credentials: WifiHotspotCredentials) { seen["hotspot"] = credentials }
        override fun onError(error: TicDeviceError) { seen["hotspot"] = error }
    }

    @Test
    fun cardHotspotOpensWithTheSerialsCredentialsAndCloses() {
        val card = connectCard()
        card.connectWifiHotspot(hotspot)
        assertEquals(WifiHotspotCredentials("TicNote-0001", "ABCD0001"), await("hotspot"))
        assertTrue(h.card.hotspotOpen)
        card.closeWifiHotspot()
        // Closing is confirmed from the card's side, by waiting until hotspotOpen goes false.
        assertTrue(h.runUntil { !h.card.hotspotOpen })
    }

    @Test
    fun cardHotspotRetriesASilentCardThenFailsOnRefusals() {
        val card = connectCard()
        // With 10 in ignores, commandsSeen counts each send of 10: six here, then six more for the
        // refusal below, 12 in all.
        h.card.ignores += 10
        card.connectWifiHotspot(hotspot)
        // Six 5 s waits unanswered: the serial's credentials still come back.
        assertTrue(h.runUntil(stepMs = 1000) { seen.containsKey("hotspot") })
        assertTrue(seen.remove("hotspot") is WifiHotspotCredentials)
        assertEquals(6, h.card.commandsSeen.count { it == 10 })
        h.card.ignores.clear()
        // With a nonzero open status the card refuses, and the SDK reports WIFI_OPEN_FAILED.
        h.card.hotspotOpenStatus = 1
        card.connectWifiHotspot(hotspot)
        assertEquals(ErrorCode.WIFI_OPEN_FAILED, (await("hotspot") as TicDeviceError).code)
        assertEquals(12, h.card.commandsSeen.count { it == 10 })
    }

    @Test
    fun cardQueriesAndSettingsAnswerFromTheCardsState() {
        h.card.batteryLevel = 42
        val card = connectCard()
        // This drops any entries stored while connecting, so the awaits below see only the answers
        // to these queries.
        seen.clear()
        card.queryBattery()
        assertEquals(42, (await("battery") as BatteryInfo).leftLevel)
        card.queryStorage()
        assertTrue((await("storage") as StorageInfo).totalSize == standin.card.StandInCard.TOTAL_KB.toLong())
        card.queryVersion()
        assertEquals("V.1.0.3", await("version"))
        card.setMicGain(2)
        card.queryMicGain()
        // The wait is for the value 2 itself, so an earlier mic entry with another value cannot
        // end it.
        assertTrue(h.runUntil { seen["mic"] == 2 })
        card.syncTime()
        assertEquals(true, await("time"))
        // syncTime must also have written a positive time into the card.
        assertTrue(h.card.lastSyncedTime > 0)
        card.configWifi("home", "secret")
        assertEquals(true, await("wifi"))
        assertEquals("home", h.card.wifiSsid)
        card.setUsbMode(true)
        assertTrue(h.runUntil { h.card.usbMode == 1 })
        card.queryDeviceStatus()
        // onDeviceStatusRaw passes the state through, and it must equal 0x1001.
        assertEquals(0x1001, await("status"))
    }

    @Test
    fun cardRecordPausesAndResumes() {
        val card = connectCard()
        card.startRecord()
        // await removes record-RECORDING, so the resume below can be awaited on the same key.
        await("record-RECORDING")
        card.pauseRecord()
        await("record-PAUSED")
        card.resumeRecord()
        await("record-RECORDING")
        card.stopRecord()
        await("record-STOPPED")
        // Pausing and resuming must not have split the session into more than one recording.
        assertEquals(1, h.card.recordings.size)
    }

    @Test
    fun cardAutoSyncFollowsARecordingToItsEndAndFormatStorageDeletesAll() {
        // This recording is made before connecting, so the card already holds one when the new
        // session starts.
        h.card.addRecording(1_700_000_300, h.card.makeAudio(1))
        val card = connectCard()
        card.startRecord()
        val session = (await("record-RECORDING") as RecordInfo).sessionId
        // With finishAfterStop = true and the stopRecord below, the synced file must be the whole
        // session, as the byte comparison checks.
        card.autoSyncFile(session, finishAfterStop = true)
        // The condition never holds, so the result is ignored and only the wait matters.
        h.runUntil(600) { false }
        card.stopRecord()
        val synced = File(await("synced") as String).readBytes()
        // The synced file must be byte-for-byte equal to the card's recording for this session;
        // the non-empty check below stops two empty arrays from passing.
        assertArrayEquals(h.card.recordings[session], synced)
        assertTrue(synced.isNotEmpty())
        seen.clear()
        // Completion is read from a fresh storage report, hence the clear above; afterwards the
        // card must hold no recordings.
        card.formatStorage()
        await("storage")
        assertTrue(h.card.recordings.isEmpty())
    }

    @Test
    fun cardCallsAfterDisconnectReportNotConnected() {
        val card = connectCard()
        manager.disconnectCard(card)
        h.runUntil(500) { false }
        // This clears any earlier error, so the await reads the error from this query.
        seen.clear()
        card.queryMicGain()
        // Both the listener's onError and the connection callback store under the error key; the
        // code must be DEVICE_NOT_CONNECTED.
        assertEquals(ErrorCode.DEVICE_NOT_CONNECTED, (await("error") as TicDeviceError).code)
    }

    private fun connectPods(): TicPodsDevice {
        // This follows the same pattern as the card listener, one key per event; child battery,
        // button and format events store lists so that one await compares all of their values.
        manager.podsEventListener = object : TicPodsEventListener {
            override fun onDeviceDiscovered(device: TicPodsDevice) { seen["found"] = device }
            override fun onDeviceReady(device: TicPodsDevice) { seen["ready"] = device }
            override fun onBatteryUpdated(device: TicPodsDevice, info: BatteryInfo) { seen["battery"] = info }
            override fun onChildBatteryReceived(device: TicPodsDevice, leftLevel: Int, rightLevel: Int, caseLevel: Int) { seen["child-battery"] = listOf(leftLevel, rightLevel, caseLevel) }
            override fun onMicGainReceived(device: TicPodsDevice, info: MicGainInfo) { seen["mic"] = info }
            override fun onOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) { seen["off"] = minutes }
            override fun onCustomCommandReceived(device: TicPodsDevice, command: String, value: String?, isChild: Boolean) { seen["custom-$command"] = value }
            override fun onChildConnectionChanged(device: TicPodsDevice, isConnected: Boolean, isTWSConnected: Boolean, role: String?, deviceColor: Int) { seen["child-link"] = isConnected }
            override fun onSubDevicePaired(device: TicPodsDevice, success: Boolean) { seen["paired"] = success }
            override fun onSubDeviceUnpaired(device: TicPodsDevice, success: Boolean) { seen["unpaired"] = success }
            override fun onOtaCheckResult(device: TicPodsDevice, result: OtaCheckResult) { seen["ota-check"] = result }
            override fun on4GOtaCompleted(device: TicPodsDevice, success: Boolean) { seen["4g-ota"] = success }
            override fun onError(device: TicPodsDevice?, error: TicDeviceError) { seen["error"] = error }
            override fun onANCModeChanged(device: TicPodsDevice, mode: Int) { seen["anc"] = mode }
            override fun onEQModeChanged(device: TicPodsDevice, mode: Int) { seen["eq"] = mode }
            override fun onVolumeChanged(device: TicPodsDevice, volume: Int) { seen["volume"] = volume }
            override fun onPlayStateChanged(device: TicPodsDevice, isPlaying: Boolean) { seen["playing"] = isPlaying }
            override fun onButtonFunctionChanged(device: TicPodsDevice, left: Int, right: Int) { seen["buttons"] = listOf(left, right) }
            override fun onNetworkServerUrlReceived(device: TicPodsDevice, success: Boolean, serverRegion: Int, serverType: Int, url: String?) { seen["server-url"] = listOf(success, serverRegion, serverType, url) }
            override fun onNetworkServerIntervalReceived(device: TicPodsDevice, success: Boolean, interval: Int) { seen["server-interval"] = interval }
            override fun onFindMeResult(device: TicPodsDevice, enable: Boolean) { seen["find-me"] = enable }
            override fun onFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) { seen["format"] = listOf(success, freeSpace, totalSpace) }
        }
        manager.scan(DeviceType.PODS)
        val pods = await("found") as TicPodsDevice
        manager.connectPods(pods, object : PodsConnectionCallback {
            override fun onConnected(device: TicPodsDevice) {}
            override fun onError(error: TicDeviceError) { seen["error"] = error }
        })
        await("ready")
        return pods
    }

    @Test
    fun podsQueriesSettingsAndChildCallsAnswerFromThePodsState() {
        // Set before connecting; queryChildBattery must return these three strings as the ints 60,
        // 61 and 50.
        h.pods.state["battery#child"] = arrayOf("60", "61", "50")
        val pods = connectPods()
        seen.clear()
        pods.queryBattery()
        assertEquals(90, (await("battery") as BatteryInfo).leftLevel)
        pods.queryChildBattery()
        assertEquals(listOf(60, 61, 50), await("child-battery"))
        pods.setMicGain(1, 5, 6)
        pods.queryMicGain(1)
        // queryMicGain(1) must return all three values given to setMicGain(1, 5, 6).
        assertEquals(MicGainInfo(1, 5, 6), await("mic"))
        pods.setOffTime(30)
        pods.queryOffTime()
        // The off time round-trips: 30 is set and 30 is read back.
        assertEquals(30, await("off"))
        pods.findMe(true)
        assertEquals("1", await("custom-findme"))
        // findMe(true) answers through the custom-command event with value "1", and the pods'
        // state stores the same string.
        assertEquals("1", h.pods.state["custom#findme"]!![0])
    }

    @Test
    fun podsSettingsAreConfirmedWithTheValuesThePodsStored() {
        // A recording is added before connecting, so formatStorage at the end has something to
        // delete.
        h.pods.addRecording("a.opus", h.pods.makeAudio(1), 0)
        val pods = connectPods()
        pods.setANCMode(2)
        assertEquals(2, await("anc"))
        pods.setEQMode(3)
        assertEquals(3, await("eq"))
        pods.setVolume(12)
        assertEquals(12, await("volume"))
        pods.setPlayState(true)
        assertEquals(true, await("playing"))
        pods.setButtonFunction(4, 5)
        assertEquals(listOf(4, 5), await("buttons"))
        pods.setNetworkServerUrl(1, 2, "wss://example.test/ws")
        assertEquals(listOf(true, 1, 2, "wss://example.test/ws"), await("server-url"))
        pods.setNetworkServerInterval(60)
        assertEquals(60, await("server-interval"))
        pods.findMe(false)
        // findMe(false) is checked here through onFindMeResult, under the find-me key.
        assertEquals(false, await("find-me"))
        pods.formatStorage(false)
        // Free space must equal total space after the format, consistent with the empty recordings
        // checked next.
        assertEquals(listOf(true, 8388608L, 8388608L), await("format"))
        assertTrue(h.pods.recordings().isEmpty())
    }

    @Test
    fun podsPairingASubDeviceLinksTheChildUntilUnpaired() {
        val pods = connectPods()
        // Before pairing, the pair-info query reports no child link.
        pods.queryPairInfo()
        assertEquals(false, await("child-link"))
        pods.pairSubDevice("P001", "AA:00:00:00:00:01", "AA:00:00:00:00:02", "L001")
        assertEquals(true, await("paired"))
        // The four pairing arguments must reach the pods' state in the order given.
        assertEquals(listOf("P001", "AA:00:00:00:00:01", "AA:00:00:00:00:02", "L001"), h.pods.state["pairsub"]!!.toList())
        pods.queryPairInfo()
        assertEquals(true, await("child-link"))
        // isChildConnected must agree with the pair-info event, both here and after unpairing.
        assertTrue(pods.isChildConnected)
        pods.unpairSubDevice()
        assertEquals(true, await("unpaired"))
        pods.queryPairInfo()
        assertEquals(false, await("child-link"))
        assertTrue(!pods.isChildConnected)
    }

    @Test
    fun pods4GModuleOtaInstallsTheImageTheServerOffers() {
        // The image is 3000 bytes of i.toByte(), which wraps every 256, so any shifted or dropped
        // byte shows in the final comparison.
        val image = ByteArray(3000) { it.toByte() }
        h.cloud.firmware["4g"] = standin.server.StandInCloud.Firmware("M2.0", image)
        val pods = connectPods()
        pods.check4GModuleOtaUpdate()
        // moduleUpdate must be non-null, and its downloadUrl is passed straight to
        // start4GModuleOta.
        val offer = (await("ota-check") as OtaCheckResult).moduleUpdate!!
        assertEquals("M2.0", offer.newVersion)
        pods.start4GModuleOta(offer.downloadUrl)
        assertEquals(true, await("4g-ota"))
        // The pods must end up holding exactly the image the cloud served.
        assertArrayEquals(image, h.pods.moduleImage)
    }

    private fun connectWatch(): TicWatchDevice {
        manager.watchEventListener = object : TicWatchEventListener {
            override fun onDeviceDiscovered(device: TicWatchDevice) { seen["found"] = device }
            override fun onBindWithServerCompleted(device: TicWatchDevice, success: Boolean, errorMessage: String?) { seen["bind"] = success }
        }
        // Unlike the card and pods helpers, this one does not use the discovered device: scanning
        // stops and the watch is connected by WATCH_MAC and the watch's name.
        manager.scan(DeviceType.WATCH)
        await("found")
        manager.stopScan()
        manager.connectWatchByAddress(AppHarness.WATCH_MAC, h.watch.name, object : WatchConnectionCallback {
            override fun onConnected(device: TicWatchDevice) { seen["watch"] = device }
            override fun onDisconnected(device: TicWatchDevice) {}
            override fun onError(error: TicDeviceError) { seen["error"] = error }
        })
        // The connected device comes from onConnected, not from the discovery event.
        return await("watch") as TicWatchDevice
    }

    /**
     * Data and error go under one key, so a failure makes the cast after await throw instead of
     * the wait hanging.
     */
    private fun <T> health(key: String) = object : HealthDataCallback<T> {
        override fun onData(data: T) { seen[key] = data }
        override fun onError(error: TicDeviceError) { seen[key] = error }
    }

    @Test
    fun watchHealthHistoryComesBackInTheModelsUnits() {
        // The sample is given as 1_765_800_000 while the query range below runs from
        // 1_765_700_000_000 to 1_765_900_000_000, so it must be read as seconds to fall inside
        // that range.
        h.watch.addHeartRate(1_765_800_000, 72)
        // 3_600_000 ms is 60 minutes and 1_800_000 ms is 30, giving a 90-minute total, with 60 for
        // type 1 and 30 for type 2 on that night.
        h.watch.addSleep("2025-12-15", 1, 3_600_000)
        h.watch.addSleep("2025-12-15", 2, 1_800_000)
        // The single() below requires this entry to be left out of the result.
        h.watch.addSleep("2025-12-20", 1, 3_600_000)
        val watch = connectWatch()
        watch.getHeartRateData(1_765_700_000_000, 1_765_900_000_000, health("heart"))
        assertEquals(listOf(72), (await("heart") as List<*>).map { (it as HeartRateData).heartRate })
        watch.getSleepData(1_765_700_000_000, 1_765_900_000_000, health("sleep"))
        val night = (await("sleep") as List<*>).single() as SleepData
        assertEquals(listOf(90, 60, 30), listOf(night.totalMinutes, night.deepMinutes, night.lightMinutes))
    }

    @Test
    fun watchSettingCallsReachTheWatchAndFailWhenItIsGone() {
        val watch = connectWatch()
        val result = object : ResultCallback {
            override fun onSuccess() { seen["result"] = true }
            override fun onError(error: TicDeviceError) { seen["result"] = error }
        }
        watch.setLanguage(3, 1, result)
        assertEquals(true, await("result"))
        // Each setting call is checked twice: the callback must succeed, and the watch must record
        // the arguments under the call's name.
        assertTrue((h.watch.setting("setLanguage") as Array<*>).contentEquals(arrayOf<Any>(3, 1)))
        watch.syncContactsInfoToDevice("""[{"name":"Ann","phone":"123"}]""", result)
        assertEquals(true, await("result"))
        assertEquals(1, (h.watch.setting("syncContactsInfoToDevice") as List<*>).size)
        watch.syncSmsReplyContent(listOf("On my way", "Call you later"), result)
        assertEquals(true, await("result"))
        assertEquals(2, (h.watch.setting("syncSmsReplyContent") as List<*>).size)
        watch.openDeviceBt3(true, result)
        assertEquals(true, await("result"))
        assertEquals(true, h.watch.setting("openDeviceBt3"))
        watch.setAlarms(listOf(Alarm(1, 7, 30), Alarm(2, 8, 0, enabled = false)), result)
        assertEquals(true, await("result"))
        // setAlarms is recorded under setAlarmList with both alarms, the disabled one included.
        assertEquals(2, (h.watch.setting("setAlarmList") as List<*>).size)
        watch.submitDeviceUseInfo(h.watch.serialNumber, "1.0.0", "watch", result)
        assertEquals(true, await("result"))
        // This call reaches the cloud rather than the watch, and adds one use report there.
        assertEquals(1, h.cloud.useReports.size)
        watch.getWatchFaceParams(object : WatchFaceParamsCallback {
            override fun onParams(params: WatchFaceParams) { seen["faces"] = params }
            override fun onError(error: TicDeviceError) { seen["faces"] = error }
        })
        val faces = await("faces") as WatchFaceParams
        val limits = com.yc.nadalsdk.bean.WatchFaceParamsInfo()
        // The params must equal the defaults of a fresh WatchFaceParamsInfo for width, maximum
        // file size and face count.
        assertEquals(listOf(limits.width, limits.maxFileSize, limits.watchFaceCount), listOf(faces.width, faces.maxFileSize, faces.watchFaceCount))
        h.watch.powerOff()
        h.runUntil(500) { false }
        watch.setLanguage(4, 1, result)
        // After powerOff and the wait, the same call must fail with an error.
        assertTrue(await("result") is TicDeviceError)
    }

    @Test
    fun watchServerBindRecordsTheWatchAndReportsARefusal() {
        val watch = connectWatch()
        watch.bindDeviceWithServer(h.watch.serialNumber, "Wrist", AppHarness.WATCH_MAC)
        assertEquals(true, await("bind"))
        // A successful bind must register the serial in the cloud with type watch.
        assertEquals("watch", h.cloud.devices[h.watch.serialNumber]!!.type)
        // Without a token, the second bind is refused and reported as false.
        TicDeviceSDK.setAuthToken(null)
        watch.bindDeviceWithServer(h.watch.serialNumber, "Wrist", AppHarness.WATCH_MAC)
        assertEquals(false, await("bind"))
    }

    @Test
    fun cloudCallsAnswerFromTheServer() {
        // error ?: list stores the error when there is one, so the key holds either the list or
        // the error.
        TicDeviceSDK.getCloudDevices { list, error -> seen["devices"] = error ?: list }
        assertEquals(emptyList<Any>(), await("devices"))
        // This audio entry carries token-1, S1 and 1700000001, so of the two ids asked for, only
        // that one comes back.
        h.cloud.audio.add(standin.server.StandInCloud.Audio("f1", "r1", "token-1", "S1", "1700000001", "", emptyMap()))
        TicDeviceSDK.getUploadedSessionIds("S1", listOf("1700000001", "1700000002")) { ids, error -> seen["ids"] = error ?: ids }
        assertEquals(setOf("1700000001"), await("ids"))
        TicDeviceSDK.setAuthToken(null)
        TicDeviceSDK.getCloudDevices { list, error -> seen["devices"] = error ?: list }
        // With the token cleared, the error arrives as a String.
        assertTrue(await("devices") is String)
    }

    @Test
    fun permissionsAndReadinessFollowTheSystem() {
        assertTrue(TicPermissionUtil.checkBluetoothPermissions(h.app))
        // Both checks must pass as the app starts; denying BLUETOOTH_SCAN alone then makes
        // scanning not ready.
        assertTrue(TicPermissionUtil.isReadyForScan(h.app).isReady())
        org.robolectric.Shadows.shadowOf(h.app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN)
        assertFalse(TicPermissionUtil.isReadyForScan(h.app).isReady())
    }
}
