/*
 * Builds a weekly expense that starts 20 days ago and checks the copies the repeat logic creates
 * once it is saved. generateRepeatsNow and generateRepeats act on the current template.
 * Transactions are found through TransactionEditor.getAllTransactions, either as the template or
 * by counter. series turns all transactions into sorted "counter day-offset" strings, so the whole
 * schedule is compared in one assertion. A currency conversion check closes the test.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import app.ui.DateUtils;

import org.bravidor.moneyiq.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A weekly repeat dated in the past makes its due copies with counters, "now" adds one and "skip" only moves the template; a rate between two currencies. */
@RunWith(RobolectricTestRunner.class)
public class RepeatTest {
    @Test
    public void weeklyCopiesNowSkipAndCrossRate() throws Exception {
        AppHost.firstStart();
        // This is the local start of the day 20 days ago. The transaction is placed one hour into
        // that day, so it stays on the same date.
        long start = DateUtils.startOfDayLocal(DateUtils.addDays(DateUtils.now(), -20));
        TransactionEditor.createTransaction(Transaction.TransactionType.EXPENSE, find(AccountManager.getAccounts(), "Card"),
                find(CategoryRegistry.getAllValues(), "Groceries"), start + 3600_000L);
        // The MATH_9 key enters an amount of 9.
        TransactionEditor.getStateUpdater().onKey(CalcEntry.Key.MATH_9);
        TransactionEditor.setRepeat(Transaction.Recurrence.WEEK_1);
        TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY);
        AppHost.idle();
        // Copies on days 0, 7 and 14 (at each day's last second), the template on day 21.
        assertEquals("[1 0, 2 7, 3 14, T 21]", series(start));

        TransactionEditor.generateRepeatsNow(template()); // "now": a copy dated now, the template a week on
        assertEquals(DateUtils.startOfDayLocal(DateUtils.now()), DateUtils.startOfDayLocal(find(4).getDate()));
        TransactionEditor.generateRepeats(template()); // "skip"
        // The template is now at day 35: it was at 21, "now" moved it to 28 and "skip" moved it to
        // 35.
        assertEquals(DateUtils.addDays(start, 35), template().getDate());
        // "Skip" makes no copy, so no transaction has counter 5.
        assertEquals(null, find(5));

        // 100 EUR in GBP at the rates to USD: 100 * 0.800747 / 0.965714.
        Amount gbp = CurrencyUtils.convertAmount(Amount.parse("100"), CurrencyUtils.getCurrenciesByCode("EUR").get(0),
                CurrencyUtils.getCurrenciesByCode("GBP").get(0), DateUtils.now());
        // 100 * 0.800747 / 0.965714 is about 82.917, which rounds to 82.92.
        assertEquals(Amount.parse("82.92"), gbp.round(2));
    }

    private static String series(long start) {
        ArrayList<String> all = new ArrayList<>();
        for (Transaction t : TransactionEditor.getAllTransactions()) {
            long day = DateUtils.startOfDayLocal(t.getDate());
            // The day offset is rounded, so days of 23 or 25 hours around clock changes still
            // count as whole days.
            all.add((t.isTemplate() ? "T" : t.getCounter() + "") + " " + Math.round((day - start) / 86400_000.0)
                    + (t.isTemplate() || t.getDate() == DateUtils.addDays(day, 1) - 1000L ? "" : " at " + t.getDate()));
        }
        // Plain string sorting puts digits before "T", so the template comes last.
        Collections.sort(all);
        return all.toString();
    }

    private static Transaction template() {
        for (Transaction t : TransactionEditor.getAllTransactions()) {
            if (t.isTemplate()) {
                return t;
            }
        }
        return null;
    }

    private static Transaction find(int counter) {
        for (Transaction t : TransactionEditor.getAllTransactions()) {
            if (!t.isTemplate() && t.getCounter() == counter) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns the first item with this exact title, or null if none matches.
     */
    private static Account2 find(Iterable<? extends Account2> items, String title) {
        for (Account2 item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }
}
