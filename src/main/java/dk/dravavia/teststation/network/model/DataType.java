/*
 * Names the one-byte type codes that tag each payload field. A writer ORs Flag.NEXT onto a code
 * when another field follows, and a reader masks the tag with Flag.TYPE before looking the code up
 * in BY_CODE.
 */
package dk.dravavia.teststation.network.model;

import android.util.SparseArray;

public enum  DataType {

    NONE(            (byte) 0x00),
    UBYTE (          (byte) 0x01),
    BYTE(            (byte) 0x02),
    BYTE_ARRAY(      (byte) 0x03),
    USHORT(          (byte) 0x04),
    SHORT(           (byte) 0x05),
    SHORT_ARRAY(     (byte) 0x06),
    UINT(            (byte) 0x07),
    INT(             (byte) 0x08),
    INT_ARRAY(       (byte) 0x09),
    STRING(          (byte) 0x0A);

    @SuppressWarnings("WeakerAccess")
    public final byte code;

    public static final SparseArray<DataType> BY_CODE;

    static {
        BY_CODE = new SparseArray<>();

        for (DataType type : values()) {
            BY_CODE.put(type.code, type);
        }
    }

    DataType(byte code) {
        this.code = code;
    }
}
