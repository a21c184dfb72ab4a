/*
 * Reads one field of the current calendar, narrowed to a short.
 */
package dk.dravavia.teststation.util;

import java.util.Calendar;

public class CalendarUtil {

    public static short getCalendarValue(int field) {
        return (short) Calendar.getInstance().get(field);
    }
}
