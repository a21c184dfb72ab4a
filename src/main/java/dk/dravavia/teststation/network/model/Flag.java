/*
 * Holds the bit masks for payload tag bytes: NEXT marks that another field follows, TYPE keeps the
 * low seven type bits, and ENCRYPTION_DISABLED is the zero first payload byte.
 */
package dk.dravavia.teststation.network.model;

import android.util.SparseArray;

public enum Flag {
    NEXT( (byte)0x80),
    TYPE( (byte)0x7F),
    ENCRYPTION_DISABLED((byte)0x00);

    public static final SparseArray<Flag> BY_CODE;
    public final byte                               code;

    static {
        BY_CODE = new SparseArray<>();

        for (Flag flag : values()) {
            BY_CODE.put(flag.code, flag);
        }
    }

    Flag(byte code) {
        this.code = code;
    }
}
