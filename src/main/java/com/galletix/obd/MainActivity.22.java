/*
 * Drives an ELM327-style OBD adapter over Bluetooth from a Capacitor bridge activity and reports
 * every outcome to the JavaScript side as colon-separated text through notifyJS. The coolant reads
 * (KWP 21xx and UDS 0x22) and the TPMS read each check their request, set the CAN header with
 * ATSH, send one request and sort the reply into a status. Emission polling walks a PID table over
 * a list of candidate ECUs and then re-reads the sources it cached, in rotation. Scan progress is
 * kept in shared fields, so each poll resumes where the last one stopped, and resetSession clears
 * all of it and closes the Bluetooth link.
 */
package com.galletix.obd;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import app.ocr.support.BackPressCallback;
import com.getcapacitor.BridgeActivity;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scan progress is held in fields rather than locals so that repeated poll calls can continue a
 * scan, which means any new progress field must also be cleared in resetSession.
 */
public class MainActivity extends BridgeActivity {
  // ECU header constants
  public static final String[] HEADERS_PRIMARY = {"7C6", "7B3"};
  // DIDs allowed for the UDS coolant read
  public static final String[] headerCodes = {"E006", "F405", "F463", "E004", "E001"};
  /**
   * Only these headers are accepted as UDS coolant targets; 7E0, the default target, is among
   * them.
   */
  public static final String[] ecuHeaders = {"7E0", "7E1", "7E4"};
  // KWP local identifiers allowed for the coolant read
  public static final String[] dataPids = {"2101", "2100", "2102", "2103", "2104", "2105", "2110"};

  public BackPressCallback backPressCallback;

  // Auth pool state
  public final Object stateLock = new Object();
  /**
   * poolKey, pendingCommands and authPoolExpiry change together under stateLock in clearAuthPool.
   */
  public String poolKey = "";
  public String[] pendingCommands = null;
  public long authPoolExpiry = 0L;

  public String deviceName = "";
  public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();

  // BT
  public BluetoothSocket btSocket = null;
  public InputStream btInput = null;
  public OutputStream btOutput = null;
  public Thread readerThread = null;
  public Timer pollTimer = null;
  public Timer watchdogTimer = null;
  public volatile boolean running3 = false;
  public volatile boolean vinReady = false;
  /**
   * resetSession sets this back to 7E0 rather than to an empty string.
   */
  public volatile String activeHeader = "7E0";
  public volatile boolean sessionOpen = false;
  public volatile boolean ecuRetrying = false;
  public volatile String lastResponse = "";
  public volatile boolean scanActive = false;

  public volatile String activeHeader2 = "";
  public volatile String activeService = "";
  public ArrayList frameBuffer = null;
  public int retryCount = 0;
  public int retryCount2 = 0;
  public boolean battExhausted = false;

  public volatile String rangeHeader = "";
  public volatile String rangeDid = "";
  public ArrayList responseLines = null;
  public int retryCount3 = 0;
  public int candidateStage = 0;
  public boolean rangeDone = false;

  public volatile String odoHeader = "";
  public volatile String customSession = "";
  public ArrayList odoCandidates = null;
  public int feQueueIndex = 0;
  public int feRetryIndex = 0;
  public boolean odoDone = false;

  public ArrayList cluQueue = null;
  public int retryCount4 = 0;
  public int cluRetryIndex = 0;
  public boolean canEnabled = false;
  public boolean batchPending = false;

  public volatile String tankHeader = "";
  public volatile String lastResponse2 = "";
  public ArrayList batchQueue = null;
  public int batchQueueIndex = 0;
  public int retryCount5 = 0;
  public boolean batchLoaded = false;
  public int batchCount = 0;

  public volatile String extHeader = "";
  public volatile String ecuHeader = "";
  public ArrayList candidateProfiles = null;
  public int profileIndex = 0;
  public int scanIndex = 0;
  public boolean inVinRound = false;

  public volatile String currentProtocol = "";
  public volatile String dpfHead = "";
  public volatile String adapterInfo = "";
  public ArrayList candidateEcus = null;
  public int errorCount = 0;
  public int attemptIndex = 0;
  public boolean busy = false;

