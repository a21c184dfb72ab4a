/*
 * Lists the CR alarm types with byte codes 0 to 6 and a code-to-constant table, which DeviceRaw
 * uses when it is rebuilt from a Parcel.
 */
package dk.dravavia.teststation.test;

import android.support.v4.util.SparseArrayCompat;

/** Alarm type used by CR technology. */
public enum AlarmTypeCR {

    BUTTON_NONE((byte) 0),

    BUTTON_1P((byte) 1),

    BUTTON_2P((byte) 2),

    BUTTON_3P((byte) 3),

    BUTTON_LONG((byte) 4),

    BUTTON_CANCEL((byte) 5),

    AUTOTX_POS((byte) 6),
    ;

    /**
     * Looking up any code outside 0 to 6 gives null.
     */
    public static final SparseArrayCompat<AlarmTypeCR> byCode;
    static {
        byCode = new SparseArrayCompat<>();
        for (AlarmTypeCR type : AlarmTypeCR.values()) {
            byCode.put(type.code, type);
        }
    }

    public final byte code;

    AlarmTypeCR(byte code) {
        this.code = code;
    }
}
