/*
 * Static date and time helpers built on two shared Calendar objects, created once in the default
 * zone and locale. They provide field getters, a pattern parser, cached locale date formats and a
 * today, tomorrow, yesterday classifier. calendarA and calendarB are reused by every call, so each
 * method overwrites the fields the previous call set. isToday keeps the current day's bounds in
 * static fields, which getDateType reads right after calling it.
 */
package org.bravidor.moneyiq.helpers;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * Helper functions for work with time and date.
 *
 */
@SuppressLint( "SimpleDateFormat" )
public class TimeHelper
{
    public static final TimeZone UTC = TimeZone.getTimeZone( "UTC" );
    private static final Date now = new Date();
    private static final Calendar calendarA = Calendar.getInstance();
    private static final Calendar calendarB = Calendar.getInstance();
    // 24 hours notation format: 8:53, 23:01, 10:26
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "H:mm" );
    // 12 hours notation format: 8:53 am, 11:01 pm
    private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat( "h:mm a" );
    /**
     * Filled lazily by formatDate and reused after that.
     */
    private static DateFormat shortDateFormat; // 2/26/17
    private static DateFormat mediumDateFormat; // Feb 26 2017
    private static DateFormat longDateFormat; // Sunday, February 26 2017
    private static DateFormat fullDateFormat;
    private static DateFormat spareDateFormat;
    /**
     * Bounds of the cached day as the range [todayStart, todayEnd). Both start at 0, so the first
     * isToday call always computes them.
     */
    private static long todayStart = 0;
    private static long todayEnd = 0;

    public static int getYear( long time )
    {
        calendarB.setTimeInMillis( time );
        return calendarB.get( Calendar.YEAR );
    }

    /**
     * Calendar.MONTH is zero-based, so January returns 0 and December 11.
     */
    public static int getMonth( long time )
    {
        calendarB.setTimeInMillis( time );
        return calendarB.get( Calendar.MONTH );
    }

    public static int getDayOfMonth( long time )
    {
        calendarB.setTimeInMillis( time );
        return calendarB.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * Returns Calendar day constants, where SUNDAY is 1 and SATURDAY is 7.
     */
    public static int getDayOfWeek( long time )
    {
        calendarB.setTimeInMillis( time );
        return calendarB.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Returns 0 when the text does not match the pattern, the same value as a timestamp exactly at
     * the epoch. A null timeZone leaves the formatter in the default zone.
     */
    public static long parseDate( String dateStr, String dateFormat, TimeZone timeZone )
    {
        final SimpleDateFormat df = new SimpleDateFormat( dateFormat );
        if ( timeZone != null ) df.setTimeZone( timeZone );
        try
        {
            return df.parse( dateStr ).getTime();
        } catch ( ParseException e )
        {
            // ignore this
        }
        return 0;
    }

    /**
     * Each length's format is created on first use and cached, so later calls keep the pattern of
     * the locale that was active then.
     */
    public static String formatDate( long ts, DateLength length )
    {
        DateFormat df = null;
        switch ( length )
        {
            case SHORT:
                if ( shortDateFormat == null )
                {
                    shortDateFormat = android.text.format.DateFormat.getDateFormat( H.getContext() );
                }
                df = shortDateFormat;
                break;
            case MEDIUM:
                if ( mediumDateFormat == null )
                {
                    mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat( H.getContext() );
                }
                df = mediumDateFormat;
                break;
            case LONG:
                if ( longDateFormat == null )
                {
                    longDateFormat = android.text.format.DateFormat.getLongDateFormat( H.getContext() );
                }
                df = longDateFormat;
                break;
        }
        return df.format( new Date( ts ) );
    }

    public static boolean isMondayFirstDayOfWeek()
    {
        Calendar tempCal = Calendar.getInstance();
        return tempCal.getFirstDayOfWeek() == Calendar.MONDAY;
    }

    /**
     * Compares day of year and year in the calendars' zone, so two times in the same local day
     * match even when their UTC dates differ.
     */
    public static boolean isSameDay( long t1, long t2 )
    {
        calendarA.setTimeInMillis( t1 );
        calendarB.setTimeInMillis( t2 );
        return calendarA.get( Calendar.DAY_OF_YEAR ) == calendarB.get( Calendar.DAY_OF_YEAR )
                && calendarA.get( Calendar.YEAR ) == calendarB.get( Calendar.YEAR );
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * The bounds are recomputed only once the current time has left the cached range, for example
     * after midnight. calendarB is set to midnight of today's date with milliseconds cleared, and
     * todayEnd adds a fixed DAY_IN_MILLIS of 86,400,000 ms.
     */
    public static boolean isToday( final long value )
    {
        final long now = System.currentTimeMillis();
        if ( now >= todayEnd || now < todayStart )
        {
            calendarA.setTimeInMillis( now );
            calendarB.set(
                    calendarA.get( Calendar.YEAR ),
                    calendarA.get( Calendar.MONTH ),
                    calendarA.get( Calendar.DAY_OF_MONTH ),
                    0, 0, 0
            );
            calendarB.set( Calendar.MILLISECOND, 0 );
            todayStart = calendarB.getTimeInMillis();
            todayEnd = todayStart + DateUtils.DAY_IN_MILLIS;
        }

        return value >= todayStart && value < todayEnd;
    }

    /**
     * isToday runs first and refreshes todayStart for the later checks, which go from latest to
     * earliest. Example: with T as today's start, T + 30 h gives TOMORROW, T + 50 h gives FUTURE,
     * T - 5 h gives YESTERDAY and T - 30 h gives PAST.
     */
    public static DateType getDateType( final long value )
    {
        if ( isToday( value ) ) return DateType.TODAY;
        if ( value >= todayStart + 2 * DateUtils.DAY_IN_MILLIS ) return DateType.FUTURE;
        if ( value >= todayStart + DateUtils.DAY_IN_MILLIS ) return DateType.TOMORROW;
        if ( value >= todayStart - DateUtils.DAY_IN_MILLIS ) return DateType.YESTERDAY;
        return DateType.PAST;
    }

    public enum DateLength
    {
        SHORT,
        MEDIUM,
        LONG,
    }

    public enum DateType
    {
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
        PAST,
    }
}