  // Emission scan state
  public final HashMap cacheByHeader = new HashMap<>();
  /**
   * Ordered candidate ECU headers for the emission scan, built when null and rebuilt when a scan
   * restarts.
   */
  public ArrayList ecuList = null;
  /**
   * Row index into dpfPidTable for the emission scan.
   */
  public int counter = 0;
  /**
   * Despite its name, this indexes ecuList, not the PID table.
   */
  public int emissionPidIndex = 0;
  /**
   * Alternates 0 and 1: 0 sends a table entry with the flag set, 1 sends it without and then moves
   * on to the next ECU.
   */
  public int emissionStep = 0;
  public boolean emissionDone = false;
  /**
   * Start offset into the sorted cache keys for the next re-read batch.
   */
  public int emissionRotation = 0;
  /**
   * Counts polls only while a finished diesel scan has cached nothing; every sixth one restarts
   * the scan.
   */
  public int emissionTicks = 0;
  /**
   * "GAS" or "GASOLINE", in any case, skips the emission scan.
   */
  public String fuelType = "";

  /**
   * Maps a sensor id to the "header|command" that last gave a valid pressure.
   */
  public final HashMap tpmsValues = new HashMap<>();
  public ArrayList devices = null;
  public boolean connected = false;
  public int errorCount2 = 0;
  public final LinkedHashSet knownEcuIds = new LinkedHashSet<>();
  public volatile long lastPollTime = 0L;
  public volatile boolean bleConnected = false;
  public volatile boolean busy2 = false;
  public volatile boolean stopRequested = false;

  public boolean cluFollowUp = false;
  public boolean awaitingReply = false;
  public long lastSpeechTime = 0L;
  public volatile String ecuLastReply = "";
  public final Object lock3 = new Object();
  public final Object commandLock = new Object();
  public volatile String lastSpeechText = "";
  public volatile boolean adapterReady = false;

  public final Object queueLock = new Object();
  /**
   * enqueueCommand inserts at the front, nextCommand scans from the front, and resetSession clears
   * it under queueLock.
   */
  public final ArrayDeque commandQueue = new ArrayDeque<>();
  public volatile boolean commandPending = false;

  public SpeechRecognizer speechRecognizer = null;
  public String pendingCommand = null;
  public volatile Exception lastError = null;
  public boolean bridgeAttached = false;
  public String vin = null;

