package eu.ralrorio.obaligner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Minimal SNMPv1 client over UDP. Socket, host, port and request counter are static and shared by
 * every call, and each call overwrites host and port.
 */
public class SNMP {

    /**
     * Milliseconds per receive. Set waits twice as long as Get.
     */
    private static final int timeout = 5000;
    // client udp socket
    private static DatagramSocket sckUDP;
    // server host info
    private static InetAddress host;
    private static int port;
    private static int RequestID;

    /**
     * Sends a GetRequest with a NULL value for variable var of the board in slot. Failures come
     * back as a response with Error set instead of an exception.
     */
    public static SnmpResponse Get(byte slot, byte var,
                                   String hostIP, Integer hostPort) {
        //INSTANTIATE NEW SOCKET (IF NULL) AND GET REMOTE HOST
        try {
            SetSocket();
            SetHost(hostIP);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        // GetResponse reads host and port, so they must be set before it runs.
        port = hostPort;
        //RETRIEVE NEXT REQUEST ID
        int requestID = GetNextRequestID();
        //CREATE SNMP REQUEST DATAGRAM STREAM
        //0xA0 = GetRequest
        byte[] OptData = CreateMessageStream((byte) 0xA0, requestID, slot, (short) var, null);
        //CREATE SNMP REQUEST DATAGRAM PACKET
        DatagramPacket sndPKT = new DatagramPacket(OptData, OptData.length, host, port);
        //SEND THE PACKET
        try {
            sckUDP.send(sndPKT);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        //GET SNMP RESPONSE
        return GetResponse(requestID, timeout);
    }

    /**
     * SetRequest with the value sent as an OCTET STRING.
     */
    public static SnmpResponse Set(byte slot, byte var,
                                   String Value, String hostIP, int hostPort) {
        //INSTANTIATE NEW SOCKET (IF NULL) AND GET REMOTE HOST
        try {
            SetSocket();
            SetHost(hostIP);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        port = hostPort;
        //RETRIEVE NEXT REQUEST ID
        int requestID = GetNextRequestID();
        //CREATE SNMP REQUEST DATAGRAM STREAM
        //0xA3 = SetRequest
        byte[] OptData = CreateMessageStream((byte) 0xA3, requestID, slot, (short) var, Value);
        //CREATE SNMP REQUEST DATAGRAM PACKET
        DatagramPacket sndPKT = new DatagramPacket(OptData, OptData.length, host, port);
        //SEND THE PACKET
        try {
            sckUDP.send(sndPKT);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        //GET SNMP RESPONSE
        return GetResponse(requestID, timeout * 2);
    }

    /**
     * SetRequest with the value sent as an INTEGER.
     */
    public static SnmpResponse Set(byte slot, byte var, int Value,
                                   String hostIP, int hostPort) {

        //INSTANTIATE NEW SOCKET (IF NULL) AND GET REMOTE HOST
        try {
            SetSocket();
            SetHost(hostIP);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        port = hostPort;
        //RETRIEVE NEXT REQUEST ID
        int requestID = GetNextRequestID();
        //CREATE SNMP REQUEST DATAGRAM STREAM
        //0xA3 = SetRequest
        byte[] OptData = CreateMessageStream((byte) 0xA3, requestID, slot, (short) var, Value);
        //CREATE SNMP REQUEST DATAGRAM PACKET
        DatagramPacket sndPKT = new DatagramPacket(OptData, OptData.length, host, port);
        //SEND THE PACKET
        try {
            sckUDP.send(sndPKT);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        //GET SNMP RESPONSE
        return GetResponse(requestID, timeout * 2);
    }


    private static void SetSocket() throws Exception {
        // The socket is created once and reused by later calls. A late reply to an earlier request
        // can still arrive on it, which is why GetResponse matches request IDs.
        if (sckUDP == null) sckUDP = new DatagramSocket();
    }

    private static void SetHost(String hostIP) throws Exception {
        host = InetAddress.getByName(hostIP);
    }

    /**
     * Builds Sequence{version 0, community "public", PDU{request ID, error status 0, error index
     * 0, list{binding{OID, value}}}}. Every length is one short-form byte, so each part must stay
     * at or below 127 bytes.
     */
    private static byte[] CreateMessageStream(byte optype, int requestID,
                                              byte slot, short var, Object Value) {

        byte[] objID = {0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x81, (byte) 0x96, 0x16, 0x01, 0x00};
        byte[] OIDData;
        byte[] valType = new byte[2];
        byte[] valueBytes;
        byte[] reqID;
        byte[] optDataSet;
        byte[] message;


        //SET OBJECT IDENTIFIER (OID)
        objID[objID.length - 1] = (byte) (slot + 2);
        //SET OBJECT INDEX
        if (var <= 0x7F) {
            // An index up to 0x7F fits in one trailing OID byte.
            OIDData = Arrays.copyOf(objID, objID.length + 1);
            OIDData[OIDData.length - 1] = (byte) var;
        } else {
            OIDData = Arrays.copyOf(objID, objID.length + 2);
            OIDData[OIDData.length - 2] = (byte) (var & 0xFF);
            OIDData[OIDData.length - 1] = (byte) ((var >>> 8) & 0xFF);
        }

        //SET VALUE TYPE
        if (Value == null) valType[0] = 0x05;
        else if (Value instanceof String) valType[0] = 0x04;
        else valType[0] = 0x02;
        //SET VALUE
        switch (valType[0]) {
            // Uses the fewest two's-complement bytes. For example, -1 gives 02 01 FF and 200 gives
            // 02 02 00 C8.
            case 0x02:
                if ((Integer) Value >= -0x80 && (Integer) Value <= 0x7F) {
                    valueBytes = Arrays.copyOf(valType, 3);
                    valueBytes[1] = 0x01;
                    // Takes the low bytes from the big-endian array returned by intToByteArray.
                    System.arraycopy(intToByteArray((Integer) Value), 3, valueBytes, 2, 1);
                } else if ((Integer) Value >= -0x8000 && (Integer) Value <= 0x7FFF) {
                    valueBytes = Arrays.copyOf(valType, 4);
                    valueBytes[1] = 0x02;
                    System.arraycopy(intToByteArray((Integer) Value), 2, valueBytes, 2, 2);
                } else if ((Integer) Value >= -0x800000 && (Integer) Value <= 0x7FFFFF) {
                    valueBytes = Arrays.copyOf(valType, 5);
                    valueBytes[1] = 0x03;
                    System.arraycopy(intToByteArray((Integer) Value), 1, valueBytes, 2, 3);
                } else {
                    valueBytes = Arrays.copyOf(valType, 6);
                    valueBytes[1] = 0x04;
                    System.arraycopy(intToByteArray((Integer) Value), 0, valueBytes, 2, 4);
                }
                break;
            case 0x04:
                // Each char is cut to its low byte. The length is one byte.
                valueBytes = Arrays.copyOf(valType, ((String) Value).length() + 2);
                valueBytes[1] = (byte) (((String) Value).length());
                for (int i = 0; i < ((String) Value).length(); i++)
                    valueBytes[i + 2] = (byte) ((String) Value).charAt(i);
                break;
            default:
                // Encodes NULL as 05 00, because valType[1] is still zero.
                valueBytes = valType;
                break;
        }

        //SET REQUEST ID
        // Minimal two's-complement INTEGER, as for the value: 1 gives 01, 128 gives 00 80 and 256
        // gives 01 00.
        reqID = intToByteArray(requestID);
        while (reqID.length > 1 && reqID[0] == 0 && (reqID[1] & 0x80) == 0)
            reqID = Arrays.copyOfRange(reqID, 1, reqID.length);
        //SET OPTION DATA USING ABOVE OBJECT IDENTIFIER AND OBJECT VALUE
        optDataSet = new byte[4 + reqID.length +
                (2 + 1) + (2 + 1) + (2 + 2) +
                (2 + OIDData.length + valueBytes.length)];
        optDataSet[0] = optype;
        // The PDU length excludes its own two-byte tag and length header.
        optDataSet[1] = (byte) (optDataSet.length - 2);
        optDataSet[2] = 0x02;                                   //Integer
        optDataSet[3] = (byte) reqID.length;                    //Len
        System.arraycopy(reqID, 0, optDataSet, 4, reqID.length); //Data
        optDataSet[4 + reqID.length] = 0x02;                     //Integer
        optDataSet[4 + reqID.length + 1] = 0x01;                     //Len
        optDataSet[4 + reqID.length + 1 + 1] = 0x00;                     //Data  //Error Value
        optDataSet[4 + reqID.length + 1 + 1 + 1] = 0x02;                     //Integer
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1] = 0x01;                     //Len   //Error Index
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1] = 0x00;                     //Data
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1] = 0x30;                     //Sequence
        // The list length is the binding length plus the binding's two header bytes.
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) (2 + OIDData.length + valueBytes.length + 2);   //Len   //Variable
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = 0x30;
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) (2 + OIDData.length + valueBytes.length);          //Len   //Bindings
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = 0x06;                       //ObjectID
        optDataSet[4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) OIDData.length;  //Len
        System.arraycopy(OIDData, 0, optDataSet, 4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1, OIDData.length);
        System.arraycopy(valueBytes, 0, optDataSet, 4 + reqID.length + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + OIDData.length,
                valueBytes.length);
        //PUT ALL TOGETHER IN THE MESSAGE BUFFER (+ SEQUENCE, VERSION (SNMPv1), COMMUNITY)
        message = new byte[2 + 4 + 7 + optDataSet.length];
        message[0] = 0x30;
        // Counts everything after this header: version TLV (3 bytes) plus community TLV (8 bytes)
        // plus the PDU.
        message[1] = (byte) (11 + optDataSet.length);                   //2=Sequence, 4=Version, 7=Community
        message[2] = 0x02;
        message[3] = 0x01;                                              //Len
        message[4] = 0x00;                                              //Version 1
        message[5] = 0x04;                                              //String
        message[6] = 0x06;                                              //Length
        for (int i = 0; i < 6; i++)                                      //Community Data ("public")
            message[i + 7] = (byte) "public".charAt(i);
        System.arraycopy(optDataSet, 0, message, 7 + 6, optDataSet.length);

        return message;
    }

    /**
     * Receives datagrams until one is a GetResponse (0xA2) carrying requestID. Stale or unparsable
     * datagrams are skipped. The timeout applies to each receive, so steady unrelated traffic can
     * extend the total wait.
     */
    private static SnmpResponse GetResponse(int requestID, int timeout) {
        int responseID = 0;
        byte[] RSPData = null;
        int RSPLength = 0;
        int StartPDUIndex = 0;
        int ReqIDLenIndex = 0;
        byte ReqIDLen = 0;
        boolean matched;
        //SET DATAGRAM SOCKET TIMEOUT
        try {
            // Set on every call because Get and Set use different timeouts on the same socket.
            sckUDP.setSoTimeout(timeout);
        } catch (Exception e) {
            return new SnmpResponse(e.toString());
        }
        //SEEK FOR THE CORRECT DATAGRAM
        do {
            //CREATE BUFFER (THE LARGEST UDP PAYLOAD, SO NO REPLY IS CUT SHORT)
            DatagramPacket rcvPKT = new DatagramPacket(new byte[65535], 65535, host, port);
            //READ THE RESPONSE
            try {
                sckUDP.receive(rcvPKT);
            } catch (SocketTimeoutException e) {
                return new SnmpResponse("Timeout.");
            } catch (Exception e) {
                return new SnmpResponse(e.toString());
            }
            matched = false;
            //GET RESPONSE BUFFER
            RSPData = rcvPKT.getData();
            RSPLength = rcvPKT.getLength();
            // Index 3 holds the version length. This assumes a one-byte outer sequence length.
            if (!inBounds(3, 1, RSPLength))
                continue;
            //LOCATE PDU TYPE (AFTER VERSION AND COMMUNITY)
            int CommunityLenIndex = RSPData[3] + 2 + 3;
            if (!inBounds(CommunityLenIndex, 1, RSPLength))
                continue;
            // The PDU tag follows the community value. For example, a version length of 1 puts the
            // community length at index 6, and a length of 6 there puts the PDU at index 13.
            StartPDUIndex = CommunityLenIndex + (RSPData[CommunityLenIndex] + 1);
            //GET RESPONSE ID
            ReqIDLenIndex = StartPDUIndex + 3;
            // Skips the PDU tag, the PDU length and the integer tag to reach the request ID
            // length.
            if (!inBounds(StartPDUIndex, 1, RSPLength) || !inBounds(ReqIDLenIndex, 1, RSPLength))
                continue;
            ReqIDLen = RSPData[ReqIDLenIndex];
            // Negative lengths fail inBounds because count must be at least 0. Lengths over 4
            // would overflow the 4-byte buffer.
            if (ReqIDLen > 4 || !inBounds(ReqIDLenIndex + 1, ReqIDLen, RSPLength))
                continue;
            // Just the value's bytes, which byteArrayToInt right-aligns: 00 80 reads back as 128.
            byte[] reqIDBytes = new byte[ReqIDLen];
            System.arraycopy(RSPData, ReqIDLenIndex + 1, reqIDBytes, 0, ReqIDLen);
            responseID = byteArrayToInt(reqIDBytes);
            matched = RSPData[StartPDUIndex] == (byte) 0xA2 && responseID == requestID;
        } while (!matched);

        //GET ERROR STATUS
        int ErrStatusLenIndex = ReqIDLenIndex + (ReqIDLen + 2);
        if (!inBounds(ErrStatusLenIndex, 1, RSPLength))
            return new SnmpResponse("Malformed response.");
        byte ErrStatusLen = RSPData[ErrStatusLenIndex];
        if (ErrStatusLen > 4 || !inBounds(ErrStatusLenIndex + 1, ErrStatusLen, RSPLength))
            return new SnmpResponse("Malformed response.");
        byte[] errStatusBytes = new byte[ErrStatusLen];
        System.arraycopy(RSPData, ErrStatusLenIndex + 1, errStatusBytes, 0, ErrStatusLen);
        int ErrStatus = byteArrayToInt(errStatusBytes);
        //GET ERROR INDEX
        int ErrIndexLenIndex = ErrStatusLenIndex + (ErrStatusLen + 2);
        if (!inBounds(ErrIndexLenIndex, 1, RSPLength))
            return new SnmpResponse("Malformed response.");
        int ErrIndexLen = RSPData[ErrIndexLenIndex];
        if (!inBounds(ErrIndexLenIndex + 1, ErrIndexLen, RSPLength))
            return new SnmpResponse("Malformed response.");
        // The error index is only decoded when the status reports an error. Index 0 names no
        // binding, as for tooBig or genErr, and is an error all the same.
        if (ErrStatus != 0) {
            if (ErrIndexLen > 4)
                return new SnmpResponse("Malformed response.");
            byte[] errIndexBytes = new byte[ErrIndexLen];
            System.arraycopy(RSPData, ErrIndexLenIndex + 1, errIndexBytes, 0, ErrIndexLen);
            int ErrIndex = byteArrayToInt(errIndexBytes);
            return new SnmpResponse("Object Value: " + ErrStatus + "Object Index: " + ErrIndex);
        }

        //RETRIEVE SNMP REQUEST RESPONSE VALUE (SKIP ERROR INDEX, VARIABLE AND BINDINGS HEADERS, OBJECT ID)
        int OIDLenIndex = ErrIndexLenIndex + (ErrIndexLen + 6);
        // +6 from the error index length byte skips the index value, the list tag and length, the
        // binding tag and length, and the OID tag, landing on the OID length.
        if (!inBounds(OIDLenIndex, 1, RSPLength))
            return new SnmpResponse("Malformed response.");
        // The value's type tag follows the OID bytes.
        int StartValueTypeIndex = OIDLenIndex + (RSPData[OIDLenIndex] + 1);
        if (!inBounds(StartValueTypeIndex, 2, RSPLength)
                || !inBounds(StartValueTypeIndex + 2, RSPData[StartValueTypeIndex + 1], RSPLength))
            return new SnmpResponse("Malformed response.");
        // A negative length byte was already rejected by inBounds above.
        byte[] SNMPValue = new byte[RSPData[StartValueTypeIndex + 1]];

        System.arraycopy(RSPData, StartValueTypeIndex + 2, SNMPValue, 0, SNMPValue.length);

        SnmpResponse response = new SnmpResponse();
        // ValueType keeps the raw tag even when Value stays null for types or lengths not decoded
        // below.
        response.ValueType = RSPData[StartValueTypeIndex];

        switch (RSPData[StartValueTypeIndex]) {
            case 0x02:
                switch (SNMPValue.length) {
                    case 1:
                        // A cast sign-extends one byte, which byteArrayToInt would not do.
                        response.Value = (int) SNMPValue[0];
                        break;
                    case 2:
                        response.Value = byteArrayToInt(SNMPValue);
                        break;
                    case 3:
                        response.Value = byteArrayToInt(SNMPValue);
                        break;
                    case 4:
                        response.Value = byteArrayToInt(SNMPValue);
                        break;
                    default:
                        break;
                }
                break;
            case 0x04:
                String ASCIIvalue = "";
                for (byte character : SNMPValue)
                    ASCIIvalue += (char) character;
                response.Value = ASCIIvalue;
                break;
            default:
                break;
        }

        return response;
    }

    /**
     * Written as offset <= length - count so a large count cannot overflow offset + count.
     */
    private static boolean inBounds(int offset, int count, int length) {
        return offset >= 0 && count >= 0 && offset <= length - count;
    }

    /**
     * Increments the shared counter before use, so the first ID is 1.
     */
    private static int GetNextRequestID() {
        if (RequestID < Integer.MAX_VALUE - 1) RequestID++;
        else RequestID = 0;
        return RequestID;
    }

    /**
     * Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
     */
    private static byte[] intToByteArray(final int i) {
        byte[] result = new byte[4];

        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[0] = (byte) ((i >> 24) & 0xFF);

        return result;
    }

    /**
     * Right-aligns up to 4 bytes and sign-extends 2- and 3-byte inputs. For example, {FF, 38}
     * gives -200, but a single byte {FF} gives 255. More than 4 bytes would overflow tmp.
     */
    private static int byteArrayToInt(byte[] b) {
        //SHIFT ARRAY BYTES TO RIGHT, THEN EXTEND THE SIGN OF 2 AND 3 BYTE VALUES
        byte[] tmp = new byte[4];
        System.arraycopy(b, 0, tmp, 4 - b.length, b.length);
        //ADD THE SIGN BIT IF NEEDED
        if (b.length == 2 && (b[0] & 0x80) == 0x80) {
            //BIGGEST POSITIVE VALUE WHEN LEN-1 -> 0x7FFF (0x8000, with the added sign bit, is the lowest negative value)
            tmp[0] = (byte) 0xFF;
            tmp[1] = (byte) 0xFF;
        } else if (b.length == 3 && (b[0] & 0x80) == 0x80) {
            //BIGGEST POSITIVE VALUE WHEN LEN-2 -> 0x7FFFFF (0x800000, with the added sign bit, is the lowest negative value)
            tmp[0] = (byte) 0xFF;
        }
        //MERGE BYTES
        return (tmp[0]) << 24
                | (tmp[1] & 0xFF) << 16
                | (tmp[2] & 0xFF) << 8
                | (tmp[3] & 0xFF);
    }

    private static byte[] reverseArray(byte[] array) {
        byte[] reversed = new byte[array.length];

        for (int i = 0; i < array.length; i++)
            reversed[reversed.length - 1 - i] = array[i];

        return reversed;
    }


    /**
     * Error is non-null on failure. Otherwise ValueType holds the BER tag and Value holds an
     * Integer, a String or null.
     */
    public static class SnmpResponse {
        public String Error;
        public byte ValueType;
        public Object Value;

        protected SnmpResponse() {
        }

        protected SnmpResponse(String error) {
            Error = error;
        }
    }


}
