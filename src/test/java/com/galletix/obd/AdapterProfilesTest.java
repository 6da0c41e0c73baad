/*
 * Saves adapter profiles per Bluetooth address and checks that they are read back regardless of
 * the address's case, listed together as one JSON object with uppercase keys, and returned as
 * empty text for an empty, null or unknown address.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AdapterProfilesTest extends AppTestBase {

    @Test
    public void eachAdapterKeepsItsProfile() throws Exception {
        // Saved under a lowercase address but read back with the uppercase one, so the address key
        // is matched regardless of case.
        bridge.saveMacProfile("00:1d:a5:00:00:01", "{\"proto\":\"6\",\"header\":\"7E0\"}");
        bridge.saveMacProfile("AA:BB:CC:DD:EE:FF", "{\"proto\":\"7\"}");
        assertEquals("{\"proto\":\"6\",\"header\":\"7E0\"}", bridge.getMacProfile("00:1D:A5:00:00:01"));
        JSONObject all = new JSONObject(bridge.getAllMacProfiles());
        // Two different addresses give exactly two entries.
        assertEquals(2, all.length());
        assertEquals("{\"proto\":\"6\",\"header\":\"7E0\"}", all.getString("00:1D:A5:00:00:01"));
        assertEquals("{\"proto\":\"7\"}", all.getString("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void unknownOrEmptyAddressGetsEmptyProfile() {
        bridge.saveMacProfile("AA:BB:CC:DD:EE:FF", "{\"proto\":\"7\"}");
        assertEquals("", bridge.getMacProfile(""));
        assertEquals("", bridge.getMacProfile(null));
        assertEquals("", bridge.getMacProfile("11:22:33:44:55:66"));
    }

    @Test
    public void badJsonIsKeptAsTextAndLatestSaveWins() throws Exception {
        bridge.saveMacProfile("AA:BB:CC:DD:EE:FF", "{\"proto\":\"7\"}");
        // The second save replaces the first even though it is not valid JSON; the text is stored
        // as given.
        bridge.saveMacProfile("AA:BB:CC:DD:EE:FF", "{not json");
        assertEquals("{not json", new JSONObject(bridge.getAllMacProfiles()).getString("AA:BB:CC:DD:EE:FF"));
        // The lowercase lookup finds the entry saved under the same address in uppercase.
        assertEquals("{not json", bridge.getMacProfile("aa:bb:cc:dd:ee:ff"));
    }
}
