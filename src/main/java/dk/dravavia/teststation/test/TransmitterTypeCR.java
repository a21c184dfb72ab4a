/*
 * Lists the raw transmitter types, here only W9, with a byte code and a lookup table that is
 * filled when the class loads.
 */
package dk.dravavia.teststation.test;

import android.util.SparseArray;

public enum TransmitterTypeCR {

    W9((byte) 2);

    public static final SparseArray<TransmitterTypeCR> byCode = new SparseArray<>();

    static {
        for (TransmitterTypeCR type : TransmitterTypeCR.values()) {
            TransmitterTypeCR.byCode.put(type.code, type);
        }
    }

    public final byte code;

    TransmitterTypeCR(byte code) {
        this.code = code;
    }

    /**
     * SparseArray.get returns null for an absent key, so any code except 2 gives null.
     */
    public static TransmitterTypeCR fromCode(byte code) {
        return TransmitterTypeCR.byCode.get(code);
    }
}
