/*
 * PanelStub: a STAND-IN FOR THE ALARM PANEL DEVICE, for runs and tests of the app on this machine.
 * It is not the real panel and holds nothing of its maker's: the message set, the framing rules
 * and the xor table are ours and are written down in this file: the message types in "message
 * set", each reply's layout in "replies", the framing in "framing (own copy)" and handle(). The
 * app's side of them: PacketCodec and MainActivity's sendRequest, buildPacket and decodeReply.
 * It keeps one panel's state (areas, zones, outputs, event log, trace, activity counts,
 * keypad display, support lines, camera list), answers the app's requests from that state, carries
 * out its commands on that state, and checks the serial, the auth key and the user code as a
 * panel does, refusing a wrong one with an error reply.
 *
 * Run:  java stubs/PanelStub.java [port] [serial] [userCode] [authKey]
 *       (defaults 10001 0123456789ABCDEF 1234 RELAYKEY1; listens on 127.0.0.1 only, UDP)
 * Tests: PanelStub p = PanelStub.start(port, serial, userCode, authKey); ... p.stop();
 *
 * Direct sites and cloud sites (sent to the relay host names, which a setting points at this
 * machine, with the auth key) are answered the same way. The framing code below is this
 * program's own copy of the app's PacketCodec rules (it cannot use app classes when run with
 * `java`); the xor table formula must stay identical: keyTable[i] = (i * 181 + 97) & 0xff.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PanelStub {

    // ---------------------------------------------------------------- message set (layouts: "replies")
    static final int STATUS = 0x01, ZONES = 0x02, OUTPUTS = 0x03, LOG = 0x04, TRACE = 0x05,
            ACTIVITY = 0x06, KEYPAD = 0x07, SUPPORT = 0x08, CAMERAS = 0x09;
    static final int ARM = 0x20, DISARM = 0x21, RESET = 0x22, TERMINATE = 0x23, PA = 0x24,
            OMIT = 0x25, NOTIFY = 0x26, OUTPUT = 0x27, KEY = 0x28, VOICE = 0x29;
    static final int ERROR = 0x7F;
    static final int E_FRAME = 1, E_SERIAL = 2, E_AUTH = 3, E_CODE = 4, E_UNKNOWN = 5,
            E_NOT_ALLOWED = 6, E_NOT_READY = 7, E_ARG = 8;

    static final int WORDS = 64;            // area status words, bit a = area a
    static final int W_MAINS_FAIL = 1, W_ARMED = 5, W_PART = 6, W_BELL = 8, W_STROBE = 9,
            W_ALARM = 10, W_PA = 15, W_TAMPER = 19, W_READY = 20, W_FAULT = 21, W_BATTERY = 31,
            W_EXIT = 40, W_ENTRY = 41, W_ENGINEER = 48, W_PART2 = 62, W_PART3 = 63;
    static final int TRACE_SLOTS = 256;
    static final int MAX_PAYLOAD = 3900;    // keeps every framed reply inside the app's 4096 bytes
    static final int LOG_LIMIT = 500;
    // log event types (bit n of the LOG request's type mask = type n)
    static final int T_PRIORITY = 0, T_ALARM = 1, T_FAULT = 2, T_TAMPER = 3, T_SETUNSET = 4,
            T_TEST = 5, T_RESTORE = 6, T_OTHER = 7;

    // ---------------------------------------------------------------- framing (own copy)
    static final int[] KEY_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) KEY_TABLE[i] = (i * 181 + 97) & 0xff;
    }

    static int keyByte(int k) {
        return KEY_TABLE[k & 0xff];
    }

    // CRC-16/CCITT-FALSE (poly 0x1021, start 0xFFFF), as PacketCodec.checksum
    static int crc16(byte[] d, int off, int len) {
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= (d[off + i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    // reads the arguments of a request
    static final class In {
        final byte[] b;
        int pos;

        In(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        int u8() throws Refusal {
            if (pos >= b.length) throw new Refusal(E_ARG, "argument missing");
            return b[pos++] & 0xff;
        }

        int u16() throws Refusal {
            return u8() | (u8() << 8);
        }

        int u32() throws Refusal {
            return u16() | (u16() << 16);
        }

        String str() throws Refusal {
            int n = u8();
            if (pos + n > b.length) throw new Refusal(E_ARG, "string too short");
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i++) s.append((char) (b[pos++] & 0xff));
            return s.toString();
        }
    }

    // builds a reply payload
    static final class Out {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Out u8(int v) {
            o.write(v & 0xff);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >>> 16);
        }

        Out str(String s) {
            int n = Math.min(255, s.length());
            u8(n);
            for (int i = 0; i < n; i++) {
                char c = s.charAt(i);
                o.write(c < 32 || c > 126 ? '?' : c);
            }
            return this;
        }

        int size() {
            return o.size();
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }

    static int strSize(String s) {
        return 1 + Math.min(255, s.length());
    }

    // ---------------------------------------------------------------- panel state
    static final class Zone {
        String name;
        int areas;          // bit a = area a
        int type;           // 0 unused, 1 immediate, 2 entry/exit route, 3 24 hour, 0x20 technical
        int attr;           // 8 omit allowed, 0x10 left out of part sets
        int camera;         // 1-based camera number, 0 none
        int condition;      // detector input: 0 normal, 1 active, 2 tamper, 3 short
        int flags;          // 4 masked, 8 fault, 0x1000 low battery
        boolean omitted, notify, alarm;
        long activeUntil;   // end of the zone's activity timer

        Zone(String name, int areas, int type, int attr, int camera, boolean notify) {
            this.name = name;
            this.areas = areas;
            this.type = type;
            this.attr = attr;
            this.camera = camera;
            this.notify = notify;
        }
    }

    static final class Event {
        final int type;
        final String text;
        final long time;

        Event(int type, String text, long time) {
            this.type = type;
            this.text = text;
            this.time = time;
        }
    }

    final String serial, userCode, authKey;
    String title = "STAND-IN PANEL";
    int userAreas;                          // areas the user code may see and control
    int partOptions = 7;                    // bit 0..2: part set 1..3 offered
    int maxProgress = 60;                   // scale of the area and zone progress bars (seconds)
    int exitTime = 10, entryTime = 20;      // seconds
    final List<String> areaNames = new ArrayList<>();
    final String[] partNames = new String[3];
    final int[] words = new int[WORDS];
    long[] exitEnd, entryEnd;
    int[] partLevel;                        // 0 full, 1..3 part set being set / set
    final List<Zone> zones = new ArrayList<>();
    final List<String> outputNames = new ArrayList<>();
    boolean[] outputOn;
    final List<Event> log = new ArrayList<>();  // oldest first
    final int[] traceZone = new int[TRACE_SLOTS];
    final long[] traceTime = new long[TRACE_SLOTS];
    int traceNext;
    final int[][] hourly = new int[7][24];  // [weekday, 0 = Monday][hour]
    int[] zoneTotal;
    int[][] zoneDay;                        // [zone][weekday]
    int[] areaTotal;
    final List<String> supportLabels = new ArrayList<>();
    final List<String> supportValues = new ArrayList<>();
    final List<String> cameras = new ArrayList<>();
    boolean mainsFail, batteryLow, chime;
    int lastVoice;
    long simNow;                            // non-zero while the history is replayed
    int requests;

    // keypad
    String kpEntry = "";
    int kpMode;                             // 0 idle, 1 code accepted, 2 part set, 3 omit, 4 area, 5 log view
    int kpArea, kpPart = 1, kpItem;
    String kpMessage = "";

    private DatagramSocket socket;
    private Thread thread;
    boolean verbose;

    PanelStub(String serial, String userCode, String authKey) {
        this.serial = serial;
        this.userCode = userCode;
        this.authKey = authKey;
        build();
    }

    // The site this stand-in plays: areas, zones, outputs, support lines and cameras. Cameras
    // point at 127.0.0.1:8080 (snapshots), :8443 (stored urls, https) and :8554 (rtsp): WebStub's ports;
    // one names no host, so the app takes the site's own address.
    private void build() {
        areaNames.add("House");
        areaNames.add("Garage");
        areaNames.add("Office");
        userAreas = 0x7;
        partNames[0] = "Night Set";
        partNames[1] = "Evening Set";
        partNames[2] = "Away Part";
        zones.add(new Zone("Front Door", 1, 2, 8, 1, true));
        zones.add(new Zone("Hall PIR", 1, 1, 8 | 0x10, 0, false));
        zones.add(new Zone("Lounge PIR", 1, 1, 8 | 0x10, 0, false));
        zones.add(new Zone("Kitchen PIR", 1, 1, 8 | 0x10, 0, false));
        zones.add(new Zone("Back Door", 1, 2, 8, 3, false));
        zones.add(new Zone("Landing PIR", 1, 1, 8 | 0x10, 0, false));
        zones.add(new Zone("Garage Door", 2, 2, 8, 4, false));
        zones.add(new Zone("Garage PIR", 2, 1, 8, 0, false));
        zones.add(new Zone("Office Door", 4, 2, 8, 0, false));
        zones.add(new Zone("Office PIR", 4, 1, 8, 0, false));
        zones.add(new Zone("Smoke Detector", 3, 3, 0, 0, true));
        zones.add(new Zone("Panel Tamper", 7, 0x20, 0, 0, false));
        outputNames.add("Porch Light");
        outputNames.add("Garden Lights");
        outputNames.add("Gate Release");
        outputNames.add("Siren Test");
        String[][] support = {
                {"Installer", "Stand-in Security Ltd"},
                {"Phone", "01632 960123"},
                {"Mobile", "07700 900123"},
                {"Email", "service@installer.example"},
                {"Web", "www.installer.example"},
                {"Address", "1 Example Street"},
                {"Town", "Exampleton"},
                {"Panel", "Stand-in panel"},
                {"Serial", serial},
                {"Company ID", "demo01"}};
        for (String[] s : support) {
            supportLabels.add(s[0]);
            supportValues.add(s[1]);
        }
        cameras.add("anran 127.0.0.1:8080 [ap=admin:cam123][c=1][n=Front Door][s]");
        cameras.add("hik 127.0.0.1:8554 [ap=admin:cam123][c=2][n=Drive]");
        cameras.add("anran 127.0.0.1:8080 [ap=admin:cam123][c=3][n=Back Garden][s]");
        cameras.add("partizan 127.0.0.1:8443 [ap=admin:cam123][c=4][n=Garage]");
        cameras.add("custom 127.0.0.1:8554 [ap=admin:cam123][cu=/live/5][n=Hall]");
        cameras.add("anran :8080 [ap=admin:cam123][c=6][n=Shed][s]");

        int areas = areaNames.size();
        exitEnd = new long[areas];
        entryEnd = new long[areas];
        partLevel = new int[areas];
        outputOn = new boolean[outputNames.size()];
        zoneTotal = new int[zones.size()];
        zoneDay = new int[zones.size()][7];
        areaTotal = new int[areas];
        replayHistory();
    }

    // ---------------------------------------------------------------- time
    long now() {
        return simNow != 0 ? simNow : System.currentTimeMillis();
    }

    static LocalDateTime local(long t) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault());
    }

    // bits: seconds 0-5, minutes 6-11, month 12-15, hour 16-20, day 21-25, year-2000 26-31
    static int packTime(long t) {
        LocalDateTime d = local(t);
        return d.getSecond() | (d.getMinute() << 6) | (d.getMonthValue() << 12) | (d.getHour() << 16)
                | (d.getDayOfMonth() << 21) | ((d.getYear() - 2000) << 26);
    }

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd MMM yyyy 'at' HH:mm:ss", Locale.US);

    int allAreas() {
        return (1 << areaNames.size()) - 1;
    }

    // Runs the panel's timers up to now and works out the derived status words.
    void tick() {
        long t = now();
        for (int a = 0; a < areaNames.size(); a++) {
            if (exitEnd[a] != 0 && t >= exitEnd[a]) completeSet(a);
            if (entryEnd[a] != 0 && t >= entryEnd[a]) {
                entryEnd[a] = 0;
                words[W_ENTRY] &= ~(1 << a);
                alarm(a, -1);
            }
        }
        int tamper = 0, fault = 0, notReady = 0;
        for (Zone z : zones) {
            if (z.omitted) continue;
            if (z.condition >= 2) tamper |= z.areas;
            if (z.condition == 1) notReady |= z.areas;
            if ((z.flags & 8) != 0) fault |= z.areas;
        }
        words[W_TAMPER] = tamper;
        words[W_FAULT] = fault;
        words[W_READY] = allAreas() & ~notReady & ~tamper;
        words[W_MAINS_FAIL] = mainsFail ? allAreas() : 0;
        words[W_BATTERY] = batteryLow ? allAreas() : 0;
    }

    int areaProgress(int a) {
        long t = now(), end = exitEnd[a] != 0 ? exitEnd[a] : entryEnd[a];
        if (end == 0 || end <= t) return 0;
        return (int) Math.min(maxProgress, (end - t + 999) / 1000);
    }

    int zoneDuration(Zone z) {
        long t = now();
        if (z.activeUntil <= t) return 0;
        return (int) Math.min(maxProgress, (z.activeUntil - t + 999) / 1000);
    }

    // the zone state word the app keeps in bypassZones
    static int zoneWord(Zone z) {
        int w = (z.condition & 3) | (z.flags & (4 | 8 | 0x1000));
        if (z.omitted) w |= 0x40;
        if (z.alarm) w |= 0x100;
        if (z.condition == 1 && !z.omitted) w |= 0x800;
        return w;
    }

    static String num(int n) {
        return String.format("%02d", n);
    }

    String zoneText(int zone) {
        return "Zone " + num(zone + 1) + "|" + zones.get(zone).name;
    }

    void addLog(int type, String text) {
        log.add(new Event(type, text, now()));
        if (log.size() > LOG_LIMIT) log.remove(0);
    }

    // ---------------------------------------------------------------- what the panel does
    void completeSet(int a) {
        int bit = 1 << a;
        exitEnd[a] = 0;
        words[W_EXIT] &= ~bit;
        words[W_ARMED] |= bit;
        words[W_PART] &= ~bit;
        words[W_PART2] &= ~bit;
        words[W_PART3] &= ~bit;
        if (partLevel[a] > 0) words[W_PART] |= bit;
        if (partLevel[a] == 2) words[W_PART2] |= bit;
        if (partLevel[a] == 3) words[W_PART3] |= bit;
        addLog(T_SETUNSET, "Area " + (a + 1) + " " + (partLevel[a] == 0 ? "Full Set" : "Part Set " + partLevel[a]));
    }

    void alarm(int a, int zone) {
        int bit = 1 << a;
        words[W_BELL] |= bit;
        words[W_STROBE] |= bit;
        words[W_ALARM] |= bit;
        entryEnd[a] = 0;
        words[W_ENTRY] &= ~bit;
        if (zone >= 0) zones.get(zone).alarm = true;
        addLog(T_ALARM, "Alarm Area " + (a + 1) + (zone >= 0 ? " " + zoneText(zone) : " Entry Time Out"));
    }

    // A detector changes: 0 normal, 1 active, 2 tamper, 3 short.
    void zoneInput(int zone, int condition) {
        tick();
        Zone z = zones.get(zone);
        int old = z.condition;
        z.condition = condition & 3;
        long t = now();
        if (old == 0 && z.condition == 1) {
            traceZone[traceNext] = zone + 1;
            traceTime[traceNext] = t;
            traceNext = (traceNext + 1) % TRACE_SLOTS;
            LocalDateTime d = local(t);
            int day = d.getDayOfWeek().getValue() - 1;
            hourly[day][d.getHour()]++;
            zoneTotal[zone]++;
            zoneDay[zone][day]++;
            for (int a = 0; a < areaNames.size(); a++) if ((z.areas & (1 << a)) != 0) areaTotal[a]++;
            z.activeUntil = t + maxProgress * 1000L;
            if (!z.omitted) zoneTriggered(zone);
        } else if (old < 2 && z.condition >= 2) {
            addLog(T_TAMPER, "Tamper " + zoneText(zone));
            if (!z.omitted) words[W_ENGINEER] |= z.areas;
        } else if (old >= 2 && z.condition < 2) {
            addLog(T_RESTORE, "Tamper Restore " + zoneText(zone));
        }
        tick();
    }

    void zoneTriggered(int zone) {
        Zone z = zones.get(zone);
        for (int a = 0; a < areaNames.size(); a++) {
            int bit = 1 << a;
            if ((z.areas & bit) == 0) continue;
            if (z.type == 3) {                                      // 24 hour zone
                alarm(a, zone);
                continue;
            }
            if ((words[W_ARMED] & bit) == 0) continue;              // unset or still in exit
            if ((words[W_PART] & bit) != 0 && (z.attr & 0x10) != 0) continue;
            if ((words[W_ENTRY] & bit) != 0) continue;              // entry time running
            if (z.type == 2) {                                      // entry route: start entry time
                entryEnd[a] = now() + entryTime * 1000L;
                words[W_ENTRY] |= bit;
                if (entryTime == 0) alarm(a, zone);
                continue;
            }
            if (z.type == 1) alarm(a, zone);
        }
    }

    int areasOf(int mask) throws Refusal {
        int m = mask & userAreas & allAreas();
        if (m == 0) throw new Refusal(E_NOT_ALLOWED, "no area of the user in the mask");
        return m;
    }

    void arm(int mask, int part) throws Refusal {
        int m = areasOf(mask);
        if (part < 0 || part > 3) throw new Refusal(E_ARG, "set mode " + part);
        if (part > 0 && (partOptions & (1 << (part - 1))) == 0) throw new Refusal(E_NOT_ALLOWED, "part set " + part + " not offered");
        tick();
        int todo = m & ~(words[W_ARMED] | words[W_EXIT]);
        int blocked = words[W_BELL] | words[W_STROBE] | words[W_ALARM] | words[W_ENGINEER] | words[W_TAMPER] | ~words[W_READY];
        if ((todo & blocked) != 0) throw new Refusal(E_NOT_READY, "area not ready to set");
        for (int a = 0; a < areaNames.size(); a++) {
            if ((todo & (1 << a)) == 0) continue;
            partLevel[a] = part;
            words[W_EXIT] |= 1 << a;
            exitEnd[a] = now() + exitTime * 1000L;
            if (exitTime == 0) completeSet(a);
        }
        tick();
    }

    void terminate(int mask) throws Refusal {
        int m = areasOf(mask);
        for (int a = 0; a < areaNames.size(); a++) {
            if ((m & (1 << a)) != 0 && (words[W_EXIT] & (1 << a)) != 0) completeSet(a);
        }
        tick();
    }

    void disarm(int mask) throws Refusal {
        int m = areasOf(mask);
        tick();
        for (int a = 0; a < areaNames.size(); a++) {
            int bit = 1 << a;
            if ((m & bit) == 0) continue;
            boolean wasSet = ((words[W_ARMED] | words[W_EXIT] | words[W_ENTRY]) & bit) != 0;
            words[W_ARMED] &= ~bit;
            words[W_PART] &= ~bit;
            words[W_PART2] &= ~bit;
            words[W_PART3] &= ~bit;
            words[W_EXIT] &= ~bit;
            words[W_ENTRY] &= ~bit;
            words[W_BELL] &= ~bit;
            exitEnd[a] = 0;
            entryEnd[a] = 0;
            if (wasSet) addLog(T_SETUNSET, "Area " + (a + 1) + " Unset");
        }
        tick();
    }

    void reset(int mask) throws Refusal {
        int m = areasOf(mask);
        tick();
        int stillTamper = words[W_TAMPER];
        for (int a = 0; a < areaNames.size(); a++) {
            int bit = 1 << a;
            if ((m & bit) == 0) continue;
            if (((words[W_BELL] | words[W_STROBE] | words[W_ALARM] | words[W_PA] | words[W_ENGINEER]) & bit) != 0)
                addLog(T_RESTORE, "Area " + (a + 1) + " Reset");
            words[W_BELL] &= ~bit;
            words[W_STROBE] &= ~bit;
            words[W_ALARM] &= ~bit;
            words[W_PA] &= ~bit;
            if ((stillTamper & bit) == 0) words[W_ENGINEER] &= ~bit;
        }
        for (Zone z : zones) {
            if ((z.areas & words[W_ALARM]) == 0) z.alarm = false;
        }
        tick();
    }

    void panic() {
        int m = userAreas & allAreas();
        words[W_PA] |= m;
        words[W_ALARM] |= m;
        words[W_BELL] |= m;
        addLog(T_PRIORITY, "PA Alarm by User");
        tick();
    }

    Zone userZone(int zone) throws Refusal {
        if (zone < 0 || zone >= zones.size()) throw new Refusal(E_ARG, "no zone " + (zone + 1));
        Zone z = zones.get(zone);
        if ((z.areas & userAreas) == 0) throw new Refusal(E_NOT_ALLOWED, "zone not in the user's areas");
        return z;
    }

    void omit(int zone, boolean on) throws Refusal {
        Zone z = userZone(zone);
        if ((z.attr & 8) == 0) throw new Refusal(E_NOT_ALLOWED, "zone " + (zone + 1) + " may not be omitted");
        if (((words[W_ARMED] | words[W_EXIT]) & z.areas) != 0) throw new Refusal(E_NOT_ALLOWED, "zone's area is set");
        if (z.omitted != on) {
            z.omitted = on;
            addLog(T_OTHER, (on ? "Omit " : "Un-omit ") + zoneText(zone));
        }
        tick();
    }

    void notifyFlag(int zone, boolean on) throws Refusal {
        userZone(zone).notify = on;
    }

    void output(int output, boolean on) throws Refusal {
        if (output < 0 || output >= outputOn.length) throw new Refusal(E_ARG, "no output " + (output + 1));
        if (outputOn[output] != on) {
            outputOn[output] = on;
            addLog(T_OTHER, "Output " + num(output + 1) + "|" + outputNames.get(output) + (on ? " On" : " Off"));
        }
    }

    void voice(int n) throws Refusal {
        if (n < 1 || n > 10) throw new Refusal(E_ARG, "no voice message " + n);
        lastVoice = n;
        addLog(T_OTHER, "Voice Message " + num(n) + " Played");
    }

    // ---------------------------------------------------------------- history
    // Seven days of a household's use, played in time order through the same code as live
    // events, so the log, the trace and the activity counts agree with each other. It ends with
    // every area unset and every detector normal.
    interface Step {
        void run() throws Refusal;
    }

    static final class Timed {
        final long time;
        final Step step;

        Timed(long time, Step step) {
            this.time = time;
            this.step = step;
        }
    }

    private void replayHistory() {
        Random r = new Random(7);
        List<Timed> steps = new ArrayList<>();
        long midnight = local(System.currentTimeMillis()).toLocalDate().atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        long day0 = midnight - 7L * 86400000L;
        steps.add(new Timed(day0, () -> arm(1, 1)));
        steps.add(new Timed(day0 + 1, () -> arm(6, 0)));
        for (int d = 0; d < 7; d++) {
            long base = day0 + d * 86400000L;
            boolean weekday = local(base).getDayOfWeek().getValue() <= 5;
            steps.add(new Timed(base + min(6 * 60 + 40 + r.nextInt(20)), () -> disarm(1)));
            activity(steps, r, base, 7 * 60, 22 * 60, 24, new int[]{0, 1, 2, 3, 4, 5});
            steps.add(new Timed(base + min(8 * 60 + r.nextInt(10)), () -> disarm(2)));
            activity(steps, r, base, 8 * 60 + 10, 8 * 60 + 20, 3, new int[]{6, 7});
            steps.add(new Timed(base + min(8 * 60 + 25), () -> arm(2, 0)));
            if (weekday) {
                steps.add(new Timed(base + min(8 * 60 + 50 + r.nextInt(10)), () -> disarm(4)));
                activity(steps, r, base, 9 * 60, 17 * 60, 30, new int[]{8, 9});
                steps.add(new Timed(base + min(17 * 60 + 5), () -> arm(4, 0)));
            }
            steps.add(new Timed(base + min(17 * 60 + 30 + r.nextInt(10)), () -> disarm(2)));
            activity(steps, r, base, 17 * 60 + 45, 17 * 60 + 55, 3, new int[]{6, 7});
            steps.add(new Timed(base + min(18 * 60), () -> arm(2, 0)));
            if (d == 3) {
                steps.add(new Timed(base + min(14 * 60 + 12), () -> setPower(true, false)));
                steps.add(new Timed(base + min(15 * 60 + 40), () -> setPower(false, false)));
            }
            if (d == 5) {
                steps.add(new Timed(base + min(18 * 60 + 30), () -> output(0, true)));
                steps.add(new Timed(base + min(23 * 60), () -> output(0, false)));
            }
            steps.add(new Timed(base + min(22 * 60 + 30 + r.nextInt(20)), () -> arm(1, 1)));
        }
        steps.add(new Timed(Math.max(System.currentTimeMillis() - 600000L, midnight - 60000L), () -> disarm(allAreas())));
        steps.sort((a, b) -> Long.compare(a.time, b.time));
        int keepExit = exitTime;
        exitTime = 0;
        try {
            for (Timed s : steps) {
                simNow = s.time;
                tick();
                s.step.run();
            }
        } catch (Refusal e) {
            throw new IllegalStateException("history: " + e.getMessage());
        } finally {
            simNow = 0;
            exitTime = keepExit;
        }
        tick();
    }

    private static long min(int minutes) {
        return minutes * 60000L;
    }

    // detector activations spread between two times of the day (minutes), each 4 to 24 s long
    private void activity(List<Timed> steps, Random r, long base, int from, int to, int count, int[] zoneList) {
        for (int i = 0; i < count; i++) {
            long t = base + min(from) + (long) (r.nextDouble() * (to - from) * 60000L);
            int zone = zoneList[r.nextInt(zoneList.length)];
            steps.add(new Timed(t, () -> zoneInput(zone, 1)));
            steps.add(new Timed(t + 4000 + r.nextInt(20000), () -> zoneInput(zone, 0)));
        }
    }

    // ---------------------------------------------------------------- keypad
    static final int KEY_BACK = 'R';

    void key(int c) {
        kpMessage = "";
        boolean digit = c >= '0' && c <= '9';
        switch (kpMode) {
            case 0:
                if (digit) {
                    kpEntry += (char) c;
                    if (kpEntry.length() >= userCode.length()) {
                        if (kpEntry.equals(userCode)) {
                            kpMode = 1;
                            kpArea = 0;
                        } else {
                            kpMessage = "INVALID CODE";
                            addLog(T_OTHER, "Invalid Code at Keypad");
                        }
                        kpEntry = "";
                    }
                } else if (c == KEY_BACK) {
                    if (kpEntry.length() > 0) kpEntry = kpEntry.substring(0, kpEntry.length() - 1);
                } else if (c == 'u' || c == 'd') {
                    if (log.size() > 0) {
                        kpMode = 5;
                        kpItem = 0;
                    }
                } else if (c == 'C') {
                    chime = !chime;
                    kpMessage = chime ? "CHIME ON" : "CHIME OFF";
                } else {
                    kpMessage = "ENTER CODE FIRST";
                }
                break;
            case 1:
                if (c == 'F') {
                    kpMessage = keypadAction(0);
                    kpMode = 0;
                } else if (c == 'P') {
                    kpPart = nextPart(0, 1);
                    if (kpPart == 0) kpMessage = "NO PART SETS";
                    else kpMode = 2;
                } else if (c == 'N') {
                    kpMessage = keypadAction(-1);
                    kpMode = 0;
                } else if (c == 'Y') {
                    kpMessage = keypadAction(-2);
                    kpMode = 0;
                } else if (c == 'O') {
                    kpItem = nextOmittable(-1, 1);
                    if (kpItem < 0) kpMessage = "NO ZONES TO OMIT";
                    else kpMode = 3;
                } else if (c == 'A') {
                    kpMode = 4;
                } else if (c == 'C') {
                    chime = !chime;
                    kpMessage = chime ? "CHIME ON" : "CHIME OFF";
                } else if (c == KEY_BACK) {
                    kpMode = 0;
                }
                break;
            case 2:
                if (c == 'u' || c == 'r') kpPart = nextPart(kpPart, 1);
                else if (c == 'd' || c == 'l') kpPart = nextPart(kpPart, -1);
                else if (c >= '1' && c <= '3' && (partOptions & (1 << (c - '1'))) != 0) kpPart = c - '0';
                else if (c == 'Y' || c == 'P') {
                    kpMessage = keypadAction(kpPart);
                    kpMode = 0;
                } else if (c == 'N' || c == KEY_BACK) kpMode = 1;
                break;
            case 3:
                if (c == 'u' || c == 'r') kpItem = nextOmittable(kpItem, 1);
                else if (c == 'd' || c == 'l') kpItem = nextOmittable(kpItem, -1);
                else if (c == 'Y' || c == 'O') {
                    try {
                        omit(kpItem, !zones.get(kpItem).omitted);
                    } catch (Refusal e) {
                        kpMessage = "NOT ALLOWED";
                    }
                } else if (c == 'N' || c == KEY_BACK) kpMode = 1;
                break;
            case 4:
                if (c == 'u' || c == 'r') kpArea = nextArea(kpArea, 1);
                else if (c == 'd' || c == 'l') kpArea = nextArea(kpArea, -1);
                else if (digit && c > '0' && (userAreas & (1 << (c - '1'))) != 0 && c - '0' <= areaNames.size())
                    kpArea = c - '0';
                else if (c == 'Y' || c == 'A') kpMode = 1;
                else if (c == 'N' || c == KEY_BACK) {
                    kpArea = 0;
                    kpMode = 1;
                }
                break;
            default:
                if (c == 'u' && kpItem + 1 < log.size()) kpItem++;
                else if (c == 'd' && kpItem > 0) kpItem--;
                else if (c == 'N' || c == KEY_BACK) kpMode = 0;
                break;
        }
    }

    int keypadMask() {
        return kpArea == 0 ? userAreas : 1 << (kpArea - 1);
    }

    // what = 0..3 set (full, part n), -1 unset, -2 reset
    String keypadAction(int what) {
        try {
            if (what >= 0) {
                arm(keypadMask(), what);
                return exitTime == 0 ? "SET" : "SETTING";
            }
            if (what == -1) {
                disarm(keypadMask());
                return "UNSET";
            }
            reset(keypadMask());
            return "RESET DONE";
        } catch (Refusal e) {
            return e.code == E_NOT_READY ? "NOT READY" : "NOT ALLOWED";
        }
    }

    int nextPart(int from, int step) {
        for (int i = 1; i <= 3; i++) {
            int p = ((from - 1 + step * i) % 3 + 3) % 3 + 1;
            if ((partOptions & (1 << (p - 1))) != 0) return p;
        }
        return 0;
    }

    int nextOmittable(int from, int step) {
        int n = zones.size();
        for (int i = 1; i <= n; i++) {
            int z = ((from + step * i) % n + n) % n;
            Zone zone = zones.get(z);
            if ((zone.attr & 8) != 0 && (zone.areas & userAreas) != 0) return z;
        }
        return -1;
    }

    int nextArea(int from, int step) {
        int n = areaNames.size() + 1;
        for (int i = 1; i <= n; i++) {
            int a = ((from + step * i) % n + n) % n;
            if (a == 0 || (userAreas & (1 << (a - 1))) != 0) return a;
        }
        return 0;
    }

    String areaChoice() {
        return kpArea == 0 ? "ALL AREAS" : areaNames.get(kpArea - 1);
    }

    String summary() {
        int m = userAreas & allAreas();
        if ((words[W_ALARM] & m) != 0) return "ALARM " + areaList(words[W_ALARM] & m);
        if ((words[W_EXIT] & m) != 0) return "SETTING " + areaList(words[W_EXIT] & m);
        if ((words[W_ENTRY] & m) != 0) return "ENTRY " + areaList(words[W_ENTRY] & m);
        if ((words[W_ARMED] & m) == 0) return "ALL UNSET";
        if ((words[W_ARMED] & m) == m) return "ALL SET";
        return "SET " + areaList(words[W_ARMED] & m);
    }

    String areaList(int mask) {
        StringBuilder s = new StringBuilder();
        for (int a = 0; a < areaNames.size(); a++) if ((mask & (1 << a)) != 0) s.append(s.length() > 0 ? "," : "").append(a + 1);
        return s.toString();
    }

    String[] keypadLines() {
        tick();
        String[] l = new String[4];
        switch (kpMode) {
            case 0: {
                l[0] = title;
                l[1] = local(now()).format(DateTimeFormatter.ofPattern("EEE dd MMM HH:mm", Locale.US));
                l[2] = kpMessage.length() > 0 ? kpMessage : summary();
                l[3] = kpEntry.length() == 0 ? "ENTER CODE" : "CODE " + "********".substring(0, kpEntry.length());
                break;
            }
            case 1:
                l[0] = areaChoice();
                l[1] = kpMessage.length() > 0 ? kpMessage : "CODE ACCEPTED";
                l[2] = "F=SET P=PART N=UNSET";
                l[3] = "O=OMIT A=AREA Y=RESET";
                break;
            case 2:
                l[0] = areaChoice();
                l[1] = "PART SET " + kpPart;
                l[2] = partNames[kpPart - 1];
                l[3] = "Y=SET N=BACK";
                break;
            case 3: {
                Zone z = zones.get(kpItem);
                l[0] = "OMIT ZONES";
                l[1] = "Z" + num(kpItem + 1) + " " + z.name;
                l[2] = kpMessage.length() > 0 ? kpMessage : (z.omitted ? "OMITTED" : "NOT OMITTED");
                l[3] = "Y=CHANGE N=BACK";
                break;
            }
            case 4:
                l[0] = "SELECT AREA";
                l[1] = areaChoice();
                l[2] = kpArea == 0 ? summary() : ((words[W_ARMED] & (1 << (kpArea - 1))) != 0 ? "SET" : "UNSET");
                l[3] = "Y=OK N=BACK";
                break;
            default: {
                Event e = log.get(log.size() - 1 - kpItem);
                String stamp = local(e.time).format(STAMP);
                l[0] = "LOG " + (kpItem + 1) + "/" + log.size();
                l[1] = e.text.replace('|', ' ');
                l[2] = stamp.substring(0, 11);
                l[3] = stamp.substring(15);
                break;
            }
        }
        for (int i = 0; i < 4; i++) {
            l[i] = l[i].toUpperCase(Locale.US);
            if (l[i].length() > 21) l[i] = l[i].substring(0, 21);
        }
        return l;
    }

    // ---------------------------------------------------------------- replies
    Out status() {
        tick();
        Out o = new Out().u8(STATUS).u8(0);
        o.u8(1);                                        // flags: bit 0 user code accepted
        o.u32(userAreas);
        o.u8(partOptions);
        o.u8(maxProgress);
        LocalDateTime d = local(now());
        o.u8(d.getSecond()).u8(d.getMinute()).u8(d.getHour()).u8(d.getDayOfMonth()).u8(d.getMonthValue()).u8(d.getYear() - 2000);
        o.u8(areaNames.size());
        for (int a = 0; a < areaNames.size(); a++) o.str(areaNames.get(a));
        for (int a = 0; a < areaNames.size(); a++) o.u8(areaProgress(a));
        o.u8(WORDS);
        for (int w = 0; w < WORDS; w++) o.u32(words[w]);
        for (int p = 0; p < 3; p++) o.str(partNames[p]);
        o.u16(zones.size());
        for (Zone z : zones) o.u16(zoneWord(z)).u16(z.notify ? 0x100 : 0).u8(zoneDuration(z));
        o.u8(outputOn.length);
        for (boolean on : outputOn) o.u8(on ? 1 : 0);
        return o;
    }

    Out zonesReply(In in) throws Refusal {
        int first = in.u16(), count = in.u8();
        if (first > zones.size()) throw new Refusal(E_ARG, "first zone past the end");
        if (count == 0) count = 255;
        int n = 0, size = 6;
        while (n < count && first + n < zones.size()) {
            int s = strSize(zones.get(first + n).name) + 8;
            if (size + s > MAX_PAYLOAD) break;
            size += s;
            n++;
        }
        Out o = new Out().u8(ZONES).u8(0).u16(zones.size()).u16(first).u8(n);
        for (int i = first; i < first + n; i++) {
            Zone z = zones.get(i);
            o.str(z.name).u32(z.areas).u8(z.type).u16(z.attr).u8(z.camera);
        }
        return o;
    }

    Out outputsReply() {
        Out o = new Out().u8(OUTPUTS).u8(0).u8(outputNames.size());
        for (int i = 0; i < outputNames.size(); i++) o.str(outputNames.get(i)).u8(outputOn[i] ? 1 : 0);
        return o;
    }

    Out logReply(In in) throws Refusal {
        int start = in.u16(), count = in.u8(), mask = in.u8();
        List<Event> shown = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0; i--) if ((mask & (1 << log.get(i).type)) != 0) shown.add(log.get(i));
        Out body = new Out();
        int n = 0;
        for (int i = start; i < shown.size() && n < count; i++) {
            Event e = shown.get(i);
            String text = e.text;
            if (text.length() > 200) text = text.substring(0, 200);
            text += local(e.time).format(STAMP);
            if (body.size() + 2 + text.length() > MAX_PAYLOAD - 8) break;
            body.u8(e.type).str(text);
            n++;
        }
        Out o = new Out().u8(LOG).u8(0).u16(shown.size()).u16(start).u8(n);
        o.o.writeBytes(body.bytes());
        return o;
    }

    Out traceReply(In in) throws Refusal {
        int start = in.u16(), count = in.u16();
        if (count == 0 || count > TRACE_SLOTS) count = TRACE_SLOTS;
        int n = Math.max(0, Math.min(count, TRACE_SLOTS - start));
        Out o = new Out().u8(TRACE).u8(0).u16(TRACE_SLOTS).u16(start).u16(n);
        for (int i = start; i < start + n; i++) o.u8(traceZone[i]).u32(traceZone[i] == 0 ? 0 : packTime(traceTime[i]));
        return o;
    }

    Out activityReply(In in) throws Refusal {
        int first = in.u16(), count = in.u8();
        if (first > zones.size()) throw new Refusal(E_ARG, "first zone past the end");
        if (count == 0) count = 255;
        Out o = new Out().u8(ACTIVITY).u8(0);
        for (int d = 0; d < 7; d++) for (int h = 0; h < 24; h++) o.u16(hourly[d][h]);
        o.u8(areaNames.size());
        for (int a = 0; a < areaNames.size(); a++) o.u16(areaTotal[a]);
        int n = Math.min(count, zones.size() - first);
        n = Math.min(n, (MAX_PAYLOAD - o.size() - 8) / 16);
        o.u16(zones.size()).u16(first).u8(n);
        for (int z = first; z < first + n; z++) {
            o.u16(zoneTotal[z]);
            for (int d = 0; d < 7; d++) o.u16(zoneDay[z][d]);
        }
        return o;
    }

    Out keypadReply() {
        String[] lines = keypadLines();
        Out o = new Out().u8(KEYPAD).u8(0).u8(4);
        for (String line : lines) {
            o.u8(line.length() + 2).u8(10);             // 10: centre what follows
            for (int i = 0; i < line.length(); i++) o.u8(line.charAt(i));
            o.u8(9);                                    // 9: fill to column 128
        }
        return o;
    }

    Out supportReply() {
        Out o = new Out().u8(SUPPORT).u8(0).u8(supportLabels.size());
        for (int i = 0; i < supportLabels.size(); i++) o.str(supportLabels.get(i)).str(supportValues.get(i));
        return o;
    }

    Out camerasReply() {
        Out o = new Out().u8(CAMERAS).u8(0).u8(cameras.size());
        for (String c : cameras) o.str(c);
        return o;
    }

    static Out error(int requestType, int code, String text) {
        return new Out().u8(ERROR).u8(code).u8(requestType).str(text);
    }

    // One request in, one reply payload out.
    synchronized Out answer(int type, String code, In in) {
        requests++;
        try {
            if (!code.equals(userCode)) throw new Refusal(E_CODE, "wrong user code");
            switch (type) {
                case STATUS:
                    return status();
                case ZONES:
                    return zonesReply(in);
                case OUTPUTS:
                    return outputsReply();
                case LOG:
                    return logReply(in);
                case TRACE:
                    return traceReply(in);
                case ACTIVITY:
                    return activityReply(in);
                case KEYPAD:
                    return keypadReply();
                case SUPPORT:
                    return supportReply();
                case CAMERAS:
                    return camerasReply();
                case ARM: {
                    int mask = in.u32();
                    arm(mask, in.u8());
                    return status();
                }
                case DISARM:
                    disarm(in.u32());
                    return status();
                case RESET:
                    reset(in.u32());
                    return status();
                case TERMINATE:
                    terminate(in.u32());
                    return status();
                case PA:
                    panic();
                    return status();
                case OMIT: {
                    int zone = in.u16();
                    omit(zone, in.u8() != 0);
                    return status();
                }
                case NOTIFY: {
                    int zone = in.u16();
                    notifyFlag(zone, in.u8() != 0);
                    return status();
                }
                case OUTPUT: {
                    int output = in.u16();
                    output(output, in.u8() != 0);
                    return status();
                }
                case KEY:
                    key(in.u8());
                    return keypadReply();
                case VOICE:
                    voice(in.u8());
                    return status();
                default:
                    throw new Refusal(E_UNKNOWN, "unknown request " + type);
            }
        } catch (Refusal e) {
            return error(type, e.code, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- packets
    // Takes one datagram apart (the framing, as PacketCodec and MainActivity.buildPacket make it)
    // and returns the framed reply.
    byte[] handle(byte[] p, int n) {
        int type = 0;
        Out reply;
        try {
            if (n < 30) throw new Refusal(E_FRAME, "short packet");
            if (u16(p, 0) != n || (p[n - 1] & 0xff) != 0xaa) throw new Refusal(E_FRAME, "bad length or end marker");
            int i = 2;
            String auth = null;
            if ((p[i] & 0xff) == 0x0f) {
                int l = p[i + 1] & 0xff;
                auth = new String(p, i + 2, l, java.nio.charset.StandardCharsets.ISO_8859_1);
                i += 2 + l;
            }
            if ((p[i] & 0xff) != 0x0d) throw new Refusal(E_FRAME, "no serial block");
            int sl = p[i + 1] & 0xff;
            String ser = new String(p, i + 2, sl, java.nio.charset.StandardCharsets.ISO_8859_1);
            i += 2 + sl;
            if (!ser.equals(serial)) throw new Refusal(E_SERIAL, "unknown serial");
            if (auth != null && !auth.equals(authKey)) throw new Refusal(E_AUTH, "wrong auth key");
            if ((p[i] & 0xff) != 0x0b) throw new Refusal(E_FRAME, "no body block");
            int bl = u16(p, i + 1);
            i += 3;
            if (i + bl + 1 != n || bl < 2 + 2 + 20 + 2) throw new Refusal(E_FRAME, "bad body length");
            // undo scramblePayload
            int key = p[i] & 0xff;
            byte[] mb = new byte[bl - 2];
            for (int j = 0; j < mb.length; j++) mb[j] = (byte) (p[i + 2 + j] ^ KEY_TABLE[(key + j) & 0xff]);
            if (u16(mb, 0) != mb.length) throw new Refusal(E_FRAME, "bad message length");
            // undo encryptPayload (starts at mb[2])
            int seed = mb[2] & 0xff;
            if (mb[3] != 9) throw new Refusal(E_FRAME, "not a type 9 payload");
            int k = seed;
            StringBuilder hs = new StringBuilder();
            for (int j = 0; j < 16; j++, k++) {
                int c = (mb[4 + j] ^ keyByte(k)) & 0xff;
                if (c != 0) hs.append((char) c);
            }
            int crc = ((mb[20] ^ keyByte(k)) & 0xff) | (((mb[21] ^ keyByte(k + 1)) & 0xff) << 8);
            k += 2;
            if (!hs.toString().equals(serial.length() > 16 ? serial.substring(0, 16) : serial))
                throw new Refusal(E_SERIAL, "serial in the payload differs");
            int plen = mb.length - 22;
            byte[] payload = null;
            String[] keys = (auth != null && auth.length() > 0) ? new String[]{auth, ""} : new String[]{""};
            for (String ak : keys) {
                byte[] pl = new byte[plen];
                for (int j = 0; j < plen; j++) {
                    int x = mb[22 + j] ^ keyByte(k + j);
                    if (ak.length() > 0) x ^= ak.charAt(j % ak.length());
                    pl[j] = (byte) x;
                }
                if (crc16(pl, 0, plen) == crc) {
                    payload = pl;
                    break;
                }
            }
            if (payload == null) throw new Refusal(E_FRAME, "checksum differs");
            type = payload[0] & 0xff;
            In in = new In(payload, 1);
            String code = in.str();
            reply = answer(type, code, in);
        } catch (Refusal e) {
            reply = error(type, e.code, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(type, E_FRAME, "bad packet");
        }
        if (verbose) {
            byte[] b = reply.bytes();
            System.out.println("request 0x" + Integer.toHexString(type) + " -> reply 0x" + Integer.toHexString(b[0] & 0xff)
                    + (b[0] == ERROR ? " error " + b[1] : "") + ", " + b.length + " bytes");
        }
        return frame(reply.bytes(), serial);
    }

    // The reply framed as the app frames a request: encryption layer with the empty auth key,
    // 2 byte length, scrambled, then [len][0x0d serial][0x0b body][0xaa] (no auth block).
    static byte[] frame(byte[] payload, String serial) {
        Random rnd = new Random();
        int seed = rnd.nextInt(255);
        byte[] enc = new byte[payload.length + 20];
        enc[0] = (byte) seed;
        enc[1] = 9;
        int crc = crc16(payload, 0, payload.length);
        enc[18] = (byte) crc;
        enc[19] = (byte) (crc >> 8);
        int k = seed;
        for (int j = 0; j < 18; j++, k++) {
            int c = j < serial.length() ? serial.charAt(j) : enc[j + 2];
            enc[j + 2] = (byte) (c ^ keyByte(k));
        }
        for (int j = 0; j < payload.length; j++) enc[20 + j] = (byte) (payload[j] ^ keyByte(k + j));
        byte[] mb = new byte[enc.length + 2];
        mb[0] = (byte) mb.length;
        mb[1] = (byte) (mb.length >> 8);
        System.arraycopy(enc, 0, mb, 2, enc.length);
        int key = rnd.nextInt(255);
        byte[] body = new byte[mb.length + 2];
        body[0] = (byte) key;
        body[1] = 8;
        for (int j = 0; j < mb.length; j++) body[j + 2] = (byte) (mb[j] ^ KEY_TABLE[(key + j) & 0xff]);
        byte[] p = new byte[2 + 2 + serial.length() + 3 + body.length + 1];
        p[0] = (byte) p.length;
        p[1] = (byte) (p.length >> 8);
        int i = 2;
        p[i++] = 0x0d;
        p[i++] = (byte) serial.length();
        for (int j = 0; j < serial.length(); j++) p[i++] = (byte) serial.charAt(j);
        p[i++] = 0x0b;
        p[i++] = (byte) body.length;
        p[i++] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, p, i, body.length);
        p[p.length - 1] = (byte) 0xaa;
        return p;
    }

    // ---------------------------------------------------------------- running
    public static PanelStub start(int port, String serial, String userCode, String authKey) throws SocketException {
        PanelStub panel = new PanelStub(serial, userCode, authKey);
        panel.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        panel.thread = new Thread(panel::serve, "panel-stub-" + port);
        panel.thread.setDaemon(true);
        panel.thread.start();
        return panel;
    }

    public static PanelStub start(int port) throws SocketException {
        return start(port, DEFAULT_SERIAL, DEFAULT_CODE, DEFAULT_AUTH);
    }

    public static final String DEFAULT_SERIAL = "0123456789ABCDEF", DEFAULT_CODE = "1234", DEFAULT_AUTH = "RELAYKEY1";

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = handle(in.getData(), in.getLength());
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("panel stand-in: " + e);
            }
        }
    }

    public void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    // ---------------------------------------------------------------- for tests
    public synchronized int areaWord(int word) {
        tick();
        return words[word];
    }

    public synchronized boolean areaSet(int area) {
        tick();
        return (words[W_ARMED] & (1 << area)) != 0;
    }

    public synchronized int zoneWord(int zone) {
        return zoneWord(zones.get(zone));
    }

    public synchronized boolean zoneOmitted(int zone) {
        return zones.get(zone).omitted;
    }

    public synchronized boolean zoneNotify(int zone) {
        return zones.get(zone).notify;
    }

    // a zone's activations over the seven days, as the ACTIVITY reply carries them
    public synchronized int zoneTotal(int zone) {
        return zoneTotal[zone];
    }

    // points the camera list at a WebStub's http and https ports (in place of 8080 and 8443)
    public synchronized void setWebPorts(int httpPort, int httpsPort) {
        for (int i = 0; i < cameras.size(); i++)
            cameras.set(i, cameras.get(i).replace(":8080 ", ":" + httpPort + " ").replace(":8443 ", ":" + httpsPort + " "));
    }

    public synchronized boolean outputOn(int output) {
        return outputOn[output];
    }

    public synchronized int lastVoiceMessage() {
        return lastVoice;
    }

    public synchronized int logCount() {
        return log.size();
    }

    // 0 = newest; the text the LOG reply carries (message, then the 23 character timestamp)
    public synchronized String logLine(int index) {
        Event e = log.get(log.size() - 1 - index);
        return e.text + local(e.time).format(STAMP);
    }

    public synchronized String keypadLine(int line) {
        return keypadLines()[line];
    }

    public synchronized int requestCount() {
        return requests;
    }

    // a detector input changes (0 normal, 1 active, 2 tamper, 3 short), as on the real device
    public synchronized void setZoneInput(int zone, int condition) {
        zoneInput(zone, condition);
    }

    // the installer renames a zone
    public synchronized void setZoneName(int zone, String name) {
        zones.get(zone).name = name;
    }

    public synchronized void setExitTime(int seconds) {
        exitTime = seconds;
    }

    public synchronized void setPower(boolean mainsFailed, boolean batteryIsLow) {
        if (mainsFailed != mainsFail) addLog(mainsFailed ? T_FAULT : T_RESTORE, mainsFailed ? "Mains Fail" : "Mains Restore");
        mainsFail = mainsFailed;
        batteryLow = batteryIsLow;
        tick();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10001;
        String serial = args.length > 1 ? args[1] : DEFAULT_SERIAL;
        String code = args.length > 2 ? args[2] : DEFAULT_CODE;
        String auth = args.length > 3 ? args[3] : DEFAULT_AUTH;
        PanelStub panel = start(port, serial, code, auth);
        panel.verbose = true;
        System.out.println("Panel stand-in on udp 127.0.0.1:" + panel.port() + "  serial " + serial + "  user code " + code
                + "  auth key " + auth);
        panel.thread.join();
    }
}
