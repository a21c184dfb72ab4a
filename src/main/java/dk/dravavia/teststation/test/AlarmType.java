/*
 * Defines the alarm transmission types, each with a one-byte code, and a table that maps a
 * received code back to its constant.
 */
package dk.dravavia.teststation.test;

import android.support.v4.util.SparseArrayCompat;

/** Alarm transmission type */
public enum AlarmType {

    NORMAL((byte) 0x00),

    LOW_BATT((byte) 0x01),

    IDT_CHANGE((byte) 0x03),

    PUSH_3((byte) 0x04),

    ZONE_LOW_BATT((byte) 0x05),

    RANGE((byte) 0x06),

    ALARM_2((byte) 0x07),

    ALIVE((byte) 0x08),

    ALIVE_LOW_BATT((byte) 0x09),

    AUTO((byte) 0x0A),
    ;

    /**
     * Filled once by the static block below; get returns null for a code with no constant, such as
     * 0x02.
     */
    public static final SparseArrayCompat<AlarmType> byCode;
    static {
        byCode = new SparseArrayCompat<>();
        for (AlarmType type : AlarmType.values()) {
            byCode.put(type.code, type);
        }
    }

    public final byte code;

    AlarmType(byte code) {
        this.code = code;
    }
}
