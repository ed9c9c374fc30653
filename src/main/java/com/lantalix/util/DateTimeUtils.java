package com.lantalix.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats shared by the database, the server and the screens.
 * sDateTimeFormat sorts as text in time order (journey_ending_time is compared in SQL), and
 * sDateFormat is its prefix, so a date-time string also parses as a date.
 */
public class DateTimeUtils {

    // Local date-time strings stored in the database and exchanged with the server.
    public static SimpleDateFormat sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // Server and SQLite CURRENT_TIMESTAMP times, in UTC.
    public static SimpleDateFormat sDateTimeFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Time of day for display, e.g. "09:30".
    public static DateFormat sTimeFormatted = new SimpleDateFormat("HH:mm", Locale.getDefault());
    // Day titles for display.
    public static DateFormat sFullDateFormatted = DateFormat.getDateInstance(DateFormat.FULL);

    static {
        // Runs once when the class loads, before any use of the GMT format.
        sDateTimeFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Month is 1-based, as written in EXIF dates.
     */
    public static Date getDate(int yyyy, int MM, int dd, int h, int min, int ss) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets the milliseconds too. Otherwise the current time's milliseconds would
        // carry over.
        calendar.clear();
        // Calendar months are 0-based: 12 becomes 11 (December).
        calendar.set(yyyy, MM - 1, dd, h, min, ss);
        return calendar.getTime();
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago".
     */
    public static String getFormattedTimeString(Context context, Date date) {
        // Times less than a minute apart are shown in minutes, not seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The day with its weekday, e.g. "Mon, Jun 3".
     */
    public static String getFormattedDayString(Context context, Date date, boolean showYear) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        if (showYear) flags |= DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    /**
     * Returns null when the text is null or does not parse.
     */
    public static Date parse(String text, DateFormat format) {
        if (text == null) return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calendar days from one date to the other, e.g. 2 for the 1st to the 3rd.
     */
    public static int diffDays(Date from, Date to) {
        // Rounding absorbs 23- and 25-hour days: 23 h / 24 h is 0.96, which rounds to 1. The
        // result is negative when to is before from.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Midnight in the device's time zone.
     */
    public static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
