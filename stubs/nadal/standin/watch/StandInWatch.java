// Stand-in for the smart watch behind the watch vendor SDK stand-in (com.yc.nadalsdk): a device
// that is not rebuilt here. It keeps its own state: whether it is in range and linked, battery,
// every setting the SDK stores, health history, the Honor account it is bound to, and its
// recordings as real Opus bytes that the Clip channel lists, streams, records and deletes.
package standin.watch;

import com.yc.nadalsdk.bean.DeviceBt3StateInfo;
import com.yc.nadalsdk.bean.DevicePairedState;
import com.yc.nadalsdk.bean.HeartRateRecord;
import com.yc.nadalsdk.bean.SleepData;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInWatch {
    /** What the SDK's connection hears from the watch. */
    public interface Link {
        void clipNotify(byte[] frame);

        void deviceNotify(int type, Object data);

        void linkLost();
    }

    private static final List<StandInWatch> WATCHES = new CopyOnWriteArrayList<>();
    private static volatile StandInWatch current;
    /** One thread carries every watch's radio traffic, in order. */
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInWatch");
        t.setDaemon(true);
        return t;
    });

    public static final int PACKET_BYTES = 80;

    public final String macAddress;
    public final String serialNumber;
    public final String name;
    public volatile String firmwareVersion = "1.2.3";
    public volatile int rssi = -60;
    public volatile boolean inRange = true;
    public volatile int batteryLevel = 76;
    public volatile boolean charging = false;
    /** DeviceModeJX's four groups of function bits; all supported until a test clears some. */
    public final int[] functionFlags = {-1, -1, -1, -1};
    /** The Honor account (huid) the watch is bound to, or null. */
    public volatile String boundAccount;
    public volatile boolean bt3Connected = false;
    public volatile boolean bt3Paired = false;
    public volatile int factoryResets = 0;

    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> recordings = new LinkedHashMap<>();
    private final List<HeartRateRecord> heartRates = new ArrayList<>();
    private final List<SleepData> sleep = new ArrayList<>();
    private volatile Link link;

    private int recordingSession;
    private int recordingScene;
    private int recordingStart;
    private boolean recordingPaused;
    private final ByteArrayOutputStream recordingBytes = new ByteArrayOutputStream();
    private ScheduledFuture<?> recordingTask;
    private volatile int streamingSession;
    private OpusEncoder encoder;
    private int tonePhase;

    public StandInWatch(String macAddress, String serialNumber, String name) {
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.name = name;
    }

    // ---- the world the SDK sees ----

    /** Puts the watch in range of the phone's scans. */
    public static StandInWatch install(StandInWatch watch) {
        WATCHES.add(watch);
        return watch;
    }

    public static void uninstallAll() {
        for (StandInWatch w : WATCHES) {
            w.powerOff();
        }
        WATCHES.clear();
        current = null;
    }

    public static List<StandInWatch> inRange() {
        List<StandInWatch> list = new ArrayList<>();
        for (StandInWatch w : WATCHES) {
            if (w.inRange) {
                list.add(w);
            }
        }
        return list;
    }

    public static StandInWatch find(String address) {
        for (StandInWatch w : WATCHES) {
            if (w.macAddress.equalsIgnoreCase(address)) {
                return w;
            }
        }
        return null;
    }

    public static StandInWatch connected() {
        return current;
    }

    public static void worker(Runnable task) {
        RADIO.execute(task);
    }

    public byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(n.length + 2);
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        return b.array();
    }

    public synchronized void attach(Link l) {
        link = l;
        current = this;
    }

    public synchronized void detach(Link l) {
        if (link == l) {
            link = null;
            streamingSession = 0;
            if (current == this) {
                current = null;
            }
        }
    }

    /** The watch goes out of range: the link drops. */
    public void powerOff() {
        Link l = link;
        detach(l);
        if (l != null) {
            worker(l::linkLost);
        }
    }

    /** The watch pushes a notification (a NotifyType code), e.g. 604 with pairedState. */
    public void push(int type, Object data) {
        Link l = link;
        if (l != null) {
            worker(() -> l.deviceNotify(type, data));
        }
    }

    /** The user accepts (1) or cancels (0) pairing on the watch. */
    public void pairedState(int state) {
        DevicePairedState s = new DevicePairedState();
        s.setPairedState(state);
        push(604, s);
    }

    // ---- what the SDK asks ----

    public void store(String call, Object value) {
        settings.put(call, value);
    }

    /** The last value a setting call stored, or null. */
    public Object setting(String call) {
        return settings.get(call);
    }

    /** 0 = the same account, 1 = another account, 2 = none before (now bound). */
    public synchronized int bindAccount(String huid) {
        // Example: with no bound account, binding "a" answers 2 and binds it; a second call with
        // "a" answers 0, and one with "b" answers 1 and leaves "a" bound.
        int state = boundAccount == null ? 2 : boundAccount.equals(huid) ? 0 : 1;
        if (state == 2) {
            boundAccount = huid;
        }
        return state;
    }

    public synchronized void resetFactory(int mode) {
        factoryResets++;
        boundAccount = null;
        settings.clear();
        recordings.clear();
    }

    public DeviceBt3StateInfo bt3State() {
        DeviceBt3StateInfo info = new DeviceBt3StateInfo();
        info.setDeviceBtConnectState(bt3Connected ? 1 : 0);
        info.setDeviceBtPairedState(bt3Paired ? 1 : 0);
        info.setDeviceBtSwitch(Boolean.TRUE.equals(settings.get("openDeviceBt3")) ? 1 : 0);
        info.setDeviceAddressBt3(macAddress);
        info.setDeviceNameBt3(name + " Audio");
        return info;
    }

    public synchronized void addHeartRate(long startTimeSeconds, int bpm) {
        HeartRateRecord r = new HeartRateRecord();
        r.setStartTime(startTimeSeconds);
        r.setDynamicHeartRate(bpm);
        r.setRate(bpm);
        heartRates.add(r);
    }

    public synchronized List<HeartRateRecord> heartRates(int start, int end) {
        List<HeartRateRecord> list = new ArrayList<>();
        for (HeartRateRecord r : heartRates) {
            if (r.getStartTime() >= start && r.getStartTime() <= end) {
                list.add(r);
            }
        }
        return list;
    }

    /** A sleep record: calendar "yyyy-MM-dd", type 1 deep, 2 light, 3 REM, 4 awake, time in ms. */
    public synchronized void addSleep(String calendar, int type, int ms) {
        SleepData d = new SleepData();
        d.setCalendar(calendar);
        d.setSleepType(type);
        d.setSleepTime(ms);
        sleep.add(d);
    }

    /** The nights whose day (midnight, in this machine's time zone) lies in [start, end], in seconds. */
    public synchronized List<SleepData> sleep(int start, int end) {
        List<SleepData> list = new ArrayList<>();
        for (SleepData d : sleep) {
            try {
                // The day is parsed in this machine's default time zone, so a window given in UTC
                // seconds can include or miss a night near its edges when that zone is not UTC.
                long day = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(d.getCalendar()).getTime() / 1000;
                if (day >= start && day <= end) {
                    list.add(d);
                }
            } catch (java.text.ParseException ignored) {
                // a record without a readable day falls in no window
            }
        }
        return list;
    }

    // ---- recordings and the Clip channel ----

    public synchronized void addRecording(int sessionId, byte[] bytes) {
        recordings.put(sessionId, bytes);
    }

    public synchronized Map<Integer, byte[]> recordings() {
        return new LinkedHashMap<>(recordings);
    }

    /** [seconds] of 80-byte Opus packets, as the watch records them. */
    public synchronized byte[] makeAudio(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 50; i++) {
            out.write(nextPacket(), 0, PACKET_BYTES);
        }
        return out.toByteArray();
    }

    public void receiveClip(byte[] frame) {
        worker(() -> clip(frame));
    }

    private void send(byte[] frame) {
        Link l = link;
        if (l != null) {
            l.clipNotify(frame);
        }
    }

    private static ByteBuffer frame(int cmd, int payload) {
        ByteBuffer b = ByteBuffer.allocate(3 + payload).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putShort((short) cmd);
        return b;
    }

    private synchronized void clip(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (in.get() != 1 || data.length < 3) {
            return;
        }
        int cmd = in.getShort() & 0xFFFF;
        switch (cmd) {
            case 0x03: {
                // The state frame carries 0 for no recording, 1 for recording and 2 for paused,
                // followed by four zero bytes.
                int state = recordingSession == 0 ? 0 : recordingPaused ? 2 : 1;
                send(frame(cmd, 8).putInt(state).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).array());
                break;
            }
            case 0x09:
                send(frame(cmd, 2).put((byte) (charging ? 1 : 0)).put((byte) batteryLevel).array());
                break;
            case 0x14: {
                in.get();
                int scene = in.get();
                if (recordingSession == 0) {
                    startRecording(scene);
                }
                send(frame(cmd, 10).putInt(recordingSession).put((byte) recordingScene).putInt(recordingStart).put((byte) 0).array());
                break;
            }
            case 0x18:
                send(frame(cmd, 10).putInt(recordingSession).put((byte) recordingScene).putInt(recordingStart)
                        .put((byte) (recordingSession == 0 ? 1 : 0)).array());
                break;
            case 0x15:
            case 0x16: {
                int sid = in.getInt();
                boolean ok = sid == recordingSession && sid != 0;
                if (ok) {
                    recordingPaused = cmd == 0x15;
                }
                send(frame(cmd, 9).putInt(sid).put((byte) (ok ? 0 : 1)).putInt(recordingBytes.size()).array());
                break;
            }
            case 0x17: {
                int sid = recordingSession;
                int size = stopRecording();
                send(frame(cmd, 10).putInt(sid).put((byte) (sid == 0 ? 1 : 0)).put((byte) 1).putInt(size).array());
                break;
            }
            case 0x1A:
                fileList(in.getInt());
                break;
            case 0x1C: {
                int sid = in.getInt();
                int start = in.getInt();
                int end = in.getInt();
                streamingSession = sid;
                worker(() -> stream(sid, start, end));
                break;
            }
            case 0x1D:
                streamingSession = 0;
                break;
            case 0x1E: {
                int sid = in.getInt();
                // Deleting the session still being recorded answers 1, deleting a stored one
                // removes it and answers 0, and an unknown id answers 5; the 0x1E reply and the
                // following 0x1F frame carry the same status.
                int status = sid == recordingSession && sid != 0 ? 1 : recordings.remove(sid) != null ? 0 : 5;
                send(frame(cmd, 5).putInt(sid).put((byte) status).array());
                send(frame(0x1F, 5).putInt(sid).put((byte) status).array());
                break;
            }
            case 0x68:
                recordings.clear();
                send(frame(cmd, 0).array());
                break;
            default:
                break;
        }
    }

    /** The whole list in pages of seven for one request. */
    private void fileList(int uid) {
        List<Map.Entry<Integer, byte[]>> files = new ArrayList<>(recordings.entrySet());
        int start = 0;
        do {
            // With 15 files the pages start at 0, 7 and 14 and hold 7, 7 and 1 entries; with no
            // files, the do-while still sends one page with count 0.
            int count = Math.min(7, Math.max(0, files.size() - start));
            ByteBuffer b = frame(0x1A, 8 + count * 10).putInt(uid).putShort((short) files.size()).putShort((short) start);
            for (int i = start; i < start + count; i++) {
                b.putInt(files.get(i).getKey()).putInt(files.get(i).getValue().length).putShort((short) 0);
            }
            send(b.array());
            start += 7;
        } while (start < files.size());
    }

    private void stream(int sid, int start, int end) {
        byte[] data;
        synchronized (this) {
            data = recordings.containsKey(sid) ? recordings.get(sid)
                    : sid == recordingSession && sid != 0 ? recordingBytes.toByteArray() : null;
        }
        // A whole-file sync (end 0) opens with a header and closes with a tail; a ranged chunk
        // ends with the empty packet.
        boolean whole = end == 0;
        if (whole) {
            send(frame(0x1C, 5).putInt(sid).put((byte) (data == null ? 5 : 0)).array());
        }
        if (data != null) {
            int stop = whole ? data.length : Math.min(end, data.length);
            // Each data packet carries at most 255 bytes together with its offset; the loop stops
            // early when a 0x1D request or a detach resets streamingSession, or when the link is
            // gone.
            for (int at = start; at < stop && streamingSession == sid && link != null; ) {
                int n = Math.min(255, stop - at);
                ByteBuffer b = ByteBuffer.allocate(10 + n).order(ByteOrder.LITTLE_ENDIAN);
                b.put((byte) 2).putInt(sid).putInt(at).put((byte) n).put(data, at, n);
                send(b.array());
                at += n;
            }
        }
        if (whole && data != null && streamingSession == sid) {
            // The SDK does not check the tail's CRC field.
            send(frame(0x1D, 6).putInt(sid).putShort((short) 0).array());
        } else if (streamingSession == sid) {
            send(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putInt(sid).putInt(-1).put((byte) 0).array());
        }
    }

    private void startRecording(int scene) {
        int now = (int) (System.currentTimeMillis() / 1000);
        // The session id is the current Unix second, or the next second when a stored recording
        // already uses that id.
        recordingSession = recordings.containsKey(now) ? now + 1 : now;
        recordingScene = scene;
        recordingStart = now;
        recordingPaused = false;
        recordingBytes.reset();
        // Grows in real time: five 20 ms packets every 100 ms while not paused.
        recordingTask = RADIO.scheduleAtFixedRate(() -> {
            synchronized (this) {
                if (!recordingPaused && recordingSession != 0) {
                    for (int i = 0; i < 5; i++) {
                        recordingBytes.write(nextPacket(), 0, PACKET_BYTES);
                    }
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private int stopRecording() {
        if (recordingTask != null) {
            recordingTask.cancel(false);
            recordingTask = null;
        }
        if (recordingSession == 0) {
            return 0;
        }
        byte[] bytes = recordingBytes.toByteArray();
        recordings.put(recordingSession, bytes);
        recordingSession = 0;
        return bytes.length;
    }

    /** One 20 ms packet of a 440 Hz tone: 80-byte mono Opus at 32 kbps. */
    private byte[] nextPacket() {
        try {
            if (encoder == null) {
                encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
                // A constant 32000 bit/s gives 32000 × 0.02 / 8 = 80 bytes for each 20 ms frame of
                // 320 samples at 16 kHz, which matches PACKET_BYTES.
                encoder.setBitrate(PACKET_BYTES * 400);
                encoder.setUseVBR(false);
            }
            short[] pcm = new short[320];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * (tonePhase + i) / 16000.0));
            }
            tonePhase += 320;
            byte[] out = new byte[PACKET_BYTES];
            encoder.encode(pcm, 0, 320, out, 0, PACKET_BYTES);
            return out;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
