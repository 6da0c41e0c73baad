// Stand-in for an ELM327 Bluetooth OBD-II adapter and the car behind it (the car is SimulatedCar).
// It works as an ELM327 v1.5 on the CAN protocol ISO 15765-4 (11 bit, 500 kbit/s): AT commands,
// echo, '>' prompt, headers/spaces/linefeeds, ISO-TP multi-frame printing, receive filters and
// ATMA; OBD and UDS requests are answered from the car's state, never from canned strings.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

public class Elm327Adapter {
    private static final String ID = "ELM327 v1.5";
    private static final int PAD = 0xAA;          // what the ECUs fill unused frame bytes with
    private static final int FUNCTIONAL = 0x7DF;  // OBD broadcast request id
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
        "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
        "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)",
        "USER2 (CAN 11/50)"};
    private static final int CAR_PROTOCOL = 6;
    /** Mode 01 PIDs this car supports (besides the 00/20/40 bitmaps). */
    private static final int[] PIDS = {0x01, 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11, 0x1C, 0x2F, 0x31, 0x33, 0x42, 0x46, 0x5C};

    private final SimulatedCar car;
    private volatile boolean closed;
    private volatile Link link;

    // Adapter settings (the ELM keeps them across Bluetooth reconnects, ATZ/ATD restore them).
    private boolean echo, linefeeds, spaces, headers, caf, cfc, auto;
    private int protocol;          // 1..C, or 0 while an automatic search has not found one yet
    private String header;         // ATSH text
    private String cra;            // ATCRA pattern (hex digits and X), or null
    private Integer canFilter, canMask;
    private String lastRequest;    // a lone CR repeats it
    private IntPredicate monitor;  // set by ATMA/ATMR/ATMT until the link starts monitoring

    public Elm327Adapter(SimulatedCar car) {
        this.car = car;
        defaults();
    }

    /** Connects the adapter to the app's socket streams; replaces an earlier connection. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        Link l = new Link(fromApp, toApp);
        link = l;
        Thread t = new Thread(l, "elm327-adapter");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the adapter thread (the streams belong to the socket and are left as they are). */
    public void close() { closed = true; }

    private synchronized void defaults() {
        echo = true; linefeeds = false; spaces = true; headers = false; caf = true; cfc = true;
        auto = true; protocol = 0; header = "7DF"; cra = null; canFilter = null; canMask = null;
    }

    // ── one command line in, the adapter's whole output out ──
    synchronized String command(String raw) {
        String cmd = raw.replace(" ", "").toUpperCase(Locale.US);
        String out = echo ? raw + eol() : "";
        if (cmd.startsWith("AT")) return out + at(cmd.substring(2));
        if (cmd.isEmpty()) {
            if (lastRequest == null) return out + ">";
            cmd = lastRequest;
        }
        if (!cmd.matches("[0-9A-F]+")) return out + reply("?");
        lastRequest = cmd;
        return out + obd(cmd);
    }

    private String at(String a) {
        if (a.equals("Z") || a.equals("WS")) {
            defaults();
            return reply("", "", ID);
        }
        if (a.equals("D")) { defaults(); return reply("OK"); }
        if (a.equals("I")) return reply(ID);
        if (a.equals("@1")) return reply("OBDII to RS232 Interpreter");
        if (a.equals("RV")) return reply(String.format(Locale.US, "%.1fV", car.getBatteryVolts()));
        if (a.equals("DP")) return reply(auto ? (protocol == 0 ? "AUTO" : "AUTO, " + PROTOCOLS[protocol]) : PROTOCOLS[protocol]);
        if (a.equals("DPN")) return reply((auto ? "A" : "") + Integer.toHexString(protocol).toUpperCase(Locale.US));
        if (a.matches("(E|L|S|H|CAF|CFC)[01]")) {
            boolean on = a.endsWith("1");
            switch (a.substring(0, a.length() - 1)) {
                case "E": echo = on; break;
                case "L": linefeeds = on; break;
                case "S": spaces = on; break;
                case "H": headers = on; break;
                case "CAF": caf = on; break;
                default: cfc = on; break;
            }
            return reply("OK");
        }
        if (a.matches("(SP|TP)A?[0-9A-C]")) {
            int p = Character.digit(a.charAt(a.length() - 1), 16);
            auto = p == 0 || a.length() == 4;
            protocol = auto ? 0 : p;
            return reply("OK");
        }
        if (a.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) { header = a.substring(2); return reply("OK"); }
        if (a.matches("CRA([0-9A-FX]{3}|[0-9A-FX]{8})?") || a.equals("AR")) {
            cra = a.length() > 3 ? a.substring(3) : null;
            canFilter = null;
            canMask = null;
            return reply("OK");
        }
        if (a.matches("C[FM]([0-9A-F]{3}|[0-9A-F]{8})")) {
            int v = Integer.parseUnsignedInt(a.substring(2), 16);
            if (a.charAt(1) == 'F') canFilter = v; else canMask = v;
            cra = null;
            return reply("OK");
        }
        if (a.matches("MA|M[RT][0-9A-F]{2}")) {
            int hh = a.length() == 4 ? Integer.parseInt(a.substring(2), 16) : -1;
            monitor = a.equals("MA") ? id -> true : a.charAt(1) == 'R' ? id -> (id >> 8 & 7) == hh : id -> (id & 0xFF) == hh;
            return "";
        }
        // Settings this stand-in accepts without further effect on a single-bus car.
        if (a.matches("M[01]|V[01]|R[01]|AL|NL|PC|FE|BI|AT[012]|ST[0-9A-F]{2}|CEA([0-9A-F]{2})?|CSM[01]|CP[0-9A-F]{2}"
                + "|FCSH([0-9A-F]{3}|[0-9A-F]{8})|FCSD([0-9A-F]{2}){1,5}|FCSM[012]")) return reply("OK");
        return reply("?");
    }

    // ── OBD / UDS requests ──
    private String obd(String hex) {
        if (hex.length() % 2 == 1) hex = hex.substring(0, hex.length() - 1); // response-count digit
        byte[] sent = bytes(hex);
        if (sent.length == 0 || sent.length > (caf ? 7 : 8)) return reply("?");
        byte[] request = sent;
        if (!caf) { // raw frame: the first byte must be a single-frame PCI
            int len = sent[0] & 0xFF;
            request = len >= 1 && len <= 7 && len < sent.length ? java.util.Arrays.copyOfRange(sent, 1, 1 + len) : null;
        }
        List<String> lines = new ArrayList<>();
        if (auto && protocol == 0) {
            lines.add("SEARCHING...");
            if (!car.isIgnitionOn()) { lines.add("UNABLE TO CONNECT"); return reply(lines); }
            protocol = CAR_PROTOCOL;
        }
        switch (protocol) {
            case 3: case 4: case 5: lines.add("BUS INIT: ...ERROR"); return reply(lines);
            case 8: case 10: case 11: case 12: lines.add("CAN ERROR"); return reply(lines);
            case CAR_PROTOCOL: break;
            default: lines.add("NO DATA"); return reply(lines); // J1850 or 29-bit: nothing answers
        }
        int target = Integer.parseInt(header.substring(header.length() - 3), 16) & 0x7FF;
        int ecu = target == FUNCTIONAL ? SimulatedCar.ENGINE : target;
        int replyId = ecu + 8;
        byte[] answer = request == null || !car.isIgnitionOn() || !car.hasEcu(ecu) || !accepts(replyId)
                ? null : answer(ecu, request);
        if (answer == null) lines.add("NO DATA");
        else lines.addAll(message(replyId, answer));
        return reply(lines);
    }

    /** The ECU's reply payload, or null when it stays silent. */
    private byte[] answer(int ecu, byte[] req) {
        int sid = req[0] & 0xFF;
        boolean engine = ecu == SimulatedCar.ENGINE;
        if (sid >= 0x01 && sid <= 0x0A && !engine) return negative(sid, 0x11);
        switch (sid) {
            case 0x01: return mode01(req);
            case 0x03: return dtcs(0x43, car.getStoredDtcs());
            case 0x04: car.clearDtcs(); return new byte[]{0x44};
            case 0x07: return dtcs(0x47, car.getPendingDtcs());
            case 0x0A: return dtcs(0x4A, car.getPermanentDtcs());
            case 0x09: return mode09(req);
            case 0x02: case 0x05: case 0x06: case 0x08: return null; // no freeze frame / test results
            case 0x10: return session(req);
            case 0x3E: return testerPresent(req);
            case 0x22: return readDid(ecu, req);
            case 0x21: return readLocalId(ecu, req);
            default: return negative(sid, 0x11); // service not supported (1A, 19, 27, ...)
        }
    }

    private byte[] mode01(byte[] req) {
        if (req.length < 2) return null;
        Bytes out = new Bytes().add(0x41);
        for (int i = 1; i < req.length; i++) {
            int pid = req[i] & 0xFF;
            int[] v = pid(pid);
            if (v == null) continue;
            out.add(pid);
            for (int b : v) out.add(b);
        }
        return out.size() > 1 ? out.toArray() : null;
    }

    /** One mode 01 PID encoded by SAE J1979, or null when not supported. */
    private int[] pid(int pid) {
        if (!supported(pid)) return null;
        if (pid % 0x20 == 0) {
            long bits = 0;
            for (int i = 1; i <= 0x20; i++) if (supported(pid + i)) bits |= 1L << (32 - i);
            return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
        }
        switch (pid) {
            case 0x01: { // MIL and DTC count, then readiness bytes of a spark-ignition engine
                int n = car.getStoredDtcs().size();
                return new int[]{(n > 0 ? 0x80 : 0) | Math.min(n, 0x7F), 0x07, 0x65, 0x00};
            }
            case 0x04: return new int[]{pct(car.getEngineLoadPct())};
            case 0x05: return new int[]{clamp(car.getCoolantC() + 40, 0xFF)};
            case 0x0C: return word(Math.round(car.getRpm() * 4));
            case 0x0D: return new int[]{clamp(car.getSpeedKmh(), 0xFF)};
            case 0x0F: return new int[]{clamp(car.getIntakeTempC() + 40, 0xFF)};
            case 0x11: return new int[]{pct(car.getThrottlePct())};
            case 0x1C: return new int[]{0x01}; // OBD-II as defined by CARB
            case 0x2F: return new int[]{pct(car.getFuelLevelPct())};
            case 0x31: return word(car.getKmSinceClear());
            case 0x33: return new int[]{101}; // barometric pressure, kPa
            case 0x42: return word(Math.round(car.getBatteryVolts() * 1000));
            case 0x46: return new int[]{clamp(car.getAmbientC() + 40, 0xFF)};
            default: return new int[]{clamp(car.getOilTempC() + 40, 0xFF)}; // 0x5C
        }
    }

    private static boolean supported(int pid) {
        for (int p : PIDS) if (pid % 0x20 == 0 ? p > pid : p == pid) return true;
        return pid == 0;
    }

    /** Mode 03/07/0A on CAN: service byte, number of codes, then two bytes per code (SAE J2012). */
    private static byte[] dtcs(int service, List<String> codes) {
        Bytes out = new Bytes().add(service).add(codes.size());
        for (String c : codes) {
            int first = "PCBU".indexOf(c.charAt(0)) << 6 | Character.digit(c.charAt(1), 16) << 4 | Character.digit(c.charAt(2), 16);
            out.add(first).add(Integer.parseInt(c.substring(3), 16));
        }
        return out.toArray();
    }

    private byte[] mode09(byte[] req) {
        if (req.length != 2) return null;
        String vin = car.getVin();
        if ((req[1] & 0xFF) == 0x00) return new byte[]{0x49, 0x00, (byte) (vin != null ? 0x40 : 0x00), 0, 0, 0};
        if ((req[1] & 0xFF) != 0x02 || vin == null) return null;
        return new Bytes().add(0x49).add(0x02).add(0x01).add(vin.getBytes(StandardCharsets.US_ASCII)).toArray();
    }

    /** UDS 10: default (01), programming (02) and extended (03) sessions, P2 50 ms, P2* 5 s. */
    private static byte[] session(byte[] req) {
        if (req.length != 2) return negative(0x10, 0x13);
        int sub = req[1] & 0x7F;
        if (sub < 1 || sub > 3) return negative(0x10, 0x12);
        return (req[1] & 0x80) != 0 ? null : new byte[]{0x50, (byte) sub, 0x00, 0x32, 0x01, (byte) 0xF4};
    }

    private static byte[] testerPresent(byte[] req) {
        if (req.length != 2) return negative(0x3E, 0x13);
        if ((req[1] & 0x7F) != 0) return negative(0x3E, 0x12);
        return (req[1] & 0x80) != 0 ? null : new byte[]{0x7E, 0x00};
    }

    private byte[] readDid(int ecu, byte[] req) {
        if (req.length != 3) return negative(0x22, 0x13);
        int did = (req[1] & 0xFF) << 8 | req[2] & 0xFF;
        byte[] value = car.getDid(ecu, did);
        int[] pid = value == null && ecu == SimulatedCar.ENGINE && did >> 8 == 0xF4 ? pid(did & 0xFF) : null;
        if (value == null && pid == null) return negative(0x22, 0x31);
        Bytes out = new Bytes().add(0x62).add(req[1]).add(req[2]);
        if (value != null) return out.add(value).toArray();
        for (int b : pid) out.add(b); // DID F4xx: the engine's OBD PID xx, encoded as in mode 01 (ISO 15031-5)
        return out.toArray();
    }

    private byte[] readLocalId(int ecu, byte[] req) {
        if (!car.hasService(ecu, SimulatedCar.SVC_21)) return negative(0x21, 0x11);
        if (req.length != 2) return negative(0x21, 0x13);
        byte[] value = car.getLocalId(ecu, req[1] & 0xFF);
        if (value == null) return negative(0x21, 0x31);
        return new Bytes().add(0x61).add(req[1]).add(value).toArray();
    }

    private static byte[] negative(int sid, int code) { return new byte[]{0x7F, (byte) sid, (byte) code}; }

    // ── printing ──
    /** The lines an ELM327 prints for one ECU message, split into ISO-TP frames. */
    private List<String> message(int id, byte[] payload) {
        List<int[]> frames = new ArrayList<>();
        int len = payload.length;
        if (len <= 7) {
            frames.add(frame(len, -1, payload, 0, len));
        } else {
            frames.add(frame(0x10 | len >> 8, len & 0xFF, payload, 0, 6));
            if (cfc) for (int pos = 6, seq = 1; pos < len; pos += 7, seq++)
                frames.add(frame(0x20 | seq & 0xF, -1, payload, pos, 7));
        }
        String hdr = headers ? String.format("%03X", id) + (spaces ? " " : "") : "";
        List<String> lines = new ArrayList<>();
        if (!caf) { // raw frames as on the bus, padding included
            for (int[] f : frames) lines.add(hdr + hex(padded(f), 0));
        } else if (len <= 7) { // headers on show the frame as received, padding included
            lines.add(headers ? hdr + hex(padded(frames.get(0)), 0) : hex(frames.get(0), 1));
        } else if (headers) {
            for (int[] f : frames) lines.add(hdr + hex(f, 0));
        } else { // ELM's multi-frame view: total length, then "n: data" per frame
            lines.add(String.format("%03X", len));
            for (int i = 0; i < frames.size(); i++)
                lines.add(Integer.toHexString(i & 0xF).toUpperCase(Locale.US) + ":" + (spaces ? " " : "") + hex(frames.get(i), i == 0 ? 2 : 1));
        }
        return lines;
    }

    /** PCI byte(s) then up to n payload bytes; consecutive frames are padded to 8 bytes. */
    private static int[] frame(int pci, int pci2, byte[] payload, int from, int n) {
        Bytes f = new Bytes().add(pci);
        if (pci2 >= 0) f.add(pci2);
        for (int i = from; i < from + n; i++) f.add(i < payload.length ? payload[i] & 0xFF : PAD);
        int[] r = new int[f.size()];
        for (int i = 0; i < r.length; i++) r[i] = f.get(i);
        return r;
    }

    private static int[] padded(int[] f) {
        int[] r = java.util.Arrays.copyOf(f, 8);
        for (int i = f.length; i < 8; i++) r[i] = PAD;
        return r;
    }

    private String hex(int[] b, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < b.length; i++) {
            if (sb.length() > 0 && spaces) sb.append(' ');
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    /** Lines, then an empty line and the prompt, as the ELM327 ends every reply. */
    private String reply(List<String> lines) { return reply(lines.toArray(new String[0])); }

    private String reply(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append(eol());
        return sb.append(eol()).append('>').toString();
    }

    private String eol() { return linefeeds ? "\r\n" : "\r"; }

    private synchronized boolean accepts(int id) {
        if (cra != null) {
            String s = String.format("%03X", id);
            if (cra.length() != 3) return false;
            for (int i = 0; i < 3; i++) if (cra.charAt(i) != 'X' && cra.charAt(i) != s.charAt(i)) return false;
            return true;
        }
        return canFilter == null || canMask == null || (id & canMask) == (canFilter & canMask);
    }

    /** One ATMA round: every frame the car is sending now that passes the filters. */
    private synchronized String monitorRound(IntPredicate wanted) {
        StringBuilder sb = new StringBuilder();
        boolean onBus = car.isIgnitionOn() && (auto || protocol == CAR_PROTOCOL);
        if (onBus) car.getBusFrames().forEach((id, data) -> {
            if (!wanted.test(id) || !accepts(id)) return;
            int[] b = new int[data.length];
            for (int i = 0; i < b.length; i++) b[i] = data[i] & 0xFF;
            sb.append(headers ? String.format("%03X", id) + (spaces ? " " : "") : "").append(hex(b, 0)).append(eol());
        });
        return sb.toString();
    }

    private synchronized IntPredicate takeMonitor() {
        IntPredicate m = monitor;
        monitor = null;
        return m;
    }

    private static int pct(double p) { return clamp((int) Math.round(p * 255 / 100), 0xFF); }
    private static int clamp(long v, int max) { return (int) Math.max(0, Math.min(max, v)); }
    private static int[] word(long v) { int w = clamp(v, 0xFFFF); return new int[]{w >> 8, w & 0xFF}; }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Tiny growable byte list. */
    private static final class Bytes {
        private byte[] a = new byte[16];
        private int n;
        Bytes add(int b) { if (n == a.length) a = java.util.Arrays.copyOf(a, 2 * n); a[n++] = (byte) b; return this; }
        Bytes add(byte[] bs) { for (byte b : bs) add(b); return this; }
        int size() { return n; }
        int get(int i) { return a[i] & 0xFF; }
        byte[] toArray() { return java.util.Arrays.copyOf(a, n); }
    }

    // ── the serial link (Bluetooth RFCOMM socket streams) ──
    /**
     * Reads commands ending in CR and writes the replies. The streams may be java.io pipes, which
     * fail while the app thread that last used the other end has ended; then it waits and retries
     * until the adapter is closed or attached elsewhere.
     */
    private final class Link implements Runnable {
        private final InputStream in;
        private final OutputStream out;

        Link(InputStream in, OutputStream out) { this.in = in; this.out = out; }

        private boolean live() { return !closed && link == this; }

        @Override public void run() {
            StringBuilder line = new StringBuilder();
            while (live()) {
                int c = read();
                if (c < 0 || !live()) continue;
                if (c == '\r') {
                    String output = command(line.toString());
                    line.setLength(0);
                    write(output);
                    IntPredicate m = takeMonitor();
                    if (m != null) monitor(m);
                } else if (c >= ' ' && c < 0x7F) {
                    line.append((char) c);
                } // LF, NUL and other control bytes are ignored, as the ELM327 does
            }
        }

        /** ATMA/ATMR/ATMT: prints the bus until any character arrives (that character is dropped). */
        private void monitor(IntPredicate wanted) {
            while (live()) {
                write(monitorRound(wanted));
                for (int i = 0; i < 5; i++) {
                    if (available()) {
                        read();
                        write(reply("STOPPED"));
                        return;
                    }
                    pause(20);
                }
            }
        }

        private boolean available() {
            try { return in.available() > 0; } catch (IOException e) { return false; }
        }

        /** Next byte, or -1 (after a short wait) on end of stream or a pipe error. */
        private int read() {
            try {
                int c = in.read();
                if (c >= 0) return c;
            } catch (IOException e) {
                // pipe whose writer thread has ended ("Write end dead" / "Pipe broken"): retry
            }
            pause(20);
            return -1;
        }

        private void write(String s) {
            if (s.isEmpty()) return;
            // Byte by byte, so a failed write is retried from exactly the byte that failed.
            for (byte b : s.getBytes(StandardCharsets.ISO_8859_1)) {
                while (live()) {
                    try { out.write(b); break; } catch (IOException e) { pause(20); } // "Read end dead"
                }
            }
            try { out.flush(); } catch (IOException ignored) { }
        }

        private void pause(long ms) {
            try { Thread.sleep(ms); } catch (InterruptedException ignored) { } // only close() ends the link
        }
    }
}
