/*
 * Names the three radio protocols by one-byte codes 0x00 to 0x02 and builds a code-to-constant
 * table when the enum class loads.
 */
package dk.dravavia.teststation.test;

import android.support.v4.util.SparseArrayCompat;

/** Radio protocol */
public enum RadioProtocol {

    DK_PROTOCOL((byte) 0x00),

    CR_PROTOCOL((byte) 0x01),

    UK_PROTOCOL((byte) 0x02),
    ;

    /**
     * Looking up any other code gives null.
     */
    public static final SparseArrayCompat<RadioProtocol> byCode;
    static {
        byCode = new SparseArrayCompat<>();
        for (RadioProtocol typeCR : RadioProtocol.values()) {
            byCode.put(typeCR.code, typeCR);
        }
    }

    public final byte code;

    RadioProtocol(byte code) {
        this.code = code;
    }
}
