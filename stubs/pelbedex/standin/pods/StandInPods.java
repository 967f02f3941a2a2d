// Stand-in for the pods (earphones with their case) behind the pods vendor SDK stand-in
// (com.pelbedex): a device that is not rebuilt here. It answers every text command from its own
// state: settings and queries, bind state, recordings as real Opus bytes (listed, streamed over
// BLE or its own Wi-Fi, deleted), a recording that grows while it records, custom commands,
// sub-device pairing, firmware OTA of the case or the pods (an image begins with its version and a
// newline) and the 4G module's OTA.
package standin.pods;

import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.utils.CheckAlgorithm;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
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

public class StandInPods implements PelbeDexBleBluetooth.Peer {
    /** A recording on the pods. */
    public static final class Recording {
        public final String name;
        public final byte[] bytes;
        public final int scene;
        public final long startTime;
        public final long endTime;

        public Recording(String name, byte[] bytes, int scene, long startTime, long endTime) {
            this.name = name;
            this.bytes = bytes;
            this.scene = scene;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    private static final List<StandInPods> ALL = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInPods");
        t.setDaemon(true);
        return t;
    });
    private static final int LIST_PACKET = 200;
    private static final int FILE_PACKET = 480;
    public static final int PACKET_BYTES = 80;

    public final PelbeDexBleDevice device;
    public volatile boolean inRange = true;
    /** False: a connect attempt is never answered, as a device that stops responding mid-connect. */
    public volatile boolean answersConnect = true;
    /** Answers to "query": key (with "#child" for the child device) → values. */
    public final Map<String, String[]> state = new ConcurrentHashMap<>();
    /** Every command the phone sent, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final Map<Integer, Recording> recordings = new LinkedHashMap<>();
    private volatile PelbeDexBleBluetooth link;
    private volatile Runnable onLinkLost;
    private int nextSn = 1;
    private int recordingSn;
    private int recordingScene;
    private long recordingStart;
    private boolean recordingPaused;
    private final ByteArrayOutputStream recordingBytes = new ByteArrayOutputStream();
    private ScheduledFuture<?> recordingTask;
    private volatile int streamingSn;
    private OpusEncoder encoder;
    private int tonePhase;
    private ServerSocket wifiServer;
    private volatile boolean moduleOtaRunning;
    private ScheduledFuture<?> otaTask;
    private String otaTarget;
    /** The image the 4G module last fetched and installed. */
    public volatile byte[] moduleImage;

    public StandInPods(String mac, String name, int protocolVersion) {
        device = new PelbeDexBleDevice(mac, name, protocolVersion);
        state.put("battery", new String[]{"90", "88", "75", "0"});
        state.put("version", new String[]{"1.0.0", "HW1"});
        state.put("version#child", new String[]{"1.0.0", "HW1"});
        state.put("storage", new String[]{"8388608", "8000000"});
        state.put("pairinfo", new String[]{"0"});
        state.put("authsn", new String[]{"P" + mac.replace(":", "").substring(4), "L" + mac.replace(":", "").substring(6), mac, mac});
        state.put("name", new String[]{name});
        state.put("blename", new String[]{name});
    }

    // ---- the world the SDK sees ----

    public static StandInPods install(StandInPods pods) {
        ALL.add(pods);
        return pods;
    }

    public static void uninstallAll() {
        for (StandInPods p : ALL) {
            p.powerOff();
        }
        ALL.clear();
    }

    public static List<StandInPods> inRange() {
        List<StandInPods> list = new ArrayList<>();
        for (StandInPods p : ALL) {
            if (p.inRange) {
                list.add(p);
            }
        }
        return list;
    }

    public static StandInPods find(String mac) {
        for (StandInPods p : ALL) {
            if (p.device.getMac().equalsIgnoreCase(mac)) {
                return p;
            }
        }
        return null;
    }

    public static void worker(Runnable task) {
        RADIO.execute(task);
    }

    public synchronized void attach(PelbeDexBleBluetooth l, Runnable lost) {
        link = l;
        onLinkLost = lost;
    }

    public synchronized void detach(PelbeDexBleBluetooth l) {
        if (link == l) {
            link = null;
            onLinkLost = null;
            streamingSn = 0;
            l.close();
        }
    }

    /** The pods go out of range: the link drops. */
    public void powerOff() {
        PelbeDexBleBluetooth l = link;
        Runnable lost = onLinkLost;
        if (l != null) {
            detach(l);
            if (lost != null) {
                worker(lost);
            }
        }
        closeWifi();
    }

