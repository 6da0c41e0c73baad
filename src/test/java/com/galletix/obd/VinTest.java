/*
 * Drives the VIN search through the bridge against the simulated car and checks the page messages
 * it produces. Each test sets the car's VIN or its F190 reply, connects, then waits on
 * STATUS:VIN_REQ, VIN_HAVE, VIN_FAIL or VIN_DONE to learn which stage the search reached.
 * awaitAfter limits a check to messages after a given index, so messages from the connection's own
 * search cannot satisfy a later request.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The VIN from the car (UDS F190 or mode 09), the page's VIN controls, a car without VIN. */
public class VinTest extends AppTestBase {

    /**
     * Seventeen characters; dropping the first one gives the 16-character input that
     * noteSessionVin17 is expected to ignore.
     */
    private static final String OTHER_VIN = "1HGCM82633A004352";

    /** The first page message from index from on that starts with prefix. */
    private String awaitAfter(int from, String prefix, long timeoutMs) {
        // The predicate ignores its argument and rescans every message from index from, so it
        // holds once any of them carries the prefix.
        awaitMessage(m -> messages().subList(from, messages().size()).stream().anyMatch(x -> x.startsWith(prefix)), timeoutMs);
        // The wait above ensures a match exists, so get() succeeds; the earliest matching message
        // is returned.
        return messages().subList(from, messages().size()).stream().filter(x -> x.startsWith(prefix)).findFirst().get();
    }

    @Test
    public void connectReportsTheCarsVinAndASecondRequestAnswersFromIt() {
        car.setVin(OTHER_VIN);
        connect();
        assertEquals("VIN_STR:" + OTHER_VIN, awaitMessage("VIN_STR:", 10000));
        awaitMessage("STATUS:VIN_HAVE", 10000);
        // The index is taken after VIN_HAVE, so the checks below see only what requestVin
        // produces.
        int from = messages().size();
        bridge.requestVin();
        // The known VIN goes out at once (its prefix is one of the code's hidden strings), no new search.
        assertEquals(OTHER_VIN, awaitAfter(from, OTHER_VIN, 5000));
        awaitAfter(from, "STATUS:VIN_HAVE", 5000);
        // No VIN_REQ after the index shows the stored VIN was reused and no new search began.
        assertFalse(messages().subList(from, messages().size()).contains("STATUS:VIN_REQ"));
    }

    @Test
    public void blankF190LeavesTheVinToTheMode09MultiFrameReply() {
        // Seventeen zero bytes give F190 the right length but no characters, so the VIN checked
        // below has to come from mode 09.
        car.setDid("7E0", 0xF190, new byte[17]);
        bridge.connectBluetooth(ObdAdapterShadow.ADDRESS);
        awaitMessage("CONNECTED:", 10000);
        bridge.setVinAutoAttempt(9);
        assertEquals("VIN_STR:" + car.getVin(), awaitMessage("VIN_STR:", 60000));
        // This is checked only once the VIN is in, so VIN_BOOST:3 must have been sent by then.
        assertTrue(messages().contains("VIN_BOOST:3"));
        awaitMessage("STATUS:VIN_DONE", 30000);
        assertFalse(messages().contains("STATUS:VIN_FAIL"));
    }

    @Test
    public void carWithoutVinEndsInVinFail() {
        car.setVin(null);
        // The page's profile shortens the search windows; every source is still tried.
        bridge.connectBluetoothWithProfile(ObdAdapterShadow.ADDRESS,
            "{\"vinMaxRounds\":1,\"vinCollectMs\":1000,\"vinPreQuietMs\":0,\"vinDelayMs\":0}");
        awaitMessage("STATUS:VIN_REQ", 30000);
        // The long wait leaves room for every source to be tried, even with the shortened windows.
        awaitMessage("STATUS:VIN_FAIL", 240000);
        // VIN_DONE still follows a failure, so the search is also closed on this path.
        awaitMessage("STATUS:VIN_DONE", 10000);
        assertFalse(messages().stream().anyMatch(m -> m.startsWith("VIN_STR:")));
    }

    @Test
    public void cancelEndsTheSearchAndCollectingTakesTheVinFromThePagesRead() {
        car.setVin(null);
        connect();
        awaitMessage("STATUS:VIN_REQ", 10000);
        // Cancelling ends the search with VIN_DONE and no VIN_FAIL, as checked below.
        bridge.cancelVinCollection();
        awaitMessage("STATUS:VIN_DONE", 30000);
        assertFalse(messages().contains("STATUS:VIN_FAIL"));
        // The car gets a VIN only after the search ended, so the VIN_STR below comes from the
        // page's own 0902 read while collecting is on.
        car.setVin(OTHER_VIN);
        bridge.setVinCollecting(true);
        bridge.sendCommand("0902");
        assertEquals("VIN_STR:" + OTHER_VIN, awaitMessage("VIN_STR:", 20000));
    }

    @Test
    public void noteSessionVin17TakesOnlyAValidVin() {
        car.setVin(null);
        connect();
        awaitMessage("STATUS:VIN_REQ", 10000);
        bridge.noteSessionVin17(OTHER_VIN.substring(1)); // 16 characters: ignored
        // The padded lower-case form is accepted: one VIN_HAVE follows, and requestVin later
        // returns the upper-case VIN.
        bridge.noteSessionVin17(" " + OTHER_VIN.toLowerCase() + " ");
        awaitMessage("STATUS:VIN_DONE", 30000);
        // Exactly one VIN_HAVE shows the 16-character call was not taken as a VIN.
        assertEquals(1, messages().stream().filter("STATUS:VIN_HAVE"::equals).count());
        assertFalse(messages().contains("STATUS:VIN_FAIL"));
        int from = messages().size();
        bridge.requestVin();
        assertEquals(OTHER_VIN, awaitAfter(from, OTHER_VIN, 5000));
    }
}
