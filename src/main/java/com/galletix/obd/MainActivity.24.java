/*
 * Drives an OBD adapter from a Capacitor bridge activity to read fuel-cluster values, trouble
 * codes, battery voltage and odometer. Each read selects a header with ATSH, sends requests
 * through sendCommand or readExtendedResponse, and reports every attempt and result to the web
 * layer as a tagged string through notifyJS. Each reader walks an ordered plan of headers and data
 * identifiers and stops at the first plausible value, emitting PLAN, TRY and SRC progress tags
 * before the final value or a FAIL or SKIP tag. A source that works is remembered in volatile
 * fields, activeHeader2 and activeService for battery and odoHeader and customSession for
 * odometer, so later reads can go straight to it. Fuel and odometer reads call resetEcuSession
 * before sending their final tags.
 */
package com.galletix.obd;

import android.speech.SpeechRecognizer;
import com.getcapacitor.BridgeActivity;
import shared.text.StringConcat;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    // ==================== CONSTANTS & CONFIGURATION ====================
    
    public static final String[] PID_REQUEST_COMMANDS = {
        "22F40D\r",
        "22F40C\r",
        "22F412\r",
        "22F415\r",
        "22F4CA\r",
        "22FCA0\r",
        "22B004\r",
        "22B008\r",
        "22B006\r",
        "22B005\r",
        "22B003\r",
        "22F401\r",
        "22F402\r",
        "22F42F\r"
    };

    /**
     * Every entry ends in a carriage return, like all request strings in this class, so an entry
     * can be sent as a request unchanged.
     */
    public static final String[] FUEL_PIDS = {"22B007\r", "22B004\r", "22B001\r"};
    
    public static final String[] ADDITIONAL_PIDS = {
        "22F411\r",
        "22F412\r",
        "22F40A\r",
        "22B005\r",
        "22B006\r",
        "22E001\r",
        "22A002\r",
        "22F401\r",
        "22F410\r",
        "22F402\r"
    };

    // Data identifiers tried during fuel cluster discovery
    public static final String[] dataIdRequests = {
        "22F402\r",
        "22F410\r",
        "22F40A\r",
        "22F401\r",
        "22C00A\r"
    };

    // Cluster/fuel-sender headers to try
    public static final String[] clusterHeaders = {"7C6", "7B3"};

    // ==================== STATE VARIABLES ====================
    
    public String poolKey = "";
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap();
    /**
     * When set, odometer reads never send the 1003 session themselves, and readOdometer follows a
     * shorter fallback plan with a single stage-3 attempt and no stage 4.
     */
    public volatile boolean running3 = false;
    /**
     * Changed only through updateActiveHeader, which admits just the forms 7E0 to 7EF.
     */
    public volatile String activeHeader = "7E0";
    /**
     * Written together with activeService whenever a battery read finds a valid voltage, so the
     * pair always names the header and request that produced it.
     */
    public volatile String activeHeader2 = "";
    public volatile String activeService = "";
    public volatile String rangeHeader = "";
    /**
     * Set by readOdometerB002 on success and persisted there with customSession; readOdometer
     * tries this pair first and applies resolveValue to any odometer result only while it is
     * non-empty.
     */
    public volatile String odoHeader = "";
    /**
     * Holds the request behind odoHeader, optionally prefixed by "1001+1003+" or "1003+", for
     * example "1003+22B002"; readOdometer picks its session handling from that prefix.
     */
    public volatile String customSession = "";
    /**
     * Once true, readOdometer stops calling nextOdometerRequest and reports ODO_DONE:FAIL instead
     * of ODO_PENDING when nothing was found.
     */
    public boolean odoDone = false;
    public volatile boolean batchRunning = false;
    public int profileIndex = 0;
    public int attemptIndex = 0;
    public boolean busy = false;
    public final HashMap cacheByHeader = new HashMap();
    public boolean emissionDone = false;
    public volatile long lastPollTime = 0L;
    public final Object queueLock = new Object();
    public final ArrayDeque commandQueue = new ArrayDeque();
    public SpeechRecognizer speechRecognizer = null;
    public String pendingCommand = null;

    // ==================== FUEL CLUSTER OPERATIONS ====================
    
    public final void handleFuelCluCommand(String command) {
        // Both stay null when the command matches neither form, so the method still resets the
        // session and ends with FUEL_CLU_DONE:FAIL.
        String pct = null;
        String litres = null;
        
        if ("__FUEL_CLU__#DISCOVER".equalsIgnoreCase(command.trim())) {
            notifyJS("FUEL_CLU_PLAN:2");
            // One-element arrays act as holders for the percent and litre results found inside the
            // nested loops.
            String[] pcts = new String[1];
            String[] litreValues = new String[1];
            
            for (String header : clusterHeaders) {
                // Both loops stop as soon as percent and litres are each found, so later headers
                // and identifiers are never queried.
                if (pcts[0] != null && litreValues[0] != null) break;
                sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
                
                for (String req : dataIdRequests) {
                    if (pcts[0] != null && litreValues[0] != null) break;
                    String compact = req.replace("\r", "").trim();
                    // Derives the identifier from the request by dropping the leading service
                    // byte, for example "22F402\r" becomes "F402"; a compact request shorter than
                    // 6 characters is used whole.
                    String pid = (compact.length() >= 6) ? 
                        compact.substring(2, 6).toUpperCase() : 
                        compact.toUpperCase();
                    String resp = readExtendedResponse(req, 3800L);
                    notifyJS("FUEL_CLU_TRY:" + header + "/" + pid);
                    
                    // The same response is checked for a percentage and for a litre value, so one
                    // identifier can supply both readings.
                    if (pcts[0] == null) {
                        Double d = parsePidValue(resp, pid);
                        if (d != null && isValidPercent(d)) {
                            // Formatting with Locale.US keeps a dot as the decimal separator
                            // whatever the device locale, for example 57.26 becomes "57.3".
                            pcts[0] = String.format(Locale.US, "%.1f", d);
                            notifyJS(StringConcat.concat5("FUEL_CLU_SRC:", header, "/", pid, "/PCT"));
                        }
                    }
                    
                    if (litreValues[0] == null) {
                        Double d = parseTemperature(resp, pid);
                        if (d != null && isPlausibleLoad(d)) {
                            litreValues[0] = String.format(Locale.US, "%.1f", d);
                            notifyJS(StringConcat.concat5("FUEL_CLU_SRC:", header, "/", pid, "/L"));
                        }
                    }
                }
            }
            
            pct = pcts[0];
            litres = litreValues[0];
            notifyPlanResult("FUEL_CLU", 2, pct != null || litres != null);
            
        } else if (command.toUpperCase().startsWith("__FUEL_CLU__@")) {
            notifyJS("FUEL_CLU_PLAN:1");
            // Skips the 13-character "__FUEL_CLU__@" prefix; the rest is a profile whose entries
            // are separated by "|", for example "A|B".
            String profile = command.substring(13).trim();
            notifyJS(StringConcat.concat2("FUEL_CLU_PROFILE:", profile));
            String[] parts = profile.split("\\|");
            
            // All entries are tried for a percentage first and only then for litres, so the first
            // entry that yields each value wins independently.
            for (String part : parts) {
                if (pct == null) {
                    pct = readFuelCluster(part.trim(), true);
                }
            }
            for (String part : parts) {
                if (litres == null) {
                    litres = readFuelCluster(part.trim(), false);
                }
            }
            
            notifyPlanResult("FUEL_CLU", 1, pct != null || litres != null);
        }
        
        // Runs on every path, including an unrecognised command, before the final result tags are
        // sent.
        resetEcuSession();
        
        if (pct != null && !pct.isEmpty()) {
            notifyJS("FUEL_CLU_PCT:" + pct);
        }
        if (litres != null && !litres.isEmpty()) {
            notifyJS("FUEL_CLU_L:" + litres);
        }
        if (pct == null && litres == null) {
            notifyJS("FUEL_CLU_DONE:FAIL");
        }
    }

    // Accepts only engine headers 7E0..7EF
    public final void updateActiveHeader(String header) {
        // String.matches is case-sensitive and needs the whole string to match, so "7e0" or "7E0 "
        // is ignored and activeHeader keeps its old value.
        if (header != null && header.matches("7E[0-9A-F]")) {
            activeHeader = header.toUpperCase(Locale.US);
        }
    }

    // ==================== DIAGNOSTIC TROUBLE CODES ====================
    
    public final void readDtcs(String header, boolean checkMil) {
        if (header != null && !header.isEmpty()) {
            String normalized = header.toUpperCase(Locale.US).trim();
            // Only the two headers 7E0 and 7E1 are queried; any other, null or empty header falls
            // through to the DTC_SKIP tag.
            if ("7E0".equals(normalized) || "7E1".equals(normalized)) {
                sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
                
                if (checkMil) {
                    // The OBD mode 01 PID 01 status is sent only when checkMil is set, and it is
                    // forwarded only if the compact response holds "4101".
                    String milResp = sendCommand("0101\r", "41 01", 3000L);
                    if (responseContains(milResp, "4101")) {
                        notifyJS("MIL:" + milResp.trim());
                    }
                }
                
                String dtcResp = sendCommand("03\r", "43", 5000L);
                boolean hasStored = responseContains(dtcResp, "43");
                notifyJS(StringConcat.builderOf("DTC_TRY:", header, "/03→").append(hasStored ? "OK" : "NO").toString());
                
                if (hasStored) {
                    notifyJS(StringConcat.builderOf("DTC_RAW:", header, ":").append(dtcResp.trim()).toString());
                }
                
                // Without a stored-code response the pending (07) and permanent (0A) queries are
                // never sent; NO tags are emitted for them anyway so the caller still receives all
                // three try results.
                if (!hasStored) {
                    notifyJS(StringConcat.concat3("DTC_TRY:", header, "/07→NO"));
                    notifyJS(StringConcat.concat3("DTC_TRY:", header, "/0A→NO"));
                    return;
                }
                
                String pendingResp = sendCommand("07\r", "47", 5000L);
                boolean hasPending = responseContains(pendingResp, "47");
                notifyJS(StringConcat.builderOf("DTC_TRY:", header, "/07→").append(hasPending ? "OK" : "NO").toString());
                
                if (hasPending) {
                    notifyJS(StringConcat.builderOf("DTC_PENDING:", header, ":").append(pendingResp.trim()).toString());
                }
                
                String permResp = sendCommand("0A\r", "4A", 5000L);
                boolean hasPermanent = responseContains(permResp, "4A");
                notifyJS(StringConcat.builderOf("DTC_TRY:", header, "/0A→").append(hasPermanent ? "OK" : "NO").toString());
                
                if (hasPermanent) {
                    notifyJS(StringConcat.builderOf("DTC_PERMANENT:", header, ":").append(permResp.trim()).toString());
                }
                return;
            }
        }
        notifyJS(StringConcat.concat2("DTC_SKIP:", header));
    }

    // ==================== BATTERY OPERATIONS ====================
    
    public final String readBatteryVoltage(String header) {
        sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
        // findResponseData picks the bytes that follow the "4142" response header from the reply
        // to the standard 0142 request.
        String rawBatt = findResponseData(sendCommand("0142\r", "41 42", 3000L), "4142");
        Double voltage = parseVoltage(rawBatt);
        
        // Only a valid voltage records the header as the battery source; a failure leaves
        // activeHeader2 and activeService unchanged.
        if (voltage != null && isValidVoltage(voltage)) {
            activeHeader2 = header;
            activeService = "0142";
            notifyJS(StringConcat.concat3("BATT_SRC:", header, "/0142"));
            notifyJS("BATT_V:" + formatVoltageReading(voltage, true, header + "/0142"));
            return rawBatt;
        } else {
            notifyJS(StringConcat.concat3("BATT_TRY:", header, "/0142→NO"));
            return null;
        }
    }

    public final String readBatteryExtended(String header, boolean useCustomSession) {
        sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
        
        if (useCustomSession) {
            // The 1003 session is requested and given 100 ms before the 220042 query when the
            // caller asks for it; the prefix "1003+" then appears in activeService and in the
            // tags.
            sendCommand("1003\r", "OK", 1800L);
            sleepMillis(100);
        }
        
        String resp = sendCommand("220042\r", "62", 3800L);
        Pattern pattern = Pattern.compile("624042([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(normalizeCompact(resp));
        
        if (matcher.find()) {
            String data = matcher.group(1);
            if (data.length() >= 4) {
                // Uses at most the first four hex digits as millivolts, for example "3137" is
                // 12599 and gives 12.599 V; further digits are ignored.
                double voltage = Integer.parseInt(data.substring(0, Math.min(4, data.length())), 16) / 1000.0;
                if (isValidVoltage(voltage)) {
                    activeHeader2 = header;
                    activeService = (useCustomSession ? "1003+" : "").concat("220042");
                    notifyJS(StringConcat.builderOf("BATT_SRC:", header, "/").append(activeService).toString());
                    notifyJS("BATT_V:" + formatVoltageReading(voltage, true, header + "/" + activeService));
                    return data;
                }
            }
        }
        
        // Builds the failure tag with the same optional "1003+" prefix as the success path, for
        // example "BATT_TRY:7E0/1003+220042→NO".
        notifyJS(StringConcat.appendAndBuild(StringConcat.builderOf("BATT_TRY:", header, "/"), useCustomSession ? "1003+" : "", "220042→NO"));
        return null;
    }

    // ==================== ODOMETER OPERATIONS ====================
    
    public final void readOdometer() {
        notifyJS("ODO_PLAN:1");
        String odo = null;
        
        // Try saved header and session first
        if (odoHeader != null && !odoHeader.isEmpty() && customSession != null && !customSession.isEmpty()) {
            // A "1001+1003+" prefix also counts as needing a single session, since
            // needsSingleSession is true whenever needsDualSession is.
            boolean needsDualSession = customSession.startsWith("1001+1003+");
            boolean needsSingleSession = needsDualSession || customSession.startsWith("1003+");
            // The stored request gets its carriage return back here, so pid is at least 7
            // characters for a normal request, and substring(2, 6) of "22B002\r" yields "B002".
            String pid = stripCanPrefix(customSession) + "\r";
            
            // With running3 set, every prefixed session is read through readOdometerFromSession
            // with its session flag false.
            if (running3 && (needsDualSession || needsSingleSession)) {
                odo = readOdometerFromSession(odoHeader, pid, false);
            } else {
                if (needsDualSession) {
                    // The dual-session case prepares the session through prepareSession and then
                    // parses the reply directly instead of going through readOdometerFromSession.
                    prepareSession(odoHeader);
                    String pidCode = (pid.length() >= 6) ? pid.substring(2, 6).toUpperCase() : pid.toUpperCase();
                    String resp = readExtendedResponse(pid, 3800L);
                    Integer value = parseIntegerResponse(resp, pidCode);
                    if (value != null) {
                        odo = String.valueOf(value);
                    }
                } else {
                    odo = readOdometerFromSession(odoHeader, pid, needsSingleSession);
                }
            }
        }
        
        // Stage 1 is always reported, as a failure when no saved source exists.
        notifyPlanResult("ODO", 1, odo != null && !odo.isEmpty());
        
        if (odo == null || odo.isEmpty()) {
            if (running3) {
                notifyJS("ODO_PLAN:2");
                
                // Under running3 the 7C6 B002 read runs first and without a session, followed by
                // the 7C6 mode fallbacks and then rangeHeader when one is saved.
                odo = readOdometerB002("7C6", false);
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7C6");
                }
                
                if ((odo == null || odo.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty()) {
                    odo = queryModeWithFallbacks(rangeHeader);
                }
                
                notifyPlanResult("ODO", 2, odo != null && !odo.isEmpty());
                
                if (odo == null || odo.isEmpty()) {
                    notifyJS("ODO_PLAN:3");
                    
                    if (!odoDone) {
                        // Only a single call is made here, while the other branch retries
                        // nextOdometerRequest up to 12 times.
                        odo = nextOdometerRequest();
                    }
                    
                    notifyPlanResult("ODO", 3, odo != null && !odo.isEmpty());
                }
            } else {
                notifyJS("ODO_PLAN:2");
                odo = queryModeWithFallbacks("7C6");
                
                if ((odo == null || odo.isEmpty()) && rangeHeader != null && !rangeHeader.isEmpty()) {
                    odo = queryModeWithFallbacks(rangeHeader);
                }
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7D4");
                }
                
                if (odo == null || odo.isEmpty()) {
                    odo = queryModeWithFallbacks("7C7");
                }
                
                notifyPlanResult("ODO", 2, odo != null && !odo.isEmpty());
                
                if (odo == null || odo.isEmpty()) {
                    notifyJS("ODO_PLAN:3");
                    
                    if (!odoDone) {
                        // The loop ends early when a value arrives or when nextOdometerRequest
                        // sets odoDone; the loop tests only for null, so an empty string also ends
                        // it.
                        for (int i = 0; i < 12 && odo == null && !odoDone; i++) {
                            odo = nextOdometerRequest();
                        }
                    }
                    
                    notifyPlanResult("ODO", 3, odo != null && !odo.isEmpty());
                }
                
                if (odo == null || odo.isEmpty()) {
                    // Stage 4 with header 7B3 exists only when running3 is clear.
                    notifyJS("ODO_PLAN:4");
                    odo = queryModeWithFallbacks("7B3");
                    notifyPlanResult("ODO", 4, odo != null && !odo.isEmpty());
                }
            }
        }
        
        // Resolve the value when a saved header exists
        if (odo != null && !odo.isEmpty() && odoHeader != null && !odoHeader.isEmpty()) {
            notifyJS("ODO_PLAN:5");
            odo = resolveValue(odo);
            notifyPlanResult("ODO", 5, true);
        }
        
        resetEcuSession();
        
        // Send results
        if (odo != null && !odo.isEmpty()) {
            notifyJS("ODO_KM:" + odo);
        } else if (odoDone) {
            notifyJS("ODO_DONE:FAIL");
        } else {
            notifyJS("ODO_PENDING");
        }
    }

    // ==================== VOLTAGE READING ====================
    
    public final void reportBatteryVoltage(String voltage) {
        if (voltage != null && !voltage.isEmpty()) {
            try {
                double value = Double.parseDouble(voltage);
                // Both limits are inclusive: "12.6" is reported, "16.5" is silently dropped, and
                // unparseable text is swallowed by the catch below.
                boolean valid = value >= 9.0 && value <= 16.0;
                if (valid) {
                    notifyJS("BATT_V:" + formatVoltageReading(value, false, "ATRV"));
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ==================== ODOMETER HELPERS ====================
    
    public final String readOdometerB002(String header, boolean useCustomSession) {
        // No extended session when running3 is set
        if (running3) {
            // Overrides the caller's request, so the session prefix is never stored while running3
            // is set.
            useCustomSession = false;
        }
        
        // Set header
        sendCommand(StringConcat.concat3("ATSH", header, "\r"), "OK", 1000L);
        
        // Optional 1003 session
        if (useCustomSession) {
            sendCommand("1003\r", "OK", 1800L);
            sleepMillis(100);
        }
        
        // Query B002 with retry if partial 
        String resp = readExtendedResponse("22B002\r", 5500L);
        Integer value = parseIntegerResponse(resp, "B002");
        
        // Retry up to 4 times while the response is a partial E000 frame
        for (int retry = 0; retry < 4 && value == null; retry++) {
            String data = extractDataBytes(resp, "B002");
            if (data == null || data.length() < 4) break;
            // Retries only while the data starts with "E000" and is 4 to 13 characters long, for
            // example "E0001A" (6 characters) triggers a retry after 300 ms; any other shape ends
            // the loop at once.
            if (!data.startsWith("E000") || data.length() >= 14) break;
            
            notifyJS(StringConcat.builderOf("ODO_PARTIAL:", header, "/B002/").append(data.length()).toString());
            sleepMillis(300);
            resp = readExtendedResponse("22B002\r", 6500L);
            value = parseIntegerResponse(resp, "B002");
        }
        
        if (value != null) {
            odoHeader = header;
            // The stored string is what readOdometer later splits: "1003+22B002" takes its
            // single-session path, and plain "22B002" takes none.
            customSession = (useCustomSession ? "1003+" : "").concat("22B002");
            notifyJS(StringConcat.builderOf("ODO_SRC:", header, "/").append(customSession).toString());
            // The new odoHeader and customSession are persisted right away.
            saveCacheToPrefs();
            return String.valueOf(value);
        }
        
        // Diagnostic on failure
        String data = extractDataBytes(resp, "B002");
        if (data != null && data.length() >= 4) {
            // The preview is capped at 32 characters so a long failed response still yields a
            // short ODO_RAW tag.
            String preview = data.substring(0, Math.min(data.length(), 32));
            notifyJS(StringConcat.builderOf("ODO_RAW:", header, "/B002/").append(preview).toString());
        }
        
        return null;
    }
}
