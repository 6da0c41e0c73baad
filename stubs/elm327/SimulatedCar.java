// Stand-in for the car behind an ELM327 Bluetooth OBD-II adapter: its live values, stored trouble
// codes, VIN, the ECUs on its 11-bit CAN bus (ISO 15765-4, 500 kbit/s) with their UDS data
// identifiers, and the frames it broadcasts. Elm327Adapter encodes this state by the OBD-II/UDS
// rules; tests and the start change it through the setters (all thread-safe).
package elm327;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SimulatedCar {
    /** Request header (11-bit CAN id) of the engine ECU; it answers from 7E8. */
    public static final int ENGINE = 0x7E0;
    /** Request header of the TPMS ECU (present while the car has tyre pressures); it answers from 7DE. */
    public static final int TPMS = 0x7D6;
    /** The engine's EMS frame, broadcast while the ignition is on: byte 1 is the coolant, C = x * 0.75 - 48. */
    public static final int EMS_FRAME = 0x329;
    static final int SVC_22 = 0x22, SVC_21 = 0x21;

    private boolean ignitionOn = true;
    private double rpm = 800, engineLoadPct = 20, throttlePct = 12, fuelLevelPct = 60, batteryVolts = 12.6;
    private int speedKmh = 0, coolantC = 90, intakeTempC = 30, ambientC = 20, oilTempC = 95;
    private long odometerKm = 12345, odometerAtClear = 12000;
    private String vin = "KMHD841C5LU123456";
    private double[] tyreKpa = {240, 240, 235, 235}; // kPa: FL, FR, RL, RR, or null for a car without TPMS ECU
    private final List<String> storedDtcs = new ArrayList<>(), pendingDtcs = new ArrayList<>(), permanentDtcs = new ArrayList<>();
    private final Set<Integer> ecus = new HashSet<>(Set.of(ENGINE));
    /** ECU request id -> (service << 16 | identifier) -> value. */
    private final Map<Integer, Map<Integer, byte[]>> data = new HashMap<>();
    private final Map<Integer, byte[]> busFrames = new LinkedHashMap<>();

    // ── live values ──
    public synchronized SimulatedCar setIgnitionOn(boolean on) { ignitionOn = on; return this; }
    public synchronized boolean isIgnitionOn() { return ignitionOn; }
    public synchronized SimulatedCar setRpm(double v) { rpm = v; return this; }
    public synchronized double getRpm() { return rpm; }
    public synchronized SimulatedCar setSpeedKmh(int v) { speedKmh = v; return this; }
    public synchronized int getSpeedKmh() { return speedKmh; }
    public synchronized SimulatedCar setCoolantC(int v) { coolantC = v; return this; }
    public synchronized int getCoolantC() { return coolantC; }
    public synchronized SimulatedCar setIntakeTempC(int v) { intakeTempC = v; return this; }
    public synchronized int getIntakeTempC() { return intakeTempC; }
    public synchronized SimulatedCar setAmbientC(int v) { ambientC = v; return this; }
    public synchronized int getAmbientC() { return ambientC; }
    public synchronized SimulatedCar setOilTempC(int v) { oilTempC = v; return this; }
    public synchronized int getOilTempC() { return oilTempC; }
    public synchronized SimulatedCar setEngineLoadPct(double v) { engineLoadPct = v; return this; }
    public synchronized double getEngineLoadPct() { return engineLoadPct; }
    public synchronized SimulatedCar setThrottlePct(double v) { throttlePct = v; return this; }
    public synchronized double getThrottlePct() { return throttlePct; }
    public synchronized SimulatedCar setFuelLevelPct(double v) { fuelLevelPct = v; return this; }
    public synchronized double getFuelLevelPct() { return fuelLevelPct; }
    public synchronized SimulatedCar setBatteryVolts(double v) { batteryVolts = v; return this; }
    public synchronized double getBatteryVolts() { return batteryVolts; }
    public synchronized SimulatedCar setOdometerKm(long v) { odometerKm = v; return this; }
    public synchronized long getOdometerKm() { return odometerKm; }
    /** Kilometres driven since the trouble codes were last cleared (OBD PID 31). */
    public synchronized long getKmSinceClear() { return Math.max(0, odometerKm - odometerAtClear); }

    /** Tyre pressures in kPa (front left, front right, rear left, rear right); null takes the TPMS ECU away. */
    public synchronized SimulatedCar setTyrePressuresKpa(double... kpa) {
        if (kpa != null && kpa.length != 4) throw new IllegalArgumentException("four tyres");
        tyreKpa = kpa == null ? null : kpa.clone();
        return this;
    }
    public synchronized double[] getTyrePressuresKpa() { return tyreKpa == null ? null : tyreKpa.clone(); }

    /** 17 characters, or null for a car that gives no VIN (mode 09 PID 02 then gets no answer). */
    public synchronized SimulatedCar setVin(String v) {
        if (v != null && v.length() != 17) throw new IllegalArgumentException("VIN must have 17 characters: " + v);
        vin = v;
        return this;
    }
    public synchronized String getVin() { return vin; }

    // ── trouble codes (SAE J2012 form, e.g. "P0301", "C1234", "B0001", "U0100") ──
    public synchronized SimulatedCar setStoredDtcs(String... codes) { return replace(storedDtcs, Arrays.asList(codes)); }
    public synchronized SimulatedCar setStoredDtcs(Collection<String> codes) { return replace(storedDtcs, codes); }
    public synchronized SimulatedCar addStoredDtc(String code) { storedDtcs.add(checkDtc(code)); return this; }
    public synchronized List<String> getStoredDtcs() { return new ArrayList<>(storedDtcs); }
    public synchronized SimulatedCar setPendingDtcs(String... codes) { return replace(pendingDtcs, Arrays.asList(codes)); }
    public synchronized List<String> getPendingDtcs() { return new ArrayList<>(pendingDtcs); }
    public synchronized SimulatedCar setPermanentDtcs(String... codes) { return replace(permanentDtcs, Arrays.asList(codes)); }
    public synchronized List<String> getPermanentDtcs() { return new ArrayList<>(permanentDtcs); }

    /** What mode 04 does: stored and pending codes go, permanent ones stay until the car clears them. */
    public synchronized void clearDtcs() {
        storedDtcs.clear();
        pendingDtcs.clear();
        odometerAtClear = odometerKm;
    }

    private SimulatedCar replace(List<String> list, Collection<String> codes) {
        List<String> checked = new ArrayList<>();
        for (String c : codes) checked.add(checkDtc(c));
        list.clear();
        list.addAll(checked);
        return this;
    }

    private static String checkDtc(String code) {
        String c = code == null ? "" : code.trim().toUpperCase(Locale.US);
        if (!c.matches("[PCBU][0-3][0-9A-F]{3}")) throw new IllegalArgumentException("not a DTC: " + code);
        return c;
    }

    // ── ECUs and their data identifiers ──
    /** Puts an ECU on the bus at this request header (e.g. "7C6"), with no data yet. */
    public synchronized SimulatedCar addEcu(String header) { ecus.add(headerId(header)); return this; }
    /** Takes the ECU off the bus with all its data (the engine too, if asked). */
    public synchronized SimulatedCar removeEcu(String header) {
        int id = headerId(header);
        ecus.remove(id);
        data.remove(id);
        return this;
    }
    public synchronized boolean hasEcu(int requestId) { return ecus.contains(requestId) || requestId == TPMS && tyreKpa != null; }

    /** UDS ReadDataByIdentifier (service 22) value of did on the ECU at header; adds that ECU. */
    public synchronized SimulatedCar setDid(String header, int did, byte[] value) { return put(header, SVC_22, did, value); }
    /** Removes one DID; the ECU stays (it then answers 7F 22 31 for it). */
    public synchronized SimulatedCar removeDid(String header, int did) { return remove(header, SVC_22, did); }
    /** KWP2000 ReadDataByLocalIdentifier (service 21) record; adds that ECU. */
    public synchronized SimulatedCar setLocalId(String header, int localId, byte[] value) { return put(header, SVC_21, localId, value); }
    public synchronized SimulatedCar removeLocalId(String header, int localId) { return remove(header, SVC_21, localId); }

    /**
     * The DID value, or null. Unless set otherwise, the engine also gives its VIN as DID F190, and
     * the TPMS ECU the tyre pressures as DIDs 0600-0603 (FL, FR, RL, RR) in 0.1 kPa, 16 bits.
     */
    public synchronized byte[] getDid(int requestId, int did) {
        byte[] v = get(requestId, SVC_22, did);
        if (v == null && requestId == ENGINE && did == 0xF190 && vin != null) v = vin.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (v == null && requestId == TPMS && tyreKpa != null && did >= 0x0600 && did <= 0x0603) {
            int w = (int) Math.max(0, Math.min(0xFFFF, Math.round(tyreKpa[did - 0x0600] * 10)));
            v = new byte[]{(byte) (w >> 8), (byte) w};
        }
        return v;
    }
    public synchronized byte[] getLocalId(int requestId, int localId) { return get(requestId, SVC_21, localId); }
    /** True when the ECU holds any record for this service (else it does not support it). */
    public synchronized boolean hasService(int requestId, int service) {
        Map<Integer, byte[]> m = data.get(requestId);
        if (m != null) for (int key : m.keySet()) if (key >>> 16 == service) return true;
        return false;
    }

    private SimulatedCar put(String header, int service, int id, byte[] value) {
        int ecu = headerId(header);
        ecus.add(ecu);
        data.computeIfAbsent(ecu, k -> new HashMap<>()).put(service << 16 | (id & 0xFFFF), value.clone());
        return this;
    }

    private SimulatedCar remove(String header, int service, int id) {
        Map<Integer, byte[]> m = data.get(headerId(header));
        if (m != null) m.remove(service << 16 | (id & 0xFFFF));
        return this;
    }

    private byte[] get(int ecu, int service, int id) {
        Map<Integer, byte[]> m = data.get(ecu);
        byte[] v = m == null ? null : m.get(service << 16 | (id & 0xFFFF));
        return v == null ? null : v.clone();
    }

    // ── frames the car sends by itself (what ATMA shows) ──
    /** A frame the car broadcasts about ten times a second, e.g. setBusFrame("329", 8 bytes). */
    public synchronized SimulatedCar setBusFrame(String canId, byte[] frameData) {
        if (frameData.length > 8) throw new IllegalArgumentException("CAN frames carry at most 8 bytes");
        busFrames.put(headerId(canId), frameData.clone());
        return this;
    }
    public synchronized SimulatedCar removeBusFrame(String canId) { busFrames.remove(headerId(canId)); return this; }
    /** Snapshot: the engine's EMS frame (unless set otherwise), then the frames in the order they were set. */
    public synchronized Map<Integer, byte[]> getBusFrames() {
        Map<Integer, byte[]> copy = new LinkedHashMap<>();
        if (ecus.contains(ENGINE) && !busFrames.containsKey(EMS_FRAME))
            copy.put(EMS_FRAME, new byte[]{0, (byte) Math.max(0, Math.min(0xFD, Math.round((coolantC + 48) / 0.75))), 0, 0, 0, 0, 0, 0});
        busFrames.forEach((k, v) -> copy.put(k, v.clone()));
        return copy;
    }

    /** "7C6" -> 0x7C6; only 11-bit ids. */
    static int headerId(String header) {
        int id = Integer.parseInt(header.trim(), 16);
        if (id < 0 || id > 0x7FF) throw new IllegalArgumentException("not an 11-bit CAN id: " + header);
        return id;
    }
}
