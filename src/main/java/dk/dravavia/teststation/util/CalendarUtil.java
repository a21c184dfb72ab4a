package dk.dravavia.teststation.util;

import java.util.Calendar;

public class CalendarUtil {

    /**
     * Returns the given Calendar field of the current time, narrowed to short.
     */
    public static short getCalendarValue(int value) {
        short result = (short) Calendar.getInstance().get(value);
        return result;
    }
}
