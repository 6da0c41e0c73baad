package com.galletix.obd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** requestDtc reads stored, pending and permanent codes from 7E0 and 7E1. */
public class DtcTest extends AppTestBase {

    /** Connects, then lets the code's 90 ms gate for status messages pass. */
    private void connectQuiet() {
        connect();
        awaitMessage("STATUS:VIN_HAVE", 10000);
        long since = System.currentTimeMillis();
        awaitMessage(m -> System.currentTimeMillis() - since > 150, 2000);
    }

    @Test
    public void scanReportsTheCarsStoredCodes() {
        car.setStoredDtcs("P0301", "C1234");
        connectQuiet();
        bridge.requestDtc();
        awaitMessage("STATUS:DTC_SCAN", 5000);
        awaitMessage("STATUS:DTC_DONE", 30000);
        // Mode 03 on CAN: 43, the count, then two bytes per code (P0301 = 03 01, C1234 = 52 34).
        assertTrue(awaitMessage("DTC_RAW:7E0:", 1000).replace(" ", "").contains("4302" + "0301" + "5234"));
        assertTrue(awaitMessage("MIL:", 1000).replace(" ", "").contains("410182")); // MIL on, 2 codes
        assertTrue(messages().contains("DTC_TRY:7E1/03\u2192NO"));
    }

    @Test
    public void carWithoutStoredCodesStillReportsPendingAndEndsWithDone() {
        car.setPendingDtcs("P0420");
        connectQuiet();
        bridge.requestDtc();
        awaitMessage("STATUS:DTC_DONE", 30000);
        assertTrue(awaitMessage("DTC_RAW:7E0:", 1000).replace(" ", "").contains("4300"));
        assertTrue(awaitMessage("DTC_PENDING:7E0:", 1000).replace(" ", "").contains("47010420"));
        assertTrue(messages().contains("DTC_TRY:7E1/0A\u2192NO"));
    }

    @Test
    public void requestWithoutLinkSendsTheCodesEmptyMessage() {
        bridge.requestDtc();
        awaitMessage(String::isEmpty, 5000);
        assertFalse(messages().contains("STATUS:DTC_SCAN"));
    }
}
