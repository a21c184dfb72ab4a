/*
 * Holds a Header and its encoded payload, and serializes them for sending. A Builder payload
 * method picks the message: it writes a tagged payload into a little-endian ByteBuffer, stores it
 * in payload, then calls headerBuilder.initialize with the message Type and that payload's length.
 * build then copies the header fields and keeps the payload array. Each payload begins with an
 * encryption byte, followed by tag bytes that carry Flag.NEXT on every field except the last. The
 * address setters may run before or after the payload method, because initialize leaves the
 * address fields alone.
 */
package dk.dravavia.teststation.network.model;

import dk.dravavia.teststation.test.AlarmRequest;
import dk.dravavia.teststation.util.Encoder;
import dk.dravavia.teststation.util.PacketUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet structure made of the Header and the serialized payload
 */
public class Packet {
    public final Header header;
    /**
     * This is the Builder's own payload array, not a copy, so later writes into that array show up
     * in toBytes.
     */
    public final byte[] payload;

    /**
     * Create an instance from a Builder
     * @param builder A {@link Builder} already initialized with data
     *                structures
     */
    private Packet(Builder builder) {
        // Header copies the builder's fields here, so changes made to headerBuilder after build do
        // not reach this packet.
        header        = new Header(builder.headerBuilder);
        payload       = builder.payload;
    }

    /**
     * Convert the {@link Packet} to a byte array
     * @return  {@link Packet} converted to bytes
     */
    public byte[] toBytes () {
        // Writes the header fields little-endian in declaration order and fills exactly the 33
        // allocated bytes; a new Header field added without growing the buffer throws
        // BufferOverflowException.
        byte[] headerByte = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(header.length)

                .putShort(header.year)

                .put(header.month)
                .put(header.day)
                .put(header.hour)
                .put(header.minute)
                .put(header.second)

                .putShort(header.typeHigh)
                .putShort(header.typeLow)

                .put(header.reserved)
                .put(header.protocolVersion)

                .putInt(header.clientAddress)
                .putShort(header.clientPort)

                .putInt(header.serverAddress)
                .putShort(header.serverPort)

                .put(header.flagsA)
                .put(header.flagsB)

                .put(header.sequenceFlag)
                .put(header.requestId)

                .putShort(header.padding)
                .array();

        // Puts the header first and the payload after it. toBytes throws NullPointerException on a
        // null payload, so one of the payload methods must run before it.
        byte[] result =  new byte[headerByte.length + payload.length];
        System.arraycopy(headerByte, 0, result, 0, headerByte.length);
        System.arraycopy(payload, 0, result, headerByte.length, payload.length);

        return result;
    }


    /**
     * deviceUid, gsmState, signalStrength, batteryLevel, powerStatus, sequence and softwareVersion
     * are inputs that the payload methods read; only headerBuilder and payload reach the built
     * Packet.
     */
    public static class Builder {
        public Header.Builder headerBuilder;
        public String deviceUid;
        public String gsmState;
        public String signalStrength;
        public byte batteryLevel;
        public boolean powerStatus;
        /**
         * clientAckPayload, phoneStatusPayload and alarmResponsePayload write this field, while
         * the connect and setup requests take their sequence number as an argument instead.
         */
        public short sequence;
        public String softwareVersion;
        public byte[] payload;

        public Builder() {
            headerBuilder = new Header.Builder();
        }

        public Packet build() {
            return new Packet(this);
        }

       // ------------------------------- CONNECT ----------------------------------------------------

       public Builder registrationRequestPayload() {
           // 20 bytes in total: the flag byte, tag and short, array tag and count byte, three
           // shorts, a second array tag and count byte and three shorts. Only the high half of each
           // type code is sent. For example, DEVICE_DATA gives 0x6A.
           this.payload =  ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                   .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                   .put((byte) (DataType.USHORT.code | Flag.NEXT.code))
                   .putShort((short) 0x020D)
                   .put((byte) (DataType.SHORT_ARRAY.code | Flag.NEXT.code))
                   .put((byte) 2)
                   .putShort((short) (Type.ALARM_ADD_RESPONSE.code >> 16))
                   .putShort((short) (Type.DEVICE_DATA.code >> 16))
                   .putShort((short) (Type.DEVICE_RAW_DATA.code >> 16))
                   .put(DataType.SHORT_ARRAY.code)
                   .put((byte) 2)
                   .putShort((short) 1)
                   .putShort((short) 1)
                   .putShort((short) 101)
                   .array();

           // initialize has to run after the payload exists, because the header length is derived
           // from the payload size.
           headerBuilder.initialize(Type.REGISTRATION_REQUEST,
                   (short) (payload).length);

           return this;
       }

