package eu.ralrorio.obaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rack.RackAgent;

/**
 * The SNMPv1 encoding the app's jobs rest on, against the rack stand-in.
 */
public class SNMPTest {

    private RackAgent rack;

    @Before
    public void startRack() throws Exception {
        rack = new RackAgent(0, Paths.get(RackAgent.TABLE));
    }

    @After
    public void stopRack() throws Exception {
        rack.close();
    }

    @Test
    public void getsAreAnsweredAsRequestIdPasses128And256() {
        // The request ID counts up from 1 in each process, so 300 Gets in a row cross the first
        // value with its top bit set (128, sent as 00 80) and the first of two bytes (256, 01 00).
        for (int i = 0; i < 300; i++) {
            SNMP.SnmpResponse response = SNMP.Get((byte) 2, (byte) 53, "127.0.0.1", rack.getPort());
            assertNull("Get " + i + ": " + response.Error, response.Error);
            assertEquals("Slot3", response.Value);
        }
    }

    @Test
    public void getOfVariableTheRackLacksGivesErrorText() {
        SNMP.SnmpResponse response = jSNMP.Get((byte) 2, (byte) 99, "127.0.0.1", rack.getPort());
        assertEquals("Object Value: 2Object Index: 1", response.Error);
        assertNull(response.Value);
    }
}
