package com.weldevex.shoppingscout.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyDateUtils {

    /**
     * Cache of per-thread SimpleDateFormat instances, keyed by pattern plus locale, because one
     * SimpleDateFormat must not be shared across threads.
     */
    private static Hashtable<String, ThreadLocal> dateFormatList = new Hashtable<String, ThreadLocal>();

    private static SimpleDateFormat getDateFormat(final String formatString, final Locale locale) {
        ThreadLocal tl = dateFormatList.get(formatString + locale.toString());
        if (tl == null) {
            tl = new ThreadLocal() {
                @Override
                protected synchronized SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat(formatString, locale);
                    // UTC is only the starting zone. A thread reuses the same instance on later
                    // calls, so every caller sets the zone itself before formatting or parsing.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return sdf;
                }
            };
            dateFormatList.put(formatString + locale.toString(), tl);
        }
        return (SimpleDateFormat) tl.get();
    }

    public static String formatDateTime(Date aDate, String aMask, Locale aLocale) {
        final SimpleDateFormat dateFormat = getDateFormat(aMask, aLocale);
        // Must be set on every call, since the cached instance keeps whatever zone the previous
        // caller on this thread left on it.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(aDate);
    }

    public static String formatDateTime(Date aDate, String aMask, Locale aLocale, String zoneName) {
        final SimpleDateFormat dateFormat = getDateFormat(aMask, aLocale);
        dateFormat.setTimeZone(TimeZone.getTimeZone(zoneName));
        return dateFormat.format(aDate);
    }

    /**
     * This method returns a Date object parsed from the given <code>str</code>
     * representing a date in the specified <code>pattern</code> (aka format).
     * The string is interpreted in the device's default time zone.
     *
     * @param str the date as a string in the specified <code>pattern</code>
     * @param pattern the pattern describing the date and time format
     * @param aLocale the locale whose date format is desired
     * @return the parsed Date object
     */
    public static Date parseString(String str, String pattern, Locale aLocale)
            throws ParseException {
        final SimpleDateFormat dateFormat = getDateFormat(pattern, aLocale);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.parse(str);
    }

    /**
     * This method returns a Date object parsed from the given <code>str</code>
     * representing a date in the specified <code>pattern</code> (aka format).
     * The string is interpreted in the time zone named by <code>zoneName</code>.
     *
     * @param str the date as a string in the specified <code>pattern</code>
     * @param pattern the pattern describing the date and time format
     * @param aLocale the locale whose date format is desired
     * @param zoneName the time zone id the string is represented in
     * @return the parsed Date object
     */
    public static Date parseString(String str, String pattern, Locale aLocale, String zoneName)
            throws ParseException {
        final SimpleDateFormat dateFormat = getDateFormat(pattern, aLocale);
        dateFormat.setTimeZone(TimeZone.getTimeZone(zoneName));
        return dateFormat.parse(str);
    }

    /**
     * Only the date portion of the given date is used. The resulting date/time
     * is presented in the default timezone.
     */
    public static String formatDateLocal(Context context, Date aDate) {
        return DateFormat.getDateFormat(context).format(aDate);
    }

    public static String formatDateTimeLocal(Context context, Date aDate) {
        return DateFormat.getDateFormat(context).format(aDate) + " " + DateFormat.getTimeFormat(context).format(aDate);
    }

    public static String formatTimeLocal(Context context, Date aDate) {
        return DateFormat.getTimeFormat(context).format(aDate);
    }

    public static Date dateTimeToDate(Date dateWithTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateWithTime);
        // Truncates to midnight in the device default time zone and calendar.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date addSecsToDate(Date date, int secs) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, secs);
        return cal.getTime();
    }

    public static Date addMiliSecsToDate(Date date, int milisecs) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, milisecs);
        return cal.getTime();
    }

    public static Date roundDateToNearestMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Always moves forward to the next multiple, leaving seconds as they are. For example,
        // 10:07 with 15 gives 10:15, and 10:30 gives 10:45. A value of zero throws
        // ArithmeticException from the modulo.
        int remainder = cal.get(Calendar.MINUTE) % minutes;
        cal.add(Calendar.MINUTE, minutes - remainder);
        return cal.getTime();
    }

    public static String formatSectionDate(Date date) {
        String section;
        // Both sides are truncated to midnight because Date.equals compares exact milliseconds.
        Date dateWithoutTime = dateTimeToDate(date);
        Date today = dateTimeToDate(new Date());
        if (dateWithoutTime.equals(today)) {
            section = "Today";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            cal.add(Calendar.DATE, 1);
            if (dateWithoutTime.equals(cal.getTime())) {
                section = "Tomorrow";
            } else {
                cal.setTime(today);
                cal.add(Calendar.DATE, -1);
                if (dateWithoutTime.equals(cal.getTime())) {
                    section = "Yesterday";
                } else {
                    section = formatDateTime(dateWithoutTime, "E d MMM", Locale.getDefault());
                }
            }
        }
        return section;
    }

    public static class PostDate {

        public Date nextUpdateOn;
        public String text;
    }

    public static PostDate formatPostDate(Context context, Date date) {
        PostDate result = new PostDate();
        // A null date gets a refresh time that never arrives.
        if (date == null) {
            result.nextUpdateOn = new Date(Long.MAX_VALUE);
            result.text = "n/a";
        } else {
            Date now = new Date();
            // Positive for past dates. Future dates come out negative and fall into "just now".
            long secs = secsBetween(date, now);
            if (secs < 5) {
                result.nextUpdateOn = addSecsToDate(now, 5);
                result.text = "just now";
            } else if (secs < 60) {
                // Refresh when the text would reach a full minute. For example, at 42 s the next
                // update is in 18 s.
                result.nextUpdateOn = addSecsToDate(now, 60 - (int) secs);
                result.text = String.format("%d seconds ago", secs);
            } else if (secs < 60 * 60) {
                result.nextUpdateOn = addSecsToDate(now, 30);
                // %.0f rounds half up, so 90 s shows "2 minutes ago".
                result.text = String.format("%.0f minutes ago", secs / 60.0);
            } else if (secs < 60 * 60 * 24) {
                result.nextUpdateOn = addSecsToDate(now, 60 * 30);
                result.text = String.format("%.0f hours ago", secs / (60 * 60.0));
            } else {
                // Older than a day shows an absolute date and time, which never needs refreshing.
                result.nextUpdateOn = new Date(Long.MAX_VALUE);
                result.text = formatDateTimeLocal(context, date);
            }
        }
        return result;
    }

    public static long secsBetween(Date firstDate, Date secondDate) {
        // Truncates toward zero, so 1999 ms gives 1. The result is negative when secondDate is
        // earlier.
        return TimeUnit.MILLISECONDS.toSeconds(secondDate.getTime() - firstDate.getTime());
    }

    public static int yearsBetween(Date firstDate, Date lastDate) {
        Calendar first = Calendar.getInstance(Locale.US);
        first.setTime(firstDate);
        Calendar last = Calendar.getInstance(Locale.US);
        last.setTime(lastDate);
        // Counts whole years only, and subtracts one if the anniversary has not yet been reached.
        // For example, 10 Mar 2000 to 9 Mar 2010 gives 9.
        int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
        if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH)
                || (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first.get(Calendar.DAY_OF_MONTH) > last.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }

    /**
     * For dates on the current calendar day, this function returns the time only.
     * For others, date and time is returned.
     */
    public static String formatMessageDateTime(Context context, Date dateTime) {
        Date dateWithoutTimePart = dateTimeToDate(dateTime);
        Date todayDateWithoutTimePart = dateTimeToDate(new Date());
        if (dateWithoutTimePart.equals(todayDateWithoutTimePart)) {
            return formatTimeLocal(context, dateTime);
        } else {
            return formatDateTimeLocal(context, dateTime);
        }
    }
}
