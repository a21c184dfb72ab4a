/*
 * Runs one of four deferred jobs: opening the test screen for a device type, sending an accepted
 * alarm response, decoding one received packet, or showing a message in the test fragment. Each
 * constructor stores a target and a payload with a kind code from 0 to 3, and run casts both back
 * according to that code. For received bytes it reads a fixed 33-byte little-endian header and
 * copies the payload the header's length field announces. It then maps the combined type code to a
 * Type and either raises a CommunicationService event through handleEvent or hands decoded data to
 * the service's callbacks. An incoming alarm request is acknowledged at once and answered with
 * acceptance 500 ms later by posting a kind-1 instance of this same class.
 */
package app.listeners;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import dk.dravavia.teststation.application.TestStationActivity;
import dk.dravavia.teststation.network.CommunicationService;
import dk.dravavia.teststation.network.PacketDispatcher;
import dk.dravavia.teststation.network.model.AlarmAction;
import dk.dravavia.teststation.network.model.CommunicationEvent;
import dk.dravavia.teststation.network.model.Header;
import dk.dravavia.teststation.network.model.Packet;
import dk.dravavia.teststation.network.model.Type;
import dk.dravavia.teststation.test.AlarmRequest;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.AlarmType;
import dk.dravavia.teststation.test.AliveResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;
import dk.dravavia.teststation.test.RegistrationResponse;
import dk.dravavia.teststation.test.ServerAcknowledgeResponse;
import dk.dravavia.teststation.test.SetupResponse;
import dk.dravavia.teststation.test.TestFragment;
import dk.dravavia.teststation.test.TransmitterType;
import dk.dravavia.teststation.util.PacketUtil;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public final class PacketHandlerRunnable implements Runnable {

    /**
     * Object the job acts on: the activity, the communication service, the packet dispatcher or
     * the test fragment, depending on kind.
     */
    private final Object target;
    private final Object payload;

    /**
     * Selects the branch of run and so the classes that target and payload are cast to. Each
     * constructor sets it together with a matching pair, so the casts in run always match what was
     * stored.
     */
    final private int kind;

    /**
     * Kind 0: payload is the device type whose test screen run opens on the activity.
     */
    public PacketHandlerRunnable(final TestStationActivity activity, final DeviceType deviceType) {
        kind = 0;

        target = activity;
        payload = deviceType;
    }

    /**
     * Kind 1: payload is a decoded alarm request, which run answers with an accepted alarm
     * response over the service's TCP socket.
     */
    public PacketHandlerRunnable(final CommunicationService service, final AlarmRequest alarmRequest) {
        kind = 1;

        target = service;
        payload = alarmRequest;
    }

    /**
     * Kind 2: payload is one received packet as raw bytes, header first; run only reads the array.
     */
    public PacketHandlerRunnable(final PacketDispatcher packetDispatcher, final byte[] valueBuffer) {
        kind = 2;

        target = packetDispatcher;
        payload = valueBuffer;
    }

    /**
     * Kind 3: payload is the text to show in the fragment's message view.
     */
    public PacketHandlerRunnable(final TestFragment testFragment, final String messageText) {
        kind = 3;

        target = testFragment;
        payload = messageText;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final TestStationActivity activity = (TestStationActivity) target;
                final DeviceType deviceType = (DeviceType) payload;
                final Fragment fragment = new TestFragment();
                final Bundle bundle = new Bundle();
                // Stored as the numeric code under the same key that ResultDisplayRunnable uses
                // for the result screen.
                bundle.putInt("device_type_bundle", deviceType.code);
                fragment.setArguments(bundle);
                activity.showFragment(fragment);
                break;
            }

            case 1: {
                final CommunicationService service = (CommunicationService) target;
                final AlarmRequest alarmRequest = (AlarmRequest) payload;

                // send alarm response with alarm accepted
                try {
                    final Packet.Builder builder = new Packet.Builder();
                    // The response carries the request's sequence, as does the acknowledgement
                    // sent for it in the ALARM_REQUEST branch.
                    builder.sequence = alarmRequest.sequence;
                    builder.alarmResponsePayload(alarmRequest, AlarmAction.ACCEPTED);
                    // The port is narrowed to short. A port above 32767 keeps its low 16 bits, so
                    // it becomes a negative short with the same bit pattern.
                    builder.setClientAddress(service.clientAddress, (short) service.clientPort);
                    service.tcpSocket.send(builder.build().toBytes());
                } catch (UnsupportedEncodingException e) {
                    // the response is not sent
                }
                break;
            }

            case 2: {
                final PacketDispatcher packetDispatcher = (PacketDispatcher) target;
                final byte[] buffer = (byte[]) payload;
                // Fewer than 33 bytes cannot hold the header, and the reads below would throw
                // BufferUnderflowException, so such a buffer is dropped silently; a null buffer is
                // dropped the same way.
                if (buffer == null || buffer.length < 33) {
                    break;
                }
                final Packet.Builder packetBuilder = new Packet.Builder();
                final Header.Builder headerBuilder = new Header.Builder();
                // Multi-byte fields are little-endian: the bytes 0x32 0x00 at the start read as a
                // length of 50.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                // Each read advances the buffer position in wire order. The widths
                // 2+2+1+1+1+1+1+2+2+1+1+4+2+4+2+1+1+1+1+2 add up to the 33 bytes checked above, so
                // reordering or resizing any read shifts every later field.
                headerBuilder.length = byteBuffer.getShort();
                headerBuilder.year = byteBuffer.getShort();
                headerBuilder.month = byteBuffer.get();
                headerBuilder.day = byteBuffer.get();
                headerBuilder.hour = byteBuffer.get();
                headerBuilder.minute = byteBuffer.get();
                headerBuilder.second = byteBuffer.get();
                headerBuilder.typeHigh = byteBuffer.getShort();
                headerBuilder.typeLow = byteBuffer.getShort();
                headerBuilder.reserved = byteBuffer.get();
                headerBuilder.protocolVersion = byteBuffer.get();
                headerBuilder.clientAddress = byteBuffer.getInt();
                headerBuilder.clientPort = byteBuffer.getShort();
                headerBuilder.serverAddress = byteBuffer.getInt();
                headerBuilder.serverPort = byteBuffer.getShort();
                headerBuilder.flagsA = byteBuffer.get();
                headerBuilder.flagsB = byteBuffer.get();
                headerBuilder.sequenceFlag = byteBuffer.get();
                headerBuilder.requestId = byteBuffer.get();
                headerBuilder.padding = byteBuffer.getShort();
                packetBuilder.headerBuilder = headerBuilder;

                // the header is 33 bytes long; its length field does not count its own 2 bytes
                final int payloadLength = new Header(headerBuilder).length + 2 - 33;
                // Example: a length field of 50 gives 50 + 2 - 33 = 19 payload bytes. With a
                // 40-byte buffer only 7 bytes follow the header, so the packet is dropped rather
                // than letting arraycopy throw. A length field below 31 gives a negative count and
                // is dropped too.
                if (payloadLength < 0 || payloadLength > buffer.length - 33) {
                    break;
                }
                packetBuilder.payload = new byte[payloadLength];
                // The payload starts right after the header at offset 33; bytes beyond the
                // announced length are ignored.
                System.arraycopy(buffer, 33, packetBuilder.payload, 0, payloadLength);
                final Packet packet = packetBuilder.build();
                PacketUtil.toHexString(packet.payload);

                // The two 16-bit type halves form one 32-bit lookup code; for example, typeHigh 1
                // and typeLow 2 give 0x00010002.
                final int typeRaw =
                        packet.header.typeHigh << 16 |
                                packet.header.typeLow;
                final Type type = Type.byCode.get(typeRaw);
                // a code outside the table has no type and is dropped, as unhandled types are
                if (type == null)
                    break;
                switch (type) {
                    case REGISTRATION_RESPONSE: {
                        RegistrationResponse response;
                        try {
                            // Each decoding case reads fields by position from index 1 onward and
                            // casts each one to the class expected there; index 0 is not read. A
                            // list too short for the reads throws IndexOutOfBoundsException, which
                            // is caught below.
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final RegistrationResponse.Builder responseBuilder = new RegistrationResponse.Builder();
                            responseBuilder.value = (Short) fields.get(1);
                            responseBuilder.status = (Byte) fields.get(2);
                            response = new RegistrationResponse(responseBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                            Log.getStackTraceString(e);
                            // After a decoding failure, the empty-builder response goes through
                            // the same check below and raises the event only if its default values
                            // pass it.
                            response = new RegistrationResponse(new RegistrationResponse.Builder());
                        }
                        final CommunicationService service = (CommunicationService) packetDispatcher.listener;
                        // Only a value of 525 together with status 1 raises the registration
                        // event; any other combination raises nothing.
                        if (response.value == 525 && response.status == 1) {
                            // Passing null to removeCallbacksAndMessages clears every callback and
                            // message still queued on the sender handler, so nothing posted there
                            // earlier runs after this response. Every event raised in this switch
                            // is preceded by the same call.
                            service.senderHandler.removeCallbacksAndMessages(null);
                            service.handleEvent(CommunicationEvent.REGISTRATION_RESPONSE_RECEIVED_EVT);
                        }
                        break;
                    }

                    case SETUP_RESPONSE: {
                        SetupResponse response;
                        try {
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final SetupResponse.Builder responseBuilder = new SetupResponse.Builder();
                            responseBuilder.shortAt1 = (Short) fields.get(1);
                            responseBuilder.clientId = (String) fields.get(2);
                            responseBuilder.intAt3 = (Integer) fields.get(3);
                            responseBuilder.stringAt4 = (String) fields.get(4);
                            responseBuilder.stringAt5 = (String) fields.get(5);
                            responseBuilder.stringAt6 = (String) fields.get(6);
                            responseBuilder.stringAt7 = (String) fields.get(7);
                            responseBuilder.stringAt8 = (String) fields.get(8);
                            responseBuilder.stringAt9 = (String) fields.get(9);
                            responseBuilder.intAt10 = (Integer) fields.get(10);
                            responseBuilder.intAt11 = (Integer) fields.get(11);
                            responseBuilder.intAt12 = (Integer) fields.get(12);
                            responseBuilder.intAt13 = (Integer) fields.get(13);
                            responseBuilder.intAt14 = (Integer) fields.get(14);
                            responseBuilder.intAt15 = (Integer) fields.get(15);
                            responseBuilder.intAt16 = (Integer) fields.get(16);
                            responseBuilder.intAt17 = (Integer) fields.get(17);
                            responseBuilder.stringAt18 = (String) fields.get(18);
                            responseBuilder.stringAt19 = (String) fields.get(19);
                            responseBuilder.stringAt20 = (String) fields.get(20);
                            responseBuilder.stringAt21 = (String) fields.get(21);
                            response = new SetupResponse(responseBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                            Log.getStackTraceString(e);
                            response = new SetupResponse(new SetupResponse.Builder());
                        }
                        final CommunicationService service = (CommunicationService) packetDispatcher.listener;
                        // The setup response counts only when its client id equals the uid the
                        // service registered with; a response for another id raises no event.
                        if (response.clientId.equals(service.registeredUid)) {
                            service.senderHandler.removeCallbacksAndMessages(null);
                            service.handleEvent(CommunicationEvent.SETUP_RESPONSE_RECEIVED_EVT);
                        }
                        break;
                    }

                    case SERVER_ACKNOWLEDGEMENT: {
                        ServerAcknowledgeResponse response;
                        try {
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final ServerAcknowledgeResponse.Builder responseBuilder = new ServerAcknowledgeResponse.Builder();
                            responseBuilder.sequence = (Short) fields.get(1);
                            responseBuilder.clientId = (String) fields.get(2);
                            responseBuilder.code = (Short) fields.get(3);
                            response = new ServerAcknowledgeResponse(responseBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                            Log.getStackTraceString(e);
                            response = new ServerAcknowledgeResponse(new ServerAcknowledgeResponse.Builder());
                        }
                        final CommunicationService service = (CommunicationService) packetDispatcher.listener;
                        // Acknowledgements for another client id skip both checks and raise no
                        // event.
                        if (response.clientId.equals(service.registeredUid)) {
                            // First match: the sequence equals the keep-alive counter narrowed to
                            // short, so a counter of 65537 matches a sequence of 1. return leaves
                            // run directly, which ends the job just as the break would.
                            if (response.sequence == (short) service.keepAliveHandler.sequenceCounter.get()) {
                                service.senderHandler.removeCallbacksAndMessages(null);
                                service.handleEvent(CommunicationEvent.SERVER_ACK_RECEIVED_EVT);
                                return;
                            }
                            final short sequence = response.sequence;
                            // Second match: && binds tighter than ||, so this accepts sequence 0
                            // while the link is REGISTERED or sequence 1 while it is CONFIGURED,
                            // and nothing else.
                            if (sequence == 0 && service.linkState
                                    == CommunicationService.CT_LINK_COMMUNICATION_STATE.CT_LINK_REGISTERED
                                    || sequence == 1 && service.linkState
                                    == CommunicationService.CT_LINK_COMMUNICATION_STATE.CT_LINK_CONFIGURED) {
                                service.senderHandler.removeCallbacksAndMessages(null);
                                service.handleEvent(CommunicationEvent.SERVER_ACK_RECEIVED_EVT);
                                return;
                            }
                        }
                        service.keepAliveHandler.sequenceCounter.get();
                        break;
                    }

                    case ALIVE_RESPONSE: {
                        AliveResponse response;
                        try {
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final AliveResponse.Builder responseBuilder = new AliveResponse.Builder();
                            responseBuilder.value = (Short) fields.get(1);
                            response = new AliveResponse(responseBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                            Log.getStackTraceString(e);
                            response = new AliveResponse(new AliveResponse.Builder());
                        }
                        final CommunicationService service = (CommunicationService) packetDispatcher.listener;
                        if (response.value == 525) {
                            service.senderHandler.removeCallbacksAndMessages(null);
                            service.handleEvent(CommunicationEvent.ALIVE_RESPONSE_RECEIVED_EVT);
                        }
                        break;
                    }

                    case DEVICE_DATA: {
                        Device device;
                        try {
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final Device.Builder deviceBuilder = new Device.Builder();
                            deviceBuilder.number = (Short) fields.get(1);
                            deviceBuilder.serial = (Short) fields.get(2);
                            final byte transmitterCode = (Byte) fields.get(3);
                            // Transmitter and alarm types are looked up from their one-byte codes.
                            // If a field decoded as another class, the Byte cast throws
                            // ClassCastException, which this case catches.
                            deviceBuilder.transmitterType = TransmitterType.byCode.get(transmitterCode);
                            final byte alarmCode = (Byte) fields.get(4);
                            deviceBuilder.alarmType = AlarmType.byCode.get(alarmCode);
                            deviceBuilder.level = (Byte) fields.get(5);
                            deviceBuilder.status = (Byte) fields.get(6);
                            deviceBuilder.channel = (Byte) fields.get(7);
                            // toString accepts the label field whatever class it was decoded as.
                            deviceBuilder.label = fields.get(8).toString();
                            device = new Device(deviceBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException | ClassCastException e) {
                            Log.getStackTraceString(e);
                            // The device still goes to the service when decoding failed; in that
                            // case it is built from an empty builder.
                            device = new Device(new Device.Builder());
                        }
                        ((CommunicationService) packetDispatcher.listener).onDeviceReceived(device);
                        break;
                    }

                    case DEVICE_RAW_DATA: {
                        // Raw device data and alarm responses are parsed from the whole packet by
                        // the dispatcher's helpers rather than from the field list. Each result
                        // goes straight to the matching service callback.
                        final DeviceRaw deviceRaw = PacketDispatcher.parseDeviceRaw(packet);
                        ((CommunicationService) packetDispatcher.listener).onRawDeviceReceived(deviceRaw);
                        break;
                    }

                    case ALARM_RESPONSE: {
                        final AlarmResponse response = PacketDispatcher.parseAlarmResponse(packet);
                        ((CommunicationService) packetDispatcher.listener).onAlarmResponse(response);
                        break;
                    }

                    case ALARM_REQUEST: {
                        AlarmRequest request;
                        try {
                            final List<Object> fields = PacketDispatcher.decodePayload(packet.payload, false);
                            final AlarmRequest.Builder requestBuilder = new AlarmRequest.Builder();
                            // The whole received packet is kept inside the request.
                            requestBuilder.packet = packet;
                            requestBuilder.sequence = (Short) fields.get(1);
                            requestBuilder.message = (String) fields.get(2);
                            requestBuilder.stringAt3 = (String) fields.get(3);
                            requestBuilder.alarmId = (Integer) fields.get(4);
                            requestBuilder.intAt5 = (Integer) fields.get(5);
                            requestBuilder.intAt6 = (Integer) fields.get(6);
                            requestBuilder.stringAt7 = (String) fields.get(7);
                            requestBuilder.stringAt8 = (String) fields.get(8);
                            requestBuilder.stringAt9 = (String) fields.get(9);
                            requestBuilder.stringAt10 = (String) fields.get(10);
                            requestBuilder.intAt11 = (Integer) fields.get(11);
                            request = new AlarmRequest(requestBuilder);
                        } catch (UnsupportedEncodingException | IndexOutOfBoundsException
                                | ClassCastException | BufferUnderflowException e) {
                            Log.getStackTraceString(e);
                            // a malformed request is neither acknowledged nor accepted
                            break;
                        }
                        final CommunicationService service = (CommunicationService) packetDispatcher.listener;
                        try {
                            final Packet.Builder builder = new Packet.Builder();
                            // The acknowledgement is sent immediately with the request's sequence,
                            // so it leaves on the socket before the delayed acceptance below.
                            builder.sequence = request.sequence;
                            builder.setClientAddress(service.clientAddress, (short) service.clientPort);
                            builder.clientAckPayload(request);
                            service.tcpSocket.send(builder.build().toBytes());
                        } catch (UnsupportedEncodingException e) {
                            // the acknowledgement is not sent
                        }
                        // accept the alarm a little later
                        service.receiverHandler.postDelayed(new PacketHandlerRunnable(service, request), 500L);
                        break;
                    }

                    default:
                        PacketUtil.toHexString(buffer);
                        break;
                }
                break;
            }

            // Only the kind-3 constructor leads here, since kinds 0, 1 and 2 each have their own
            // case.
            default: {
                final TestFragment fragment = (TestFragment) target;
                final String message = (String) payload;
                fragment.messageView.setText(message);
                break;
            }
        }
    }

}
