/*
 * Drives an ELM327-style OBD adapter from an Android activity on the Capacitor bridge, and parses
 * the adapter's text replies. initElm327 resets and configures the adapter through the activity's
 * sendCommand and reports progress with notifyJS. The static parsers turn raw replies into sensor
 * numbers, temperatures, mileage or byte arrays, or sort them into negative, supported or
 * control-service replies. Instance fields hold state shared across threads: volatile flags and
 * strings, an AtomicBoolean run flag, a ConcurrentHashMap response cache and a lock object. The
 * Bluetooth permission request reads gpsDialogShowing and sets btPermissionPending, so the GPS
 * dialog flag must be cleared before that request can go ahead.
 */
package com.galletix.obd;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import com.getcapacitor.BridgeActivity;

import ec.support.BackPressCallback;
import ec.support.PermissionRequester;
import ec.support.PermissionChecker;
import ec.support.TextFormatter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * The static helpers take the activity as parameter a, so they can call its instance methods
 * (sendCommand, notifyJS, getConfigString, requestNativeLocationFix) without being instance
 * methods themselves.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Three-digit hex header strings, stored without the trailing carriage return that the request
     * strings below carry.
     */
    public static final String[] DIAG_HEADERS_EXTRA = new String[] {
        "329", "545", "5A0", "4F0", "4F1",
        "382", "2B0", "43F", "4A0", "593"
    };

    /**
     * Each entry is a UDS service 22 read followed by a two-byte identifier, already ending in a
     * carriage return so it can be sent as it stands.
     */
    public static final String[] dataIdRequests = {
        "22F402\r",
        "22F410\r",
        "22F40A\r",
        "22F401\r",
        "22C00A\r",
    };

    public BackPressCallback backPressCallback;
    public String poolKey = "";

    public String[] pendingCommands = null;
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public final AtomicBoolean running = new AtomicBoolean(false);

    // Guard: diálogo de localização GPS em andamento
    public boolean gpsDialogShowing = false;

    // Guard: pedido de permissões Bluetooth Nearby em andamento
    public boolean btPermissionPending = false;
    public long lastPollTime2 = 0L;

    /**
     * volatile makes each single read or write visible across threads; a compound update such as
     * an increment still needs the lock.
     */
    public volatile int retryLevel     = 1;
    public volatile String clusterId    = "";
    public volatile JSONObject config    = null;
    public volatile boolean initialized  = false;

    public int retryCount2 = 0;

    public volatile String rangeDid = "";

    public int retryCount3 = 0;
    public int retryCount4 = 0;
    public volatile String tankHeader = "";
    public int errorCount = 0;
    public volatile boolean stopRequested = false;
    public long elapsedMs = 0L;

    public long lastSpeechTime = 0L;

    // ── Threading ─────────────────────────────────────────────────────────────
    // Objeto dedicado a sincronização explícita
    public final Object lock = new Object();

    // ── STT ───────────────────────────────────────────────────────────────────
    public SpeechRecognizer speechRecognizer = null;

    // ── Main thread handler (UI-safe callbacks) ──────────────────────────────
    public final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

    // ── Receivers ─────────────────────────────────────────────────────────────
    public BroadcastReceiver bluetoothReceiver = null;
    public boolean bridgeAttached = false;

    // Retorna true se a resposta indica negativa/inválida, independente do formato.
    public static boolean isNegativeResponse(String raw) {
        // Null or empty input counts as not negative, so a caller must test for an empty reply
        // separately.
        if (raw == null || raw.isEmpty()) return false;
        String c = normalizeCompact(raw);

        // 1. Negative Response Code (NRC)
        if (c.contains("7F0111")) return true;
        // Each check is a substring search over the whole compacted reply, and the first pattern
        // that matches returns true.
        if (c.contains("7F0112")) return true;
        if (c.contains("7F0122")) return true;
        // 7F followed by 22 is the UDS negative-response form for service 22; here it only counts
        // when a 7E8 or 7E9 header also appears in the reply.
        if ((c.contains("7F2211") || c.contains("7F2212") || c.contains("7F2278")) && (c.contains("7E8") || c.contains("7E9"))) return true;

        // 2. Cabeçalhos 7E8 / 7E9
        if (c.contains("7E8") || c.contains("7E9")) return true;

        // 3. Cabeçalhos físicos 18DA
        if (c.contains("18DA")) return true;

        // Reached only when none of the patterns above matched.
        return false;
    }

    // Lê o arquivo: até 3 MB usa os bytes lidos; acima disso decodifica e recomprime em JPEG 45%.
    public static byte[] readFileBytes(MainActivity a, File f) throws IOException {
        // File.length returns 0 for a missing file, so a missing or empty file yields an empty
        // array and the file is never opened.
        long fl = f.length();
        if (fl <= 0) return new byte[0];
        // The limit is 3,000,000 bytes (decimal). A 2,500,000-byte file is read raw; a
        // 3,000,001-byte file is decoded as a bitmap.
        if (fl <= 3_000_000L) {
            // Cast seguro: fl ≤ 3 MB.
            int sz = (int) fl;
            byte[] buf = new byte[sz];
            try (FileInputStream fis = new FileInputStream(f)) {
                // Tolera EOF prematuro: lê até o fim do arquivo ou até o tamanho esperado.
                int off = 0;
                // read may return fewer bytes than asked for, so off advances until sz bytes have
                // been read or the stream ends.
                while (off < sz) {
                    int n = fis.read(buf, off, sz - off);
                    if (n < 0) break;
                    off += n;
                }
                // For example, if the file shrank to 1,000 bytes after its length was taken, the
                // 1,000 bytes that were read are copied into a new array of that size.
                if (off < sz) {
                    // Truncado: devolve só o que foi lido.
                    byte[] trimmed = new byte[off];
                    System.arraycopy(buf, 0, trimmed, 0, off);
                    buf = trimmed;
                }
            }
            // Both paths pass their bytes through compressForUpload, so the caller gets that
            // method's output and not the raw bytes.
            return compressForUpload(buf);
        }
        // Arquivo grande: decodifica e recomprime em JPEG.
        Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath());
        // decodeFile returns null when the file cannot be decoded as an image; that case yields an
        // empty array and not an exception.
        if (src == null) return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 45 of 100. The source bitmap is recycled straight after compression so its
        // pixel memory is released before the second pass.
        src.compress(Bitmap.CompressFormat.JPEG, 45, baos);
        src.recycle();
        return compressForUpload(baos.toByteArray());
    }

    /**
     * Returns a value in the range 0.5 to 220, or null. The reply is rejected first by the
     * supported-PID check, then by the identifier list. The payload then comes from the
     * reassembled frames, or failing that from the hex digits after 62 plus the identifier in the
     * raw text.
     */
    public static Double parseSensorValue(String respRaw, String idUpper) {
        if (respRaw == null || idUpper == null) return null;

        String supported = parseSupportedPids(respRaw);
        // A non-empty supported-PID result means the reply is a support bitmap and not a
        // measurement, so no value is read from it.
        if (supported != null && !supported.isEmpty()) return null;
        // Identifiers in this list, and any identifier for which isValidPidCode holds, always
        // return null before any payload is examined.
        if ("C102".equals(idUpper) || "C103".equals(idUpper) ||
            "F401".equals(idUpper) || "F400".equals(idUpper) ||
            "B001".equals(idUpper) || "B00C".equals(idUpper) ||
            "B010".equals(idUpper) || "0100".equals(idUpper) ||
            "0101".equals(idUpper) || "0102".equals(idUpper) ||
            "0103".equals(idUpper) || isValidPidCode(idUpper) ||
            "0104".equals(idUpper) || "01A0".equals(idUpper) ||
            "01A1".equals(idUpper) || "0103".equals(idUpper) ||
            "0105".equals(idUpper) || "0106".equals(idUpper) ||
            "019F".equals(idUpper) ||
            "BC05".equals(idUpper) || "BC06".equals(idUpper) || "BC07".equals(idUpper) ||
            "2B11".equals(idUpper) || "2B04".equals(idUpper) || "2B05".equals(idUpper) ||
            "2B02".equals(idUpper) || "2B10".equals(idUpper) || "2B03".equals(idUpper) ||
            "F407".equals(idUpper)) {
            return null;
        }

        // The text fallback below runs only when frame reassembly and payload extraction give no
        // bytes.
        byte[] data = extractPayload(reassembleFrames(respRaw), idUpper);
        if (data.length == 0) {
            // Sem payload: tenta extrair os bytes após 62+DID do texto bruto.
            if (isValidUdsResponse(respRaw)) return null;
            String cleaned = stripFrameLabels(respRaw)
                .replace(" ", "")
                .replace("\r", "")
                .replace("\n", "")
                .toUpperCase(Locale.US);
            String udsPrefix = "62" + idUpper;
            int msgIdx = cleaned.indexOf(udsPrefix);
            // If 62 plus the identifier is not found, the whole cleaned text is used. For example,
            // cleaned "7E80562C1010A14" with id C101 gives rawHex "0A14".
            String rawHex = (msgIdx >= 0) ? cleaned.substring(msgIdx + udsPrefix.length()) : cleaned;
            rawHex = rawHex.replaceAll("[^0-9A-F]", "");
            if (rawHex.length() < 2 || isEmptyOrNegativeResponse(rawHex)) return null;
            // A hex string of odd length drops its last digit: length 5 makes 2 bytes, because the
            // loop stops after ci = 2.
            byte[] candidate = new byte[rawHex.length() / 2];
            try {
                for (int ci = 0; ci < rawHex.length() - 1; ci += 2)
                    candidate[ci / 2] = (byte) Integer.parseInt(rawHex.substring(ci, ci + 2), 16);
            } catch (Exception e) { return null; }
            data = candidate;
        }
        if (data.length == 0) return null;

        // GUARD: resposta com todos os bytes 0x00, 0xFF ou 0xAA = sem dado real.
        {
            // A byte counts as real unless it is 0x00, 0xFF or 0xAA. For example, {FF, AA, 00} has
            // no real byte and returns null, while {FF, 12} passes.
            int validBytes = 0;
            for (int bi = 0; bi < data.length; bi++) {
                int bv = data[bi] & 0xFF;
                if (bv != 0x00 && bv != 0xFF && bv != 0xAA) validBytes++;
            }
            if (validBytes == 0) return null;
        }

        // C101 needs at least 6 bytes, and bytes 4 and 5 form a big-endian word. For example,
        // 0x1F, 0x40 gives 0x1F40 = 8000, which returns 80.0.
        if ("C101".equals(idUpper)) {
            if (data.length > 5) {
                // 0x6400 é descartado
                int t = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
                if (t == 0x6400) return null;
                // Here 0x0000 and 0xFFFF give 0.0, whereas the general loop below skips those two
                // words.
                if (t == 0x0000 || t == 0xFFFF) return 0.0;
                double temp = t / 100.0; // byte4=MSB, byte5=LSB ÷100
                // A result outside 0 to 220 falls through to null.
                if (temp >= 0 && temp <= 220) return temp;
            }
            return null;
        }

        // Other identifiers scan non-overlapping big-endian byte pairs from the start and return
        // the first value that passes every filter; an odd trailing byte is ignored.
        for (int i = 0; i + 1 < data.length; i += 2) {
            int val = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            if (val == 0x0000 || val == 0xFFFF) continue;
            // Valores sentinela ignorados: 0x3000 (12288) e 0xBE30 (48688)
            if (val == 0x3000) continue;
            if (val == 0xBE30) continue;
            // The value is read in tenths first and in hundredths if that exceeds 250. For
            // example, 0x01F4 = 500 gives 50.0, and 0x2710 = 10000 gives 1000.0, which is reread
            // as 100.0.
            double num = val / 10.0;
            if (num > 250) num = val * 0.01;
            // Faixa 122.5–123.2 descartada
            if (num >= 122.5 && num <= 123.2) continue;
            // A value below 0.5 or above 220 also moves on to the next pair.
            if (num >= 0.5 && num <= 220) return num;
            continue;
        }
        return null;
    }

    // Verifica se a resposta contém dados reais de OBD/UDS (41xx, 4902 ou 62 com DIDs conhecidos).
    public static boolean isSupportedResponse(String raw) {
        // The result depends only on substrings of the compacted text; empty text gives false.
        String c = normalizeCompact(raw);
        if (c.isEmpty()) return false;
        // Matches mode 01 positive replies for PIDs 00, 0C, 0D and 2F, the mode 09 PID 02 reply,
        // and the listed 62 replies. The last clause accepts 62 and an identifier anywhere in the
        // text, not only side by side.
        return c.contains("4100") || c.contains("410C") || c.contains("410D") ||
               c.contains("412F") || c.contains("4902") ||
               c.contains("62F190") || c.contains("62F18C") || c.contains("62F802") ||
               c.contains("62F1A0") || c.contains("62F40C") || c.contains("62F40D") || c.contains("62F42F") ||
               (c.contains("62") && (c.contains("F190") || c.contains("F18C") || c.contains("F802")));
    }

    // ── Bluetooth permissions ─────────────────────────────────────────────────
    public static void requestBluetoothPermissions(MainActivity a) {
        // Adia enquanto o diálogo de localização GPS estiver aberto.
        if (a.gpsDialogShowing) {
            android.util.Log.d("ECO_OBD", "BT nearby dialog blocked ??GPS location dialog in flight");
            // Nothing is queued here, so the caller must call again once gpsDialogShowing is
            // false.
            a.notifyJS("BT_PERM:DEFER:GPS");
            return;
        }

        // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions; on older
        // versions the method does nothing.
        if (Build.VERSION.SDK_INT >= 31) {
            ArrayList<String> needed = new ArrayList<>();
            if (PermissionChecker.check(a, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (PermissionChecker.check(a, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_SCAN);
            // Only the missing permissions are asked for. When both are already granted,
            // btPermissionPending is left as it was.
            if (!needed.isEmpty()) {
                // The flag is set before the request is issued, so it is already true by the time
                // the request goes out.
                a.btPermissionPending = true;
                PermissionRequester.request(a, needed.toArray(new String[0]), 1001);
            }
        }
    }

    // ── Cabeçalhos de módulos ─────────────────────────────────────────────────
    public static boolean isModuleHeader(String header) {
        if (header == null) return false;
        // Trimming and uppercasing let " 7e6 " match. Only the listed headers return true; others
        // such as 7E0 or 7E8 return false.
        String h = header.trim().toUpperCase(Locale.US);
        if ("7E6".equals(h) || "7EA".equals(h)) return true;
        if ("7D0".equals(h) || "7D1".equals(h) || "7D2".equals(h) || "7D3".equals(h) || "7D4".equals(h)
                || "7D5".equals(h) || "7D6".equals(h) || "7A0".equals(h) || "7A1".equals(h)
                || "7B0".equals(h) || "7B1".equals(h) || "780".equals(h) || "7C4".equals(h)
                || "7C5".equals(h)) return true;
        return "7C6".equals(h) || "7B3".equals(h) || "7C7".equals(h);
    }

    // Valor de 3 bytes ÷10: o dos últimos 6 dígitos, ou o maior valor plausível nas janelas iniciais.
    public static Double parseMileage(String asc) {
        // Fewer than 6 hex digits returns null, so the length check that follows always passes.
        if (asc == null || asc.length() < 6) return null;
        Double strictVal = null;
        if (asc.length() >= 6) {
            // The last 6 digits are read as a 24-bit value in tenths. For example, a string ending
            // "01E240" = 123456 gives 12345.6, which is kept only if isPlausibleRawValue accepts
            // it.
            strictVal = Long.parseLong(asc.substring(asc.length() - 6), 16) / 10.0;
            if (!isPlausibleRawValue(strictVal)) strictVal = null;
        }

        // Windows start at even offsets from 0 to min(length - 6, 12). For example, a 10-digit
        // string checks offsets 0, 2 and 4.
        int maxOffset = Math.min(asc.length() - 6, 12);
        Double bestVal = null;
        for (int i = 0; i <= maxOffset; i += 2) {
            int a = Integer.parseInt(asc.substring(i, i + 2), 16);
            int b = Integer.parseInt(asc.substring(i + 2, i + 4), 16);
            // Windows that begin with the byte pairs E0 00 or 10 E2 are skipped.
            if (a == 0xE0 && b == 0x00) continue;
            if (a == 0x10 && b == 0xE2) continue;
            double v = Long.parseLong(asc.substring(i, i + 6), 16) / 10.0;
            if (isPlausibleRawValue(v) && (bestVal == null || v > bestVal)) {
                bestVal = v;
            }
        }
        if (strictVal != null && bestVal != null && bestVal > strictVal * 1.15 + 800) {
            return strictVal;
        }
        // Whenever strictVal is set it is returned, so bestVal, the largest plausible window,
        // matters only when the tail value is not plausible.
        return strictVal != null ? strictVal : bestVal;
    }

    /**
     * Resets and configures the adapter in a fixed order. The first timeout is initMs clamped to
     * 1800–4500 ms, so 1000 becomes 1800 and 6000 becomes 4500. Each reply is checked only for the
     * text ELM.
     */
    public static void initElm327(MainActivity a, int initMs) {
        String resp = a.sendCommand("ATZ;ATE0\r", "ELM", Math.min(Math.max(initMs, 1800), 4500));
        Log.d("ECO_OBD", "ATZ;ATE0 \u2192 " + resp.replace("\r\n", " "));
        // If the combined reset does not answer with ELM, the code falls back to ATD, then the
        // ATWS warm start, then separate ATZ and ATE0 commands, with short sleeps in between.
        if (!resp.toUpperCase().contains("ELM")) {
            a.notifyJS("STATUS:VLINK_ANDROID_RECOVERY:ELM");
            a.sendCommand("ATD\r", "OK", 600);
            sleepMillis(150);
            a.sendCommand("ATWS\r", "ELM", 2000);
            sleepMillis(200);
            resp = a.sendCommand("ATZ\r", "ELM", 2800);
            a.sendCommand("ATE0\r", "OK", 700);
        }
        String ati = a.sendCommand("ATI\r", "ELM", 800);
        Log.d("ECO_OBD", "ATI \u2192 " + ati.replace("\r\n", " "));
        // Envia versão do adaptador para o painel
        String atiClean = ati.replace("\r", " ").replace("\n", " ").replace(">", "").trim();
        // The adapter identity text is flattened to one line, stripped of prompt characters and
        // cut to 96 characters before it goes to the web layer.
        if (!atiClean.isEmpty()) a.notifyJS(TextFormatter.format("STATUS:ATI=", atiClean.length() > 96 ? atiClean.substring(0, 96) : atiClean));
        a.sendCommand("ATFE\r", "OK", 300);
        // A second full reset is tried if resp still lacks ELM. The status reported next is OK or
        // WAIT, based on the last reset reply.
        if (!resp.toUpperCase().contains("ELM")) {
            resp = a.sendCommand("ATZ\r", "ELM", 2800);
            a.sendCommand("ATE0\r", "OK", 600);
        }
        a.notifyJS("STATUS:ATZ="+(resp.toUpperCase().contains("ELM")?"OK":"WAIT"));
        // ATL0 and ATS0 turn off linefeeds and spaces so replies arrive as compact hex; ATH1 keeps
        // CAN headers such as 7E8 in the replies.
        a.sendCommand("ATL0\r", "OK", 350);
        a.sendCommand("ATS0\r", "OK", 350);
        // ATAL = habilita mensagens longas.
        a.sendCommand("ATAL\r", "OK", 300);
        a.sendCommand("ATH1\r", "OK", 350);
        a.sendCommand("ATAT1\r", "OK", 350);
        // The response timeout comes from the config value stored under key "62".
        a.sendCommand("ATST" + a.getConfigString("62") + "\r", "OK", 350);
    }

    // ── Parse dados brutos PID → bytes ────────────────────────────────────────
    // Retorna os bytes após o código do PID (ao menos 3).
    // Formato com espaços:      "41 0D 00"
    // Formato com header CAN:   "7E8 03 41 0D 00"
    // Formato colado:           "410D00"
    // Multi-linha: cada linha é avaliada independentemente
    public static int[] parseDataBytes(String asc, String pidHex) {
        if (asc == null || pidHex == null) return null;
        String pidSpaced = pidHex.replaceAll("[^0-9A-F]", "").toUpperCase(Locale.US);
        String pidNoAdapter = pidSpaced;
        // A four-digit PID that starts with 0 is shortened, for example 010D becomes 10D. A token
        // then matches if it equals the short form or the short form with a leading 0.
        if (pidNoAdapter.length() == 4 && pidNoAdapter.startsWith("0")) {
            pidNoAdapter = pidNoAdapter.substring(1);
        }

        // Lines are tried in order, and the first line that yields at least 3 bytes wins. Blank
        // lines, OK lines and lines containing STOPPED are skipped.
        String[] responseLines = asc.split("[\\r\\n]+");
        for (String line : responseLines) {
            line = line.trim().toUpperCase(Locale.US);
            if (line.isEmpty() || line.equals("OK") || line.contains("STOPPED")) continue;

            // Splitting on colons as well as whitespace turns multi-frame labels such as "0:" into
            // separate tokens.
            String[] toks      = line.split("[\\s:]+");
            int      pidIdxSp  = -1;

            // ── Formato 1: tokens espaçados ("41 0D 00") ou com header CAN ("7E8 03 41 0D 00")
            for (int idx = 0; idx < toks.length; idx++) {
                String ht = toks[idx].replaceAll("[^0-9A-F]", "");
                if ((pidNoAdapter.equals(ht) || ("0" + pidNoAdapter).equals(ht))) {
                    pidIdxSp = idx;
                    break;
                }
            }

            java.util.List<Integer> collected = new java.util.ArrayList<>();

            if (pidIdxSp >= 0) {
                int startIdx = pidIdxSp + 1;
                if (startIdx < toks.length) {
                    String t0 = toks[startIdx].replaceAll("[^0-9A-F]", "");
                    // A one-digit token, or 08, directly after the PID is treated as a length byte
                    // and skipped.
                    if (t0.length() == 1 ||
                        "08".equals(t0) ||
                        "8".equals(t0)) {
                        startIdx = pidIdxSp + 2;
                    }
                }
                for (int idx = startIdx; idx < toks.length; idx++) {
                    String ht = toks[idx].replaceAll("[^0-9A-F]", "");
                    // A two-digit token gives one byte, and a longer even-length token is split
                    // into pairs; odd-length tokens are dropped.
                    if (ht.length() == 2) {
                        try { collected.add(Integer.parseInt(ht, 16)); } catch (Exception ignored) {}
                    } else if (ht.length() > 2 && ht.length() % 2 == 0) {
                        for (int i = 0; i + 2 <= ht.length(); i += 2) {
                            try { collected.add(Integer.parseInt(ht.substring(i, i + 2), 16)); } catch (Exception ignored) {}
                        }
                    }
                }
            } else {
                // ── Formato 2: colado sem espaços; lê até 8 bytes após o PID
                String compact = line.replaceAll("[^0-9A-F]", "");
                int pos = compact.indexOf(pidNoAdapter);
                // At least 4 hex digits must follow the PID. An 8 digit directly after it is
                // skipped, and at most 8 bytes are read.
                if (pos >= 0 && compact.length() >= pos + pidNoAdapter.length() + 4) {
                    int dataStart = pos + pidNoAdapter.length();
                    if (dataStart < compact.length() && compact.charAt(dataStart) == '8') dataStart++;
                    for (int i = dataStart; i + 2 <= compact.length() && collected.size() < 8; i += 2) {
                        try { collected.add(Integer.parseInt(compact.substring(i, i + 2), 16)); }
                        catch (Exception ignored) { break; }
                    }
                }
            }

            // A line with fewer than 3 bytes moves on to the next line; if no line qualifies, the
            // method returns null.
            if (collected.size() >= 3) {
                int[] result = new int[collected.size()];
                for (int i = 0; i < collected.size(); i++) result[i] = collected.get(i);
                return result;
            }
        }
        return null;
    }

    public static boolean isBrakeRequest(String cmd) {
        // Null becomes empty text and returns false. The check matches the marker anywhere in the
        // command, or the exact text 22C101 after carriage returns and outer spaces are removed.
        String c = cmd == null ? "" : cmd.replace("\r", "").trim().toUpperCase(Locale.US);
        return c.contains("__BRAKE_UDS22__#7D1#C101") || c.equals("22C101");
    }

    // Temperatura no primeiro byte após 62+DID: A-40 °C, faixa -40..125.
    public static Integer parseUdsTemperature(String atRaw, String dataIdHex) {
        if (atRaw == null || dataIdHex == null) return null;
        // These three identifiers always return null.
        if ("F462".equals(dataIdHex) || "0105".equals(dataIdHex) || "E001".equals(dataIdHex)) return null;

        // Spaces and line breaks are removed before the search, so the prefix is found even across
        // wrapped lines.
        String resp = atRaw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        String prefix = "62" + dataIdHex;
        int idx = resp.indexOf(prefix);
        if (idx < 0) return null;

        String data = resp.substring(idx + prefix.length()).replaceAll("[^0-9A-F]", "");
        if (data.length() < 2) return null;

        try {
            int A = Integer.parseInt(data.substring(0, 2), 16);
            int tempInt = A - 40;
            // Accepted raw bytes run from 0 to 165, which gives -40 to 125 °C. For example, 0x5A =
            // 90 gives 50.
            if (tempInt >= -40 && tempInt <= 125 && A < 254)
                return tempInt;
        } catch (Exception ignored) {}
        return null;
    }

    // Extrai temperatura do PID 0105.
    // Exemplo de resposta: "41057640" A=0x76=118 → A-40=78 °C.
    public static Integer parseCoolantTemp(String raw) {
        if (raw == null) return null;
        String b = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        int idx = b.indexOf("4105");
        if (idx < 0) return null;
        String data = b.substring(idx + 4).replaceAll("[^0-9A-F]", "");
        if (data.length() < 2) return null;
        try {
            int A = Integer.parseInt(data.substring(0, 2), 16);
            int temp = A - 40;
            // Uses the same rule as the UDS temperature: a first data byte of 0 to 165 maps to -40
            // to 125 °C.
            return (temp >= -40 && temp <= 125 && A < 254) ? temp : null;
        } catch (Exception e) { return null; }
    }

    public static void requestLocationFix(MainActivity a) {
        a.requestNativeLocationFix();
    }

    // Serviços UDS de controle/escrita; entrada nula ou curta conta como conhecida.
    public static boolean isKnownUdsService(String data) {
        // Null input or input shorter than two characters returns true. Only the first two
        // characters are compared, and only in uppercase, so "2e" would not match.
        if (data == null || data.length() < 2) return true;
        String sid = data.substring(0, 2);
        return "10".equals(sid) || "11".equals(sid) || "14".equals(sid) ||
               "27".equals(sid) || "2E".equals(sid) || "2F".equals(sid) ||
               "31".equals(sid) || "3E".equals(sid) || "28".equals(sid) ||
               "85".equals(sid);
    }

}
