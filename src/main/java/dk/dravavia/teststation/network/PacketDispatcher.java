package dk.dravavia.teststation.network;

import android.util.Log;

import dk.dravavia.teststation.network.model.DataType;
import dk.dravavia.teststation.network.model.Flag;
import dk.dravavia.teststation.network.model.Packet;
import dk.dravavia.teststation.network.model.Type;
import dk.dravavia.teststation.network.tcp.DataListener;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.AlarmTypeCR;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.RadioProtocol;
import dk.dravavia.teststation.test.TransmitterTypeCR;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses incoming packets on its own single worker thread, so packets are decoded and handed to
 * the listener one at a time, in the order they arrive.
 */
public class PacketDispatcher implements DataListener {

    public final PacketListener listener;
    public final ExecutorService executor;

    public PacketDispatcher(PacketListener packetListener) {
        listener = packetListener;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void dataReceived(Packet packet) {
        // The type lookup evaluates as (typeHigh << 16) | (typeLow & 0xffff). The mask stops a
        // negative low half from sign-extending over the high bits. For example, 0x020D and 0x0001
        // give 0x20D0001, which is ALARM_RESPONSE. The returned Future is not kept, so an
        // exception thrown inside a task is held there and not rethrown to the caller.
        executor.submit(() -> {
            // The packet type is split over the high and low halves of the header
            Type type = Type.byCode.get(packet.header.typeHigh << 16 | packet.header.typeLow & 0xffff);

            // Unknown codes, and known types other than the two below, are dropped without
            // notifying the listener.
            if (type != null) {
                switch (type) {
                    case ALARM_RESPONSE:
                        // A parse failure still reaches the listener, as an empty AlarmResponse.
                        listener.onAlarmResponse(parseAlarmResponse(packet));
                        break;
                    case DEVICE_DATA:
                        listener.onRawDeviceReceived(parseDeviceRaw(packet));
                        break;
                    }
                }
            }
        );
    }

    /**
     * Obtain the information contained in an Alarm Response packet
     * The unsupported encoding exception is thrown when the payload holds an unsupported data type
     * The index of bounds exception is thrown when the packet size is not compliant such
     * as when it reads message data
     * The class cast exception is thrown when a field holds another type than the one read
     * In each case an empty {@link AlarmResponse} is returned
     * @param packet Incoming packet
     */
    public static AlarmResponse parseAlarmResponse(Packet packet) {
        try {
            List<Object> data = decodePayload(packet.payload, false);

            // Element 0 is the leading flag byte from decodePayload, so fields start at index 1.
            // Fewer than 17 elements ends in IndexOutOfBoundsException and an empty response.
            if(data.size() <= 21) {
                AlarmResponse.Builder builder = new AlarmResponse.Builder();
                builder.id = (String) data.get(1);
                // The zone may arrive as a SHORT or an INT field. A Short is widened and
                // anything else is unboxed as an Integer.
                builder.zone = data.get(2) instanceof Short ? ((Short) data.get(2)).intValue() : (int) data.get(2);
                builder.type = (short) data.get(3);
                builder.alarmNumber = (Integer) data.get(4);
                builder.alarmTime = (String) data.get(5);
                builder.zoneName = (String) data.get(6);
                builder.customerId = (String) data.get(7);
                builder.customerName = (String) data.get(8);
                builder.customerAddress = (String) data.get(9);
                builder.customerPhone = (String) data.get(10);
                builder.customerInfo = (String) data.get(11);
                builder.customerArea = (String) data.get(12);
                builder.zonePriority = (Byte) data.get(13);
                builder.zoneSound = (Byte) data.get(14);
                builder.zoneCallback = (String) data.get(15);
                builder.callbackNumber = (String) data.get(16);
                return builder.build();
            } else if(data.size() > 21) {
                AlarmResponse.Builder builder = new AlarmResponse.Builder();
                builder.id = (String) data.get(1);
                // Longer payloads carry the zone at index 21. Every other field keeps the
                // same index as the shorter layout.
                builder.zone = data.get(21) instanceof Short ? ((Short) data.get(21)).intValue() : (int) data.get(21);
                builder.type = (short) data.get(3);
                builder.alarmNumber = (Integer) data.get(4);
                builder.alarmTime = (String) data.get(5);
                builder.zoneName = (String) data.get(6);
                builder.customerId = (String) data.get(7);
                builder.customerName = (String) data.get(8);
                builder.customerAddress = (String) data.get(9);
                builder.customerPhone = (String) data.get(10);
                builder.customerInfo = (String) data.get(11);
                builder.customerArea = (String) data.get(12);
                builder.zonePriority = (Byte) data.get(13);
                builder.zoneSound = (Byte) data.get(14);
                builder.zoneCallback = (String) data.get(15);
                builder.callbackNumber = (String) data.get(16);
                return builder.build();
            } else {
                return new AlarmResponse.Builder().build();
            }
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException
                | BufferUnderflowException | ClassCastException exception) {
            Log.w(PacketDispatcher.class.getSimpleName(), Log.getStackTraceString(exception));
            return new AlarmResponse.Builder().build();
        }
    }

    /**
     * Obtain the important information of a Device Raw or Device packet as it arrives from
     * the server
     * The unsupported encoding exception is thrown when the payload holds an unsupported data type
     * or does not come from a CR protocol W9 transmitter
     * The index of bounds exception is thrown when the packet size is not compliant such
     * as when it reads message data
     * The class cast exception is thrown when a field holds another type than the one read
     * In each case an empty {@link DeviceRaw} is returned
     * @param packet Incoming packet
     */
    public static DeviceRaw parseDeviceRaw(Packet packet) {
        try {
            // isRaw makes decodePayload reject anything that is not CR protocol with a W9
            // transmitter.
            List<Object> data = decodePayload(packet.payload, true);

            DeviceRaw.Builder builder = new DeviceRaw.Builder();
            // Read big-endian from the byte array at index 7, unlike the little-endian payload
            // fields. Masking with 0xff stops sign extension. For example, bytes 00 01 E2 40 give
            // 123456.
            builder.number = (((byte[]) data.get(7))[0] & 0xff) << 24
                        | (((byte[]) data.get(7))[1] & 0xff) << 16
                        | (((byte[]) data.get(7))[2] & 0xff) << 8
                        | (((byte[]) data.get(7))[3] & 0xff);
            // Needs at least 13 bytes in the array, although decodePayload accepts arrays from 7
            // bytes. A shorter array throws and yields an empty DeviceRaw.
            builder.serial = (((byte[]) data.get(7))[11] & 0xff) << 8 | ((byte[]) data.get(7))[12] & 0xff;
            builder.transmitterType = TransmitterTypeCR.fromCode(((byte[]) data.get(7))[6]);
            builder.alarmType = AlarmTypeCR.byCode.get(((byte[]) data.get(7))[10]);
            builder.flags = ((byte[]) data.get(7))[5];
            builder.label = (data.get(5)).toString();
            return new DeviceRaw(builder);
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException
                | BufferUnderflowException | ClassCastException exception) {
            Log.w(PacketDispatcher.class.getSimpleName(), Log.getStackTraceString(exception));
            return new DeviceRaw(new DeviceRaw.Builder());
        }
    }

    /**
     * Decode from an arbitrary payload according to the {@link DeviceRaw} or {@link AlarmResponse}
     * data structure
     * @param payload       Bytes array to be split according to the {@link DeviceRaw} or
     *                      {@link AlarmResponse} data structure
     * @param isRaw         Whether the payload must come from a CR protocol W9 transmitter
     * @return              Decoded data
     * @throws UnsupportedEncodingException when a data type is not supported or a raw payload
     *                      does not come from a CR protocol W9 transmitter
     */
    public static List<Object> decodePayload(byte[] payload, boolean isRaw)
            throws UnsupportedEncodingException {
        // Each element is one decoded field, in wire order, boxed as Byte, Short, Integer, byte[]
        // or String. Multibyte values are little-endian. An empty payload throws
        // BufferUnderflowException at the first read.
        List<Object> payloadContainer = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        DataType dataType;
        byte transmitterType = 0x00;

        // The first byte is the flag byte and has no type tag. It is kept as element 0, so field
        // indices used by callers start at 1.
        payloadContainer.add(buffer.get());

        while(buffer.hasRemaining()) {
            // Each field starts with a tag byte. Its low seven bits are the DataType code and the
            // NEXT bit is ignored here. Decoding runs until the buffer is empty. For example, 0x84
            // is read as USHORT.
            dataType = DataType.BY_CODE.get(buffer.get() & Flag.TYPE.code);
            if (dataType == null) {
                throw new UnsupportedEncodingException("Unsupported payload parse type");
            }
            byte arrayLength;
            switch (dataType) {
                case UBYTE:
                case BYTE:
                    payloadContainer.add(buffer.get());
                    break;
                case BYTE_ARRAY:
                    // The length byte stores the element count minus one. For example, a stored 12
                    // means 13 bytes. A stored 255 becomes 256, which casts to byte 0 and is
                    // rejected. At least 7 bytes are required so that index 6 can be read below.
                    arrayLength = (byte) ((buffer.get() & 0xff) + 1);
                    if(arrayLength < 7 || arrayLength > 21) {
                        throw new UnsupportedEncodingException(
                                "Unsupported payload parse type " + dataType.code);
                    }
                    byte[] arrayContainer =  new byte[arrayLength];
                    buffer.get(arrayContainer);
                    payloadContainer.add(arrayContainer);
                    // If several byte arrays appear, the last one decides the transmitter type.
                    transmitterType = arrayContainer[6];
                    break;
                case USHORT:
                case SHORT:
                    payloadContainer.add(buffer.getShort());
                    break;
                case UINT:
                case INT:
                    payloadContainer.add(buffer.getInt());
                    break;
                case STRING:
                    // Strings store their full length, from 0 to 255, and are decoded as
                    // ISO-8859-1, one byte per character.
                    arrayContainer = new byte[buffer.get() & 0xff];
                    buffer.get(arrayContainer);
                    payloadContainer.add(new String(arrayContainer, "ISO-8859-1"));
                    break;
                // These codes are recognised but cannot be decoded, so any payload containing them
                // is rejected.
                case NONE:
                case SHORT_ARRAY:
                case INT_ARRAY:
                default:
                    throw new UnsupportedEncodingException(
                            "Unsupported payload parse type " + dataType.code);
            }
        }

        if(isRaw) {
            // Element 2 is taken as the radio protocol code and must be a byte-typed field. If no
            // byte array was decoded, the transmitter check uses the initial 0x00.
            byte communicationLayerType = (byte) payloadContainer.get(2);
            if(RadioProtocol.byCode.get(communicationLayerType) != RadioProtocol.CR_PROTOCOL
                    || TransmitterTypeCR.fromCode(transmitterType) != TransmitterTypeCR.W9) {
                throw new UnsupportedEncodingException("Unsupported payload parse type");
            }
        }

        return payloadContainer;
    }
}
