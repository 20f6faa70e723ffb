package eu.ralrorio.obaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rack.RackAgent;

/**
 * The SNMPv1 encoding the app rests on, against the rack stand-in.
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

    @Test
    public void stringLongerThan100ByteDatagramIsSetAndReadBack() {
        String value = "0123456789".repeat(7);
        SNMP.SnmpResponse response = SNMP.Set((byte) 2, (byte) 24, value, "127.0.0.1", rack.getPort());
        assertNull(response.Error);
        assertEquals(value, response.Value);
        assertEquals(value, jSNMP.Get((byte) 2, (byte) 24, "127.0.0.1", rack.getPort()).Value);
    }

    @Test
    public void errorStatusWithErrorIndexZeroIsAnError() throws Exception {
        // An agent that answers with a general error (5) that names no binding (index 0)
        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[200], 200);
                    agent.receive(request);
                    byte[] reply = Arrays.copyOf(request.getData(), request.getLength());
                    // The PDU tag is at 13; the request ID's length at 16, then its bytes, then
                    // the error status' tag, length and value.
                    reply[13] = (byte) 0xA2;
                    reply[19 + reply[16]] = 5;
                    agent.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            answer.start();
            SNMP.SnmpResponse response = SNMP.Get((byte) 2, (byte) 53, "127.0.0.1", agent.getLocalPort());
            answer.join();
            assertEquals("Object Value: 5Object Index: 0", response.Error);
        }
    }
}
