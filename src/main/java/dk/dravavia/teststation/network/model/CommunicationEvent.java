/*
 * Lists connection and response events, each tagged with a distinct byte code from 0x00 to 0x07.
 * BY_CODE maps a code back to its event, and SparseArray.get returns null for a code not listed.
 */
package dk.dravavia.teststation.network.model;

import android.util.SparseArray;

public enum CommunicationEvent {
    TCP_ESTABLISH_EVT(                   (byte) 0x00),
    TCP_CONNECTED_EVT(                   (byte) 0x01),
    TCP_DISCONNECTED_EVT(                (byte) 0x02),
    REGISTRATION_RESPONSE_RECEIVED_EVT(  (byte) 0x03),
    SETUP_RESPONSE_RECEIVED_EVT (        (byte) 0x04),
    ALIVE_RESPONSE_RECEIVED_EVT (        (byte) 0x05),
    SERVER_ACK_RECEIVED_EVT (            (byte) 0x06),
    KEEP_ALIVE_TICK_RECEIVED_EVT (       (byte) 0x07);

    public final byte code;

    public static final SparseArray<CommunicationEvent> BY_CODE;

    static {
        BY_CODE = new SparseArray<>();

        for (CommunicationEvent evt : values()) {
            BY_CODE.put(evt.code, evt);
        }
    }

    CommunicationEvent(byte code) {
        this.code = code;
    }
}
