/*
 * Formats a millisecond timestamp as UTC basic ISO 8601 text with no separators, e.g. 0 gives
 * 19700101T000000Z.
 */
package com.velvatia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatter for ISO 8601 format with time zone in 'Z'.
 *
 */
public class DateFormatter {

    Calendar cal;
    Date date;

    public DateFormatter() {
        cal = Calendar.getInstance();
        date = new Date();
    }

    /**
     * Synchronized because all calls share one Calendar and one Date; the zone is set to GMT
     * before any field is read, so the device zone never changes the output.
     */
    synchronized public String format(long timestampMs) {

        StringBuffer sb = new StringBuffer();

        date.setTime(timestampMs);
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));

        sb.append(cal.get(Calendar.YEAR));
        sb.append(twoDigits(cal.get(Calendar.MONTH) + 1)); // month goes from zero to 11
        sb.append(twoDigits(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        sb.append(twoDigits(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(twoDigits(cal.get(Calendar.MINUTE)));
        sb.append(twoDigits(cal.get(Calendar.SECOND)));
        sb.append('Z');

        return sb.toString();
    }

    private static String twoDigits(int n) {
        return (n < 10) ? "0" + n : String.valueOf(n);
    }

}