       // ---------------------------------- ACKNOWLEDGEMENTS -----------------------------------------

       public Builder clientAckPayload(AlarmRequest request ) throws UnsupportedEncodingException {
           // messageLength counts characters and is written as one signed byte. A message of 128
           // or more characters gives a negative length, for example 128 becomes -128, and
           // allocate then throws IllegalArgumentException.
           byte[] messageBytes = Encoder.getIsoBytes(request.message);
           byte messageLength = (byte) request.message.length();

           // 9 fixed bytes: the flag byte, the tagged sequence (3), the string tag and length (2),
           // and a final tagged zero short (3), so a 5-character message gives 14 bytes.
           ByteBuffer payloadBuffer = ByteBuffer.allocate(9 + messageLength).order(ByteOrder.LITTLE_ENDIAN)
                   .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                   .put((byte) (DataType.USHORT.code | Flag.NEXT.code))/* Sequence No */
                   .putShort(sequence)
                   .put((byte) (DataType.STRING.code | Flag.NEXT.code))/* Message */
                   .put(messageLength)
                   .put(messageBytes)
                   // ----------------------------------------------------
                   .put(DataType.USHORT.code)
                   .putShort((short) 0);


           this.payload =  payloadBuffer.array();

           headerBuilder.initialize(Type.CLIENT_ACKNOWLEDGEMENT,
                   (short) payload.length);

           // The acknowledgement points back to the request by copying that packet's sequenceFlag
           // into requestId.
           headerBuilder.requestId = request.packet.header.sequenceFlag;

           return this;
       }

       /**
        * PacketUtil.ipv4ToInt turns the address string into an int, and toBytes writes that int
        * and the port little-endian.
        */
       public Builder setServerAddress(String address, short port) {
           headerBuilder.serverAddress = PacketUtil.ipv4ToInt(address);
           headerBuilder.serverPort = port;

           return this;
       }

       public Builder setClientAddress(String address, short port) {
           headerBuilder.clientAddress = PacketUtil.ipv4ToInt(address);
           headerBuilder.clientPort = port;

           return this;
       }

        /**
         * 6 fixed bytes: the flag byte, the tagged sequence (3), and the string tag and length
         * byte (2). The size uses deviceName.length(), and ISO-8859-1 writes one byte per char, so
         * the two agree. A name over 255 characters wraps its length byte, so 300 is written as
         * 44.
         */
        public Builder connectRequestPayload(short sequenceNumber, String deviceName) throws UnsupportedEncodingException {
           this.payload = ByteBuffer.allocate(6 + deviceName.length()).order(ByteOrder.LITTLE_ENDIAN)
                   .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                   .put((byte) (DataType.USHORT.code | Flag.NEXT.code))
                   .putShort(sequenceNumber)
                   // Name of the device
                   .put(DataType.STRING.code)
                   .put((byte) deviceName.length())
                   .put(deviceName.getBytes("ISO-8859-1"))
                   .array();

           headerBuilder.initialize(Type.CONNECT_REQUEST,
                   (short) payload.length);

           return this;
       }

