/*
 * Lists the three outcomes sent back for an alarm request; each byte code is written into the
 * response payload, and BY_CODE maps a code back to its action.
 */
package dk.dravavia.teststation.network.model;

import android.util.SparseArray;

public enum AlarmAction {
    ACCEPTED(            (byte) 0x00),
    REJECTED (           (byte) 0x01),
    TIMEOUT (            (byte) 0x02);

    public final byte           code;

    public static final SparseArray<AlarmAction> BY_CODE;

    static {
        BY_CODE = new SparseArray<>();

        for (AlarmAction action : values()) {
            BY_CODE.put(action.code, action);
        }
    }

    AlarmAction(byte code) {
        this.code           = code;
    }
}