  // Reads a whitelisted KWP local identifier from 7E0 and reports the coolant result.
  public final void handleCoolantKwp(String data) {
    // Trimming and upper-casing make the prefix check case-insensitive.
    String upper = data.trim().toUpperCase(Locale.US);
    String payload = "";
    // The prefix is 15 characters long, so "__coolant_kwp__#2101" leaves "#2101" and then "2101".
    if (upper.startsWith("__COOLANT_KWP__") && upper.length() > 15) payload = upper.substring(15);
    if (payload.startsWith("#")) payload = payload.substring(1);
    // Non-hex characters are dropped before truncation: "21-01X9" becomes "21019" and then "2101".
    String pid = payload.replaceAll("[^0-9A-F]", "");
    if (pid.length() > 4) pid = pid.substring(0, 4);

    boolean allowed = false;
    for (String p : dataPids) if (p.equals(pid)) { allowed = true; break; }
    // A rejected request still resets the session and sends COOLANT_DONE:2, so the JS side always
    // gets a finishing message.
    if (!allowed) {
      notifyJS("COOLANT_LOG:2:KWP:" + pid + ":REJECT:WHITELIST");
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
      return;
    }

    try {
      // ATCAF1 turns on CAN auto-formatting, then ATSH fixes the request header to 7E0.
      sendCommand("ATCAF1\r", "OK", 400);
      sendCommand("ATSH7E0\r", "OK", 400);
      String resp = sendCommand(pid + "\r", "", 900);
      // Spaces and line breaks are removed so that markers still match when the adapter splits its
      // output across lines.
      String clean = resp == null ? "" : resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
      String raw = truncateText(180, resp);
      // 7F21 is a negative response to service 21. If clean is "7F2112", idx is 0 and length 6 ≥
      // 6, so the NRC is "7F2112", capped at eight characters.
      if (clean.contains("7F21")) {
        int idx = clean.indexOf("7F21");
        String nrc = (idx >= 0 && clean.length() >= idx + 6) ? clean.substring(idx, Math.min(clean.length(), idx + 8)) : "7F21";
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":NRC:" + nrc + ":RAW=" + raw);
      } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.contains("ERROR") || clean.isEmpty()) {
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":NODATA:RAW=" + raw);
      } else if (clean.contains("61" + pid.substring(Math.max(0, pid.length() - 2)))) {
        Integer value = parseMode61Value(resp, pid);
        if (value != null) notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OK:" + value + ":RAW=" + raw);
        else notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OKRAW:RAW=" + raw);
      } else {
        notifyJS("COOLANT_LOG:2:KWP:" + pid + ":OTHER:RAW=" + raw);
      }
    } finally {
      // The finally block runs even when sendCommand throws, so the ECU session is reset and DONE
      // is sent on every path.
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
    }
  }

  // Reads one TPMS DID and reports the tyre pressure in psi.
  public final void readTpmsPressure(String header, String cmd, String sensorId) {
    // Returns without sending any message when isSpecialHeader rejects the header.
    if (!isSpecialHeader(header)) return;

    String ackCmd = "ATSH" + header + "\r";
    sendCommand(ackCmd, "OK", 150);

    String cleanCmd = cmd.replace("\r", "").trim();
    String did = extractDataWord(cmd);
    String sendCmd = cmd.endsWith("\r") ? cmd : cmd + "\r";
    // The UDS positive reply to 0x22 starts with 62, which is passed as the expected text.
    String resp = sendCommand(sendCmd, "62", 450);
    String clean = null;
    if (resp != null && did != null) {
      // Matches "62" plus the DID in the compacted hex and captures the data bytes that follow;
      // without a DID no match is tried and the read counts as failed.
      Matcher matcher = Pattern.compile("62" + did.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE)
          .matcher(compactHex(resp));
      if (matcher.find()) clean = matcher.group(1);
    }
    if (clean == null) {
      String raw = clampText(180, resp);
      // NRC 31 (request out of range) is recorded apart from plain no-data, so that DID can be
      // told apart later.
      if (isRequestOutOfRange(resp)) {
        recordDidResult(header, did, "NRC31");
        notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192NRC31 RAW=" + raw);
        return;
      }
      recordDidResult(header, did, "NODATA");
      notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192NO RAW=" + raw);
      return;
    }

    Double psiVal = null;
    if (clean.length() >= 2) {
      String d = clean.replaceAll("[^0-9A-F]", "").toUpperCase();
      try {
        int raw1 = Integer.parseInt(d.substring(0, 2), 16);
        // Pressure in kPa, taken from the second byte, the 16-bit word or the first byte
        int kpa;
        // Trace: "00E6" gives raw1=0 and kpa=230, so the test below is false and 230 kPa is kept;
        // "0960" gives raw16=2400, so kpa=240; "0120" gives raw1=1 and raw16=288, so kpa=288.
        if (d.length() >= 4) {
          kpa = Integer.parseInt(d.substring(2, 4), 16);
          int raw16 = (raw1 << 8) | kpa;
          // A zero first byte with a second byte from 80 to 500 is taken as kPa unchanged.
          if (raw1 != 0 || kpa < 80 || kpa > 500) {
            if (raw16 >= 800 && raw16 <= 5000) {
              kpa = (int) Math.round(raw16 / 10.0);
            } else if ((raw1 < 80 || raw1 > 500) && raw16 >= 80 && raw16 <= 500) {
              kpa = raw16;
            } else {
              kpa = raw1;
            }
          }
        } else {
          kpa = raw1;
        }

        if (kpa >= 80 && kpa <= 500) {
          // kPa to psi, rounded to one decimal: 230 × 0.145038 = 33.36, which gives 33.4.
          psiVal = Math.round(kpa * 0.145038 * 10.0) / 10.0;
        } else {
          // Otherwise accept a value that is already in psi
          if (d.length() >= 4) {
            int b3 = Integer.parseInt(d.substring(2, 4), 16);
            // Trace: "001E" ends with kpa=0, out of range; b3=30 with raw1=0 makes raw1=30, which
            // is reported as 30.0 psi.
            if (raw1 == 0 && b3 >= 20 && b3 <= 60) raw1 = b3;
          }
          if (raw1 >= 20 && raw1 <= 60) psiVal = (double) raw1;
          else psiVal = null;
        }
      } catch (Exception e) {
        psiVal = null;
      }
    }

    if (psiVal == null) {
      notifyJS("TPMS_TRY:" + header + "/" + cleanCmd + "\u2192BAD");
      return;
    }
    // The working header and command are stored only after a pressure has been decoded.
    tpmsValues.put(sensorId, header + "|" + cleanCmd);
    notifyJS("TPMS_SRC:" + sensorId + ":" + header + "/" + cleanCmd);
    notifyJS("TPMS_VAL:" + sensorId + ":" + psiVal);
  }

  // Returns the command if it is an ordinary one; otherwise takes the first ordinary
  // command from the queue and puts the given one back at the front.
  public final String nextCommand(String commandToQueue) {
    // An ordinary command is one that none of the RPM/speed, brake or CAN-monitor checks match.
    if (commandToQueue != null
        && !isRpmOrSpeedRequest(commandToQueue)
        && !isBrakeRequest(commandToQueue)
        && !isCanMonitorCommand(commandToQueue)) {
      return commandToQueue;
    }
    // Searches from the front for the first ordinary queued command.
    Iterator iterator = commandQueue.iterator();
    while (iterator.hasNext()) {
      String candidate = (String) iterator.next();
      if (!isRpmOrSpeedRequest(candidate)
          && !isBrakeRequest(candidate)
          && !isCanMonitorCommand(candidate)) {
        iterator.remove();
        // Queue [RPM, X] with a monitor command M returns X and leaves [M\r, RPM]. A null argument
        // just pulls a command, because enqueueCommand ignores null.
        enqueueCommand(commandToQueue);
        return candidate;
      }
    }
    // With no ordinary command queued, the given one goes back to the front and the caller gets
    // null.
    enqueueCommand(commandToQueue);
    return null;
  }

  // Resets all scan state, stops the foreground service and closes the Bluetooth connection.
  public final void resetSession() {
    try {
      sessionOpen = false;
      ecuRetrying = false;
      vinReady = false;
      activeHeader = "7E0";
      vin = null;
      ecuLastReply = "";
      frameBuffer = null;
      retryCount = 0;
      retryCount2 = 0;
      battExhausted = false;
      activeHeader2 = "";
      activeService = "";
      responseLines = null;
      retryCount3 = 0;
      candidateStage = 0;
      rangeDone = false;
      rangeHeader = "";
      rangeDid = "";
      candidateProfiles = null;
      profileIndex = 0;
      scanIndex = 0;
      inVinRound = false;
      extHeader = "";
      ecuHeader = "";
      odoCandidates = null;
      feQueueIndex = 0;
      feRetryIndex = 0;
      odoDone = false;
      odoHeader = "";
      customSession = "";

      resetPidState();
      batchQueue = null;
      batchQueueIndex = 0;
      retryCount5 = 0;
      batchLoaded = false;

      tankHeader = "";
      lastResponse2 = "";
      batchCount = 0;
      candidateEcus = null;
      errorCount = 0;
      attemptIndex = 0;
      busy = false;
      currentProtocol = "";
      dpfHead = "";
      adapterInfo = "";
      tpmsValues.clear();
      devices = null;
      connected = false;
      errorCount2 = 0;
      knownEcuIds.clear();
      lastPollTime = 0L;
      bleConnected = false;
      busy2 = false;
      stopRequested = false;
      scanActive = false;
      // The queue and commandPending are cleared together under queueLock, the same lock other
      // queue users take.
      synchronized (queueLock) {
        commandQueue.clear();
        commandPending = false;
      }
      cluFollowUp = false;
      awaitingReply = false;
      adapterReady = false;
      lastSpeechText = "";

      // The timers are cancelled before the link is closed, so no poll starts against closed
      // streams.
      if (pollTimer != null) {
        pollTimer.cancel();
        pollTimer = null;
      }
      if (watchdogTimer != null) {
        watchdogTimer.cancel();
        watchdogTimer = null;
      }

      // Stop foreground service
      try {
        // The foreground service is stopped by sending it the STOP action through startService,
        // and a failure is only logged.
        Intent svc = new Intent(this, ObdConnectionService.class);
        svc.setAction("com.galletix.obd.STOP_OBD_FG");
        startService(svc);
      } catch (Exception e) {
        Log.w("ECO_OBD", "ObdConnectionService stop: " + e.getMessage());
      }
      // The reader thread is interrupted before its input stream and the socket are closed.
      if (readerThread != null) {
        readerThread.interrupt();
        readerThread = null;
      }
      if (btInput != null) {
        btInput.close();
        btInput = null;
      }
      if (btOutput != null) {
        btOutput.close();
        btOutput = null;
      }
      if (btSocket != null) {
        btSocket.close();
        btSocket = null;
      }
    } catch (Exception e) {
      Log.e("ECO_OBD", "cleanup error", e);
    }
  }

  // Reads a whitelisted UDS 0x22 DID from a whitelisted ECU and reports the coolant result.
  public final void handleCoolantUds(String data) {
    String cmd = data.trim().toUpperCase(Locale.US);
    // Unlike the KWP path, a missing prefix returns without sending COOLANT_DONE.
    if (!cmd.startsWith("__COOLANT_UDS22__")) return;
    // The prefix is 17 characters long.
    String payload = cmd.length() > 17 ? cmd.substring(17) : "";
    if (payload.startsWith("#")) payload = payload.substring(1);

    String target = "7E0";
    String didClean;
    // "7E1#F405" gives target 7E1 and DID F405. "F405#X" keeps target 7E0 and uses F405 as the
    // DID, because the first part is not a known header.
    String[] parts = payload.split("#");
    if (parts.length >= 2) {
      String maybeTarget = parts[0].replaceAll("[^0-9A-F]", "");
      String maybeDid = parts[1].replaceAll("[^0-9A-F]", "");
      // The first part counts as the target only if it is a known ECU header
      didClean = maybeTarget;
      if (maybeTarget.length() == 3) {
        for (String t : ecuHeaders) {
          if (t.equals(maybeTarget)) {
            target = maybeTarget;
            didClean = maybeDid;
            break;
          }
        }
      }
    } else {
      // With one part, the whole payload is the DID and the target stays 7E0.
      didClean = payload.replaceAll("[^0-9A-F]", "");
    }

    if (didClean.length() > 4) didClean = didClean.substring(0, 4);

    boolean allowed = false;
    for (String t : ecuHeaders) {
      if (t.equals(target)) {
        allowed = true;
        break;
      }
    }
    if (allowed) {
      allowed = false;
      // The DID must be exactly four hex digits, not on the short blocklist, and listed in
      // headerCodes.
      if (didClean != null && didClean.length() == 4
          && !"F462".equals(didClean) && !"0105".equals(didClean) && !"0005".equals(didClean)) {
        for (String t : headerCodes) {
          if (t.equals(didClean)) {
            allowed = true;
            break;
          }
        }
      }
    }
    // A DID is also rejected when "22"+DID is a known UDS service.
    if (allowed && isKnownUdsService("22" + didClean)) {
      allowed = false;
    }
    if (!allowed) {
      notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":REJECT:WHITELIST");
      notifyJS("COOLANT_DONE:2");
      resetEcuSession();
      return;
    }

    try {
      sendCommand("ATCAF1\r", "OK", 400);
      sendCommand("ATSH" + target + "\r", "OK", 400);
      // These three DIDs get a longer wait (1600 instead of 900) and a longer raw excerpt (1200
      // instead of 280 characters).
      boolean slowLookup = "E001".equals(didClean) || "E006".equals(didClean) || "E004".equals(didClean);
      int timeout = slowLookup ? 1600 : 900;
      int maxLen = slowLookup ? 1200 : 280;
      String resp = sendCommand("22" + didClean + "\r", "", timeout);
      String clean = resp == null ? "" : resp.replace(" ", "").replace("\r", "").replace("\n", "").toUpperCase(Locale.US);
      String raw = truncateText(maxLen, resp);
      if (clean.contains("7F22")) {
        int idx = clean.indexOf("7F22");
        // Same NRC extraction as the KWP path, keyed on 7F22.
        String nrc = (idx >= 0 && clean.length() >= idx + 6) ? clean.substring(idx, Math.min(clean.length(), idx + 8)) : "7F22";
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":NRC:" + nrc + ":RAW=" + raw);
      } else if (clean.contains("NODATA") || clean.contains("UNABLE") || clean.contains("ERROR") || clean.isEmpty()) {
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":NODATA:RAW=" + raw);
      } else if (clean.contains("62" + didClean)) {
        Integer value = parseUdsTemperature(resp, didClean);
        if (value != null) notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OK:" + value + ":RAW=" + raw);
        else notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OKRAW:RAW=" + raw);
      } else {
        notifyJS("COOLANT_LOG:2:UDS:" + target + ":" + didClean + ":OTHER:RAW=" + raw);
      }
    } finally {
      resetEcuSession();
      notifyJS("COOLANT_DONE:2");
    }
  }

  // Puts a non-blank command back at the front of the queue, terminated with \r.
  public final void enqueueCommand(String commandToQueue) {
    // Null or whitespace-only commands are ignored.
    if (commandToQueue == null || commandToQueue.trim().isEmpty()) return;
    String normalized = commandToQueue.endsWith("\r")
        ? commandToQueue
        : commandToQueue + "\r";
    // addFirst makes the command the next one scanned, ahead of older entries.
    commandQueue.addFirst(normalized);
  }

  // Clears the pending auth pool for the given key, in memory and in preferences.
  public final void clearAuthPool(String key) {
    // The in-memory pool is cleared only if it belongs to this key, and the key must not be null.
    synchronized (stateLock) {
      if (key.equals(poolKey)) {
        poolKey = "";
        pendingCommands = null;
        authPoolExpiry = 0L;
      }
    }
    // The stored entries are removed for this key even when it is not the active one; commit
    // writes them synchronously.
    getSharedPreferences("eco_share_auth", android.content.Context.MODE_PRIVATE)
        .edit()
        .remove("pending_pool_" + key)
        .remove("pending_pool_id_" + key)
        .remove("pending_exp_" + key)
        .commit();
  }

  // Scans the emission table over the candidate ECUs, then re-reads the cached sources in rotation.
  public final void pollEmissionData() {
    // The retry counter only advances once a diesel scan has finished without caching anything.
    if (emissionDone && cacheByHeader.isEmpty() && isDieselVehicle()) {
      emissionTicks++;
      if (emissionTicks % 6 == 0) {
        // Nothing found so far: start a new scan every sixth poll
        emissionDone = false;
        counter = 0;
        emissionPidIndex = 0;
        emissionStep = 0;
        ecuList = null;
      }
    }
    if (!emissionDone) {
      // Diesel vehicles make up to 14 calls per poll and others make one. With 3 ECUs, each table
      // row takes 6 calls, so a diesel poll covers more than two rows.
      int maxPerTick = isDieselVehicle() ? 14 : 1;
      for (int i = 0; i < maxPerTick && !emissionDone; i++) {
        // The fuel check runs on each pass, so a gasoline vehicle finishes at once with
        // EM_DONE:GAS.
        if (!"GAS".equalsIgnoreCase(fuelType)
            && !"GASOLINE".equalsIgnoreCase(fuelType)) {
          // 7E0 comes first, then 7E headers derived from the last response, then 7E1 and 7E2; the
          // LinkedHashSet drops duplicates and keeps first-seen order.
          if (ecuList == null) {
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            ordered.add("7E0");
            for (Object address : extractEcuAddresses(lastResponse)) {
              String target = ecuHeaderFromReply((String) address);
              if (target != null && target.startsWith("7E")) {
                ordered.add(target);
              }
            }
            ordered.add("7E1");
            ordered.add("7E2");
            ecuList = new ArrayList<>(ordered);
            counter = 0;
            emissionPidIndex = 0;
            emissionStep = 0;
          }
          if (!ecuList.isEmpty() && counter < dpfPidTable.length) {
            String[] pid = dpfPidTable[counter];
            String targetHeader = (String) ecuList.get(emissionPidIndex);
            // Each entry is tried on each ECU twice: first with the flag set, then without
            boolean sendModeThree = emissionStep == 0;
            readEmissionPid(targetHeader, pid[1], pid[0], sendModeThree);
            // Order: row, then ECU, then the two flag steps, so the scan sends rows × ECUs × 2
            // requests in total.
            if (sendModeThree) {
              emissionStep = 1;
            } else {
              emissionStep = 0;
              emissionPidIndex++;
              if (emissionPidIndex >= ecuList.size()) {
                emissionPidIndex = 0;
                counter++;
                if (counter >= dpfPidTable.length) {
                  emissionDone = true;
                  // Each table key with no cached entry is reported as unsupported before
                  // EM_DONE:SCAN.
                  for (String[] row : dpfPidTable) {
                    if (!cacheByHeader.containsKey(row[0])) {
                      notifyJS("EM_UNSUPPORT:" + row[0]);
                    }
                  }
                  notifyJS("EM_DONE:SCAN");
                }
              }
            }
          } else {
            // Reached when the ECU list is empty or the row index is already past the table; it
            // reports the same way as normal completion.
            emissionDone = true;
            for (String[] row : dpfPidTable) {
              if (!cacheByHeader.containsKey(row[0])) {
                notifyJS("EM_UNSUPPORT:" + row[0]);
              }
            }
            notifyJS("EM_DONE:SCAN");
          }
        } else {
          emissionDone = true;
          notifyJS("EM_DONE:GAS");
        }
      }
    } else if (!cacheByHeader.isEmpty()) {
      // Cached entries are "header|command"; a "1003+" prefix sets the flag
      ArrayList keys = new ArrayList<>(cacheByHeader.keySet());
      // Sorting gives a stable order, so the rotation offset points at the same keys from one poll
      // to the next.
      Collections.sort(keys);
      if (!keys.isEmpty()) {
        final int size = keys.size();
        // With 10 keys, a diesel vehicle reads 0–5 and then 6,7,8,9,0,1; with 4 keys it reads all
        // four each poll and the offset stays 0.
        final int batchSize = isDieselVehicle() ? Math.min(6, size) : 1;
        for (int rr = 0; rr < batchSize; rr++) {
          int ri = (emissionRotation + rr) % size;
          String rk = (String) keys.get(ri);
          String entry = (String) cacheByHeader.get(rk);
          if (entry == null || !entry.contains("|")) continue;
          String[] parts = entry.split("\\|", 2);
          String h = parts[0];
          String lastCmd = parts[1];
          // "7E1|1003+CMD" sends "CMD\r" to 7E1 with the flag set; substring(5) removes the
          // "1003+" marker.
          boolean useModeThree = lastCmd.startsWith("1003+");
          String dispatchCmd = useModeThree ? lastCmd.substring(5) + "\r" : lastCmd + "\r";
          readEmissionPid(h, dispatchCmd, rk, useModeThree);
        }
        emissionRotation = (emissionRotation + batchSize) % size;
      }
      // EM_DONE:OK is sent on every rotation poll, whether or not a read worked.
      notifyJS("EM_DONE:OK");
    } else if ("GAS".equalsIgnoreCase(fuelType) || "GASOLINE".equalsIgnoreCase(fuelType)) {
      notifyJS("EM_DONE:GAS");
    } else {
      notifyJS("EM_DONE:NODATA");
    }
    // Every path ends by resetting the ECU session, including gasoline and no-data results.
    resetEcuSession();
  }

  /**
   * ATCRA with no address clears the adapter's receive-address filter so replies from any ID are
   * accepted again.
   */
  public final void clearReceiveAddress() {
    sendCommand("ATCRA\r", "OK", 600);
  }

}