       /**
        * Uses the same layout as connectRequestPayload, with the mobile name and the SETUP_REQUEST
        * type.
        */
       public Builder setupRequestPayload(short sequenceNumber, String mobileName) throws UnsupportedEncodingException {
           this.payload = ByteBuffer.allocate(6 + mobileName.length()).order(ByteOrder.LITTLE_ENDIAN)
                   .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                   .put((byte) (DataType.USHORT.code | Flag.NEXT.code))
                   .putShort(sequenceNumber)
                   // Name of the mobile
                   .put(DataType.STRING.code)
                   .put((byte) mobileName.length())
                   .put(mobileName.getBytes("ISO-8859-1"))
                   .array();

           headerBuilder.initialize(Type.SETUP_REQUEST,
                   (short) payload.length);

           return this;

       }
        // ----------------------------------- STATUS ---------------------------------------------------
        public Builder phoneStatusPayload() throws UnsupportedEncodingException {
            // deviceUid, gsmState, signalStrength and softwareVersion must all be set before this
            // call. Each length is written as a single byte, so strings over 255 characters do not
            // round-trip.
            int deviceUidLength         = deviceUid.length();
            int gsmStateLength          = gsmState.length();
            int signalStrengthLength    = signalStrength.length();
            int softwareVersionLength   = softwareVersion.length();

            // 21 fixed bytes: the flag byte, tag and short (3), three string tags with length
            // bytes (6), two tagged bytes (4), tagged int (5), and the software version's tag and
            // length (2).
            ByteBuffer buffer = ByteBuffer
                    .allocate(21 + deviceUidLength + gsmStateLength + signalStrengthLength
                            + softwareVersionLength)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                    .put((byte) (DataType.USHORT.code | Flag.NEXT.code))
                    .putShort(sequence)
                    // ----------------------------------------------------
                    .put((byte) (DataType.STRING.code | Flag.NEXT.code))
                    .put((byte) deviceUidLength)
                    .put(Encoder.getIsoBytes(deviceUid))
                    // ----------------------------------------------------
                    .put((byte) (DataType.STRING.code | Flag.NEXT.code))
                    .put((byte) gsmStateLength)
                    .put(Encoder.getIsoBytes(gsmState))
                    // ----------------------------------------------------
                    .put((byte) (DataType.STRING.code | Flag.NEXT.code))
                    .put((byte) signalStrengthLength)
                    .put(Encoder.getIsoBytes(signalStrength))
                    // ----------------------------------------------------
                    .put((byte) (DataType.UBYTE.code | Flag.NEXT.code))
                    .put(batteryLevel)
                    // ----------------------------------------------------
                    .put((byte) (DataType.UBYTE.code | Flag.NEXT.code))
                    .put(powerStatus ? (byte) 1 : (byte) 0)
                    // ----------------------------------------------------
                    .put((byte) (DataType.UINT.code | Flag.NEXT.code))
                    .putInt(0)
                    ;


            // The software version is the last field, so its tag leaves out Flag.NEXT.
            buffer.put(DataType.STRING.code)
                    .put((byte) softwareVersionLength)
                    .put(Encoder.getIsoBytes(softwareVersion));

            // The buffer was sized to fit the fields exactly, so array() returns the whole payload
            // with no spare bytes.
            payload = buffer.array();

            // With four 5-character strings the payload is 21 + 20 = 41 bytes, so initialize sets
            // the header length to 31 + 41 = 72.
            headerBuilder.initialize(Type.PHONE_STATUS_NOTIFICATION, (short) payload.length);

            return this;
        }

        // ----------------------------------- ALARM ----------------------------------------------------
        public Builder alarmResponsePayload(AlarmRequest request, AlarmAction action) throws UnsupportedEncodingException {
            // 13 fixed bytes: the flag byte, the tagged sequence (3), the string tag and length
            // (2), the tagged alarm id (5) and the tagged action byte (2). messageLength has the
            // same one-byte limit as in clientAckPayload.
            byte[] messageBytes = Encoder.getIsoBytes(request.message);
            byte messageLength = (byte) request.message.length();

            ByteBuffer buffer = ByteBuffer
                    .allocate(13 + messageLength)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (Flag.ENCRYPTION_DISABLED.code | 0))
                    .put((byte) (DataType.USHORT.code | Flag.NEXT.code))/* Sequence No */
                    .putShort(sequence)
                    .put((byte) (DataType.STRING.code | Flag.NEXT.code))/* Message */
                    .put(messageLength)
                    .put(messageBytes)
                    .put((byte) (DataType.UINT.code | Flag.NEXT.code))
                    .putInt(request.alarmId)
                    // ----------------------------------------------------
                    .put(DataType.UBYTE.code)
                    .put(action.code);

            payload = buffer.array();

            headerBuilder.initialize(Type.ALARM_RESPONSE, (short) payload.length);
            // Copies the request packet's sequenceFlag as this response's requestId, after
            // initialize has zeroed it.
            headerBuilder.requestId = request.packet.header.sequenceFlag;

            return this;
        }
    }
}
