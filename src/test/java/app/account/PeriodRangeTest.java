/*
 * Checks that BudgetCore's period pages for every period cover time with no gaps or overlaps, and
 * that each page's first and last millisecond map back to that page. The weekday and month-day
 * settings are static, so they are set once and apply to all six periods. setPeriod has to run
 * before getPageIndex is called, because getPageIndex takes no period argument. For each period,
 * pages -14 to 14 around now are checked one by one.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import app.ui.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every period's pages follow each other, each date maps to the page whose range holds it, and the first days shape them. */
@RunWith(RobolectricTestRunner.class)
public class PeriodRangeTest {
    @Test
    public void pagesAreContiguousAndEachDateFindsItsPage() {
        long now = DateUtils.now();
        // With weekdays numbered 1 to 7, % 7 + 1 wraps 7 to 1, so today 3 gives 4 and today 7
        // gives 1.
        int weekStart = DateUtils.dayOfWeek(now) % 7 + 1; // tomorrow's weekday, so today is a week's last day
        PeriodSettings.setDayOfWeek(weekStart);
        PeriodSettings.setDayOfMonth(31); // clamped to each month's last day
        BudgetCore.setCustomRange(Pair.create(DateUtils.addDays(now, -10), DateUtils.addDays(now, 3)));
        for (BudgetCore.Period period : new BudgetCore.Period[]{BudgetCore.Period.DAY, BudgetCore.Period.WEEK,
                BudgetCore.Period.MONTH, BudgetCore.Period.MONTH_FROM_FIRST_DAY, BudgetCore.Period.YEAR, BudgetCore.Period.CUSTOM_RANGE}) {
            BudgetCore.setPeriod(period, now);
            for (int k = -14; k <= 14; k++) {
                Pair<Long, Long> range = BudgetCore.getPeriodRange(period, now, k);
                // Ranges are half-open, so a page's end must equal the next page's start exactly,
                // or a millisecond would fall between pages or into two.
                assertEquals(period + " " + k, range.second, BudgetCore.getPeriodRange(period, now, k + 1).first);
                assertEquals(period + " " + k, k, BudgetCore.getPageIndex(range.first));
                // The end is exclusive, so range.second - 1 is the last millisecond that still
                // belongs to page k.
                assertEquals(period + " " + k, k, BudgetCore.getPageIndex(range.second - 1));
                if (period == BudgetCore.Period.WEEK) {
                    assertEquals(weekStart, DateUtils.dayOfWeek(range.first));
                } else if (period == BudgetCore.Period.MONTH) {
                    // With day 31 clamped to each month's last day, a month page starts on a
                    // month's last day, so the next day is always a 1st. For example, a page
                    // starting on 28 February in a non-leap year is followed by 1 March.
                    assertEquals(1, DateUtils.dayOfMonth(DateUtils.addDays(range.first, 1)));
                }
            }
        }
    }
}
