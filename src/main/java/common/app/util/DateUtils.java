/*
 * Date helpers for board times, working in the device's calendar and the user's locale formats.
 */
package common.app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Compares year and day of year in the default time zone: 23:30 and 00:10 the next morning are
     * different days.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** "5 minutes ago" and the like, counted from now. */
    public static String getRelativeTime(Context context, Date date, TimeZone timeZone) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        // Short date layout from the user's locale, shown in the zone passed in.
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        // The time layout follows the device's 12- or 24-hour setting.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
