/*
 * Holds static, app-wide overview state: ordered expense and income destination lists, every
 * destination by id, pages of per-period totals keyed by offset from the current period, a
 * separate budget page, highlight filters and the budget being edited. OverviewObserver is
 * registered on IQ.dataObservable when the class loads and feeds this state. It registers, updates
 * or removes destinations, and adds each transaction to the budget page and to the page whose
 * period holds its date. updatePeriod rebuilds all pages from the refreshed current time and
 * IQTransactions. The budget methods rescale budgetStore values between the budget period and the
 * viewed period, using page sums that fall outside their overlap.
 */
package org.bravidor.moneyiq.data;

import android.support.v4.f.f;
import android.support.v4.f.n;
import android.text.TextUtils;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.DeviceUtils;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.TimeHelper;

/**
 * Data manager for calculating transactions data across arbitrary time periods and filter settings
 */
public class IQOverview {
    /**
     * Selects which destination list, filter tab and expanded flags the overview uses;
     * getDestinationType maps anything that is not an expense to INCOMES.
     */
    public enum OverviewType {EXPENSES, INCOMES}

    /**
     * ALL_TIME has no case in calcPeriodRange or countPeriods, so it takes their default paths:
     * the range (0, 0) and a period count of 0.
     */
    public enum Period {DAY, WEEK, MONTH, MONTH_FROM_FIRST_DAY, YEAR, ALL_TIME}

