/*
 * Shared static helpers: amount constants, ids taken from CategoryStorage.nextId, and localized
 * weekday, month and relative-day labels looked up from string resources by Calendar constant.
 * Also null-tolerant equality checks and sign tests on Amount.
 */
package app.account;

import app.ui.AppUtils;
import app.ui.DateUtils;

import java.util.Calendar;

import org.bravidor.moneyiq.R;

import app.account.Amount;

public abstract class CommonUtils{
    /**
     * The reference value for every sign test below; BalanceTracker also stores it for accounts
     * without an amount.
     */
    public static final Amount ZERO = Amount.valueOf(0.0);
    public static final Amount ONE = Amount.valueOf(1.0);
    public static final Amount MINUS_ONE = Amount.valueOf(-1.0);

    static Long generateId(){
        return CategoryStorage.nextId();
    }

    public static String intToString(int val){
        return Integer.toString(val);
    }

    /**
     * Any value other than the seven Calendar day constants leaves the resource id at 0, which is
     * passed to getStringOrNull as is.
     */
    public static String weekdayName(int dayOfWeek){
        int res = 0;
        switch (dayOfWeek){
            case Calendar.SUNDAY:    res = R.string.time_sunday; break;
            case Calendar.MONDAY:    res = R.string.time_monday; break;
            case Calendar.TUESDAY:   res = R.string.time_tuesday; break;
            case Calendar.WEDNESDAY: res = R.string.time_wednesday; break;
            case Calendar.THURSDAY:  res = R.string.time_thursday; break;
            case Calendar.FRIDAY:    res = R.string.time_friday; break;
            case Calendar.SATURDAY:  res = R.string.time_saturday; break;
        }
        return AppUtils.getStringOrNull(res);
    }

    /**
     * Expects Calendar's month constants, which start at JANUARY = 0; an unmatched value also
     * passes resource id 0.
     */
    public static String monthName(int month, boolean shortName){
        int res = 0;
        switch (month){
            case Calendar.JANUARY:   res = shortName ? R.string.time_january_short : R.string.time_january; break;
            case Calendar.FEBRUARY:  res = shortName ? R.string.time_february_short : R.string.time_february; break;
            case Calendar.MARCH:     res = shortName ? R.string.time_march_short : R.string.time_march; break;
            case Calendar.APRIL:     res = shortName ? R.string.time_april_short : R.string.time_april; break;
            case Calendar.MAY:       res = shortName ? R.string.time_may_short : R.string.time_may; break;
            case Calendar.JUNE:      res = shortName ? R.string.time_june_short : R.string.time_june; break;
            case Calendar.JULY:      res = shortName ? R.string.time_july_short : R.string.time_july; break;
            case Calendar.AUGUST:    res = shortName ? R.string.time_august_short : R.string.time_august; break;
            case Calendar.SEPTEMBER: res = shortName ? R.string.time_september_short : R.string.time_september; break;
            case Calendar.OCTOBER:   res = shortName ? R.string.time_october_short : R.string.time_october; break;
            case Calendar.NOVEMBER:  res = shortName ? R.string.time_november_short : R.string.time_november; break;
            case Calendar.DECEMBER:  res = shortName ? R.string.time_december_short : R.string.time_december; break;
        }
        return AppUtils.getStringOrNull(res);
    }

    /**
     * Today, yesterday and tomorrow get their own words; any other day falls back to its weekday
     * name.
     */
    public static String dateLabel(long now){
        switch (DateUtils.relativeDay(now)){
            case TODAY:     return AppUtils.getStringOrNull(R.string.time_today);
            case YESTERDAY: return AppUtils.getStringOrNull(R.string.time_yesterday);
            case TOMORROW:  return AppUtils.getStringOrNull(R.string.time_tomorrow);
            default: return weekdayName(DateUtils.dayOfWeek(now));
        }
    }

    /**
     * The identity check also covers two nulls, and a single null gives false before equals is
     * called.
     */
    public static boolean equalsCurrency(Currency2 a1, Currency2 a2){
        if (a1 == a2){
            return true;
        }
        if (a1 == null || a2 == null){
            return false;
        }
        return a1.equals(a2);
    }

    public static boolean equalsItem(Account2 a1, Account2 a2){
        if (a1 == a2){
            return true;
        }
        if (a1 == null || a2 == null){
            return false;
        }
        return a1.equals(a2);
    }

    public static boolean equalsFilter(AccountFilter r1, AccountFilter r2){
        if (r1 == r2){
            return true;
        }
        if (r1 == null || r2 == null){
            return false;
        }
        return r1.equals(r2);
    }

    /**
     * Two nulls are equal and exactly one null is unequal; otherwise Boolean.equals decides.
     */
    public static boolean equalsBoolean(Boolean b1, Boolean b2){
        if (b1 == null && b2 == null){
            return true;
        }
        if (b1 == null || b2 == null){
            return false;
        }
        return b1.equals(b2);
    }

    public static boolean equalsInteger(Integer i1, Integer i2){
        if (i1 == null && i2 == null){
            return true;
        }
        if (i1 == null || i2 == null){
            return false;
        }
        return i1.equals(i2);
    }

    public static boolean equalsLong(Long l1, Long l2){
        if (l1 == null && l2 == null){
            return true;
        }
        if (l1 == null || l2 == null){
            return false;
        }
        return l1.equals(l2);
    }

    public static boolean equalsNullSafe(Object l1, Object l2){
        if (l1 == l2){
            return true;
        }
        if (l1 == null || l2 == null){
            return false;
        }
        return l1.equals(l2);
    }

    /**
     * Uses compareTo rather than equals, so equality follows Amount's ordering; BalanceTracker
     * relies on this to skip cache clears when a value is unchanged.
     */
    public static boolean equalsAmount(Amount a1, Amount a2){
        if (a1 == null && a2 == null){
            return true;
        }
        if (a1 == null || a2 == null){
            return false;
        }
        return a1.compareTo(a2) == 0;
    }

    /**
     * Null is neither negative nor positive.
     */
    public static boolean isNegative(Amount amount){
        return amount != null && amount.compareTo(ZERO) < 0;
    }

    public static boolean isPositive(Amount amount){
        return amount != null && amount.compareTo(ZERO) > 0;
    }

    /**
     * Null counts as zero, so BalanceTracker.removeAmount on an absent key returns false.
     */
    public static boolean isZero(Amount amount){
        return amount == null || amount.compareTo(ZERO) == 0;
    }

    /**
     * Zero or null yields null instead of text, so callers can drop the value.
     */
    public static String amountToString(Amount amount){
        return isZero(amount) ? null : amount.toString();
    }
}
