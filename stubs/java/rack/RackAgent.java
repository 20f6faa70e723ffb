package rack;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the EK-HCT/4 rack, which is a device: a plain SNMPv1 agent on a loopback UDP port.
 * It answers each GetRequest from a table of board variables (stubs/rack.properties) and stores
 * each SetRequest's value, so what is written reads back; an OID it does not hold gets noSuchName.
 *
 * Start: java rack.RackAgent PORT [TABLE], or see the README.
 */
public class RackAgent implements CommandResponder, Closeable {

    public static final String TABLE = "stubs/rack.properties";

    private final Map<OID, Variable> table = new ConcurrentHashMap<>();
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    /** Port 0 takes any free port; getPort tells which. */
    public RackAgent(int port, Path tableFile) throws IOException {
        Properties rows = new Properties();
        try (Reader reader = Files.newBufferedReader(tableFile, StandardCharsets.UTF_8)) {
            rows.load(reader);
        }
        for (String oid : rows.stringPropertyNames())
            put(oid, rows.getProperty(oid));

        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    /** Sets a variable from a table value: "i:123" or "s:text". */
    public void put(String oid, String value) {
        Variable variable;
        if (value.startsWith("i:"))
            variable = new Integer32(Integer.parseInt(value.substring(2).trim()));
        else if (value.startsWith("s:"))
            variable = new OctetString(value.substring(2));
        else
            throw new IllegalArgumentException(oid + ": " + value);
        table.put(new OID(oid), variable);
    }

    /** The variable's value as text, or null when the rack does not hold it. */
    public String get(String oid) {
        Variable variable = table.get(new OID(oid));
        return variable == null ? null : variable.toString();
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.SET))
            return;

        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        // SNMPv1: one unknown variable fails the whole request, which comes back as it was sent.
        for (int i = 0; i < request.size(); i++) {
            if (!table.containsKey(request.get(i).getOid())) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                reply(event, response);
                return;
            }
        }
        for (int i = 0; i < response.size(); i++) {
            VariableBinding binding = response.get(i);
            if (request.getType() == PDU.SET)
                table.put(binding.getOid(), binding.getVariable());
            else
                binding.setVariable(table.get(binding.getOid()));
        }
        reply(event, response);
    }

    private <A extends org.snmp4j.smi.Address> void reply(CommandResponderEvent<A> event, PDU response) {
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            System.err.println("rack: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RackAgent PORT [TABLE]");
            System.exit(2);
        }
        RackAgent agent = new RackAgent(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : TABLE));
        System.out.println("EK-HCT/4 rack stand-in listening on 127.0.0.1:" + agent.getPort());
        Thread.currentThread().join();
    }
}
