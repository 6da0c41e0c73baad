package com.galletix.obd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tyre pressures, battery, coolant, emission and brake reads the page queues. */
public class SubsystemReadsTest extends AppTestBase {

    /** Connects and waits until the VIN step is over. */
    private void connectIdle() {
        connect();
        awaitMessage("STATUS:VIN_HAVE", 10000);
    }

    /** Sends one page command once the code's 90 ms gate for status messages has passed. */
    private void send(String command) {
        long since = System.currentTimeMillis();
        awaitMessage(m -> System.currentTimeMillis() - since > 150, 2000);
        bridge.sendCommand(command);
    }

    /** The first page message from index from on that starts with prefix. */
    private String awaitAfter(int from, String prefix, long timeoutMs) {
        awaitMessage(m -> messages().subList(from, messages().size()).stream().anyMatch(x -> x.startsWith(prefix)), timeoutMs);
        return messages().subList(from, messages().size()).stream().filter(x -> x.startsWith(prefix)).findFirst().get();
    }

    @Test
    public void tpmsAndBatteryReportTheCarsValues() {
        car.setTyrePressuresKpa(230, 232.5, 228, 241).setBatteryVolts(12.3);
        connectIdle();
        send("__BATT__");
        assertEquals("BATT_V:12.3:ECU:7E0/0142", awaitMessage("BATT_V:", 15000));
        // TPMS reads wait for the quiet period after the VIN step (TPMS_DONE:WAIT), as the page's poll does.
        String done;
        do {
            int from = messages().size();
            send("__TPMS__");
            done = awaitAfter(from, "TPMS_DONE:", 15000);
        } while (done.equals("TPMS_DONE:WAIT"));
        assertEquals("TPMS_DONE:OK", done);
        // kPa x 0.145038, one decimal
        assertEquals("TPMS_VAL:tire_fl:33.4", awaitMessage("TPMS_VAL:tire_fl:", 1000));
        assertEquals("TPMS_VAL:tire_fr:33.8", awaitMessage("TPMS_VAL:tire_fr:", 1000));
        assertEquals("TPMS_VAL:tire_rl:33.1", awaitMessage("TPMS_VAL:tire_rl:", 1000));
        assertEquals("TPMS_VAL:tire_rr:35.0", awaitMessage("TPMS_VAL:tire_rr:", 1000));
    }

    @Test
    public void rememberedUdsBatterySourceIsReadFirst() {
        car.setDid("7E0", 0x0042, new byte[] {0x30, (byte) 0xD4}); // 12500 mV
        connectIdle();
        // The source an earlier run found: plan 1 asks it again.
        activity.batterySourceHeader = "7E0";
        activity.batterySourceRequest = "220042";
        send("__BATT__");
        assertEquals("BATT_V:12.5:ECU:7E0/220042", awaitMessage("BATT_V:", 15000));
    }

    @Test
    public void coolantFromCanUdsAndMode01Agree() {
        car.setCoolantC(87);
        connectIdle();
        send("__COOLANT_CANMON__");
        awaitMessage(m -> m.startsWith("COOLANT_LOG:3:CAN:OK:87:ID=329"), 15000);
        send("__COOLANT_UDS22__#7E0#F405");
        awaitMessage(m -> m.startsWith("COOLANT_LOG:2:UDS:7E0:F405:OK:87:"), 15000);
        send("__COOLANT_0105__");
        awaitMessage(m -> m.startsWith("COOLANT_LOG:1:PID:0105:OK:87:"), 15000);
    }

    @Test
    public void coolantCanMonitorWithoutReadingLeavesNoReceiveFilter() {
        car.setCoolantC(95).setBusFrame("329", new byte[] {0, (byte) 0xFE, 0, 0, 0, 0, 0, 0}); // sensor value "not available"
        connectIdle();
        send("__COOLANT_CANMON__");
        awaitMessage("COOLANT_LOG:3:CAN:NODATA", 20000);
        awaitMessage("COOLANT_DONE:3", 5000);
        // The capture filtered on 545 last; the engine's 7E8 replies must come through again.
        send("__COOLANT_0105__");
        awaitMessage(m -> m.startsWith("COOLANT_LOG:1:PID:0105:OK:95:"), 15000);
    }

    @Test
    public void emissionScanDecodesTheEngineDids() {
        connectIdle();
        send("__EMISSION__:diesel");
        // 22F442 mirrors PID 42, the control module voltage: 12.6 V = 12600 mV, read as 2 bytes / 10.
        assertEquals("EM_VAL:dpf_dp:1260.0", awaitMessage("EM_VAL:dpf_dp:", 30000));
        awaitMessage("EM_TRY:7E0/1003+22F40E:dpf_soot", 1000);
    }

    @Test
    public void brakeReadWithoutDidIsRejectedAndAutoholdCountsFrames() {
        car.setBusFrame("4F1", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        connectIdle();
        send("__BRAKE_UDS22__");
        assertEquals("BRAKE_UDS:UDS:7D1::REJECT:WHITELIST", awaitMessage("BRAKE_UDS:", 10000));
        awaitMessage("BRAKE_DONE:2", 5000);
        send("__AUTOHOLD_CAN__");
        String end = awaitMessage("AUTOHOLD_CAN:END:4F1:frames=", 15000);
        assertEquals(true, Integer.parseInt(end.substring(end.indexOf('=') + 1)) > 0);
    }
}
