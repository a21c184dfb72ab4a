/*
 * Maps each message kind to a 32-bit code that Header splits into typeHigh, the upper 16 bits, and
 * typeLow, the lower 16. byCode finds a kind from the joined value. Every listed code is distinct,
 * so no entry overwrites another, and a code that is not listed returns null. For example
 * ALARM_REQUEST 0x20D1389 travels as 0x020D and 0x1389.
 */
package dk.dravavia.teststation.network.model;

import android.util.SparseArray;

public enum Type {
    REGISTRATION_REQUEST(       0x64138B),
    REGISTRATION_RESPONSE(      0x640003),
    CONNECT_REQUEST(            0x20D0064),

   @SuppressWarnings("spellcheckingInspection")
    SETUP_REQUEST(              0x20D00C8),
    SETUP_RESPONSE(             0x20D1450),
    SERVER_ACKNOWLEDGEMENT(     0x20D2711),
    CLIENT_ACKNOWLEDGEMENT(     0x20D2710),
    PHONE_STATUS_NOTIFICATION(  0x20D00CA),

    @SuppressWarnings("spellcheckingInspection")
    ALARM_REQUEST(              0x20D1389),
    ALARM_RESPONSE(             0x20D0001),
    ALARM_ADD_RESPONSE(         0x1C0001),

    @SuppressWarnings("spellcheckingInspection")
    ALIVE_REQUEST(              0x64138A),
    ALIVE_RESPONSE(             0x640002),
    DEVICE_DATA(                0x6A0001),

    @SuppressWarnings("spellcheckingInspection")
    DEVICE_RAW_DATA(            0x6A0065);

    public final int                   code;
    public static final SparseArray<Type> byCode;

    static {
        byCode = new SparseArray<>();

        for (Type type : values()) {
            byCode.put(type.code, type);
        }
    }

    Type(int code) {
        this.code = code;
    }
}
