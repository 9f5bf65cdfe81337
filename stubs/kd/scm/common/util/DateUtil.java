// Stand-in for the SCM common module's date helpers.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /** The date written in the pattern; null for null. */
    public static String date2str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date read with the pattern; null for a blank or unreadable text. */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The last second of the date's day as "yyyy-MM-dd HH:mm:ss"; null for null. */
    public static String getFormatEndDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date) + " 23:59:59";
    }
}
