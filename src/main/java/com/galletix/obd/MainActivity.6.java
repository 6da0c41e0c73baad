/*
 * Parses text replies from an OBD adapter into vehicle data. UDS ReadDataByIdentifier replies
 * (0x62 plus the DID) become integers or doubles, ISO-TP multi-frame text is reassembled into
 * payload bytes, and VIN candidates are found, validated and flagged as missing or placeholder.
 * The static helpers are stateless and chain into one another: extractResponseValue tries the
 * ISO-TP payload, then frame-index-stripped text, then extractResponseData, which ends in
 * extractPayload. reassembleFrames and parseSupportedPids walk the same header/PCI token layout
 * from parseHexFrames, and readHexResponse combines them. Instance fields hold mutable
 * per-activity state such as caches, retry counters, buffers and a SpeechRecognizer.
 */
package com.galletix.obd;
import android.speech.SpeechRecognizer;
import com.getcapacitor.BridgeActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    // ===== 핵심 설정 =====
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Each entry is a service 0x22 ReadDataByIdentifier request ending in a carriage return; the
     * wide list is the base list plus two more identifiers.
     */
    public static final String[] EXTENDED_PIDS_WIDE = {
        "22B00A\r", "22B009\r", "22B00B\r", "22F401\r", "22F402\r"
    };
    public static final String[] EXTENDED_PIDS_BASE = {
        "22B00A\r", "22B009\r", "22B00B\r"
    };
    public static final String[] HEADERS_PRIMARY = {
        "7C6", "7B3"
    };
    public static final String[] WHITELIST_PIDS = {
        "C101", "C102", "C103", "C104", "2B06"
    };

    // ===== 상태 =====
    public String poolKey = "";
    /**
     * Declared with raw generic types, so entries are untyped Objects and readers must cast.
     */
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public int retryCount2 = 0;
    /**
     * Volatile, so a write from one thread is visible to reads on other threads without locking.
     */
    public volatile String rangeHeader = "";
    public volatile String rangeDid = "";
    public ArrayList responseLines = null;
    public int lastAtsh = 0;
    public int retryCount3 = 0;
    public String fuelType = "";

    // ===== TPMS 필드 =====
    public final HashMap tpmsValues = new HashMap<>();
    public ArrayList frameBuffer = null;
    public boolean diagReady = false;
    public int retryCount = 0;
    public long lastSpeechTime = 0L;
    public SpeechRecognizer speechRecognizer = null;
    public String pendingCommand = null;

    // ===== 파싱 유틸 =====
    /** 62+PID 응답에서 정수 값을 해석한다. */
    public static Integer parseIntValue(String resp, String pid) {
        // The DID must have at least 4 characters because it is matched right after the 62 echo; a
        // null reply or a short pid gives null instead of throwing.
        if (resp == null || pid == null || pid.length() < 4) return null;
        String p = pid.toUpperCase();
        // 요청 검증: 응답의 PID 에코 (62xxxx) 확인
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("62" + p + "([0-9A-F]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(normalizeCompact(resp));
        // The regex only accepts a reply whose 62 is followed by the requested DID, so a reply to
        // another request is rejected; group 1 greedily takes all following hex, e.g. reply
        // "62B00A1234" with pid "b00a" gives data "1234".
        if (!m.find()) return null;
        String data = m.group(1);
        // 2100 응답은 최소 4바이트 데이터 필요
        if ("2100".equals(p) && data.replaceAll("[^0-9A-F]", "").length() < 8) {
            return null;
        }
        if (data == null) return null;
        // Offset forms are tried in order and the first non-null parseByteValue result wins; 2100
        // tries the single-byte forms first, all other DIDs try "be01" and "le01" first.
        if ("2100".equals(pid.toUpperCase())) {
            String[] offsets = {"d", "a", "ad", "be01", "le01"};
            for (String off : offsets) {
                Integer v = parseByteValue(data, off);
                if (v != null) return v;
            }
        } else {
            String[] offsets = {"be01", "le01", "a", "d", "ad"};
            for (String off : offsets) {
                Integer v = parseByteValue(data, off);
                if (v != null) return v;
            }
        }
        return null;
    }

    public static boolean isValidVin(String vin) {
        // The argument must be non-null; the rejection rules run in this order and the first match
        // returns false.
        if (vin.length() != 17) return false;
        if (vin.matches(".*[IOQ].*")) return false;
        if (vin.startsWith("VIN")) return false;
        if (vin.matches("0{17}")) return false;
        if (vin.matches("X{17}")) return false;
        // A string of only 0-9 and A-F is rejected, including an all-digit one, even though it
        // would pass the final character-set check.
        if (vin.matches("[0-9A-F]{17}")) return false;
        if (vin.startsWith("AAA") && vin.matches("A{3}[0-9A-F]{14}")) return false;
        // A known WMI prefix accepts before the character-set check; otherwise only digits and
        // letters other than I, O and Q are accepted.
        for (String prefix : vinWmiPrefixes) {
            if (vin.startsWith(prefix)) return true;
        }
        if (vin.matches("[A-HJ-NPR-Z0-9]{17}")) return true;
        return false;
    }

    public static boolean hasDataResponse(String raw) {
        // True exactly when extractResponseValue finds a VIN-like payload, and false for null,
        // empty or error replies.
        String data = extractResponseValue(raw);
        if (data == null) return false;
        return true;
    }

    /** 62+PID 응답에서 실수 값을 해석한다. */
    public static Double parseDoubleValue(String resp, String pid) {
        if (resp == null || pid == null || pid.length() < 4) return null;
        String p = pid.toUpperCase();
        // These DIDs always return null here, before any parsing.
        if ("B001".equals(p) || "B005".equals(p) || "E001".equals(p)) return null;
        // 요청 검증: 응답의 PID 에코 (62xxxx) 확인
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("62" + p + "([0-9A-F]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(normalizeCompact(resp));
        if (!m.find()) return null;
        String data = m.group(1);
        // At least one byte of hex must follow the echo.
        if (data == null || data.length() < 2) return null;
        data = data.toUpperCase().replaceAll("[^0-9A-F]", "");

        String upperPid = pid.toUpperCase();
        if ("B001".equals(upperPid) || "B005".equals(upperPid) || "B007".equals(upperPid) || "E001".equals(upperPid)) {
            Double v = parseVoltageResponse(data);
            if (v != null) return v;
        }
        // Every DID that reaches this point is decoded by parseVoltageResponse on the cleaned,
        // uppercased hex.
        return parseVoltageResponse(data);
    }

    /** localhost, 127.0.0.1 또는 사설 IPv4 주소를 가리키는 URL인지 확인한다. */
    public static boolean isPrivateHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.trim().toLowerCase();
        if (h.startsWith("http://localhost") || h.startsWith("https://localhost")) return true;
        if (h.contains("127.0.0.1")) return true;
        Matcher m = Pattern.compile("https?://(\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(h);
        if (!m.find()) return false;
        String[] parts = m.group(1).split("\\.");
        if (parts.length != 4) return false;
        try {
            int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]);
            if (a == 10) return true;
            if (a == 192 && b == 168) return true;
            if (a == 172 && b >= 16 && b <= 31) return true;
        } catch (NumberFormatException ignored) { return false; }
        return false;
    }

    public static boolean containsKnownEcuId(String resp) {
        // Matches substrings anywhere, so the text must already be uppercase hex without spaces,
        // as hasVinResponse supplies; a null argument throws.
        if (resp.isEmpty()) return false;
        return resp.contains("4B4D") || resp.contains("4B4E") || resp.contains("4B50")
            || resp.contains("4B4C") || resp.contains("4A48") || resp.contains("4A54")
            || resp.contains("5742") || resp.contains("5744") || resp.contains("5756")
            || resp.contains("5741") || resp.contains("5946") || resp.contains("5A46")
            || resp.contains("5956") || resp.contains("3148") || resp.contains("354A")
            || resp.contains("4C53") || resp.contains("4C46") || resp.contains("4C47")
            || resp.contains("4D41") || resp.contains("4A4338")
            || resp.contains("333933") || resp.contains("553339")
            || resp.contains("5730") || resp.contains("4D46") || resp.contains("4A4D")
            || resp.contains("5341")
            || resp.contains("4B5041") || resp.contains("4B5042") || resp.contains("4B5054")
            || resp.contains("4B5044") || resp.contains("4B4C31") || resp.contains("4B4C59")
            || resp.contains("4B4D4A57") || resp.contains("4B4D4A");
    }

    public static String extractResponseData(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // Frame-index stripping is only tried when the text has a VIN DID echo or a colon; if
        // stripping changes nothing or yields nothing, the raw text is parsed as-is.
        if (raw.contains("62F190") || raw.contains("62F802") || raw.contains(":")) {
            // 프레임 인덱스("0:", "1:" ...) 제거 후 재시도
            String cleaned = raw.replaceAll("(?i)[0-9A-F]:", "");
            if (!cleaned.equals(raw)) {
                String result = extractPayload(cleaned);
                if (result != null) return result;
            }
        }
        return extractPayload(raw);
    }

    public static boolean isSpecialHeader(String header) {
        if (header == null) return false;
        // Trimmed and uppercased with Locale.US, so case and surrounding whitespace don't matter;
        // only two header values match.
        String h = header.trim().toUpperCase(Locale.US);
        return "7A0".equals(h) || "7D6".equals(h);
    }

    /** 응답에 VIN 데이터로 보이는 내용이 들어 있는지 확인한다. */
    public static boolean hasVinResponse(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String nospace = raw.replace(" ", "").replace("\r", "").replace("\n", "");
        String upper = nospace.toUpperCase();
        // Adapter error text means no VIN, checked before any other rule.
        if (upper.contains("NODATA") || upper.contains("UNABLE")) return false;

        // A known ECU ID match returns true before the zero-fill filters run.
        if (containsKnownEcuId(upper)) return true;

        // 0으로 채워진 응답은 제외
        if (upper.matches(".*4902010{4,}.*")) return false;
        if (upper.matches(".*7E8210{6,}.*")) return false;
        if (upper.matches(".*7E8220{6,}.*")) return false;

        // === Case 1: 490201 ===
        int searchFrom = 0;
        while (true) {
            int vinIdx = upper.indexOf("490201", searchFrom);
            if (vinIdx < 0) break;
            String afterVin = upper.substring(vinIdx + 6);
            String hexOnly = afterVin.replaceAll("[^0-9A-F]", "");
            if (hexOnly.length() >= 4) {
                if (!hexOnly.startsWith("0000") && containsAlphanumeric(hexOnly)) {
                    return true;
                }
            }
            searchFrom = vinIdx + 6;
        }

        // === Case 2: 7E8/7E9 + 연속 프레임 ===
        java.util.regex.Pattern vinPat = java.util.regex.Pattern.compile("7E[89][12][0-9A-F]{2}([0-9A-F]+)");
        java.util.regex.Matcher vinMatch = vinPat.matcher(upper);
        while (vinMatch.find()) {
            String vinHex = vinMatch.group(1);
            if (vinHex.length() < 4) continue;
            if (vinHex.matches("0{4,}")) continue;
            if (containsAlphanumeric(vinHex)) return true;
        }

        // === Case 3: 62F190 ===
        if (upper.contains("62F190")) {
            String afterVin = upper.substring(upper.indexOf("62F190") + 6);
            String vinHex = afterVin.replaceAll("[^0-9A-F]", "");
            // 28 hex digits are 14 bytes; only the first 62F190 occurrence is examined here.
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 3b: 7Ex + xx + 62F190 ===
        java.util.regex.Pattern vinPat2 = java.util.regex.Pattern.compile("7E[89ABCDEF][0-9A-F]{2}62F190([0-9A-F]+)");
        java.util.regex.Matcher vinMatch2 = vinPat2.matcher(upper);
        while (vinMatch2.find()) {
            String vinHex = vinMatch2.group(1);
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 4: 62F1A0 ===
        if (upper.contains("62F1A0")) {
            String afterVin = upper.substring(upper.indexOf("62F1A0") + 6);
            String vinHex = afterVin.replaceAll("[^0-9A-F]", "");
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // === Case 5: 62F802 ===
        if (upper.contains("62F802")) {
            // Case 5 accepts, in order: any value extractResponseValue finds; 17 bytes (34 hex
            // digits) after the echo in the ISO-TP payload; or 17 bytes in the raw tail, but only
            // alongside a 21 or 22 consecutive frame from 7E8 or 7E9.
            if (extractResponseValue(upper) != null) return true;
            String isoPayload = extractIsoTpPayload(upper);
            if (isoPayload.contains("62F802")) {
                String iso62 = isoPayload.substring(isoPayload.indexOf("62F802") + 6);
                if (iso62.length() >= 34 && containsAlphanumeric(iso62)) return true;
            }
            String afterVin = upper.substring(upper.indexOf("62F802") + 6);
            String hexOnly = afterVin.replaceAll("[^0-9A-F]", "");
            if (hexOnly.length() >= 34 && containsAlphanumeric(hexOnly) &&
                (upper.contains("7E921") || upper.contains("7E821") || upper.contains("7E922") || upper.contains("7E822"))) {
                return true;
            }
        }

        // === Case 5b: 7Ex + xx + 62F802 ===
        java.util.regex.Pattern vinPat3 = java.util.regex.Pattern.compile("7E[89ABCDEF][0-9A-F]{2}62F802([0-9A-F]+)");
        java.util.regex.Matcher vinMatch3 = vinPat3.matcher(upper);
        while (vinMatch3.find()) {
            String vinHex = vinMatch3.group(1);
            if (vinHex.length() >= 28 && containsAlphanumeric(vinHex)) {
                return true;
            }
        }

        // Reached only when no case matched.
        return false;
    }

    /** ISO-TP 프레임을 모아 페이로드 바이트로 재조립한다. */
    public static byte[] reassembleFrames(String raw) {
        java.util.ArrayList out = new java.util.ArrayList<>();
        if (raw == null) return new byte[0];
        java.util.ArrayList lines = parseHexFrames(raw);
        // A one-element array so readHexBytes can advance the shared cursor, since Java passes int
        // values by copy.
        int[] idx = {0};
        int expectedBytes = 0;
        frames:
        while (idx[0] < lines.size()) {
            // Tokens are skipped until a valid ECU header; the token after the header is read as
            // the PCI byte.
            if (!isValidEcuHeader((String) lines.get(idx[0]))) { idx[0]++; continue; }
            idx[0]++;
            if (idx[0] >= lines.size()) break;
            int pci;
            // On an unparsable PCI the cursor stays on that token, and the next pass examines it
            // as a possible header.
            try { pci = Integer.parseInt((String) lines.get(idx[0]), 16); } catch (Exception e) { continue; }
            // The high nibble is the ISO-TP frame type, e.g. PCI 0x21 gives type 2 with sequence
            // 1.
            int ft = (pci >> 4) & 0xF;
            idx[0]++;
            switch (ft) {
                case 0:
                    // A single frame's low nibble is its payload length, and it replaces anything
                    // collected so far.
                    out.clear();
                    readHexBytes(lines, idx, out, pci & 0xF);
                    expectedBytes = 0; break;
                case 1:
                    if (idx[0] >= lines.size()) break frames;
                    int lengthByte;
                    try { lengthByte = Integer.parseInt((String) lines.get(idx[0]), 16); } catch (Exception e) { break frames; }
                    // The length is 12 bits, the PCI low nibble then the next byte, e.g. PCI 10
                    // and 14 gives 0x014 = 20 bytes; expectedBytes is then reduced by the count
                    // readHexBytes reports.
                    expectedBytes = ((pci & 0xF) << 8) | (lengthByte & 0xFF);
                    idx[0]++;
                    out.clear();
                    expectedBytes -= readHexBytes(lines, idx, out, expectedBytes);
                    break;
                case 2:
                    // Consecutive frames are appended only while bytes remain expected, in arrival
                    // order; their sequence nibble is not checked.
                    if (expectedBytes <= 0) break;
                    expectedBytes -= readHexBytes(lines, idx, out, expectedBytes);
                    break;
            }
        }
        byte[] result = new byte[out.size()];
        // Only the low 8 bits are kept, so values above 0x7F become negative Java bytes.
        for (int j = 0; j < out.size(); j++) result[j] = (byte) (((Integer) out.get(j)).intValue() & 0xFF);
        return result;
    }

    public static String extractPayload(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // VIN and related DID echoes are tried in this order, and each occurrence of a prefix is
        // tried until decodeVinHex accepts one.
        String[] prefixes = {"62F190", "62F802", "62F1A0"};
        for (String prefix : prefixes) {
            int from = 0;
            while (true) {
                int idx = raw.indexOf(prefix, from);
                if (idx < 0) break;
                String candidate = decodeVinHex(raw.substring(idx + prefix.length()));
                if (candidate != null) return candidate;
                from = idx + prefix.length();
            }
        }
        // Mode 09 VIN response prefix: 490201
        int vinIdx = raw.indexOf("490201");
        while (vinIdx >= 0) {
            String candidate = decodeVinHex(raw.substring(vinIdx + 6));
            if (candidate != null) return candidate;
            vinIdx = raw.indexOf("490201", vinIdx + 6);
        }
        // WMI 접두어를 HEX로 인코딩해 검색
        for (String prefix : vinWmiPrefixes) {
            StringBuilder hexPrefix = new StringBuilder();
            for (int i = 0; i < prefix.length(); i++) {
                hexPrefix.append(String.format(Locale.US, "%02X", (int) prefix.charAt(i)));
            }
            int idx = raw.indexOf(hexPrefix.toString());
            if (idx >= 0) {
                String candidate = decodeVinHex(raw.substring(idx));
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    /**
     * HEX 문자열의 앞쪽 22바이트 안에 ASCII 영숫자(A-Z, 0-9)가 있으면 true
     */
    public static boolean containsAlphanumeric(String hex) {
        // Only uppercase hex survives the filter; lowercase a-f is dropped, which shifts the byte
        // pairs.
        String cleaned = hex.replaceAll("[^0-9A-F]", "");
        // i < 44 limits the scan to the first 22 bytes, e.g. "0041" checks 00 and then 41, which
        // falls in 41–5A, so true.
        for (int i = 0; i + 1 < cleaned.length() && i < 44; i += 2) {
            try {
                int byteVal = Integer.parseInt(cleaned.substring(i, i+2), 16);
                // A-Z (41-5A) or 0-9 (30-39)
                if ((byteVal >= 0x41 && byteVal <= 0x5A) || (byteVal >= 0x30 && byteVal <= 0x39)) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** 텍스트에서 VIN 후보를 찾는다 (라벨 우선, 그다음 17자 영숫자 구간). */
    public static String findVin(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String upper = raw.toUpperCase(Locale.US);
        // A label may be followed by up to 16 non-alphanumeric characters before 17 alphanumerics;
        // the first labeled hit is returned without further validation.
        java.util.regex.Matcher labeled = java.util.regex.Pattern
            .compile("(?:VIN|CHASSIS|VEHICLE\\s*ID|차대번호|차대)[^A-Z0-9]{0,16}([A-Z0-9]{17})")
            .matcher(upper);
        if (labeled.find()) {
            String labeledVin = labeled.group(1);
            if (labeledVin != null && labeledVin.length() == 17) return labeledVin;
        }

        // Stripping every separator lets 17-character windows span separate words in the text.
        String cleaned = upper.replaceAll("[^A-Z0-9]", "");
        if (cleaned.length() < 17) return null;
        String anyMatch = null;
        String preferredMatch = null;
        // Windows are ranked: the first one starting with a WMI prefix returns at once, else the
        // first without I, O or Q, else the first window of all.
        for (int i = 0; i + 17 <= cleaned.length(); i++) {
            String window = cleaned.substring(i, i + 17);
            if (!window.matches("[A-Z0-9]{17}")) continue;
            if (anyMatch == null) anyMatch = window;
            if (!window.matches("[A-HJ-NPR-Z0-9]{17}")) continue;
            for (String prefix : vinWmiPrefixes) {
                if (window.startsWith(prefix)) return window;
            }
            if (preferredMatch == null) preferredMatch = window;
        }
        return preferredMatch != null ? preferredMatch : anyMatch;
    }

    /** 부정 응답 NRC 0x33 (securityAccessDenied) 확인 */
    public static boolean isSecurityAccessDenied(String resp) {
        if (resp == null || resp.isEmpty()) return false;
        // Uppercased and reduced to hex digits, so spacing and case in the reply don't matter.
        String upper = normalizeCompact(resp).toUpperCase().replaceAll("[^0-9A-F]", "");
        // 7F is the negative response code, followed by service 22 (ReadDataByIdentifier) or 2E
        // (WriteDataByIdentifier) and NRC 33; the regex also allows one extra byte between 7F22
        // and 33.
        if (upper.contains("7F2233")) return true;
        if (upper.contains("7F2E33")) return true;
        java.util.regex.Pattern svcPattern = java.util.regex.Pattern.compile("7F22[0-9A-F]{2}33");
        java.util.regex.Matcher m = svcPattern.matcher(upper);
        if (m.find()) return true;
        return false;
    }

    /** 7Ex 헤더 뒤에 연속 프레임(2x)이 있는지 확인한다. */
    public static boolean hasEcuSessionReply(String resp) {
        if (resp == null || resp.isEmpty()) return false;
        if (resp.contains("7E821") || resp.contains("7E822")) return true;
        if (resp.contains("7E921") || resp.contains("7E922")) return true;
        if (resp.contains("7EE21") || resp.contains("7EE22")) return true;
        // Any 7E8–7EF header, one byte, then a consecutive-frame PCI from 21 to 2F, matched
        // case-insensitively, unlike the uppercase-only fixed checks above.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("7E[89ABCDEF][0-9A-F]{2}2[1-9A-F]", java.util.regex.Pattern.CASE_INSENSITIVE);
        return p.matcher(resp).find();
    }

    public static String readHexResponse(String rawResp, String targetPid) {
        String supported = parseSupportedPids(rawResp);
        // A non-empty list of missing consecutive frames means the multi-frame reply is
        // incomplete, so an empty string is returned without decoding.
        if (supported != null && !supported.isEmpty()) return "";
        byte[] rawBytes = reassembleFrames(rawResp);
        byte[] st = extractDidPayload(rawBytes, targetPid);
        if (st != null && st.length > 0) {
            int len = st.length;
            // 끝의 0xAA 패딩 제거
            while (len > 0 && (st[len - 1] & 0xFF) == 0xAA) len--;
            if (len > 0) {
                StringBuilder hex = new StringBuilder(len * 2);
                for (int b = 0; b < len; b++) {
                    hex.append(String.format(java.util.Locale.US, "%02X", st[b] & 0xFF));
                }
                return hex.toString();
            }
        }
        // The text fallback runs only when isValidUdsResponse rejects the reply, and its result is
        // used only if isEmptyOrNegativeResponse does not flag it.
        if (!isValidUdsResponse(rawResp)) {
            String fallback = extractPidData(rawResp, targetPid);
            if (!isEmptyOrNegativeResponse(fallback)) return fallback;
        }
        return "";
    }

    public static String extractResponseValue(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String upper = raw.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
        // Adapter error text yields null before any parsing.
        if (upper.contains("NODATA") || upper.contains("UNABLE")) return null;
        String isoPayload = extractIsoTpPayload(upper);
        // The reassembled ISO-TP payload is tried first with both extractors.
        if (!isoPayload.isEmpty()) {
            String extracted = extractResponseData(isoPayload);
            if (extracted != null) return extracted;
            extracted = extractPayload(isoPayload);
            if (extracted != null) return extracted;
        }
        // 프레임 인덱스("0:", "1:" ...) 제거 후 재시도
        if (upper.contains(":")) {
            String stripped = upper.replaceAll("(?i)[0-9A-F]:", "");
            String stripped_extracted = extractPayload(stripped);
            if (stripped_extracted != null) return stripped_extracted;
            stripped_extracted = extractResponseData(stripped);
            if (stripped_extracted != null) return stripped_extracted;
        }
        // When a VIN-related DID echo is present but nothing above decoded it, null is returned
        // instead of parsing the whole text.
        if (upper.contains("62F802") || upper.contains("62F190") ||
            upper.contains("62F18C") || upper.contains("62F1A0")) {
            return null;
        }
        return extractResponseData(upper);
    }

    /** VIN 응답이 자리표시값("VIN...", 0 또는 X 반복)인지 확인한다. */
    public static boolean isVinMissing(String rawResp) {
        if (rawResp == null || rawResp.isEmpty()) return false;
        String s = normalizeCompact(rawResp);
        // A fixed hex sequence directly after the F190 echo marks the VIN as missing at once.
        if (s.contains("62F19056494E")) return true;
        String payload = extractIsoTpPayload(s);
        if (payload.contains("56494E3030")) return true;
        // Bytes after the first F190 echo are used if present, otherwise the ISO-TP payload.
        String vinHex = s.contains("62F190") ? s.substring(s.indexOf("62F190") + 6) : payload;
        if (vinHex == null) return false;
        vinHex = vinHex.replaceAll("[^0-9A-F]", "");
        StringBuilder ascii = new StringBuilder();
        // Collects up to 17 letter or digit characters, skipping 0xAA padding and 0x00, and stops
        // at any other byte.
        for (int i = 0; i + 1 < vinHex.length() && ascii.length() < 17; i += 2) {
            try {
                int b = Integer.parseInt(vinHex.substring(i, i + 2), 16);
                if ((b >= 0x41 && b <= 0x5A) || (b >= 0x30 && b <= 0x39)) ascii.append((char) b);
                else if (b == 0xAA || b == 0x00) continue;
                else break;
            } catch (Exception ignore) { break; }
        }
        // Fewer than 3 readable characters is not treated as a placeholder.
        if (ascii.length() < 3) return false;
        String vin = ascii.toString();
        // A placeholder starts with "VIN" or is 16–17 zeros or 16–17 X's.
        return vin.startsWith("VIN") || vin.matches("0{16,17}") || vin.matches("X{16,17}");
    }

    /** 첫 프레임(1x) 또는 490201 응답이 있는지 확인한다. */
    public static boolean hasFirstFrameResponse(String resp) {
        // && binds tighter than ||, so each 7E804/7E904/7E906 check pairs only with its own 490201
        // check; the other checks need uppercase text except the case-insensitive regex.
        return resp != null && !resp.isEmpty() && (resp.contains("7E810") || resp.contains("7E910") || resp.contains("7EE10")
            || java.util.regex.Pattern.compile("7E[89ABCDEF][0-9A-F]{2}10", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(resp).find()
            || resp.contains("14490201")
            || resp.contains("7E804") && resp.contains("490201")
            || resp.contains("7E904") && resp.contains("490201")
            || resp.contains("7E906") && resp.contains("490201"));
    }

    /** 첫 프레임 길이 기준으로 빠진 연속 프레임 번호(0x21..)를 쉼표로 나열한다. */
    public static String parseSupportedPids(String rawResp) {
        // Returns null for null input or when no first frame is seen, and an empty string when
        // every expected consecutive frame is present.
        if (rawResp == null) return null;
        java.util.ArrayList lines = parseHexFrames(rawResp);
        // Indexed by the consecutive-frame sequence nibble 0–15.
        boolean[] present = new boolean[16];
        int totalBytes = -1;
        int i = 0;
        frames:
        while (i < lines.size()) {
            if (!isValidEcuHeader((String) lines.get(i))) { i++; continue; }
            i++;
            if (i >= lines.size()) break;
            int pci;
            try { pci = Integer.parseInt((String) lines.get(i), 16); } catch (Exception e) { continue; }
            int ft = (pci >> 4) & 0xF;
            i++;
            switch (ft) {
                case 1:
                    if (i >= lines.size()) break frames;
                    try {
                        // Records the 12-bit total length, then skips data tokens up to the next
                        // header.
                        totalBytes = ((pci & 0xF) << 8) | (Integer.parseInt((String) lines.get(i), 16) & 0xFF);
                    } catch (Exception e) { break frames; }
                    i++;
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
                case 2:
                    // Marks the sequence nibble as seen; sequence numbers past 15 wrap onto
                    // earlier slots.
                    present[pci & 0xF] = true;
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
                default:
                    while (i < lines.size() && !isValidEcuHeader((String) lines.get(i))) i++;
                    break;
            }
        }
        if (totalBytes < 0) return null;
        totalBytes -= 6;
        // The first frame carries 6 bytes and each consecutive frame 7, capped at 15, e.g. length
        // 20 leaves 14, so (14 + 6) / 7 = 2 blocks.
        int maxBlocks = Math.min(15, (Math.max(0, totalBytes) + 6) / 7);
        StringBuilder sb = new StringBuilder();
        for (int b = 1; b <= maxBlocks; b++) {
            if (present[b]) continue;
            if (sb.length() > 0) sb.append(',');
            // Missing block b is listed as 0x20 | b, e.g. block 2 gives "22", so a 20-byte reply
            // with no consecutive frames gives "21,22".
            sb.append(String.format(Locale.US, "%02X", 0x20 | b));
        }
        return sb.toString();
    }
}
