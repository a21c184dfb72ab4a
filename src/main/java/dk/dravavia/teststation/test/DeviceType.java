/*
 * Lists the supported device types with integer codes and a code-to-constant table; TestFragment
 * uses the table to turn the code in its arguments into a type.
 */
package dk.dravavia.teststation.test;

import android.support.v4.util.SparseArrayCompat;

/** Device type  */
public enum DeviceType {

    TX_75D(103),

    TX_75P(37),

    DECT(20),
    ;

    /**
     * Any code not in the list, such as 0, gives null.
     */
    public static final SparseArrayCompat<DeviceType> byCode;
    static {
        byCode = new SparseArrayCompat<>();
        for (DeviceType type : DeviceType.values()) {
            byCode.put(type.code, type);
        }
    }

    public final int code;

    DeviceType(int code) {
        this.code = code;
    }

}
