/*
 * Converts between epoch milliseconds and calendar fields, formats dates and times for display,
 * and places instants relative to today. Most methods borrow the static calendar, calendarA or
 * utcCalendar instances, setting them and reading fields within one call. Date formats are created
 * lazily, once per style, and then kept, so later locale or settings changes do not reach them.
 * relativeDay reads todayStart, which only isToday refreshes, so isToday has to run first.
 */
package app.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateUtils {

    /**
     * Local midnight today and tomorrow; both start at 0, so the first isToday call always
     * recomputes them.
     */
    private static long todayStart;
    private static long todayEnd;

    private static final SimpleDateFormat timeFormat12;
    private static final SimpleDateFormat timeFormat24;
    private static DateFormat shortDateFormat;
    private static DateFormat mediumDateFormat;
    private static DateFormat longDateFormat;
    private static DateFormat shortDateFormatNoYear;
    private static DateFormat mediumDateFormatNoYear;
    private static DateFormat longDateFormatNoYear;
    private static DateFormat monthFormat;
    private static DateFormat dayFormat;
    private static final Calendar calendar;
    private static final Calendar calendarA;
    private static final Calendar utcCalendar;
    /**
     * Reused by formatTime instead of allocating a new one; formatDate creates a new Date on each
     * call.
     */
    private static final Date scratchDate;

    static {
        timeFormat24 = new SimpleDateFormat("H:mm");
        timeFormat12 = new SimpleDateFormat("h:mm a");
        calendar = Calendar.getInstance();
        calendarA = Calendar.getInstance();
        utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        scratchDate = new Date();
    }

    /**
     * Adds calendar days and keeps the time of day, so across a daylight-saving change one added
     * day can be 23 or 25 hours in millis.
     */
    public static long addDays(final long millis, final int days) {
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static int dayOfMonth(final long millis) {
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int dayOfWeek(final long millis) {
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int dayOfYear(final long millis) {
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The result comes from the shared calendar's locale; the time set just before does not affect
     * it.
     */
    public static int firstDayOfWeek() {
        calendar.setTimeInMillis(now());
        return calendar.getFirstDayOfWeek();
    }

    public static String formatDate(final long millis, final DateStyle style) {
        DateFormat df = getDateFormat(style);
        return df.format(new Date(millis));
    }

    public static String formatDateNoYear(final long millis, final DateStyle style) {
        DateFormat df = getDateFormatNoYear(style);
        return df.format(new Date(millis));
    }

    public static String formatDateTime(final long millis, final DateStyle dateStyle, final boolean is24Hour) {
        return formatDate(millis, dateStyle) +
                " " +
                formatTime(millis, is24Hour);
    }

    public static String formatTime(final long millis, final boolean is24Hour) {
        SimpleDateFormat timeFormat = getTimeFormat(is24Hour);
        scratchDate.setTime(millis);
        return timeFormat.format(scratchDate);
    }

    private static SimpleDateFormat getTimeFormat(final boolean is24Hour) {
        return is24Hour ? timeFormat24 : timeFormat12;
    }

    /**
     * The Android formats follow the device's date settings through the context; each one is
     * created once.
     */
    private static DateFormat getDateFormat(final DateStyle dateStyle) {
        switch (dateStyle) {
            case SHORT:
                if (shortDateFormat == null) {
                    shortDateFormat = android.text.format.DateFormat.getDateFormat(AppUtils.getContext());
                }
                return shortDateFormat;

            case MEDIUM:
                if (mediumDateFormat == null) {
                    mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(AppUtils.getContext());
                }
                return mediumDateFormat;

            case LONG:
                if (longDateFormat == null) {
                    longDateFormat = android.text.format.DateFormat.getLongDateFormat(AppUtils.getContext());
                }
                return longDateFormat;
        }
        return null;
    }

    /**
     * Derives a year-free pattern from the locale's SimpleDateFormat. If the cast fails or a
     * pattern is rejected, the catch falls back to the platform format, which still includes the
     * year.
     */
    private static DateFormat getDateFormatNoYear(final DateStyle dateStyle) {
        switch (dateStyle) {
            case SHORT:
                if (shortDateFormatNoYear == null) {
                    try {
                        SimpleDateFormat f = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                                SimpleDateFormat.SHORT, AppUtils.getCurrentLocale()
                        );
                        String pattern = f.toPattern();
                        // Removes the run of y letters together with the separators around it, so
                        // "M/d/yy" becomes "M/d".
                        pattern = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
                        f.applyPattern(pattern);
                        shortDateFormatNoYear = f;
                    } catch (Exception e) {
                        shortDateFormatNoYear = android.text.format.DateFormat.getDateFormat(AppUtils.getContext());
                    }
                }
                return shortDateFormatNoYear;

            case MEDIUM:
                if (mediumDateFormatNoYear == null) {
                    try {
                        // Unlike the SHORT and LONG branches, this one uses the default locale.
                        SimpleDateFormat f = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
                        String pattern = f.toPattern();
                        // Also removes quoted words next to the year, so "MMM d, y" becomes "MMM
                        // d", and a quoted literal attached to the year goes with it.
                        pattern = pattern.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+" +
                                        "([^\\p{Alpha}']|('[\\p{Alpha}]+'))*",
                                "");
                        f.applyPattern(pattern);
                        mediumDateFormatNoYear = f;
                    } catch (Exception e) {
                        mediumDateFormatNoYear = android.text.format.DateFormat.getMediumDateFormat(AppUtils.getContext());
                    }
                }
                return mediumDateFormatNoYear;

            case LONG:
                if (longDateFormatNoYear == null) {
                    try {
                        SimpleDateFormat f = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                                SimpleDateFormat.LONG, AppUtils.getCurrentLocale()
                        );
                        String pattern = f.toPattern();
                        // Strip the year; patterns containing "de" are only cut back to the month
                        if (pattern.contains("de")) {
                            // Removes the span between the last month letters and the year, so "d
                            // 'de' MMMM 'de' y" becomes "d 'de' MMMM".
                            pattern = pattern.replaceAll("[^Mm]*[Yy]+[^Mm]*", "");
                        } else {
                            // Matching stops at day or month letters, so "MMMM d, y" becomes "MMMM
                            // d".
                            pattern = pattern.replaceAll("[^DdMm]*[Yy]+[^DdMm]*", "");
                        }
                        // A fresh SimpleDateFormat is built here, so an invalid pattern throws at
                        // this point and lands in the fallback.
                        longDateFormatNoYear = new SimpleDateFormat(pattern, AppUtils.getCurrentLocale());
                    } catch (Exception e) {
                        longDateFormatNoYear = android.text.format.DateFormat.getLongDateFormat(AppUtils.getContext());
                    }
                }
                return longDateFormatNoYear;
        }
        return null;
    }

    public static boolean is24Hour() {
        return android.text.format.DateFormat.is24HourFormat(AppUtils.getContext());
    }

    /**
     * Compares day-of-year and year in the default time zone; two calendars are needed because
     * both instants are read at once.
     */
    public static boolean isSameDay(final long millisA,
                                    final long millisB) {
        calendarA.setTimeInMillis(millisA);
        calendar.setTimeInMillis(millisB);
        return (calendarA.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
                calendarA.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));
    }

    public static boolean isSameYear(final long millisA, final long millisB) {
        calendarA.setTimeInMillis(millisA);
        calendar.setTimeInMillis(millisB);
        return calendarA.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
    }

    /**
     * The cached window is rebuilt only when now falls outside it, so the first call on each new
     * day refreshes it.
     */
    public static boolean isToday(final long millis) {
        // Caching today's start and end time for faster check
        long now = System.currentTimeMillis();
        if (now < todayStart || now >= todayEnd) {
            calendarA.setTimeInMillis(now);
            // clear zeroes the millisecond field, which the six-argument set leaves untouched, so
            // todayStart is an exact midnight.
            calendar.clear();
            calendar.set(
                    calendarA.get(Calendar.YEAR),
                    calendarA.get(Calendar.MONTH),
                    calendarA.get(Calendar.DAY_OF_MONTH), 0, 0, 0
            );
            todayStart = calendar.getTimeInMillis();
            // Adding one DATE, and not 24 hours, keeps todayEnd at the next local midnight on
            // daylight-saving days.
            calendar.add(Calendar.DATE, 1);
            todayEnd = calendar.getTimeInMillis();
        }
        return millis >= todayStart && millis < todayEnd;
    }

    /**
     * Calls isToday first because that refreshes todayStart. With todayStart at midnight of day D,
     * an instant on D gives TODAY, D+1 gives TOMORROW, D+2 or later gives FUTURE, D-1 gives
     * YESTERDAY, and anything earlier gives PAST.
     */
    public static RelativeDay relativeDay(long millis) {
        if (isToday(millis)) {
            return RelativeDay.TODAY;
        }
        if (millis >= addDays(todayStart, 2)) {
            return RelativeDay.FUTURE;
        }
        if (millis >= addDays(todayStart, 1)) {
            return RelativeDay.TOMORROW;
        }
        if (millis >= addDays(todayStart, -1)) {
            return RelativeDay.YESTERDAY;
        }
        return RelativeDay.PAST;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Local midnight of the instant's local date, built through toMillis.
     */
    public static long startOfDayLocal(final long millis) {
        calendar.setTimeInMillis(millis);
        return toMillis(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Takes the date as seen in UTC but builds its midnight in the local zone through toMillis. At
     * UTC-5, 21:00 local on Jan 1 is already Jan 2 in UTC, so the result is local midnight of Jan
     * 2, which is later than the input.
     */
    public static long startOfDayUtc(final long millis) {
        utcCalendar.setTimeInMillis(millis);
        return toMillis(
                utcCalendar.get(Calendar.YEAR),
                utcCalendar.get(Calendar.MONTH),
                utcCalendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * month is zero-based, as in Calendar. clear resets the hour through the millisecond, so the
     * result is local midnight. The default lenient calendar rolls over out-of-range values: day
     * 32 of month 0 gives February 1.
     */
    public static long toMillis(final int year, final int month,
                                final int day) {
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads the local wall-clock time as if it were UTC: at UTC+2, local 10:00 maps to the instant
     * of 10:00 UTC, two hours later than the input.
     */
    public static long toUtcDate(final long millis) {
        calendar.setTimeInMillis(millis);
        utcCalendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
        return utcCalendar.getTimeInMillis();
    }

    /**
     * Uses a fresh Calendar for the default locale, not the shared one.
     */
    public static boolean weekStartsOnMonday() {
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
    }

    /**
     * The month is zero-based, with January as 0.
     */
    public static int monthOf(final long millis) {
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.MONTH);
    }

    public static int yearOf(final long millis) {
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * relativeDay returns only TODAY, TOMORROW, FUTURE, YESTERDAY and PAST from this set.
     */
    public enum RelativeDay {
        TODAY,
        YESTERDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY,
        THIS_MONTH,
        PREV_MONTH,
        LONG_AGO,
        UNKNOWN,
        TOMORROW,
        FUTURE,
        PAST
    }

    public enum DateStyle {
        SHORT,
        MEDIUM,
        LONG
    }

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

}
