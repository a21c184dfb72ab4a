/*
 * Lists the decoded transmitter types, each with a distinct byte code from 0 to 15. Loading the
 * class fills a lookup table from code to constant.
 */
package dk.dravavia.teststation.test;

import android.util.SparseArray;

public enum TransmitterType {

    PIR((byte) 0),
    MT_1((byte) 1),
    MI((byte) 2),
    MIP((byte) 3),
    TXSF((byte) 4),
    PS((byte) 5),
    OLD((byte) 6),
    TXP((byte) 7),
    SD((byte) 8),
    BD((byte) 9),
    DT((byte) 10),
    MT_2((byte) 11),
    EPI((byte) 12),
    OS((byte) 13),
    WN((byte) 14),
    TEST((byte) 15);

    /**
     * SparseArray keys are ints, so each byte code widens on put. Distinct codes mean no entry
     * overwrites another.
     */
    public static final SparseArray<TransmitterType> byCode = new SparseArray<>();

    static {
        for (TransmitterType type : TransmitterType.values()) {
            TransmitterType.byCode.put(type.code, type);
        }
    }

    public final byte code;

    TransmitterType(byte code) {
        this.code = code;
    }
}
