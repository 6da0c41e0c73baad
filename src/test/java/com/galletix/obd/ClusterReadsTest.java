package com.galletix.obd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The page's cluster reads. Every command isClusterCommand accepts is answered with
 * STATUS:CLUSTER_BLOCKED; trip reads on engine headers and __RESTORE_HDR__ run.
 */
public class ClusterReadsTest extends AppTestBase {

    /** Sends one page command once the code's 90 ms gate for status messages has passed. */
    private void send(String command) {
        long since = System.currentTimeMillis();
        awaitMessage(m -> System.currentTimeMillis() - since > 150, 2000);
        bridge.sendCommand(command);
    }

    @Test
    public void clusterReadsAreBlockedAndEngineTripAndRestoreRun() {
        car.setSpeedKmh(42);
        connect();
        awaitMessage("STATUS:VIN_HAVE", 10000);
        for (String c : new String[] {"__ODO__", "__RANGE__@7C6", "__CLU_BATCH__", "__RANGE_SKIP__"}) {
            send(c);
            awaitMessage("STATUS:CLUSTER_BLOCKED:" + c, 5000);
        }
        // A trip profile on the engine: F40D is the car's speed, 42 = 2A, which is no trip value.
        send("__TRIP__@7E0;F40D;EXT");
        assertTrue(awaitMessage("TRIP_RAW:7E0/F40D/", 15000).startsWith("TRIP_RAW:7E0/F40D/2A"));
        awaitMessage("TRIP_TRY:7E0/1003+22F40D\u2192NO", 1000);
        awaitMessage("TRIP_PENDING", 15000);
        send("__RESTORE_HDR__");
        awaitMessage("STATUS:HDR_RESTORED", 10000);
    }

    @Test
    public void tripToAnUnknownHeaderIsBlockedLikeACluster() {
        connect();
        awaitMessage("STATUS:VIN_HAVE", 10000);
        send("__TRIP__@7E5;B007");
        awaitMessage("STATUS:CLUSTER_BLOCKED:__TRIP__@7E5;B007", 5000);
    }
}