    /**
     * Receives data changes as a SettingsNotifier plus an UpdateType; the changed account,
     * category or transaction is read from getCurrentValue, so each case casts it to the type its
     * update kind carries.
     */
    private static class OverviewObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            Settings.SettingsNotifier notifier = (Settings.SettingsNotifier) o;
            DM.UpdateType updateType = (DM.UpdateType) arg;
            // Cases ending in break fall through to reloadOverview, which rebuilds every page;
            // cases that return apply only their incremental change. Only PARAMS, ACCOUNT_CHANGED
            // and CATEGORY_CHANGED take the full rebuild.
            switch (updateType) {
                case APPLICATION:
                    // Moving to the categories page forces the expense view. The BUDGET page
                    // clears the highlighted destination, with that change run between
                    // DM.setSuspended(false) and DM.setSuspended(true).
                    if (DM.getApplicationPage() == DM.ApplicationPage.CATEGORIES)
                        setOverviewType(OverviewType.EXPENSES, false);
                    switch (DM.getApplicationPage()) {
                        case BUDGET:
                            DM.setSuspended(false);
                            setFilterDestination(null, false);
                            DM.setSuspended(true);
                            break;
                    }
                    return;
                case PARAMS:
                    break;
                case ACCOUNT_ADDED:
                    IQAccount account = (IQAccount) notifier.getCurrentValue();
                    // Accounts that are not real accounts are ignored here and on change and
                    // delete, so they never enter the id map through this observer.
                    if (account.isRealAccount())
                        registerDestination(account);
                    return;
                case ACCOUNT_CHANGED:
                    IQAccount changed = (IQAccount) notifier.getCurrentValue();
                    if (changed.isRealAccount())
                        updateDestination(changed);
                    break;
                case ACCOUNT_DELETED:
                    IQAccount deleted = (IQAccount) notifier.getCurrentValue();
                    if (deleted.isRealAccount())
                        unregisterDestination(deleted);
                    return;
                case CATEGORY_ADDED:
                    IQCategory category = (IQCategory) notifier.getCurrentValue();
                    registerDestination(category);
                    return;
                case CATEGORY_CHANGED:
                    IQCategory changed_category = (IQCategory) notifier.getCurrentValue();
                    updateDestination(changed_category);
                    break;
                case CATEGORY_DELETED:
                    IQCategory deleted_category = (IQCategory) notifier.getCurrentValue();
                    unregisterDestination(deleted_category);
                    return;
                // Transactions change the budget page and the page whose period holds their date,
                // without rebuilding the other pages.
                case TRANSACTION_ADDED:
                    addTransaction((IQTransaction) notifier.getCurrentValue());
                    return;
                case TRANSACTION_DELETED:
                    removeTransaction((IQTransaction) notifier.getCurrentValue());
                    return;
                default:
                    return;
            }
            reloadOverview();
        }
    }

    /**
     * Created once and registered on IQ.dataObservable in the static block, so overview state
     * follows data changes from class load on.
     */
    private static final OverviewObserver observer = new OverviewObserver();
    /**
     * Expanded flags for the archive and 'more' sections of each tab; their setters dispatch only
     * when the value really changes.
     */
    private static boolean expensesArchiveExpanded = false;
    private static boolean incomesArchiveExpanded = false;
    private static boolean expensesMoreExpanded = false;
    private static boolean incomesMoreExpanded = false;
    /**
     * Ordered lists behind the filter tabs; reorderDestinations and sortDestinations change their
     * order, while getDestinationAt, refreshOverview and collectBudgets read positions from them.
     */
    private static final ArrayList<Destination> expenseDestinations = new ArrayList<>();
    private static final ArrayList<Destination> incomeDestinations = new ArrayList<>();
    /**
     * Every registered account and category by id, including destinations not held in either
     * ordered list; the budget totals and collectDestinations iterate this map.
     */
    private static final f<Destination> destinationById = new f<>();

    private static OverviewPage defaultPage;    // Page of the current period
    private static OverviewPage budgetPage;     // Page of the current budget period
    private static OverviewPage emptyPage;      // Returned for offsets without a page

    /**
     * defaultPage is stored at key 0, earlier periods at negative keys and later ones at positive
     * keys; keys can have gaps because getPageIndex inserts at a counted offset.
     */
    private static n<OverviewPage> pageList = new n<>(); // Pages by offset
    private static int pageOffset;              // Current page offset
    /**
     * Scratch calendar shared by countPeriods, calcPeriodRange, formatPeriodTitle and formatDate;
     * each call overwrites its fields, so a result must be read before the next of these calls.
     */
    private static Calendar periodCalendar = Calendar.getInstance();
    private static Period period;               // Period of the report pages
    /**
     * Refreshed by getPageTimestamp only for the current page offset; setPeriod compares it with a
     * new timestamp to detect a day change in DAY mode.
     */
    private static long cachedTimestamp;        // Timestamp of the current page offset
    /**
     * The 'now' used for ranges, titles and currency conversion; only updatePeriod moves it
     * forward, so between refreshes getNowMillis can lag behind the clock.
     */
    private static Calendar nowCalendar = Calendar.getInstance();

    private static OverviewType overviewType = OverviewType.EXPENSES;
    /**
     * accountFilter is changed only through setAccountFilter, which also makes every page
     * recalculate; categoryFilter holds the highlighted account and destination set through
     * onFilterChanged.
     */
    private static final DestinationFilter accountFilter = new DestinationFilter();
    private static final DestinationFilter categoryFilter = new DestinationFilter();

    /**
     * budgetStore keeps the per-destination values written by saveBudget and updateBudgets and
     * read by every budget calculation.
     */
    private static AmountStore budgetStore;
    private static AmountStore secondaryStore;
    private static AmountStore tertiaryStore;

    /**
     * destinationsEditMode forces the 'more' section open in refreshOverview; editedDestination is
     * the destination whose budget sits in the calculator, null when none.
     */
    private static boolean destinationsEditMode;
    private static Destination editedDestination;

    /**
     * Shared formatter; each formatting method applies its own pattern before use, and
     * resetDateFormat rebuilds it so a new H.locale() takes effect.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("", H.locale());

    static {
        // emptyPage spans the full long range and is returned by getPage for offsets without a
        // page; getPageTitle and getPeriodRange check identity against it to fall back to computed
        // ranges.
        emptyPage = new OverviewPage(Long.MIN_VALUE, Long.MAX_VALUE);
        nowCalendar.setTimeInMillis(TimeHelper.currentTimeMillis());
        budgetStore = new AmountStore();
        secondaryStore = new AmountStore();
        tertiaryStore = new AmountStore();
        IQ.dataObservable.addObserver(observer);
    }

    /**
     * Return currency of the destination whose budget is being edited
     */
    public static IQCurrency getCurrentCurrency() {
        // A category being edited routes to IQCategories; any other case, including no edit at
        // all, routes to IQAccounts.
        if (isEditingCategory())
            return IQCategories.getEditing().getCurrency();
        else
            return IQAccounts.getEditedAccount().getCurrency();
    }

    /**
     * Check if we are currently editing expense/income category
     */
    public static boolean isEditingCategory() {
        return isCategory(editedDestination);
    }

    public static IQCalculator getCalculator() {
        if (isEditingCategory())
            return IQCategories.getCalculator();
        else
            return IQAccounts.getCalculator();
    }

    public static int getCurrentCount() {
        if (isEditingCategory())
            return IQCategories.getEditing().getCount();
        else
            return IQAccounts.getEditedAccount().getCount();
    }

    /**
     * Return true if budget is set at least for one destination
     */
    public static boolean hasAnyBudget() {
        // True when the expense or the income budget total in budgetStore is non-zero.
        return hasBudget(true) || hasBudget(false);
    }

    static void resetDateFormat() {
        dateFormat = new SimpleDateFormat("", H.locale());
    }

    /**
     * Unselect filter destination and/or expand lists if required
     */
    private static void refreshOverview() {
        // A filter of the other kind is dropped first so it affects neither flag. The archive flag
        // is set on or off on every call, but the 'more' flag is only ever switched on here.
        Destination filter = getFilterDestination();
        if (overviewType == OverviewType.EXPENSES) {
            if (filter != null && !filter.isExpense())
                filter = null;
            boolean hasFilter = (filter != null) && filter.isActive();
            // An active filter alone opens the archive; otherwise the current page decides through
            // hasChangesFor.
            boolean hasArchived = hasFilter || getPage(getPageOffset()).hasChangesFor(getExpenseFilter(), true);
            setExpensesArchiveExpanded(hasArchived);
            // A filter that is excluded, or sits at position 11 or later in the expense list (3 or
            // later in the income list), needs the 'more' section open; indexOf gives -1 for a
            // filter missing from the list, which does not qualify.
            boolean hasNonVisible = hasFilter || isDestinationsEditMode()
                    || ((filter != null) && (filter.isExcluded() || (expenseDestinations.indexOf(filter) >= 11)));
            if (hasNonVisible)
                setExpensesMoreExpanded(hasNonVisible);
        } else {
            if (filter != null && !filter.isIncome())
                filter = null;
            boolean hasFilter = (filter != null) && filter.isActive();
            boolean hasArchived = hasFilter || getPage(getPageOffset()).hasChangesFor(getExpenseFilter(), false);
            setIncomesArchiveExpanded(hasArchived);
            boolean hasNonVisible = hasFilter || isDestinationsEditMode()
                    || ((filter != null) && (filter.isExcluded() || (incomeDestinations.indexOf(filter) >= 3)));
            if (hasNonVisible)
                setIncomesMoreExpanded(hasNonVisible);
        }
    }

    private static void extendFirstPage() {
        // Adds one page in front of the lowest stored key, covering the period just before that
        // page's start: lowest key -2 gets a new page at -3. pageList must hold at least one page.
        int index = pageList.e(0);
        OverviewPage first = pageList.f(0);
        Pair<Long, Long> range = calcPeriodRange(getPeriod(), first.getRange().first, -1);
        OverviewPage page = new OverviewPage(range.first, range.second);
        pageList.b(index - 1, page);
    }

    /**
     * Empties every stored page and the budget page, then re-adds all transactions, so page
     * contents match IQTransactions without changing page ranges.
     */
    private static void recalculatePages() {
        // Clean page caches
        int i = pageList.b();
        while (--i >= 0)
            pageList.f(i).reset();
        budgetPage.reset();
        // Add transactions to the pages
        f<IQTransaction> map = IQTransactions.getTransactionsById();
        // Adding goes through addTransaction, so a transaction dated outside every stored page
        // makes getPageIndex create a page for it during this loop.
        int count = map.b();
        for (i = 0; i < count; i++)
            addTransaction(map.c(i));
    }

    /**
     * Recalculate all page caches (for user filters change)
     */
    private static void clearPageCaches() {
        // Unlike recalculatePages, pages keep their transactions and only recompute through
        // recalculate; the budget page is left as it is.
        int i = pageList.b();
        while (--i >= 0)
            pageList.f(i).recalculate();
    }

    /**
     * Counts whole periods from startTime to time, negative when time is earlier, by estimating
     * with nominal lengths and then walking periodCalendar one period at a time to correct the
     * estimate.
     */
    private static int countPeriods(Period period, long time, long startTime) {
        int periodOffset = 0;
        int periodMax = 0;
        switch (period) {
            case YEAR:
                periodOffset = 365;
                periodCalendar.setTimeInMillis(startTime);
                // The estimate uses a 365-day year, a 30-day month, or 7- and 1-day steps;
                // calendar months and years vary, so the loops below correct it by whole periods.
                periodCalendar.add(Calendar.YEAR, (periodMax = (int) ((time - startTime) / (periodOffset * 86400000L))));
                // Division truncates toward zero, so for earlier times the estimate can land after
                // time and the loop steps back. Example: MONTH, time 10 days before startTime
                // gives estimate 0, startTime is after time, one step back gives -1.
                if (time < periodCalendar.getTimeInMillis()) {
                    do {
                        periodCalendar.add(Calendar.YEAR, -1);
                        --periodMax;
                    } while (time < periodCalendar.getTimeInMillis());
                } else {
                    // Here the estimate may be short; long_max is the start of the following
                    // period. Example: YEAR, time 400 days after startTime gives estimate 1, and
                    // startTime plus 2 years is after time, so the result stays 1.
                    periodCalendar.add(Calendar.YEAR, 1);
                    long long_max = periodCalendar.getTimeInMillis();
                    while (time >= long_max) {
                        periodCalendar.add(Calendar.YEAR, 1);
                        long_max = periodCalendar.getTimeInMillis();
                        ++periodMax;
                    }
                }
                break;
            case MONTH:
            case MONTH_FROM_FIRST_DAY:
                periodOffset = 30;
                periodCalendar.setTimeInMillis(startTime);
                periodCalendar.add(Calendar.MONTH, (periodMax = (int) ((time - startTime) / (periodOffset * 86400000L))));
                if (time < periodCalendar.getTimeInMillis()) {
                    do {
                        periodCalendar.add(Calendar.MONTH, -1);
                        --periodMax;
                    } while (time < periodCalendar.getTimeInMillis());
                } else {
                    periodCalendar.add(Calendar.MONTH, 1);
                    long long_max = periodCalendar.getTimeInMillis();
                    while (time >= long_max) {
                        periodCalendar.add(Calendar.MONTH, 1);
                        long_max = periodCalendar.getTimeInMillis();
                        ++periodMax;
                    }
                }
                break;
            case DAY:
            case WEEK:
                periodOffset = period == IQOverview.Period.WEEK ? 7 : 1;
                periodCalendar.setTimeInMillis(startTime);
                // Days and weeks are added as DAY_OF_MONTH steps of periodOffset days, so the
                // calendar, not a fixed millisecond count, places each boundary.
                periodCalendar.add(Calendar.DAY_OF_MONTH, (periodMax = (int) ((time - startTime) / (periodOffset * 86400000L))) * periodOffset);
                if (time < periodCalendar.getTimeInMillis()) {
                    do {
                        periodCalendar.add(Calendar.DAY_OF_MONTH, -periodOffset);
                        --periodMax;
                    } while (time < periodCalendar.getTimeInMillis());
                } else {
                    periodCalendar.add(Calendar.DAY_OF_MONTH, periodOffset);
                    long long_max = periodCalendar.getTimeInMillis();
                    while (time >= long_max) {
                        periodCalendar.add(Calendar.DAY_OF_MONTH, periodOffset);
                        long_max = periodCalendar.getTimeInMillis();
                        ++periodMax;
                    }
                }
                break;
        }
        // Periods with no case leave periodMax at 0.
        return periodMax;
    }

    /**
     * Return number of days in the given period
     */
    public static int getPeriodDays(Period period, Integer offset) {
        // The named periods use fixed nominal lengths; only the default branch measures a real
        // range from getPeriodRange, with a null offset meaning 0.
        switch (period) {
            case YEAR:
                return 360;
            case MONTH:
            case MONTH_FROM_FIRST_DAY:
                return 30;
            case WEEK:
                return 7;
            case DAY:
                return 1;
            default: {
                Pair<Long, Long> range = getPeriodRange(period, offset == null ? 0 : offset);
                // Adding 12 hours before dividing rounds to the nearest whole day, so a range an
                // hour off from a clock change still counts right: 47 hours gives (47 + 12) / 24 =
                // 2 days.
                return (int) (((range.second - range.first) + 43200000L) / 86400000L);
            }
        }
    }

    /**
     * Return number of destinations available on some filter tab
     */
    public static int getDestinationCount(boolean expense) {
        return (expense ? expenseDestinations : incomeDestinations).size();
    }

    /**
     * Calculate page timestamp by given offset from current timestamp
     */
    public static long getPageTimestamp(int offset) {
        // The cached timestamp is kept while it still lies inside the requested range, so paging
        // away and back returns the same moment.
        Pair<Long, Long> range = getPeriodRange(getPeriod(), offset);
        if ((cachedTimestamp >= range.first) && (cachedTimestamp < range.second))
            return cachedTimestamp;

        long timestamp;
        // Offset 0 uses now; earlier pages use a point one minute before their exclusive end and
        // later pages their start, so the chosen time is the one nearest the present inside the
        // range.
        if (offset == 0)
            timestamp = getNowMillis();
        else {
            if (offset < 0) {
                // Get timestamp from bottom
                long time = range.second;
                // Return timestamp as 1 minute before range end
                timestamp = time - 60000L;
            } else
                // Return timestamp from range start
                timestamp = range.first;
        }
        // Only the current page's timestamp is cached, so looking up other offsets never replaces
        // it.
        if (offset == getPageOffset())
            cachedTimestamp = timestamp;
        return timestamp;
    }

    /**
     * Return time range for the given {@link Period} and offset.
     */
    public static Pair<Long, Long> getPeriodRange(Period period, int offset) {
        // A stored page for the report period supplies its own range; other periods, and offsets
        // without a page, are computed from getNowMillis.
        if (period == getPeriod()) {
            OverviewPage page = getPage(offset);
            if (page != emptyPage)
                return page.getRange();
        }
        return calcPeriodRange(period, getNowMillis(), offset);
    }

    /**
     * Calculate time range from the given parameters
     */
    public static Pair<Long, Long> calcPeriodRange(Period period, long time, int offset) {
        // Each case rebuilds the period start at local midnight in periodCalendar, shifts it by
        // offset periods and sets the exclusive end to the next period's start; the default branch
        // returns (0, 0).
        long range_start = 0;
        long range_end;
        switch (period) {
            case YEAR:
                periodCalendar.setTimeInMillis(time);
                int year = periodCalendar.get(Calendar.YEAR);
                periodCalendar.clear();
                periodCalendar.set(year, Calendar.JANUARY, 1);
                range_start = periodCalendar.getTimeInMillis();
                if (range_start > time) {
                    periodCalendar.add(Calendar.YEAR, -1);
                    range_start = periodCalendar.getTimeInMillis();
                }
                if (offset != 0) {
                    periodCalendar.add(Calendar.YEAR, offset);
                    range_start = periodCalendar.getTimeInMillis();
                }
                periodCalendar.add(Calendar.YEAR, 1);
                range_end = periodCalendar.getTimeInMillis();
                break;
            case MONTH:
            case MONTH_FROM_FIRST_DAY:
                // MONTH starts on the day given by PeriodSource; MONTH_FROM_FIRST_DAY always
                // starts on day 1.
                int month_start = (period == IQOverview.Period.MONTH_FROM_FIRST_DAY)
                        ? 1 : PeriodSource.get().getMonthStart();

                periodCalendar.setTimeInMillis(time);
                int month_year = periodCalendar.get(Calendar.YEAR);
                int month = periodCalendar.get(Calendar.MONTH);
                periodCalendar.clear();

                periodCalendar.set(month_year, month, month_start);
                range_start = periodCalendar.getTimeInMillis();
                // When the month's start day has not yet come, the period began in the previous
                // month: start day 25 and a time on day 10 give a range from day 25 of the
                // previous month to day 25 of this one.
                if (range_start > time) {
                    periodCalendar.add(Calendar.MONTH, -1);
                    range_start = periodCalendar.getTimeInMillis();
                }
                if (offset != 0) {
                    periodCalendar.add(Calendar.MONTH, offset);
                    range_start = periodCalendar.getTimeInMillis();
                }
                periodCalendar.add(Calendar.MONTH, 1);
                range_end = periodCalendar.getTimeInMillis();
                break;
            case WEEK: {
                int week_start = PeriodSource.getWeekStart();
                periodCalendar.setTimeInMillis(time);
                month_year = periodCalendar.get(Calendar.YEAR);
                month = periodCalendar.get(Calendar.MONTH);
                int day = periodCalendar.get(Calendar.DAY_OF_MONTH);
                periodCalendar.clear();
                periodCalendar.set(month_year, month, day);
                int week_day = periodCalendar.get(Calendar.DAY_OF_WEEK);
                range_start = periodCalendar.getTimeInMillis();
                // Days from today to the next week start, in 1 to 7. Example: week start 2 and
                // today 4 gives 7 - (4 - 2) = 5, so the end is the next week start and the start
                // is 7 days before it. When today is the week start, the result is 7, so the week
                // begins today.
                int offset_days = week_start > week_day ? week_start - week_day : 7 - (week_day - week_start);
                // The week is measured in fixed 86400000 ms days, not calendar steps; offset moves
                // the end by whole weeks before the start is set 604800000 ms (7 days) earlier.
                range_end = range_start + (((7 * offset) + offset_days) * 86400000L);
                range_start = range_end - 604800000L;
                break;
            }
            case DAY:
                periodCalendar.setTimeInMillis(time);
                month_year = periodCalendar.get(Calendar.YEAR);
                month = periodCalendar.get(Calendar.MONTH);
                int day = periodCalendar.get(Calendar.DAY_OF_MONTH);
                periodCalendar.clear();
                periodCalendar.set(month_year, month, day);
                range_start = periodCalendar.getTimeInMillis();
                // Day offsets add whole 86400000 ms days to the day's midnight, and the range is
                // one such day long.
                if (offset != 0)
                    range_start += offset * 86400000L;
                range_end = range_start + 86400000L;
                break;
            default:
                range_end = 0;
                break;
        }
        return Pair.create(range_start, range_end);
    }

    /**
     * Calculate budget value of the destination for the given page offset
     */
    public static b.a.a.b calcBudgetValue(Integer offset, Destination dest, IQCurrency working_currency) {
        // A null offset means the budget period itself. Otherwise start1..end1 is the overlap
        // between the viewed page's range and the budget page.
        Pair<Long, Long> period_range = offset == null ? budgetPage.getRange() : getPeriodRange(getPeriod(), offset);
        long start1 = Math.max(budgetPage.getStart(), period_range.first);
        long end1 = Math.min(budgetPage.getEnd(), period_range.second);
        // is_custom_budget: an offset was given and the viewed range overlaps the budget period.
        // is_custom_period: the report period kind differs from the budget period kind.
        boolean is_custom_budget = (offset != null) && (start1 < end1);
        boolean is_custom_period = (offset != null) && (getPeriod() != IQOverview.getBudgetPeriod());

        // Without an overlap, the day counts below use the viewed range itself.
        if (!is_custom_budget) {
            start1 = period_range.first;
            end1 = period_range.second;
        }
        IQCurrency budget_currency = dest.getCurrency();

        // Budget amount calculated from incomes or expenses, if any
        b.a.a.b summary_left2 = (offset != null) && is_custom_budget && (period_range.first < budgetPage.getStart())
                ? getPage(offset).sumFor(null, period_range.first, budgetPage.getStart(), dest, budget_currency) : Amounts.ZERO;
        // summary_left2 and summary_right2 are the viewed page's sums for the parts of the viewed
        // range lying before and after the budget period. They stay ZERO unless the ranges overlap
        // and the viewed range extends past that side.
        b.a.a.b summary_right2 = (offset != null) && is_custom_budget && (period_range.second > budgetPage.getEnd())
                ? getPage(offset).sumFor(null, budgetPage.getEnd(), period_range.second, dest, budget_currency) : Amounts.ZERO;
        // summary_left1 and summary_right1 are the budget page's sums from the budget start to the
        // viewed start and from the viewed end to the budget end, in the destination's currency.
        b.a.a.b summary_left1 = is_custom_budget ? budgetPage.sumFor(null, budgetPage.getStart(), period_range.first, dest, budget_currency) : Amounts.ZERO;
        b.a.a.b summary_right1 = is_custom_budget ? budgetPage.sumFor(null, period_range.second, budgetPage.getEnd(), dest, budget_currency) : Amounts.ZERO;

        int budget_days = getPeriodDays(getBudgetPeriod(), offset);
        int period_days = (is_custom_budget && is_custom_period)
                ? (int) ((end1 - start1) / 86400000L)
                : getPeriodDays(offset == null ? getBudgetPeriod() : getPeriod(), offset);
        // Whole days, rounded to the nearest, from the budget start to the overlap start: an
        // overlap starting 10 days and 3 hours in gives (10 d 3 h + 12 h) / 24 h = 10.
        int current_day = !is_custom_budget ? 0
                : (int) ((start1 - budgetPage.getStart() + 43200000L) / 86400000L);
        // Never below 1, so the step that takes remaining_days always gets a positive count; a
        // 30-day budget with current_day 10 gives 20.
        int remaining_days = Math.max(1, (is_custom_period ? budgetPage.getDays() : budget_days) - current_day);

        // Steps in order: the stored value with budget_days at the currency's fraction digits,
        // then summary_left1 and summary_right1, then remaining_days and period_days; an empty
        // intermediate becomes ZERO, and the viewed page's outside sums are applied last.
        b.a.a.b budget_amount = budgetStore.get(dest).a((long) budget_days).a(budget_currency.getFractionDigits());
        budget_amount = budget_amount.b(summary_left1);
        budget_amount = budget_amount.b(summary_right1);
        budget_amount = Amounts.isEmpty(budget_amount)
                ? Amounts.ZERO : budget_amount.a(remaining_days, 8).a((long) period_days);

        budget_amount = summary_left2.a(budget_amount);
        budget_amount = budget_amount.a(summary_right2);
        // Conversion runs only when the currencies differ and uses the rate at getNowMillis, not
        // at the period's dates.
        if (!Amounts.same(working_currency, budget_currency))
            budget_amount = IQCurrencies.convert(budget_amount, budget_currency, working_currency, getNowMillis());
        return budget_amount.a(working_currency.getFractionDigits());
    }

    /**
     * Calculate total budget amount left for the given offset
     */
    public static b.a.a.b calcBudgetSum(Integer offset, boolean expense) {
        // Uses the same overlap and day-count setup as calcBudgetValue, but totals over every
        // expense or income destination in destinationById, in IQCurrencies' default currency.
        Pair<Long, Long> period_range = offset == null ? budgetPage.getRange() : getPeriodRange(getPeriod(), offset);
        long start1 = Math.max(budgetPage.getStart(), period_range.first);
        long end1 = Math.min(budgetPage.getEnd(), period_range.second);
        boolean is_custom_budget = (offset != null) && (start1 < end1);
        boolean is_custom_period = (offset != null) && (getPeriod() != IQOverview.getBudgetPeriod());

        if (!is_custom_budget) {
            start1 = period_range.first;
            end1 = period_range.second;
        }
        IQCurrency working_currency = IQCurrencies.getDefaultCurrency();

        int budget_days = getPeriodDays(getBudgetPeriod(), offset);
        int period_days = (is_custom_budget && is_custom_period)
                ? (int) ((end1 - start1) / 86400000L)
                : getPeriodDays(offset == null ? getBudgetPeriod() : getPeriod(), offset);
        int current_day = !is_custom_budget ? 0
                : (int) ((start1 - budgetPage.getStart() + 43200000L) / 86400000L);
        int remaining_days = Math.max(1, (is_custom_period ? budgetPage.getDays() : budget_days) - current_day);

        b.a.a.b total_offset = Amounts.ZERO;
        for (int i = destinationById.b(); --i >= 0; ) {
            Destination dest = destinationById.c(i);
            if (expense ? !dest.isExpense() : !dest.isIncome())
                continue;
            IQCurrency budget_currency = dest.getCurrency();
            // summary_page is the destination's sum on the page at offset over start1..end1;
            // summary_budget counts only when the view overlaps the budget and uses a different
            // period kind.
            b.a.a.b summary_page = getPage(offset).sumFor(null, start1, end1, dest, budget_currency);
            @SuppressWarnings("ConstantConditions")
            b.a.a.b summary_budget = is_custom_budget && is_custom_period ? budgetPage.sumFor(null, budgetPage.getStart(), period_range.first, dest, budget_currency) : Amounts.ZERO;

            b.a.a.b budget_amount = budgetStore.get(dest).a((long) budget_days);
            budget_amount = budget_amount.b(summary_budget);
            budget_amount = Amounts.isEmpty(budget_amount)
                    ? Amounts.ZERO : budget_amount.a(remaining_days, 8).a((long) period_days);
            // A destination contributes only when budget_amount.c(summary_page) is positive;
            // calcRemainingBudget handles the negative case. Each contribution is converted at the
            // current time when currencies differ.
            if (budget_amount.c(summary_page) > 0) {
                budget_amount = budget_amount.b(summary_page);
                if (!Amounts.same(working_currency, budget_currency))
                    budget_amount = IQCurrencies.convert(budget_amount, budget_currency, working_currency, getNowMillis());
                total_offset = total_offset.a(budget_amount);
            }
        }
        return total_offset.a(working_currency.getFractionDigits());
    }

    /**
     * Return page title for the given page
     */
    public static String getPageTitle(int offset, boolean graph_title) {
        // Titles are stored on the page after the first formatting. emptyPage is shared by all
        // missing offsets, so its title is computed fresh each time and never stored. graph_title
        // uses the budget page and budget period, and short forms are used on non-tablets.
        OverviewPage page = graph_title ? getBudgetPage() : IQOverview.getPage(offset);
        String page_title = page.getTitle();
        if (TextUtils.isEmpty(page_title)) {
            boolean is_empty_page = page == IQOverview.emptyPage;
            if (is_empty_page)
                page_title = formatPeriod(graph_title ? getBudgetPeriod() : getPeriod(), getNowMillis(), offset, !DeviceUtils.isTablet());
            else
                page_title = formatPeriodTitle(page.getStart(), page.getEnd(), !DeviceUtils.isTablet());
            if (!is_empty_page)
                page.setTitle(page_title);
        }
        return page_title;
    }

    public static String formatFullDate(long time) {
        dateFormat.applyPattern("d MMMM yyyy");
        return dateFormat.format(new Date(time));
    }

    /**
     * Chooses a title shape from how the range's ends fall in years and months and from its
     * length, writing dates with the shared dateFormat.
     */
    static String formatPeriodTitle(long started, long ended, boolean short_string) {
        periodCalendar.setTimeInMillis(started);
        int start_day = periodCalendar.get(Calendar.DAY_OF_MONTH);
        int start_month = periodCalendar.get(Calendar.MONTH);
        int start_year = periodCalendar.get(Calendar.YEAR);
        // ended is exclusive, so the last day is read 12 hours before it; a month range ending at
        // midnight on the next month's first day then reports the month itself.
        periodCalendar.setTimeInMillis(ended - 43200000L);
        int end_month = periodCalendar.get(Calendar.MONTH);
        int end_year = periodCalendar.get(Calendar.YEAR);
        boolean is_current_year = nowCalendar.get(Calendar.YEAR) == start_year;

        if (start_year != end_year) {
            dateFormat.applyPattern("d MMM yyyy");
            return dateFormat.format(new Date(started)) + " – " + dateFormat.format(periodCalendar.getTime());
        } else if (start_month != end_month) {
            // Ranges crossing months and longer than 180 days (15552000000 ms) read as a year;
            // shorter ones show both ends, with the year only on the end date.
            if ((ended - started) > 15552000000L)
                return String.format(H.getString(R.string.period_year_n), TimeHelper.getYear(started));
            else {
                dateFormat.applyPattern(short_string ? "d MMM" : "d MMMM");
                String pattern = dateFormat.format(new Date(started)) + " – ";
                dateFormat.applyPattern(short_string ? "d MMM yyyy" : "d MMMM yyyy");
                pattern += dateFormat.format(periodCalendar.getTime());
                return pattern;
            }
        } else if ((ended - started) > 604800000L) {
            String month_name = Amounts.monthName(start_month, false);
            dateFormat.applyPattern("yyyy");
            return month_name + " " + dateFormat.format(new Date(started));
        } else if ((ended - started) > 86400000L) {
            // Abbreviated month names are used only when short_string is set and the start lies in
            // nowCalendar's year.
            dateFormat.applyPattern(is_current_year && short_string ? "d MMM yyyy" : "d MMMM yyyy");
            return start_day + " – " + dateFormat.format(periodCalendar.getTime());
        } else
            return formatDayTitle(started, short_string);
    }

    /**
     * The short form takes the locale's SHORT pattern and strips the year field with adjoining
     * separators and quoted literals, so 'M/d/yy' becomes 'M/d'. The long form is the day number
     * plus Amounts.monthName.
     */
    public static String formatDate(long time, boolean short_string) {
        if (short_string) {
            SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, H.locale());
            Pattern year_cut = Pattern.compile("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*");
            format.applyPattern(year_cut.matcher(format.toPattern()).replaceAll(""));
            return format.format(new Date(time));
        } else {
            periodCalendar.setTimeInMillis(time);
            return periodCalendar.get(Calendar.DAY_OF_MONTH) + " " + Amounts.monthName(periodCalendar.get(Calendar.MONTH), true);
        }
    }

    /**
     * Format name of the given period for given time and offset
     */
    public static String formatPeriod(Period period, long time, int offset, boolean short_format) {
        // Computes the range from time instead of looking up a stored page, so the result does not
        // depend on pageList.
        Pair<Long, Long> time_range = calcPeriodRange(period, time, offset);
        return formatPeriodTitle(time_range.first, time_range.second, short_format);
    }

    /**
     * Return human-readable period name
     *
     * @param budget true if period is used for budgets
     */
    public static String getPeriodName(boolean budget, Period period) {
        // Budget and report wording use different string resources for the same period kind.
        int string_id = 0;
        switch (period) {
            case YEAR:
                string_id = budget ? R.string.period_budget_year : R.string.period_year;
                break;
            case MONTH:
            case MONTH_FROM_FIRST_DAY:
                string_id = budget ? R.string.period_budget_month : R.string.period_month;
                break;
            case WEEK:
                string_id = budget ? R.string.period_budget_week : R.string.period_week;
                break;
            case DAY:
                string_id = budget ? R.string.period_budget_day : R.string.period_day;
                break;
        }
        return H.getString(string_id);
    }

    public static Destination getDestinationById(Long id) {
        // A null id returns null without a lookup.
        return id == null ? null : destinationById.a(id);
    }

    public static Destination getDestinationAt(boolean expense, int index) {
        ArrayList<Destination> destinations = expense ? expenseDestinations : incomeDestinations;
        // Indexes outside the list return the default expense or income category instead of
        // failing.
        if ((index >= 0) && (index < destinations.size()))
            return destinations.get(index);
        else
            return expense ? IQCategories.getDefaultExpense() : IQCategories.getDefaultIncome();
    }

    public static OverviewPage getPage(Integer offset) {
        // Offset 0 and null both mean defaultPage; missing offsets get the shared emptyPage, never
        // null.
        if ((offset == null) || (offset == 0))
            return defaultPage;

        OverviewPage result = pageList.a(offset);
        return (result == null) ? emptyPage : result;
    }

    /**
     * Change order of the given destinations
     */
    public static void reorderDestinations(ArrayList<Destination> destinations) {
        // The first destination picks the list, and its position is the slot the chain of swaps
        // starts from.
        Destination first = destinations.get(0);
        ArrayList<Destination> order_list = first.isExpense() ? expenseDestinations : incomeDestinations;
        int first_order = order_list.indexOf(first);
        for (int i = 1; i < destinations.size(); ++i) {
            Destination current = destinations.get(i);
            int second_order = order_list.indexOf(current);

            // Each step swaps first into current's slot, so first moves to the last given position
            // and each other given destination takes the slot of the one before it: [A,B,C,D] with
            // [A,C,D] becomes [C,B,D,A]. Every given destination must be in first's list.
            order_list.set(first_order, current);
            order_list.set(second_order, first);

            first_order = second_order;
        }
        // The new order is dispatched as OVERVIEW_ORDER and pushed through
        // IQFirebase.pushBudgetOrders.
        DM.dispatch(DM.UpdateType.OVERVIEW_ORDER);
        IQFirebase.pushBudgetOrders();
    }

    public static void onFilterChanged(IQAccount account, Destination dest, boolean by_user) {
        // The non-short-circuit | runs both setters even when the first reports a change; one
        // dispatch follows if either changed.
        if (categoryFilter.setAccount(account) | categoryFilter.setDestination(dest))
            DM.dispatch(DM.UpdateType.FILTER_HIGHLIGHT, by_user);
    }

    static void setAccountFilter(IQAccount filter, boolean by_user) {
        // Accounts that are not real accounts clear the filter. On a change, the highlight account
        // follows, page caches recalculate and, for a non-null filter, the HISTORY page is shown
        // before the dispatch.
        if (filter != null && !filter.isRealAccount())
            filter = null;
        if (accountFilter.setAccount(filter)) {
            // If account changed filter changed too
            categoryFilter.setAccount(filter);
            clearPageCaches();
            if (filter != null)
                DM.showPage(DM.ApplicationPage.HISTORY, true);
            DM.dispatch(DM.UpdateType.FILTER_ACCOUNT, by_user);
        }
    }

    public static void setOverviewType(OverviewType type, boolean by_user) {
        // The same type returns early with no refresh and no dispatch.
        if (overviewType == type)
            return;

        overviewType = type;
        refreshOverview();
        DM.dispatch(DM.UpdateType.OVERVIEW_MODE, by_user);
    }

    /**
     * Put the given budget amount into the calculator of the edited destination
     */
    private static void applyBudget(Destination dest, b.a.a.b amount) {
        if (isCategory(dest))
            IQCategories.setCalculator(amount);
        else
            IQAccounts.updateCalculator(amount);
    }

    public static void setFilterDestination(Destination filter, boolean by_user) {
        // Passing a null account clears any highlighted account along with setting the
        // destination.
        onFilterChanged(null, filter, by_user);
    }

    public static void reorderDestination(int first, int second) {
        // Ignored while no destination is being edited; the two values go to the edited category's
        // or account's editor.
        if (!isEditing())
            return;
        if (isCategory(editedDestination))
            IQCategories.updateIcon(first, second);
        else
            IQAccounts.setIconAndColor(first, second);
    }

    public static void addTransactionsToPage(OverviewPage page) {
        // Fills only the given page, unlike recalculatePages, which also empties every stored page
        // first.
        f<IQTransaction> map = IQTransactions.getTransactionsById();
        int count = map.b();
        for (int i = 0; i < count; i++)
            page.addTransaction(map.c(i));
    }

    private static void updatePeriod(boolean user_action, long timestamp) {

        // Update is started by user or day just changed
        if (user_action || !TimeHelper.isSameDay(getNowMillis(), TimeHelper.currentTimeMillis())) {

            // Rebuilds only when asked by the user or when the clock has moved to another day than
            // getNowMillis.
            nowCalendar.setTimeInMillis(TimeHelper.currentTimeMillis());
            // The target moment is read before the pages are replaced, because getPageTimestamp
            // uses the old ranges and cachedTimestamp; a zero timestamp keeps the current page's
            // moment.
            long time = timestamp != 0 ? timestamp : getPageTimestamp(getPageOffset());

            DM.setSuspended(false);

            // Both pages anchor at the refreshed now, and pageList restarts with defaultPage as
            // its only page at key 0.
            budgetPage = new OverviewPage(calcPeriodRange(getBudgetPeriod(), getNowMillis(), 0));
            defaultPage = new OverviewPage(calcPeriodRange(getPeriod(), getNowMillis(), 0));

            pageList.c();
            pageList.b(0, defaultPage);

            // Order matters: the offset is set, possibly creating the page for time, before
            // recalculatePages fills the pages, and extendFirstPage then adds one earlier page.
            // The rebuild runs between DM.setSuspended(false) and DM.setSuspended(true), and one
            // REPORT_PERIOD dispatch follows.
            setPageOffset(getPageIndex(time), false);
            recalculatePages();
            extendFirstPage();
            DM.setSuspended(true);
            DM.dispatch(DM.UpdateType.REPORT_PERIOD);
        }
    }

    public static void collectDestinations(boolean expense, OverviewPage page,
                                           ArrayList<Destination> destinations, boolean full_list, boolean agregate_categories_only) {
        // Refills the given list from destinationById with active destinations of the requested
        // kind, optionally only IQ categories, and unless full_list only those with a non-zero
        // amount on the page.
        destinations.clear();
        int i = destinationById.b();
        while (--i >= 0) {
            Destination destination = destinationById.c(i);
            if (destination.isActive()
                    && (expense ? destination.isExpense() : destination.isIncome())
                    && (!agregate_categories_only || IQCategories.isIQCategory(destination))
                    && (full_list || !Amounts.isZero(page.amountFor(null, destination)))) {
                destinations.add(destination);
            }
        }
    }

    /**
     * A real change clears the highlighted destination and reruns refreshOverview, where edit mode
     * forces the current tab's 'more' section open.
     */
    public static void setDestinationsEditMode(boolean edit_mode, boolean by_user) {
        if (destinationsEditMode != edit_mode) {
            destinationsEditMode = edit_mode;
            DM.setSuspended(false);
            setFilterDestination(null, false);
            refreshOverview();
            DM.setSuspended(true);
            DM.dispatch(DM.UpdateType.DESTINATIONS_EDIT_MODE, by_user);
        }
    }

    public static boolean isTransactionCountLow() {
        return IQTransactions.getTransactionCount() < 10;
    }

    static boolean sortDestinations(final f<Integer> order) {
        // The |= assignments make both lists sort even when the first changed; one OVERVIEW_ORDER
        // dispatch covers both.
        boolean result = false;
        result |= sortByOrder(expenseDestinations, order);
        result |= sortByOrder(incomeDestinations, order);
        if (result)
            DM.dispatch(DM.UpdateType.OVERVIEW_ORDER);
        return result;
    }

    public static boolean isPageCurrent(Boolean expense, int timestamp_offset) {
        // True only for offset 0 when expense is null or that kind has a budget, and the current
        // page's range equals the budget page's range; a MONTH report against a WEEK budget gives
        // false.
        boolean different_period = timestamp_offset != 0 || !(expense == null || hasBudget(expense));

        if (!different_period) {
            Pair<Long, Long> page_range = getPeriodRange(getPeriod(), timestamp_offset);
            Pair<Long, Long> budget_range = budgetPage.getRange();
            different_period = !OverviewPage.sameRange(page_range, budget_range);
        }
        return !different_period;
    }

    /**
     * Save budget value for given period
     */
    public static boolean saveBudget(Integer offset, Destination dest, b.a.a.b budget_sum, boolean update_calc) {
        // If budget is edited and current selected destination is same and apply is requested - update calculator value instead of budget
        if (isEditing() && update_calc && Amounts.same(editedDestination, dest)) {
            // With update_calc, saving the destination being edited only fills the calculator;
            // budgetStore stays unchanged until the edit is applied.
            applyBudget(dest, budget_sum);
            return true;
        }
        Pair<Long, Long> period_range = offset == null ? budgetPage.getRange() : getPeriodRange(getPeriod(), offset);
        long start1 = Math.max(budgetPage.getStart(), period_range.first);
        long end1 = Math.min(budgetPage.getEnd(), period_range.second);
        boolean is_custom_budget = (offset != null) && (start1 < end1);
        boolean is_custom_period = (offset != null) && (getPeriod() != IQOverview.getBudgetPeriod());

        // With no overlap between the viewed range and the budget period there is nothing to
        // store.
        if (start1 >= end1)
            return false;

        IQCurrency budget_currency = dest.getCurrency();

        b.a.a.b summary_left = is_custom_budget ? budgetPage.sumFor(null, budgetPage.getStart(), period_range.first, dest, budget_currency) : Amounts.ZERO;
        b.a.a.b summary_right = is_custom_budget ? budgetPage.sumFor(null, period_range.second, budgetPage.getEnd(), dest, budget_currency) : Amounts.ZERO;

        int budget_days = getPeriodDays(getBudgetPeriod(), offset);
        int period_days = (is_custom_budget && is_custom_period)
                ? (int) ((end1 - start1) / 86400000L)
                : getPeriodDays(offset == null ? getBudgetPeriod() : getPeriod(), offset);
        // Measured even without an offset: with offset null, start1 is the budget start, so (0 +
        // 12 h) / 24 h gives 0.
        int current_day = (int) ((start1 - budgetPage.getStart() + 43200000L) / 86400000L);
        int remaining_days = Math.max(1, (is_custom_period ? budgetPage.getDays() : budget_days) - current_day);

        // Applies period_days, remaining_days, the outside sums and budget_days in the reverse of
        // calcBudgetValue's order, so the stored value is derived from what the user entered for
        // the viewed period.
        b.a.a.b value = budget_sum.a(period_days, 8).a((long) remaining_days);
        value = value.a(summary_left);
        value = value.a(summary_right);
        value = value.a(budget_days, 8);

        // Only a changed value is dispatched and pushed through IQFirebase.pushBudgetEntry; the
        // return value reports that change.
        boolean result = budgetStore.set(dest, value);
        if (result) {
            DM.dispatch(DM.UpdateType.OVERVIEW_BUDGET);
            IQFirebase.pushBudgetEntry(dest, value);
        }
        return result;
    }

    /**
     * Scans for the first entry that breaks a strictly rising order; destinations without an order
     * count as Integer.MAX_VALUE.
     */
    private static boolean sortByOrder(ArrayList<Destination> list, final f<Integer> order) {
        int last = Integer.MIN_VALUE;
        for (Destination d : list) {
            Integer order_i = order.a(d.getId());
            if (order_i == null)
                order_i = Integer.MAX_VALUE;
            // Two destinations without an order in a row both count as MAX_VALUE, which is not
            // greater than the last value, so they force a sort.
            if (order_i > last) {
                last = order_i;
                continue;
            }
            // Need to sort
            Collections.sort(list, new Comparator<Destination>() {
                @Override
                public int compare(Destination lhs, Destination rhs) {
                    Integer order1 = order.a(lhs.getId());
                    if (null == order1) order1 = Integer.MAX_VALUE;
                    Integer order2 = order.a(rhs.getId());
                    if (null == order2) order2 = Integer.MAX_VALUE;
                    // Equal orders, including two missing ones, are broken by id, so their
                    // sequence is fixed regardless of the list's earlier order.
                    int result = order1 - order2;
                    if (result != 0)
                        return result;
                    else if (lhs.getId() < rhs.getId())
                        return -1;
                    else if (lhs.getId() > rhs.getId())
                        return 1;
                    else
                        return 0;
                }
            });
            // One sort fixes the whole list, so the scan stops at the first out-of-order entry.
            return true;
        }
        return false;
    }

    public static boolean isMoreExpanded(OverviewType type) {
        return (type == OverviewType.EXPENSES) ? IQOverview.expensesMoreExpanded() : IQOverview.incomesMoreExpanded();
    }

    public static boolean setPeriod(Period new_period, long timestamp) {
        // A new period, or DAY with a timestamp on another day than cachedTimestamp, rebuilds the
        // pages around timestamp; the return value tells whether that happened.
        if ((period != new_period) || ((period == Period.DAY) && !TimeHelper.isSameDay(timestamp, cachedTimestamp))) {
            period = new_period;
            updatePeriod(true, timestamp);
            return true;
        }
        return false;
    }

    /**
     * Start editing the budget of the given destination, or apply the edited budget when null is given.
     *
     * @return true if the edited destination changed.
     */
    public static boolean setEditedDestination(Destination new_destination) {
        // Selecting the destination already edited, or null twice, does nothing and returns false.
        if (Amounts.same(editedDestination, new_destination))
            return false;
        Destination old_destination = editedDestination;
        Destination save_destination = editedDestination;
        editedDestination = new_destination;
        // On finish, the calculator result is read before finishEdit and then saved at offset 0
        // with update_calc false, so it reaches budgetStore. A category is saved only if
        // finishEdit reported a change and it still exists; an account is kept when changed, null
        // or still in IQAccounts.
        if (editedDestination == null) {
            b.a.a.b budget_amount;
            if (isCategory(save_destination)) {
                budget_amount = IQCategories.getCalculator().getResult();
                boolean changed = IQCategories.finishEdit(IQCategories.FinishEditType.APPLY);
                save_destination = changed & IQCategories.exists(save_destination) ? save_destination : null;
            } else {
                budget_amount = IQAccounts.getCalculator().getResult();
                boolean changed = IQAccounts.finishEditing(IQAccounts.FinishEditType.APPLY);
                save_destination = changed || (save_destination == null) || IQAccounts.hasAccount(save_destination.getId())
                        ? save_destination : null;
            }
            if (save_destination != null)
                saveBudget(0, save_destination, budget_amount, false);
        } else {
            // On start, the editor opens first and the calculator is then loaded with the
            // destination's budget for the current page in its own currency.
            DM.setSuspended(false);
            if (isCategory(new_destination))
                IQCategories.startEdit(new_destination, IQCategories.EditSource.BUDGET, new_destination.getEnumType());
            else
                IQAccounts.startEditing(new_destination, IQAccounts.EditSource.BUDGET, null);
            applyBudget(new_destination, calcBudgetValue(0, new_destination, new_destination.getCurrency()));
            DM.setSuspended(true);
        }
        // START is sent when nothing was edited before, FINISH otherwise, with save_destination as
        // the argument.
        DM.dispatch(old_destination == null
                ? DM.UpdateType.BUDGET_DESTINATION_START
                : DM.UpdateType.BUDGET_DESTINATION_FINISH, save_destination);
        return true;
    }

    public static int getPageIndex(long time) {
        // Time 0 means the current offset. Otherwise stored pages are searched for one whose
        // comparePeriod places time inside it.
        if (time == 0)
            // Return current page index
            return pageOffset;

        int i = pageList.b();
        while (--i >= 0) {
            OverviewPage page = pageList.f(i);
            if (page.comparePeriod(time) == 0)
                return pageList.e(i);
        }
        // Requested page range is not found - create new page
        Pair<Long, Long> page_range = calcPeriodRange(getPeriod(), time, 0);
        OverviewPage page = new OverviewPage(page_range.first, page_range.second);
        // A miss stores a new page for time's period at the number of whole periods from
        // defaultPage's start, negative for earlier times, and dispatches REPORT_PAGES.
        int index = countPeriods(IQOverview.getPeriod(), time, defaultPage.getStart());
        pageList.b(index, page);
        DM.dispatch(DM.UpdateType.REPORT_PAGES);
        return index;
    }

    /**
     * Calculate total amount spent over the given budgets
     */
    public static b.a.a.b calcRemainingBudget(Integer offset, boolean expense) {
        // Mirrors calcBudgetSum, but skips destinations with a zero stored budget and reads spent
        // sums from budgetPage over start1..end1. A destination adds summary_page.b(budget_amount)
        // only when budget_amount.c(summary_page) is negative.
        Pair<Long, Long> period_range = offset == null ? budgetPage.getRange() : getPeriodRange(getPeriod(), offset);
        long start1 = Math.max(budgetPage.getStart(), period_range.first);
        long end1 = Math.min(budgetPage.getEnd(), period_range.second);
        boolean is_custom_budget = (offset != null) && (start1 < end1);
        boolean is_custom_period = (offset != null) && (getPeriod() != IQOverview.getBudgetPeriod());

        if (!is_custom_budget) {
            start1 = period_range.first;
            end1 = period_range.second;
        }
        IQCurrency working_currency = IQCurrencies.getDefaultCurrency();

        int budget_days = getPeriodDays(getBudgetPeriod(), offset);
        int period_days = (is_custom_budget && is_custom_period)
                ? (int) ((end1 - start1) / 86400000L)
                : getPeriodDays(offset == null ? getBudgetPeriod() : getPeriod(), offset);
        int current_day = !is_custom_budget ? 0
                : (int) ((start1 - budgetPage.getStart() + 43200000L) / 86400000L);
        int remaining_days = Math.max(1, (is_custom_period ? budgetPage.getDays() : budget_days) - current_day);

        b.a.a.b total_offset = Amounts.ZERO;
        for (int i = destinationById.b(); --i >= 0; ) {
            final Destination dest = destinationById.c(i);
            if ((expense ? !dest.isExpense() : !dest.isIncome())
                    || Amounts.isZero(budgetStore.get(dest)))
                continue;
            IQCurrency budget_currency = dest.getCurrency();
            b.a.a.b summary_page = budgetPage.sumFor(null, start1, end1, dest, budget_currency);
            @SuppressWarnings("ConstantConditions")
            b.a.a.b summary_budget = is_custom_budget && is_custom_period ? budgetPage.sumFor(null, budgetPage.getStart(), period_range.first, dest, budget_currency) : Amounts.ZERO;

            b.a.a.b budget_amount = budgetStore.get(dest).a((long) budget_days);
            budget_amount = budget_amount.b(summary_budget);
            budget_amount = Amounts.isEmpty(budget_amount)
                    ? Amounts.ZERO : budget_amount.a(remaining_days, 8).a((long) period_days);
            if (budget_amount.c(summary_page) < 0) {
                budget_amount = summary_page.b(budget_amount);
                if (!Amounts.same(working_currency, budget_currency))
                    budget_amount = IQCurrencies.convert(budget_amount, budget_currency, working_currency, getNowMillis());
                total_offset = total_offset.a(budget_amount);
            }
        }
        return total_offset.a(working_currency.getFractionDigits());
    }

    /**
     * Return date is formatted as 'WeekDay, Date' string for given time
     */
    public static String formatDayTitle(long time, boolean short_string) {
        // The short form abbreviates the weekday name; both forms keep the full month name and
        // year.
        dateFormat.applyPattern(short_string ? "E, d MMMM yyyy" : "EEEE, d MMMM yyyy");
        return dateFormat.format(new Date(time));
    }

    public static OverviewType getDestinationType(Destination dest) {
        if (dest.isExpense())
            return OverviewType.EXPENSES;
        return OverviewType.INCOMES;
    }

    /**
     * Update pages if the day has changed
     */
    public static void refreshPeriod() {
        // Passing false and 0 rebuilds only when the clock's day differs from getNowMillis, and
        // keeps the current page's moment.
        updatePeriod(false, 0);
    }

    public static void setPageOffset(int offset, boolean by_user) {
        // On a change of offset, empty pages outside the span from 0 to the new offset are trimmed
        // from both ends of pageList, never past the last remaining page.
        if (pageOffset != offset) {
            pageOffset = offset;
            int first = 0;
            int last = pageList.b() - 1;
            int min = Math.min(pageOffset, 0);
            int max = Math.max(pageOffset, 0);
            // Find removable pages outside the range between the current and the default page
            while (first < last && pageList.f(first).isEmpty() && pageList.e(first) < min)
                first++;
            while (first < last && pageList.f(last).isEmpty() && pageList.e(last) > max)
                last--;
            boolean removed = false;
            // head is one less than the number of removable leading pages, so one empty page stays
            // in front: keys -3 to 0 with -3 and -2 empty and offset 0 keep -2.
            int head = Math.max(0, first - 1);
            if (head != 0) {
                pageList.a(0, head);
                removed = true;
            }
            // Every trailing page after last is removed, with no spare page kept at that end.
            int tail = pageList.b() - 1 - last;
            if (tail != 0) {
                pageList.a(last + 1, tail);
                removed = true;
            }
            // REPORT_PAGES signals a changed set of pages; REPORT_PAGE signals only a move to
            // another page.
            DM.dispatch(removed ? DM.UpdateType.REPORT_PAGES : DM.UpdateType.REPORT_PAGE, by_user);
        }
    }

    public static void highlightAccount(IQAccount account, boolean by_user) {
        onFilterChanged(account, null, by_user);
    }

    public static void highlightDestination(Destination dest, boolean by_user) {
        // The destination is passed as both its account and its category view, and onFilterChanged
        // sets both parts of the highlight.
        onFilterChanged(IQAccounts.asAccount(dest), IQCategories.asCategory(dest), by_user);
    }

    /**
     * Register destination by its id
     */
    private static void registerDestination(Destination dest) {
        // Every destination enters the id map; list membership and the OVERVIEW_ORDER dispatch
        // depend on addDestination.
        destinationById.b(dest.getId(), dest);
        if (addDestination(dest)) {
            DM.dispatch(DM.UpdateType.OVERVIEW_ORDER);
        }
    }

    /**
     * Reset overview state and register all accounts and categories
     */
    static void reset() {
        // Offset and pages are cleared first. When setPeriod reports no change, updatePeriod is
        // called directly so the pages are still rebuilt.
        pageOffset = 0;
        pageList.c();
        if (!setPeriod(getBudgetPeriod(), TimeHelper.currentTimeMillis()))
            updatePeriod(true, TimeHelper.currentTimeMillis());
        // Maps, lists and budgets are cleared after the period rebuild, then refilled from
        // IQAccounts and IQCategories; budgetStore stays empty until updateBudgets or saveBudget
        // write to it.
        destinationById.c();
        expenseDestinations.clear();
        incomeDestinations.clear();
        budgetStore.clear();
        f<Destination> accountList = IQAccounts.getAccountsById();
        int i = accountList.b();
        while (--i >= 0)
            registerDestination(accountList.c(i));
        f<Destination> categoryList = IQCategories.getCategoryMap();
        i = categoryList.b();
        while (--i >= 0)
            registerDestination(categoryList.c(i));
    }

    static void reloadOverview() {
        // Forces a full rebuild now, keeping the current page's moment.
        updatePeriod(true, 0);
    }

    static void refreshTransactions() {
        // Rebuilds page contents without changing ranges or offsets, inside the same
        // DM.setSuspended(false) and DM.setSuspended(true) pair as updatePeriod.
        DM.setSuspended(false);
        recalculatePages();
        DM.setSuspended(true);
    }

    public static boolean hasBudget(boolean expense) {
        return !Amounts.isZero(expense ? budgetStore.getExpensesTotal() : budgetStore.getIncomesTotal());
    }

    public static b.a.a.b getBudgetTotal(boolean expense) {
        // The budgetStore total of the chosen kind is combined with the budget page's day count.
        int days = budgetPage.getDays();
        return (expense ? budgetStore.getExpensesTotal() : budgetStore.getIncomesTotal()).a((long) days);
    }

    static boolean updateBudgets(f<b.a.a.b> legacy_budgets) {
        boolean result = false;
        for (int i = legacy_budgets.b(); --i >= 0; ) {
            // Ids without a registered destination are skipped; |= lets every remaining entry be
            // stored and still reports any change.
            long id = legacy_budgets.b(i);
            Destination dest = getDestinationById(id);
            if (null == dest) continue;
            b.a.a.b budget = legacy_budgets.c(i);
            result |= budgetStore.set(dest, budget);
        }
        if (result)
            DM.dispatch(DM.UpdateType.OVERVIEW_BUDGET);
        return result;
    }

    /**
     * Fill the given map with list position and budget of every destination
     */
    static void collectBudgets(f<Pair<Integer, b.a.a.b>> budgets) {
        // The map is cleared first; destinations in neither ordered list get a null position next
        // to their stored budget.
        budgets.c();
        int i = destinationById.b();
        while (--i >= 0) {
            Destination dest = destinationById.c(i);
            int order;
            if (dest.isExpense())
                order = expenseDestinations.indexOf(dest);
            else if (!dest.isIncome())
                order = -1;
            else
                order = incomeDestinations.indexOf(dest);
            budgets.b(dest.getId(), Pair.create(order == -1 ? null : Integer.valueOf(order), budgetStore.get(dest)));
        }
    }

    private static boolean isCategory(Destination dest) {
        return dest != null && (dest instanceof IQCategory);
    }

    public static boolean isExpensesArchiveExpanded() {
        return expensesArchiveExpanded;
    }

    public static boolean isIncomesArchiveExpanded() {
        return incomesArchiveExpanded;
    }

    public static boolean expensesMoreExpanded() {
        return IQOverview.expensesMoreExpanded;
    }

    public static boolean incomesMoreExpanded() {
        return incomesMoreExpanded;
    }

    public static boolean isArchiveExpanded(OverviewType type) {
        return (type == OverviewType.EXPENSES) ? IQOverview.isExpensesArchiveExpanded() : IQOverview.isIncomesArchiveExpanded();
    }

    /**
     * Each setter dispatches only on a real change, so repeated calls from refreshOverview stay
     * quiet.
     */
    public static void setExpensesArchiveExpanded(boolean expensesArchiveExpanded) {
        if (IQOverview.expensesArchiveExpanded != expensesArchiveExpanded) {
            IQOverview.expensesArchiveExpanded = expensesArchiveExpanded;
            DM.dispatch(DM.UpdateType.OVERVIEW_ARCHIVE_EXPAND);
        }
    }

    public static void setIncomesArchiveExpanded(boolean incomesArchiveExpanded) {
        if (IQOverview.incomesArchiveExpanded != incomesArchiveExpanded) {
            IQOverview.incomesArchiveExpanded = incomesArchiveExpanded;
            DM.dispatch(DM.UpdateType.OVERVIEW_ARCHIVE_EXPAND);
        }
    }

    public static void setExpensesMoreExpanded(boolean expensesMoreExpanded) {
        if (IQOverview.expensesMoreExpanded != expensesMoreExpanded) {
            IQOverview.expensesMoreExpanded = expensesMoreExpanded;
            DM.dispatch(DM.UpdateType.OVERVIEW_MORE_EXPAND);
        }
    }

    public static void setIncomesMoreExpanded(boolean incomesMoreExpanded) {
        if (IQOverview.incomesMoreExpanded != incomesMoreExpanded) {
            IQOverview.incomesMoreExpanded = incomesMoreExpanded;
            DM.dispatch(DM.UpdateType.OVERVIEW_MORE_EXPAND);
        }
    }

    public static long getNowMillis() {
        return nowCalendar.getTimeInMillis();
    }

    private static boolean addTransaction(IQTransaction transaction) {
        // Both pages are always updated, because | does not short-circuit; getPageIndex may first
        // create the page for the transaction's date.
        boolean b1 = budgetPage.addTransaction(transaction);
        boolean b2 = getPage(getPageIndex(transaction.getDate())).addTransaction(transaction);
        return b1 | b2;
    }

    private static boolean removeTransaction(IQTransaction transaction) {
        boolean b1 = budgetPage.removeTransaction(transaction);
        boolean b2 = getPage(getPageIndex(transaction.getDate())).removeTransaction(transaction);
        return b1 | b2;
    }

    public static OverviewType getOverviewType() {
        return overviewType;
    }

    public static OverviewPage getBudgetPage() {
        return budgetPage;
    }

    public static DestinationFilter getExpenseFilter() {
        return accountFilter;
    }

    public static DestinationFilter getIncomeFilter() {
        return categoryFilter;
    }

    public static Destination getFilterDestination() {
        return categoryFilter.getDestination();
    }

    public static Pair<Long, Long> getTransactionRange() {
        // Both bounds start at now, so the range always contains the present; with no transactions
        // it is (now, now).
        long time_min = TimeHelper.currentTimeMillis();
        long time_max = time_min;
        f<IQTransaction> map = IQTransactions.getTransactionsById();
        int i = map.b();
        while (--i >= 0) {
            IQTransaction tr = map.c(i);
            time_min = Math.min(time_min, tr.getDate());
            time_max = Math.max(time_max, tr.getDate());
        }
        return Pair.create(time_min, time_max);
    }

    public static int getPageSpan() {
        // Counts keys from lowest to highest page, gaps included: pages at -2, 0 and 3 give 6.
        if (pageList.b() == 0)
            return 0;
        return pageList.e(pageList.b() - 1) - pageList.e(0) + 1;
    }

    public static int getPageOffset() {
        return pageOffset;
    }

    public static boolean isPageInRange(int page_index) {
        // pageList must not be empty here, unlike getPageSpan and getLastPageId, which return 0 in
        // that case.
        int page_min = pageList.e(0);
        int page_max = pageList.e(pageList.b() - 1);
        return (page_min <= page_index) && (page_index <= page_max);
    }

    public static int getLastPageId() {
        if (pageList.b() == 0)
            return 0;
        return pageList.e(pageList.b() - 1);
    }

    public static boolean isDestinationsEditMode() {
        return destinationsEditMode;
    }

    public static boolean finishEditing(boolean apply) {
        // Applying goes through setEditedDestination(null), which saves the budget; discarding
        // closes the editor without saving and sends FINISH with null.
        if (editedDestination == null)
            return false;
        if (apply)
            return setEditedDestination(null);
        Destination dest = editedDestination;
        editedDestination = null;
        if (isCategory(dest))
            IQCategories.finishEdit(IQCategories.FinishEditType.DISCARD);
        else
            IQAccounts.finishEditing(IQAccounts.FinishEditType.DISCARD);
        DM.dispatch(DM.UpdateType.BUDGET_DESTINATION_FINISH, null);
        return true;
    }

    public static boolean isBudgetModified() {
        // Compares the calculator result with the value calcBudgetValue would load for the current
        // page.
        if (editedDestination == null)
            return false;
        return !Amounts.same((isCategory(editedDestination) ? IQCategories.getCalculator() : IQAccounts.getCalculator()).getResult(),
                calcBudgetValue(0, editedDestination, editedDestination.getCurrency()));
    }

    public static boolean isEditing() {
        return editedDestination != null;
    }

    public static Destination getEditedDestination() {
        return editedDestination;
    }

    public static OverviewType getEditedDestinationType() {
        return getDestinationType(editedDestination);
    }

    static private boolean addDestination(Destination d) {
        if (d.isActive()) {
            return false;
        } else if (d.isExcluded()) {
            return false;
        } else {
            ArrayList<Destination> list;
            if (d.isExpense()) list = expenseDestinations;
            else if (d.isIncome()) list = incomeDestinations;
            else return false;
            list.add(d);
            return true;
        }
    }

    static private boolean removeDestination(Destination d) {
        // The income list is tried only when nothing was removed from the expense list.
        return expenseDestinations.remove(d) || incomeDestinations.remove(d);
    }

    private static void updateDestination(Destination d) {
        // Archived or excluded destinations leave the ordered lists and lose their budget
        if ((!d.isActive() && !d.isExcluded()) || !removeDestination(d)) {
            // Nothing to change if list membership already matches
            if (((d.isExpense() == expenseDestinations.contains(d))
                    && (d.isIncome() == incomeDestinations.contains(d)))
                    || (!addDestination(d) && !removeDestination(d)))
                return;
        } else
            budgetStore.remove(d);
        DM.dispatch(DM.UpdateType.OVERVIEW_ORDER);
    }

    private static void unregisterDestination(Destination d) {
        // Filters that point at the destination are cleared first. Then every page, budgetStore,
        // the id map and the ordered lists drop it, with OVERVIEW_ORDER sent only when a list
        // changed.
        if (Amounts.same(d, IQOverview.getExpenseFilter().getAccount()))
            setAccountFilter(null, false);
        if (Amounts.same(d, IQOverview.getIncomeFilter().getDestination()))
            setFilterDestination(null, false);
        int i = pageList.b();
        while (--i >= 0)
            pageList.f(i).removeDestination(d);
        budgetStore.remove(d);
        destinationById.c(d.getId());
        boolean b1 = removeDestination(d);
        if (b1) {
            DM.dispatch(DM.UpdateType.OVERVIEW_ORDER);
        }
    }

    public static Period getPeriod() {
        return period;
    }

    public static Period getBudgetPeriod() {
        // The budget period is not stored here and always comes from PeriodSource, while the
        // report period lives in period.
        return PeriodSource.getPeriod();
    }
}