    public synchronized int addRecording(String name, byte[] bytes, int scene) {
        int sn = nextSn++;
        long now = System.currentTimeMillis() / 1000;
        recordings.put(sn, new Recording(name, bytes, scene, now - bytes.length / 4000, now));
        return sn;
    }

    public synchronized Map<Integer, Recording> recordings() {
        return new LinkedHashMap<>(recordings);
    }

    /** [seconds] of 80-byte Opus packets, as the pods record them. */
    public synchronized byte[] makeAudio(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 50; i++) {
            out.write(nextPacket(), 0, PACKET_BYTES);
        }
        return out.toByteArray();
    }

    // ---- the protocol ----

    private void text(String s) {
        PelbeDexBleBluetooth l = link;
        if (l != null) {
            worker(() -> l.deliverText(s));
        }
    }

    private static String join(String... v) {
        StringBuilder b = new StringBuilder();
        for (String s : v) {
            b.append(s).append('#');
        }
        return b.toString();
    }

    @Override
    public void onAppCommand(PelbeDexBleBluetooth from, String tag, String command) {
        worker(() -> handle(from, command, null));
    }

    private synchronized void handle(PelbeDexBleBluetooth from, String command, DataOutputStream wifi) {
        if (from != null && from != link) {
            return;
        }
        commands.add(command);
        String body = command.startsWith("*APP#") ? command.substring(5) : command;
        if (body.endsWith("#")) {
            body = body.substring(0, body.length() - 1);
        }
        String[] a = body.split("#", -1);
        switch (a[0]) {
            case "filelist": {
                byte[] list = listJson();
                int count = (list.length + LIST_PACKET - 1) / LIST_PACKET;
                text("*DEV#filelist#" + (recordings.isEmpty() ? 0 : list.length) + "#" + (recordings.isEmpty() ? 0 : count) + "#");
                break;
            }
            case "listreq": {
                int packet = Integer.parseInt(a[2]);
                byte[] list = listJson();
                if (packet > 0 && (packet - 1) * LIST_PACKET < list.length) {
                    byte[] data = java.util.Arrays.copyOfRange(list, (packet - 1) * LIST_PACKET, Math.min(list.length, packet * LIST_PACKET));
                    long check = CheckAlgorithm.checkData(device.getProtocolVersion() >= 0x12, data);
                    PelbeDexBleBluetooth l = link;
                    worker(() -> l.deliverListPacket(packet, data.length, check, data));
                }
                break;
            }
            case "opusfile":
            case "filect": {
                int sn = Integer.parseInt(a[2]);
                int packet = Integer.parseInt(a[3]);
                boolean delete = "1".equals(a[4]);
                int offset = Integer.parseInt(a[5]);
                Recording r = recordings.get(sn);
                if (packet == 0) {
                    if (delete && r != null) {
                        recordings.remove(sn);
                    }
                } else if (r != null) {
                    sendFilePacket(sn, r.bytes, offset, packet, wifi);
                }
                break;
            }
            case "filecmd":
                streamingSn = 0;
                if (wifi != null) {
                    wifiText(wifi, "*DEV#filecmd#" + a[1] + "#");
                }
                break;
            case "bind":
                device.setState(PelbeDexBleDevice.STATE_BOUND, "1".equals(a[1]));
                text("*DEV#bind#" + a[1] + "#");
                break;
            case "unbind":
                device.setState(PelbeDexBleDevice.STATE_BOUND, false);
                if ("1".equals(a.length > 2 ? a[2] : "0")) {
                    recordings.clear();
                }
                text("*DEV#unbind#0#");
                break;
            case "delete": {
                int sn = Integer.parseInt(a[1]);
                boolean ok = sn != recordingSn && recordings.remove(sn) != null;
                text("*DEV#delete#" + sn + "#" + (ok ? 0 : 1) + "#" + (ok ? "ok" : "no such file") + "#");
                break;
            }
            case "record":
                record(a[1], "1".equals(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                break;
            case "query": {
                String key = a[1] + ("1".equals(a[2]) ? "#child" : "");
                String[] v = state.get(key);
                text("*DEV#query#" + a[1] + "#" + a[2] + "#" + (v == null ? "" : join(v)));
                break;
            }
            case "set": {
                String key = a[1] + ("1".equals(a[2]) ? "#child" : "");
                state.put(key, java.util.Arrays.copyOfRange(a, 3, a.length));
                if (a[1].equals("pairsub") || a[1].equals("unpairsub")) {
                    // The child device's link follows its pairing.
                    state.put("pairinfo", new String[]{a[1].equals("pairsub") ? "1" : "0"});
                    device.setChildDevice(a[1].equals("pairsub") ? new PelbeDexBleDevice(a[4], a[6], device.getProtocolVersion()) : null);
                }
                if (a[1].equals("format")) {
                    // Formatting empties the storage; the answer confirms it: total, free.
                    if (!"1".equals(a[2])) {
                        recordings.clear();
                    }
                    String storage = "storage" + ("1".equals(a[2]) ? "#child" : "");
                    String total = state.getOrDefault(storage, state.get("storage"))[0];
                    state.put(storage, new String[]{total, total});
                    state.put(key, state.get(storage));
                }
                text("*DEV#set#" + a[1] + "#" + a[2] + "#0#" + join(state.get(key)));
                break;
            }
            case "custom":
                state.put("custom#" + a[1] + ("1".equals(a.length > 3 ? a[3] : "0") ? "#child" : ""), new String[]{a[2]});
                text("*DEV#custom#" + a[1] + "#" + a[2] + "#" + (a.length > 3 ? a[3] : "0") + "#");
                break;
            case "ota":
                ota(a[1], Integer.parseInt(a[2]), Long.parseLong(a[3]), java.util.Base64.getDecoder().decode(a[4]));
                break;
            case "otacancel":
                if (otaTask != null && "1".equals(a[1]) == "pods".equals(otaTarget) && otaTask.cancel(false)) {
                    otaTask = null;
                    text("*DEV#ota#" + otaTarget + "#100#1#");
                }
                break;
            case "ota4g":
                moduleOtaRunning = "1".equals(a[1]);
                if (moduleOtaRunning) {
                    String url = a[2];
                    Thread t = new Thread(() -> fetchModuleImage(url), "StandInPods-4g");
                    t.setDaemon(true);
                    t.start();
                }
                break;
            case "wifi":
                if ("1".equals(a[1])) {
                    openWifi();
                } else {
                    closeWifi();
                    text("*DEV#wifi#0#");
                }
                break;
            default: {
                state.put(a[0], java.util.Arrays.copyOfRange(a, 1, a.length));
                text("*DEV#" + a[0] + "#0#");
            }
        }
    }

    /**
     * Takes a firmware image for the case or the pods: a wrong size or CRC-32 fails at once; else it
     * reports progress in 20% steps, then installs the image, whose first line is its version.
     */
    private void ota(String target, int size, long crc, byte[] image) {
        java.util.zip.CRC32 check = new java.util.zip.CRC32();
        check.update(image);
        if (image.length != size || check.getValue() != crc) {
            text("*DEV#ota#" + target + "#100#1#");
            return;
        }
        otaTarget = target;
        int[] progress = {0};
        otaTask = RADIO.scheduleAtFixedRate(() -> {
            synchronized (this) {
                progress[0] += 20;
                if (otaTask == null || progress[0] > 100) {
                    return;
                }
                if (progress[0] < 100) {
                    text("*DEV#ota#" + target + "#" + progress[0] + "#");
                    return;
                }
                otaTask.cancel(false);
                otaTask = null;
                String key = "pods".equals(target) ? "version#child" : "version";
                String version = new String(image, StandardCharsets.UTF_8).split("\n", 2)[0];
                state.put(key, new String[]{version, state.get(key)[1]});
                text("*DEV#ota#" + target + "#100#0#");
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** The 4G module fetches its image over its own network, then reports the result (0: installed). */
    private void fetchModuleImage(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok;
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            byte[] buf = new byte[1024];
            for (int n; moduleOtaRunning && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            ok = moduleOtaRunning;
        } catch (IOException e) {
            ok = false;
        }
        if (ok) {
            moduleImage = out.toByteArray();
        }
        text("*DEV#ota4g#100#" + (ok ? 0 : 1) + "#");
    }

    private byte[] listJson() {
        StringBuilder b = new StringBuilder("[");
        for (Map.Entry<Integer, Recording> e : recordings.entrySet()) {
            Recording r = e.getValue();
            if (b.length() > 1) {
                b.append(',');
            }
            b.append("{\"sn\":").append(e.getKey()).append(",\"name\":\"").append(r.name).append("\",\"size\":").append(r.bytes.length)
                    .append(",\"scene\":").append(r.scene).append(",\"start_time\":").append(r.startTime).append(",\"end_time\":").append(r.endTime)
                    .append(",\"frame_size\":").append(PACKET_BYTES).append('}');
        }
        return b.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private void sendFilePacket(int sn, byte[] bytes, int offset, int packet, DataOutputStream wifi) {
        int left = Math.max(0, bytes.length - offset);
        int total = Math.max(1, (left + FILE_PACKET - 1) / FILE_PACKET);
        if (packet > total) {
            return;
        }
        int from = offset + (packet - 1) * FILE_PACKET;
        byte[] data = java.util.Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + FILE_PACKET));
        long check = CheckAlgorithm.checkData(device.getProtocolVersion() >= 0x12, data);
        if (wifi != null) {
            ByteBuffer b = ByteBuffer.allocate(24 + data.length);
            b.putInt(sn).putInt(total).putInt(packet).putInt(data.length).putLong(check).put(data);
            frame(wifi, 2, b.array());
        } else {
            PelbeDexBleBluetooth l = link;
            worker(() -> l.deliverFileData(true, sn, total, packet, data.length, check, data));
        }
    }

    // ---- recording ----

    private void record(String action, boolean child, int mode) {
        long now = System.currentTimeMillis() / 1000;
        switch (action) {
            case "start":
                if (recordingSn == 0) {
                    recordingSn = nextSn++;
                    recordingScene = mode;
                    recordingStart = now;
                    recordingPaused = false;
                    recordingBytes.reset();
                    recordingTask = RADIO.scheduleAtFixedRate(() -> {
                        synchronized (this) {
                            if (!recordingPaused && recordingSn != 0) {
                                for (int i = 0; i < 5; i++) {
                                    recordingBytes.write(nextPacket(), 0, PACKET_BYTES);
                                }
                            }
                        }
                    }, 100, 100, TimeUnit.MILLISECONDS);
                }
                break;
            case "pause":
                recordingPaused = recordingSn != 0;
                break;
            case "resume":
                recordingPaused = false;
                break;
            case "stop":
                if (recordingSn != 0) {
                    if (recordingTask != null) {
                        recordingTask.cancel(false);
                    }
                    recordings.put(recordingSn, new Recording("rec_" + recordingStart + ".opus", recordingBytes.toByteArray(), recordingScene, recordingStart, now));
                }
                break;
            default:
                break;
        }
        int status = recordingSn == 0 ? 0 : "stop".equals(action) ? 0 : recordingPaused ? 2 : 1;
        int sn = recordingSn;
        if ("stop".equals(action)) {
            recordingSn = 0;
        }
        text("*DEV#record#" + status + "#" + (child ? 1 : 0) + "#" + recordingScene + "#" + sn + "#" + (sn == 0 ? "" : "rec_" + recordingStart + ".opus") + "#" + recordingStart + "#");
    }

    private byte[] nextPacket() {
        try {
            if (encoder == null) {
                encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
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

    // ---- Wi-Fi: the pods' own access point, and a TCP link on this machine ----

    private synchronized void openWifi() {
        try {
            if (wifiServer == null) {
                wifiServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket server = wifiServer;
                new Thread(() -> serveWifi(server), "StandInPodsWifi").start();
            }
            String id = device.getMac().replace(":", "").substring(6);
            text("*DEV#wifiopen#Pods-" + id + "#" + wifiServer.getLocalPort() + "#" + wifiServer.getInetAddress().getHostAddress()
                    + "#1#pw" + id + "#tk" + id + "#");
        } catch (IOException e) {
            text("*DEV#wifi#1#");
        }
    }

    private synchronized void closeWifi() {
        if (wifiServer != null) {
            try {
                wifiServer.close();
            } catch (IOException ignored) {
            }
            wifiServer = null;
        }
    }

    private void serveWifi(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    String cmd = new String(payload, StandardCharsets.UTF_8);
                    if (type != 1) {
                        continue;
                    }
                    if (cmd.startsWith("*APP#hello#")) {
                        commands.add(cmd);
                        wifiText(out, "*DEV#hello#");
                    } else {
                        handle(null, cmd, out);
                    }
                }
            } catch (IOException ignored) {
                // the phone left, or the access point closed
            }
        }
    }

    private static void wifiText(DataOutputStream out, String text) {
        frame(out, 1, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void frame(DataOutputStream out, int type, byte[] payload) {
        try {
            synchronized (out) {
                out.writeByte(type);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        } catch (IOException ignored) {
            // the link dropped
        }
    }
}
