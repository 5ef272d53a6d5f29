/*
 * Keeps all budget and report state for the overview screens in static fields: the chosen budget
 * and report periods, the ledgers for each page (kept by offset from the current period), the
 * budget amounts stored per page, the ordered category lists and the account, highlight and
 * transaction filters. Changes to categories, accounts and transactions reach it through
 * ChangeListener, which routes them to the item and transaction handlers that patch every cached
 * list and ledger in place. updatePeriod rebuilds the pages; refresh reloads everything and has to
 * run before the item lists hold anything. Nested updates switch TypefaceManager events off and
 * back on, so the outer call ends with a single notification. computeAmount and computeItemAmount
 * turn budgets stored per report page into amounts for any budget or report range.
 */
package app.account;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import android.util.SparseArray;

import app.account.Amount;

import org.bravidor.moneyiq.R;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.ScreenUtils;
import app.ui.TypefaceManager;

/**
 * Every member is static, so this class acts as one shared holder of state, and nothing in it
 * creates an instance.
 */
public abstract class BudgetCore {

	/**
	 * Budget-period ledger for offset 0, also stored under key 0 of mainPages; refresh points it
	 * at the placeholder unfilteredPage until updatePeriod builds a real page.
	 */
	private static Ledger activePage;
	/**
	 * Base that computePageOffset adds to a relative page to get the absolute key of a stored
	 * budget tracker; updatePeriod recomputes it from the start of the report page at offset 0.
	 */
	private static int monthIndex;
	/**
	 * Three states: null means no budget amounts have been loaded or seeded yet, TRUE means one
	 * page has amounts and earlier pages still wait to be filled from actual totals, FALSE means
	 * nothing is pending.
	 */
	private static Boolean budgetPending;
	private static boolean editMode;
	private static boolean budgetMode;
	private static Account2 budgetItem;
	/**
	 * nowMillis, startOfDay and nextDayMillis are caches filled on first read, with 0 meaning not
	 * yet computed; updatePeriod sets them back to 0 so they follow the refreshed nowCalendar.
	 */
	private static long nowMillis;
	private static long startOfDay;
	private static long nextDayMillis;
	private static boolean expensesMoreExpanded;
	private static boolean incomeMoreExpanded;
	/**
	 * Date that getPeriodStart last chose for the selected budget page; it is reused while it
	 * still lies inside that page, so the selected day survives a rebuild.
	 */
	private static long cachedPeriodStart;
	/**
	 * Selected report page, as an offset from the current report period.
	 */
	private static int reportPage;
	/**
	 * null means no account filter; setAccountFilter turns an empty filter into null, so a
	 * non-null value always restricts something.
	 */
	private static AccountFilter accountFilter;
	private static Pair<Long, Long> customRange;
	private static boolean expensesArchiveExpanded;
	private static boolean incomeArchiveExpanded;
	/**
	 * Report-period ledger for offset 0, stored under key 0 of alternatePages.
	 */
	private static Ledger reportBasePage;
	private static final ChangeListener changeObserver = new ChangeListener();

	// Items sorted according to the categories order
	private static final ArrayList<Account2> expenseCategories = new ArrayList<>();
	private static final ArrayList<Account2> incomeCategories = new ArrayList<>();

	// All items indexed by id
	private static final HashMap<Long, Account2> itemsById = new HashMap<>();

	/**
	 * Scratch calendar shared by the period arithmetic and the formatters; each method sets its
	 * time before it reads fields, and a helper called in between, such as getPeriodRange, may
	 * move it.
	 */
	private static Calendar calendar = Calendar.getInstance();
	/**
	 * Its pattern is replaced before each use; onConfigurationChanged swaps in a new instance for
	 * the current locale.
	 */
	private static SimpleDateFormat dateFormat;

	// Calendar for today's date
	private static Calendar nowCalendar;

	/**
	 * Holds at most one item, because setHighlight builds it from a single node.
	 */
	private static AccountFilter highlightFilter;
	/**
	 * Never null: setTransactionFilter puts an empty filter in place of null, and an empty filter
	 * means no transaction filtering.
	 */
	private static AccountFilter transactionFilter;
	/**
	 * All-time ledger used as a placeholder in both page maps; isEmptyPage treats it as having no
	 * real page.
	 */
	private static Ledger unfilteredPage;
	private static FlowType budgetFlowType;
	private static int budgetPageIndex;
	private static Period budgetPeriod;
	/**
	 * Budget-period ledgers keyed by page offset relative to the current period, filled lazily by
	 * getBudgetPage.
	 */
	private static SparseArray mainPages;
	private static SearchMode searchMode;
	private static TransactionSource source;
	private static Ledger historyPage;
	private static Ledger scheduledPage;
	/**
	 * Budget trackers keyed by absolute page keys (monthIndex plus offset), so stored amounts stay
	 * tied to their period when the current period moves.
	 */
	private static SparseArray budgetAmountsByPage;
	private static Period reportPeriod;
	/**
	 * Report-period ledgers keyed by page offset, filled lazily by getAlternatePage.
	 */
	private static SparseArray alternatePages;
	/**
	 * Shared fallback that getBudgetAmounts returns when no tracker exists for a page and none is
	 * to be created.
	 */
	private static BalanceTracker emptyAmounts;

	static {
		// The static initializer sets defaults in dependency order: unfilteredPage has to exist
		// before it goes into both page maps, and the observer is registered last so that events
		// only arrive once every field is set.
		Locale locale = AppUtils.getCurrentLocale();
		dateFormat = new SimpleDateFormat("", locale);
		nowCalendar = Calendar.getInstance();
		nowCalendar.setTimeInMillis(DateUtils.now());
		highlightFilter = new AccountFilter();
		transactionFilter = new AccountFilter();
		unfilteredPage = new Ledger(new AccountFilter(Long.MIN_VALUE, Long.MAX_VALUE, Boolean.FALSE));
		budgetFlowType = FlowType.EXPENSES;
		budgetPageIndex = 0;
		budgetPeriod = Period.MONTH;
		mainPages = new SparseArray();
		mainPages.put(0, unfilteredPage);
		searchMode = SearchMode.NONE;
		source = TransactionSource.HISTORY;
		historyPage = new Ledger(new AccountFilter(Long.MIN_VALUE, Long.MAX_VALUE, Boolean.FALSE));
		scheduledPage = new Ledger(new AccountFilter(Long.MIN_VALUE, Long.MAX_VALUE, Boolean.TRUE));
		budgetAmountsByPage = new SparseArray();
		reportPeriod = Period.MONTH;
		alternatePages = new SparseArray();
		alternatePages.put(0, unfilteredPage);
		emptyAmounts = new BalanceTracker();
		AppFlow.settingsObservable.addObserver(changeObserver);
	}

	public static Period getReportPeriod() {
		return reportPeriod;
	}

	/**
	 * Counts the entries in the node's own flow list whose parent id equals the node's id;
	 * archived and unknown children are not counted, because addToList keeps them out of the
	 * lists.
	 */
	public static int countChildren(Account2 node) {
		int count = 0;
		for (Account2 item : node.isExpense() ? expenseCategories : incomeCategories) {
			if (CommonUtils.equalsLong(node.getId(), item.getIdParent())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * When fire is set and node is the item open in the budget editor, the editor's calculator is
	 * updated first. The amount is then stored in the tracker for the page, which is created if
	 * missing. Only a real change fires OVERVIEW_BUDGET and passes the absolute page key to
	 * CategoryStorage. selectBudget calls this with fire false, so the value it just read from the
	 * calculator is not pushed back into it.
	 */
	public static boolean applyBudgetAmount(int page, Account2 node, Amount amount, boolean fire) {
		if (hasBudgetItem() && fire && CommonUtils.equalsItem(budgetItem, node)) {
			setBudgetItemAmount(node, amount);
		}
		boolean result = getBudgetAmounts(page, true).putAmount(node, amount);
		if (result) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_BUDGET);
			CategoryStorage.handleAmountUpdate(computePageOffset(page), node, amount);
		}
		return result;
	}

	/**
	 * Report ledgers are built on first request, filled with every transaction in their range, and
	 * cached until updatePeriod or refresh clears the map.
	 */
	public static Ledger getAlternatePage(int index) {
		Ledger page = (Ledger) alternatePages.get(index);
		if (page == null) {
			SparseArray pages = alternatePages;
			page = createPage(index, getReportPeriod(), true);
			pages.put(index, page);
		}
		return page;
	}

	/**
	 * Resets page selections and drops every cached page and budget tracker. budgetPending goes
	 * back to null so that loadAmounts or setInitialAmounts can seed amounts again.
	 */
	static void refresh() {
		budgetPageIndex = 0;
		reportPage = 0;
		budgetPending = null;

		activePage = unfilteredPage;
		mainPages.clear();
		mainPages.put(0, activePage);

		reportBasePage = unfilteredPage;
		alternatePages.clear();
		alternatePages.put(0, reportBasePage);

		budgetAmountsByPage.clear();
		// Sets monthIndex from today first; updatePeriod recomputes it from the report base page
		// when setPeriod really rebuilds.
		updateMonthIndex(DateUtils.now());

		// The custom range has to be in place before setPeriod, because a CUSTOM_RANGE rebuild
		// reads it.
		customRange = AppFlow.getSession().getCustomRange();
		setPeriod(PeriodSettings.getPeriod(), DateUtils.now());

		// Items are reloaded after the period is set: accounts first, then categories, each
		// indexed by id and appended to its flow list in this order.
		itemsById.clear();
		expenseCategories.clear();
		incomeCategories.clear();

		historyPage.clearAll();
		scheduledPage.clearAll();

		for (Account2 account : (Collection<Account2>) AccountManager.getAccounts()) {
			putItem(account);
		}
		for (Account2 item : (Collection<Account2>) CategoryRegistry.getAllValues()) {
			putItem(item);
		}

		// Colors are refreshed without sending the PALETTE event.
		refreshPalette(false);
	}

	/**
	 * Same as applyBudgetAmount for a whole map: the changes are ORed, so one changed entry is
	 * enough to fire OVERVIEW_BUDGET once and store the full map.
	 */
	public static boolean applyBudgetAmounts(int page, HashMap<Account2, Amount> amounts, boolean fire) {
		BalanceTracker balance = getBudgetAmounts(page, true);
		boolean result = false;
		for (Map.Entry<Account2, Amount> entry : amounts.entrySet()) {
			Account2 node = entry.getKey();
			Amount amount = entry.getValue();
			if (hasBudgetItem() && fire && CommonUtils.equalsItem(budgetItem, node)) {
				setBudgetItemAmount(node, amount);
			}
			result |= balance.putAmount(node, amount);
		}
		if (result) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_BUDGET);
			CategoryStorage.handleMapUpdate(computePageOffset(page), amounts);
		}
		return result;
	}

	/**
	 * A zero date stands for the selected report page here, unlike getReportPageIndex, which maps
	 * it to offset 0.
	 */
	private static Integer offsetOf(long date) {
		return date == 0L ? getReportPage() : calcPageOffset(getReportPeriod(), date);
	}

	public static boolean isExpensesArchiveExpanded() {
		return expensesArchiveExpanded;
	}

	/**
	 * This and the other expansion setters fire their event only when the flag really changes.
	 */
	public static void setExpensesMoreExpanded(boolean more) {
		if (expensesMoreExpanded != more) {
			expensesMoreExpanded = more;
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_MORE_EXPAND);
		}
	}

	/**
	 * Income is checked before savings; any other item counts as an expense.
	 */
	public static SummaryType getSummaryType(Account2 item) {
		return item.isIncome() ? SummaryType.INCOME : item.isSavings() ? SummaryType.SAVINGS : SummaryType.EXPENSES;
	}

	public static boolean isIncomeArchiveExpanded() {
		return incomeArchiveExpanded;
	}

	public static void setIncomeMoreExpanded(boolean more) {
		if (incomeMoreExpanded != more) {
			incomeMoreExpanded = more;
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_MORE_EXPAND);
		}
	}

	/**
	 * Copies each stored tracker into a fresh map under the same absolute key, walking the keys
	 * from last to first; fillAmountsForPage takes that key directly, without adding monthIndex
	 * again.
	 */
	static void fillAmounts(SparseArray out) {
		out.clear();
		int i = budgetAmountsByPage.size();
		while (--i >= 0) {
			int index = budgetAmountsByPage.keyAt(i);
			HashMap<Account2, Amount> data = new HashMap<>();
			fillAmountsForPage(index, data);
			out.put(index, data);
		}
	}

	public static boolean isBudgetMode() {
		return budgetMode;
	}

	/**
	 * Returns false when the period is unchanged. The exception is DAY: a date on a different day
	 * from cachedPeriodStart still forces a rebuild, so a daily budget can move to another day.
	 */
	public static boolean setPeriod(Period period, long date) {
		Period current = budgetPeriod;
		if (current == period && (current != Period.DAY || DateUtils.isSameDay(date, cachedPeriodStart))) {
			return false;
		}
		budgetPeriod = period;
		updatePeriod(true, date);
		return true;
	}

	public static Account2 getHighlightedItem() {
		return highlightFilter.getSingleCategory();
	}

	public static boolean hasBudgetItem() {
		return budgetItem != null;
	}

	/**
	 * Returns true only when the mode changed; fire is passed to the notification as its value.
	 */
	public static boolean setSearchMode(SearchMode mode, boolean fire) {
		if (searchMode != mode) {
			searchMode = mode;
			AppSettings.notifyWithValue(AppSettings.Event.TRANSACTIONS_SEARCH, fire);
			return true;
		}
		return false;
	}

	public static FlowType getBudgetFlowType() {
		return budgetFlowType;
	}

	public static boolean isCategorySelected() {
		return isCategory(budgetItem);
	}

	// Sorts the list by the given order unless it already follows it
	private static boolean sortIfUnordered(ArrayList<Account2> list, HashMap<Long, Integer> order) {
		// Starts below every position, so the first item always passes; a position equal to or
		// below the previous one, including two items that both lack a position, triggers the full
		// sort. For example, positions 0, 2, 1 sort at the third item.
		int last = Integer.MIN_VALUE;
		for (Account2 item : list) {
			Integer position = order.get(item.getId());
			if (position == null) {
				// Items with no stored position count as last, as in compareByOrder.
				position = Integer.MAX_VALUE;
			}
			if (position > last) {
				last = position;
				continue;
			}
			Collections.sort(list, (a, b) -> compareByOrder(order, a, b));
			return true;
		}
		return false;
	}

	public static String getFlowTitle(FlowType type) {
		return AppUtils.getStringOrNull(type == FlowType.EXPENSES ? R.string.ui_page_expenses : R.string.ui_page_incomes);
	}

	/**
	 * A null flow asks whether any budget amount is stored on the page; otherwise the cached
	 * expense balance (getCachedBalanceLong) or income balance (getCachedBalanceShort) has to be
	 * non-zero. Passing false means the query never creates a tracker.
	 */
	public static boolean hasBudgetAmounts(Boolean expense, int page) {
		BalanceTracker amounts = getBudgetAmounts(page, false);
		return expense == null ? !amounts.isSettled() :
			!CommonUtils.isZero(expense ? amounts.getCachedBalanceLong() : amounts.getCachedBalanceShort());
	}

	/**
	 * Moves the first item through the positions of the others in turn. With list A,B,C and items
	 * A,C,B: A swaps with C to give C,B,A, then with B to give C,A,B. Every item has to be in the
	 * first item's flow list; an index of -1 would make set throw.
	 */
	public static void reorderItems(ArrayList<Account2> items) {
		Account2 item1 = items.get(0);
		ArrayList<Account2> list;
		if (item1.isExpense()) {
			list = expenseCategories;
		} else {
			list = incomeCategories;
		}
		int index1 = list.indexOf(item1);
		int i = 1;
		while (i < items.size()) {
			Account2 item2 = items.get(i);
			int index2 = list.indexOf(item2);
			list.set(index1, item2);
			list.set(index2, item1);
			i++;
			index1 = index2;
		}
		AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
		CategoryStorage.handleStateUpdate();
	}

	/**
	 * The convert argument is passed through as trackMode to computeItemAmount.
	 */
	public static Amount getBudgetAmount(int index, Account2 item, Currency2 target, boolean convert) {
		return computeItemAmount(index, item, target, convert);
	}

	public static boolean isBudgetDisplayed() {
		return TypefaceManager.isFlagSet(AppSettings.Flag.DISPLAY_BUDGET);
	}

	/**
	 * Rebuilds only when the day has changed since the cached "now".
	 */
	public static void refreshPeriod() {
		updatePeriod(false, 0L);
	}

	public static int getBudgetPageIndex() {
		return budgetPageIndex;
	}

	private static boolean isCategory(Account2 node) {
		return node != null && node instanceof Category;
	}

	// Rebuilds all pages for the current date (or always when forced)
	private static void updatePeriod(boolean force, long date) {
		// Without force, the rebuild happens only after midnight has passed. The cached time
		// values are cleared so that getNowMillis and related calls read the freshly set
		// nowCalendar.
		if (force || !DateUtils.isSameDay(getNowMillis(), DateUtils.now())) {
			nowCalendar.setTimeInMillis(DateUtils.now());

			nowMillis = 0L;
			startOfDay = 0L;
			nextDayMillis = 0L;

			// A zero date keeps the user on the same period: the selected page's date is read from
			// the old pages before they are cleared.
			if (date == 0L) {
				date = getPeriodStart(getBudgetPageIndex());
			}

			// The rebuild is bracketed by setEventsEnabled(false) and setEventsEnabled(true), the
			// same bracket used around nested updates elsewhere here.
			TypefaceManager.setEventsEnabled(false);

			// Only offset 0 is rebuilt for each period; other offsets are created on demand by
			// getBudgetPage and getAlternatePage.
			mainPages.clear();
			mainPages.put(0, activePage = createPage(0, getBudgetPeriod(), true));

			alternatePages.clear();
			alternatePages.put(0, reportBasePage = createPage(0, getReportPeriod(), true));

			// The month index has to follow the new report base page before any page selection or
			// tracker lookup uses computePageOffset.
			updateMonthIndex((long) reportBasePage.getRange().first);
			// setBudgetPageIndex also moves the report page; the setReportPage call after it only
			// catches the case where the budget index was unchanged.
			setBudgetPageIndex(getPageIndex(date), false);
			setReportPage(getReportPageIndex(date), false);

			// Forced rebuilds refill the transaction ledgers, because their account filter or
			// range may have changed; after a plain day change they are refilled only if empty.
			if (force) {
				historyPage.clearAll();
				scheduledPage.clearAll();
			}

			if (historyPage.isEmpty() && scheduledPage.isEmpty()) {
				addTransactionsTo(historyPage);
				addTransactionsTo(scheduledPage);
			}

			// Runs while events are still muted, so filling earlier pages does not send a flood of
			// budget events.
			applyPendingBudget();

			TypefaceManager.setEventsEnabled(true);

			// Listeners are notified only after everything has been rebuilt and events are enabled
			// again.
			AppSettings.fireEvent(AppSettings.Event.REPORT_PERIOD);
			AppSettings.fireEvent(AppSettings.Event.BUDGET_PERIOD);

			TransactionEditor.scheduleRepeatsUpdate(null);
		}
	}

	/**
	 * Offset 0 covers a zero date and any date inside the active page. Otherwise cached pages are
	 * searched before the offset is computed from the calendar.
	 */
	public static int getPageIndex(long date) {
		if (date != 0L && activePage.compareToRange(date) != 0) {
			int i = mainPages.size();
			while (--i >= 0) {
				if (((Ledger) mainPages.valueAt(i)).compareToRange(date) == 0) {
					return mainPages.keyAt(i);
				}
			}
			return calcPageOffset(getBudgetPeriod(), date);
		}
		return 0;
	}

	public static boolean isArchiveExpanded(FlowType type) {
		return type == FlowType.EXPENSES ? isExpensesArchiveExpanded() : isIncomeArchiveExpanded();
	}

	/**
	 * Returns a representative instant inside the budget page: the cached date if it falls in the
	 * page, now for the current page, one minute before the end for past pages, and the first
	 * instant for future pages. Only the selected page's value is cached.
	 */
	public static long getPeriodStart(int index) {
		Pair<Long, Long> period = getPeriodRangeFor(getBudgetPeriod(), index);
		if (cachedPeriodStart >= period.first && cachedPeriodStart < period.second) {
			return cachedPeriodStart;
		}
		long start;
		if (index == 0) {
			start = getNowMillis();
		} else if (index < 0) {
			start = period.second - 60000L; // last minute of the period
		} else {
			start = period.first;
		}
		if (index == getBudgetPageIndex()) {
			cachedPeriodStart = start;
		}
		return start;
	}

	public static boolean isEditMode() {
		return editMode;
	}

	public static Period getBudgetPeriod() {
		return budgetPeriod;
	}

	public static boolean isNewUser() {
		// Fewer than five transactions, as counted by TransactionEditor, counts as a new user.
		return TransactionEditor.getCount() < 5;
	}

	/**
	 * Budget pages are created on first request and filled with all transactions; findNextItem
	 * relies on this when it walks pages backwards.
	 */
	public static Ledger getBudgetPage(int index) {
		Ledger page = (Ledger) mainPages.get(index);
		if (page == null) {
			SparseArray pages = mainPages;
			page = createPage(index, getBudgetPeriod(), true);
			pages.put(index, page);
		}
		return page;
	}

	public static boolean hasAccountFilter() {
		return accountFilter != null;
	}

	public static Pair<Long, Long> getCustomRange() {
		return customRange;
	}

	public static boolean hasTransactionFilter() {
		return !transactionFilter.isEmpty();
	}

	/**
	 * start is inclusive and end exclusive. Ranges crossing a year show two full dates; a whole
	 * year gives the year label; a single calendar month gives the month name and year; other
	 * ranges show the first and last day, with the year when it isn't the current one or short_ is
	 * false; a single day goes to formatDay.
	 */
	public static String formatPeriod(long start, long end, boolean short_) {
		calendar.setTimeInMillis(start);
		int startDay = calendar.get(Calendar.DAY_OF_MONTH);
		int startMonth = calendar.get(Calendar.MONTH);
		int startYear = calendar.get(Calendar.YEAR);

		calendar.setTimeInMillis(end);
		int endDay = calendar.get(Calendar.DAY_OF_MONTH);
		int endMonth = calendar.get(Calendar.MONTH);

		// Last day of the period
		calendar.setTimeInMillis(end - 43200000L);
		int lastMonth = calendar.get(Calendar.MONTH);
		int lastYear = calendar.get(Calendar.YEAR);

		boolean thisYear = nowCalendar.get(Calendar.YEAR) == startYear;
		if (startYear != lastYear) {
			dateFormat.applyPattern("d MMM yyyy");
			// calendar now holds the last included day, so the second date printed is that day and
			// not end.
			return AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, dateFormat.format(new Date(start)), dateFormat.format(calendar.getTime()));
		}
		// This can only be a single year: a span over several years starting on the first of
		// January was already returned above, since its last day falls in a later year.
		if (startDay == 1 && endDay == 1 && startMonth == 0 && endMonth == 0) {
			return String.format(AppUtils.getStringOrNull(R.string.period_year_n), Integer.valueOf(DateUtils.yearOf(start)));
		}
		// Starting and ending on the first, with the last day in the start month, means exactly
		// one calendar month, shown as month name plus year.
		if (startDay == 1 && endDay == 1 && startMonth == lastMonth) {
			String monthStr = CommonUtils.monthName(startMonth, false);
			dateFormat.applyPattern("yyyy");
			return monthStr + " " + dateFormat.format(new Date(start));
		}

		String shortPattern = "d MMM";
		// Month names are shown for both ends; the year is added to the second end unless short_
		// is set and the range is in the current year.
		if (startMonth != lastMonth) {
			dateFormat.applyPattern("d MMM");
			String from = dateFormat.format(new Date(start));
			if (!thisYear || !short_) {
				dateFormat.applyPattern("d MMM yyyy");
			}
			return AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, from, dateFormat.format(calendar.getTime()));
		}
		// Anything longer than 25 hours spans several days within one month and prints as the
		// start day number followed by the last day; a single day, even one stretched to 25 hours,
		// falls through to formatDay.
		if (end - start > 90000000L) {
			dateFormat.applyPattern(!thisYear || !short_ ? "d MMMM yyyy" : shortPattern);
			return AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, Integer.toString(startDay), dateFormat.format(calendar.getTime()));
		}
		return formatDay(start, short_);
	}

	public static boolean isMoreExpanded(FlowType type) {
		return type == FlowType.EXPENSES ? isExpensesMoreExpanded() : isIncomeMoreExpanded();
	}

	public static String formatDay(long date, boolean short_) {
		// The year is left out only for short output within the year of the cached "now".
		dateFormat.applyPattern(short_ && DateUtils.isSameYear(date, getNowMillis()) ? "E, d MMMM" : "E, d MMMM yyyy");
		return dateFormat.format(new Date(date));
	}

	public static boolean isExpensesMoreExpanded() {
		return expensesMoreExpanded;
	}

	public static String formatShortDate(long date, boolean withTime) {
		// withTime picks the locale's short date pattern; the regex removes the run of y letters
		// together with the separators and quoted literals around it, so no stray separator is
		// left behind.
		if (withTime) {
			SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, AppUtils.getCurrentLocale());
			// Remove the year from the locale's short pattern
			df.applyPattern(df.toPattern()
				.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
			return df.format(new Date(date));
		}
		// Otherwise the output is the day number and the short month name from CommonUtils.
		calendar.setTimeInMillis(date);
		return calendar.get(Calendar.DAY_OF_MONTH) + " " + CommonUtils.monthName(calendar.get(Calendar.MONTH), true);
	}

	public static boolean isIncomeMoreExpanded() {
		return incomeMoreExpanded;
	}

	public static String formatDate(long date, boolean shortMonth) {
		dateFormat.applyPattern(shortMonth ? "d MMM yyyy" : "d MMMM yyyy");
		return dateFormat.format(new Date(date));
	}

	/**
	 * Both null and the all-time placeholder mean the page holds no real period data.
	 */
	public static boolean isEmptyPage(Ledger page) {
		return page == null || page == unfilteredPage;
	}

	// Finds the item most recently used together with the given one
	private static Account2 findNextItem(Account2 currentItem) {
		// Starts from the default account, which is returned unchanged when currentItem is null or
		// unknown.
		Account2 result = getDefaultAccount();
		if (currentItem != null && !currentItem.isUnknown()) {
			ArrayList<RegularAccount> accounts = getAccountsSorted();
			// The filter selects transactions involving the current item.
			AccountFilter filter = new AccountFilter(Boolean.FALSE);
			filter.addItem(currentItem);
			long now = getNowMillis();
			Account2 found = null;
			int i = 0;
			Transaction second = null;
			Transaction first = null;
			Transaction third = null;
			Ledger page;
			// Walks budget pages from the current one backwards, up to 40 pages and only while the
			// page start lies less than 40 days (3456000000 ms) before now. The walk builds and
			// caches each page it visits.
			do {
				page = getBudgetPage(-i);
				if (!isEmptyPage(page)) {
					for (Transaction tr : (TreeSet<Transaction>) page.getSorted(filter)) {
						// Returns at once the first transaction category that is one of the
						// selected regular accounts and differs from the current item.
						if (accounts.contains(AccountManager.asRegular(tr.getCategory())) && !CommonUtils.equalsItem(tr.getCategory(), currentItem)) {
							return tr.getCategory();
						}
						// Otherwise it remembers the first three transactions seen, in the order
						// getSorted yields them.
						if (first == null) {
							first = tr;
							continue;
						}
						if (second == null) {
							second = tr;
							continue;
						}
						if (third == null) {
							third = tr;
						}
					}
				}
			} while (now - (long) page.getRange().first < 3456000000L && ++i < 40);

			Account2 node;
			// When the first two categories differ, the second wins if the third repeats it, and
			// the first wins otherwise. With no transactions the default account is used; with
			// only one, or with the first two equal, the first wins.
			if (second != null && !CommonUtils.equalsItem(first.getCategory(), second.getCategory())) {
				if (third != null && CommonUtils.equalsItem(second.getCategory(), third.getCategory())) {
					node = second.getCategory();
				} else {
					node = first.getCategory();
				}
			} else if (first == null) {
				node = result;
			} else {
				node = first.getCategory();
			}
			// A choice equal to the current item leaves found as null, and that null becomes the
			// result; an archived choice keeps the default account.
			if (!CommonUtils.equalsItem(node, currentItem)) {
				found = node;
			}
			if (found == null || !found.isArchived()) {
				result = found;
			}
		}
		return result;
	}

	/**
	 * Orders by position in AccountManager; if either account has no position, the two compare as
	 * equal, so the sort leaves them in their relative order.
	 */
	private static int compareAccounts(Account a, Account b) {
		int order1 = AccountManager.indexOfAccount(a);
		int order2 = AccountManager.indexOfAccount(b);
		if (order1 != -1 && order2 != -1) {
			return order1 - order2;
		}
		return 0;
	}

	public static Account2 findItemById(Long id) {
		return id == null ? null : itemsById.get(id);
	}

	/**
	 * Missing positions sort last; equal positions are ordered by ascending id, which makes the
	 * order total.
	 */
	private static int compareByOrder(HashMap<Long, Integer> order, Account2 a, Account2 b) {
		Integer position = order.get(a.getId());
		Integer max = Integer.MAX_VALUE;
		Integer first = position == null ? max : position;
		Integer otherPosition = order.get(b.getId());
		Integer second = otherPosition != null ? otherPosition : max;
		int diff = first - second;
		if (diff != 0) {
			return diff;
		}
		if (a.getId() < b.getId()) {
			return -1;
		}
		if (a.getId() > b.getId()) {
			return 1;
		}
		return 0;
	}

	/**
	 * A null expense includes both flows plus every account that is neither expense nor income.
	 * showDefault appends the registry default after each flow's list. withArchived appends
	 * archived items matching the flow, in the map's iteration order.
	 */
	public static ArrayList<Account2> getItems(boolean onlyTopLevel, Boolean expense, boolean showDefault, boolean withArchived) {
		ArrayList<Account2> list = new ArrayList<>();
		if (expense == null || expense) {
			for (Account2 item : expenseCategories) {
				if (onlyTopLevel && !item.isTopLevel()) {
					continue;
				}
				list.add(item);
			}
			if (showDefault) {
				list.add(CategoryRegistry.getDefaultExpense());
			}
		}
		if (expense == null || !expense) {
			for (Account2 item : incomeCategories) {
				if (onlyTopLevel && !item.isTopLevel()) {
					continue;
				}
				list.add(item);
			}
			if (showDefault) {
				list.add(CategoryRegistry.getDefaultIncome());
			}
		}
		if (expense == null) {
			for (Account2 item : (ArrayList<Account2>) AccountManager.getSortedAccounts()) {
				// && binds tighter than ||, so expense and income accounts are always skipped
				// here, whatever onlyTopLevel says.
				if (onlyTopLevel && !item.isTopLevel() || item.isExpense() || item.isIncome()) {
					continue;
				}
				list.add(item);
			}
		}
		if (withArchived) {
			for (Account2 item : itemsById.values()) {
				if (item.isArchived() && (!onlyTopLevel || item.isTopLevel())
					&& (expense == null || (expense.booleanValue() ? item.isExpense() : item.isIncome()))) {
					list.add(item);
				}
			}
		}
		return list;
	}

	private static void putItem(Account2 node) {
		// The id map is overwritten, but addToList appends without checking, so each item is put
		// in only once, by refresh or by an ADDED event.
		itemsById.put(node.getId(), node);
		if (addToList(node)) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
		}
	}

	// Get list of archived items for the search
	public static ArrayList<Account2> findItemsMatching(Boolean expense, Ledger essentials, Boolean custom, Account2 parent) {
		ArrayList<Account2> items = new ArrayList<>();
		for (Account2 item : itemsById.values()) {
			if (item.isArchived() && (parent == null ? item.isTopLevel() : CommonUtils.equalsItem(parent, item.getParent()))
				&& (expense == null || (expense.booleanValue() ? item.isExpense() : item.isIncome()))
				&& (custom == null || custom.booleanValue() == CategoryRegistry.isCategory(item))
				&& (essentials == null || !CommonUtils.isZero(essentials.getCategoryTotal(null, item, true)))) {
				items.add(item);
			}
		}
		return items;
	}

	private static void updateItem(Account2 node) {
		// An archived or unknown node is removed from the lists. Otherwise, when its flow flag
		// disagrees with list membership, addToList is tried first and removeFromLists only when
		// adding refuses. OVERVIEW_ORDER fires only if a list changed.
		if ((node.isArchived() || node.isUnknown()) && removeFromLists(node)
			|| (node.isExpense() != expenseCategories.contains(node) || node.isIncome() != incomeCategories.contains(node))
			&& (addToList(node) || removeFromLists(node))) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
		}
	}

	/**
	 * Same match as countChildren, but collects the children in list order.
	 */
	public static ArrayList<Account2> getChildren(Account2 node) {
		ArrayList<Account2> list = new ArrayList<>();
		for (Account2 item : node.isExpense() ? expenseCategories : incomeCategories) {
			if (CommonUtils.equalsLong(node.getId(), item.getIdParent())) {
				list.add(item);
			}
		}
		return list;
	}

	private static void removeItem(Account2 node) {
		// Purges the node from every filter first, notifying with FALSE for each filter that held
		// it; then from every cached ledger, both transaction ledgers, every budget tracker, the
		// id map and the flow lists.
		AccountFilter accounts = accountFilter;
		if (accounts != null && accounts.removeItem(node)) {
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_ACCOUNTS, Boolean.FALSE);
		}
		AccountFilter highlight = highlightFilter;
		if (highlight != null && highlight.removeItem(node)) {
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_HIGHLIGHT, Boolean.FALSE);
		}
		AccountFilter transactions = transactionFilter;
		if (transactions != null && transactions.removeItem(node)) {
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_TRANSACTIONS, Boolean.FALSE);
		}

		int j = mainPages.size();
		while (--j >= 0) {
			((Ledger) mainPages.valueAt(j)).removeCategory(node);
		}

		j = alternatePages.size();
		while (--j >= 0) {
			((Ledger) alternatePages.valueAt(j)).removeCategory(node);
		}

		historyPage.removeCategory(node);
		scheduledPage.removeCategory(node);

		j = budgetAmountsByPage.size();
		while (--j >= 0) {
			((BalanceTracker) budgetAmountsByPage.valueAt(j)).removeAmount(node);
		}

		itemsById.remove(node.getId());
		if (removeFromLists(node)) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
		}
	}

	// Get list of transaction items for the filters and popup menus
	public static ArrayList<Account2> getItemsByType(SummaryType tabType, boolean onlyTopLevel, boolean showDefault, Ledger essentials, AccountFilter filter) {
		// Top-level items are only filtered, not reordered, so the list keeps the user's order.
		ArrayList<Account2> list = new ArrayList<>();
		switch (tabType) {
			case EXPENSES:
			case INCOME: {
				boolean expenses = tabType == SummaryType.EXPENSES;
				for (Account2 item : expenses ? expenseCategories : incomeCategories) {
					if (onlyTopLevel && !item.isTopLevel()) {
						continue;
					}
					list.add(item);
				}
				if (showDefault) {
					Account2 defaultItem;
					if (expenses) {
						defaultItem = CategoryRegistry.getDefaultExpense();
					} else {
						defaultItem = CategoryRegistry.getDefaultIncome();
					}
					// With essentials given, the default item and archived items are listed only
					// when their total under filter is non-zero, so empty entries don't clutter
					// filters and menus.
					if (essentials == null || !CommonUtils.isZero(essentials.getCategoryTotal(filter, defaultItem, true))) {
						list.add(defaultItem);
					}
				}
				for (Account2 item : itemsById.values()) {
					if (item.isArchived() && (!onlyTopLevel || item.isTopLevel()) && (expenses ? item.isExpense() : item.isIncome())
						&& (essentials == null || !CommonUtils.isZero(essentials.getCategoryTotal(filter, item, true)))) {
						list.add(item);
					}
				}
				break;
			}
			// SAVINGS ignores onlyTopLevel and showDefault: it lists savings accounts in
			// AccountManager's order, then archived savings items that pass the same essentials
			// check.
			case SAVINGS:
				for (Account2 item : (ArrayList<Account2>) AccountManager.getSortedAccounts()) {
					if (item.getType() == Account.AccountType.SAVINGS) {
						list.add(item);
					}
				}
				for (Account2 item : itemsById.values()) {
					if (item.isArchived() && item.getType() == Account.AccountType.SAVINGS
						&& (essentials == null || !CommonUtils.isZero(essentials.getCategoryTotal(filter, item, true)))) {
						list.add(item);
					}
				}
				break;
			default:
				break;
		}
		return list;
	}

	static void onConfigurationChanged(Resources resources) {
		// SimpleDateFormat fixes its locale when it is built, so a locale change needs a new
		// instance.
		dateFormat = new SimpleDateFormat("", AppUtils.getCurrentLocale());
	}

	/**
	 * Returns the flow's list in user order, optionally only top-level items, with the registry
	 * default item appended when showDefault is set.
	 */
	public static ArrayList<Account2> getCategoryList(boolean expense, boolean onlyTopLevel, boolean showDefault) {
		ArrayList<Account2> list = new ArrayList<>();
		for (Account2 item : expense ? expenseCategories : incomeCategories) {
			if (onlyTopLevel && !item.isTopLevel()) {
				continue;
			}
			list.add(item);
		}
		if (showDefault) {
			list.add(expense ? CategoryRegistry.getDefaultExpense() : CategoryRegistry.getDefaultIncome());
		}
		return list;
	}

	static void onParamsChanged() {
		// Forced rebuild; the zero date keeps the date of the selected budget page.
		updatePeriod(true, 0L);
	}

	public static AccountFilter getAccountFilter() {
		return accountFilter;
	}

	private static void onTransactionAdded(Transaction transaction) {
		// Rebuild the all-time range when a transaction falls outside it
		if (getBudgetPeriod() == Period.ALL_TIME && !transaction.isTemplate() && !activePage.containsTime(transaction.getDate())) {
			TypefaceManager.setEventsEnabled(false);
			updatePeriod(true, getNowMillis());
			TypefaceManager.setEventsEnabled(true);
		}

		// Templates go to the scheduled ledger and everything else to the history ledger.
		getLedgerFor(transaction.isTemplate() ? TransactionSource.SCHEDULED : TransactionSource.HISTORY)
			.addIfInRange(transaction);

		// Only budget and report pages that are already cached receive the transaction; uncached
		// pages will read all transactions when they are created.
		Ledger summary = (Ledger) mainPages.get(getPageIndex(transaction.getDate()));
		if (!isEmptyPage(summary)) {
			summary.addIfInRange(transaction);
		}

		Ledger page = (Ledger) alternatePages.get(getReportPageIndex(transaction.getDate()));
		if (!isEmptyPage(page)) {
			page.addIfInRange(transaction);
		}
	}

	public static AccountFilter getTransactionFilter() {
		return transactionFilter;
	}

	private static void onTransactionRemoved(Transaction transaction) {
		// The mirror of onTransactionAdded, except that the report page is found with offsetOf, so
		// a zero date hits the selected report page.
		getLedgerFor(transaction.isTemplate() ? TransactionSource.SCHEDULED : TransactionSource.HISTORY)
			.removeFromAll(transaction);

		Ledger summary = (Ledger) mainPages.get(getPageIndex(transaction.getDate()));
		if (!isEmptyPage(summary)) {
			summary.removeFromAll(transaction);
		}

		Ledger page = (Ledger) alternatePages.get(offsetOf(transaction.getDate()));
		if (!isEmptyPage(page)) {
			page.removeFromAll(transaction);
		}
	}

	static void updatePalette(boolean notify) {
		refreshPalette(notify);
	}

	public static RegularAccount getDefaultAccount() {
		// Uses the default account unless accounts are selected and the default isn't one of them;
		// then the first selected account in manager order is used.
		RegularAccount account = AccountManager.asEditable(AccountManager.getDefaultAccount());
		ArrayList<RegularAccount> accounts = getAccountsSorted();
		return !accounts.isEmpty() && !accounts.contains(account) ? AccountManager.asEditable(accounts.get(0)) : account;
	}

	// Months elapsed since January 2018
	private static void updateMonthIndex(long date) {
		// For example, a date in the year after the base year for which monthOf returns 3 gives 1
		// * 12 + 2 = 14.
		monthIndex = (DateUtils.yearOf(date) - 2018) * 12 + (DateUtils.monthOf(date) - 1);
	}

	static void addItem(Account2 node) {
		putItem(node);
	}

	/**
	 * An account filter wins, then the account being edited; otherwise the all-accounts group, as
	 * no filter means all accounts.
	 */
	public static HashSet<Account> getSelectedAccounts() {
		AccountFilter filter = getAccountFilter();
		if (filter != null) {
			return filter.getAccounts();
		}
		Account account = AccountManager.getEditedOrNull();
		if (account != null) {
			HashSet<Account> accounts = new HashSet<>();
			accounts.add(account);
			return accounts;
		}
		HashSet<Account> all = new HashSet<>();
		all.add(AccountManager.getAllAccount());
		return all;
	}

	/**
	 * Recomputes the archive and "more" expansion for the visible flow, or for both flows in edit
	 * mode. The highlighted item counts only if it belongs to that flow.
	 */
	private static void updateBudgetModes() {
		Account2 item = getHighlightedItem();
		boolean editing = isEditMode();
		Account2 incomeItem = null;
		if (editing || budgetFlowType == FlowType.EXPENSES) {
			if (item != null && !item.isExpense()) {
				item = null;
			}
			boolean archived = item != null && item.isArchived();
			// The archive section opens when the highlighted item is archived or the selected
			// budget page reports unsettled expense entries for the account filter.
			setExpensesArchiveExpanded(archived || getBudgetPage(getBudgetPageIndex()).hasUnsettled(getAccountFilter(), true));
			// "More" opens in edit or budget mode, for an archived or unknown highlight, or when
			// the highlight is at index 11 or later among top-level expense categories (3 for
			// income). This method only ever opens it.
			if (isEditMode() || isBudgetMode() || archived
				|| item != null && (item.isUnknown() || getCategoryList(true, true, false).indexOf(item) >= 11)) {
				setExpensesMoreExpanded(true);
			}
		}
		if (isEditMode() || budgetFlowType == FlowType.INCOMES) {
			// item here is what the expense block left, which is null there when the highlight
			// wasn't an expense.
			if (item == null || item.isIncome()) {
				incomeItem = item;
			}
			boolean archived = incomeItem != null && incomeItem.isArchived();
			setIncomeArchiveExpanded(archived || getBudgetPage(getBudgetPageIndex()).hasUnsettled(getAccountFilter(), false));
			if (isEditMode() || isBudgetMode() || archived
				|| incomeItem != null && (incomeItem.isUnknown() || getCategoryList(false, true, false).indexOf(incomeItem) >= 3)) {
				setIncomeMoreExpanded(true);
			}
		}
	}

	static void changeItem(Account2 node) {
		updateItem(node);
	}

	/**
	 * Flattens the selected accounts one level deep: groups contribute their regular members, and
	 * other non-regular entries are dropped. The result is sorted by manager position.
	 */
	public static ArrayList<RegularAccount> getAccountsSorted() {
		ArrayList<RegularAccount> accounts = new ArrayList<>();
		for (Account account : getSelectedAccounts()) {
			if (account instanceof RegularAccount) {
				accounts.add((RegularAccount) account);
				continue;
			}
			if (account instanceof AccountGroup) {
				for (Account acc : (HashSet<Account>) ((AccountGroup) account).getAccounts()) {
					if (acc instanceof RegularAccount) {
						accounts.add((RegularAccount) acc);
					}
				}
			}
		}
		Collections.sort(accounts, (a, b) -> compareAccounts(a, b));
		return accounts;
	}

	// Fills budget amounts of the previous pages from the actual totals
	private static void applyPendingBudget() {
		// Backfilling runs only when TRUE and at most one tracker is stored, so earlier pages are
		// filled only when a single page was seeded. Every other case just clears the flag.
		Boolean pending = budgetPending;
		if (pending == null) {
			return;
		}
		if (pending && budgetAmountsByPage.size() <= 1) {
			budgetPending = Boolean.FALSE;
			// Goes back at most 18 report pages, and not before the page of the first transaction.
			// Each item's actual non-zero total for a page becomes that page's budget.
			for (int i = Math.max(-18, getReportPageIndex(getFirstTransactionDay())); i < 0; i++) {
				Ledger summary = getAlternatePage(i);
				BalanceTracker balance = getBudgetAmounts(i, true);
				for (Account2 item : itemsById.values()) {
					Amount amount = summary.getCategoryTotal(null, item, false);
					if (!CommonUtils.isZero(amount)) {
						balance.putAmount(item, amount);
					}
				}
			}
			CategoryStorage.handleRefresh();
			return;
		}
		budgetPending = Boolean.FALSE;
	}

	static void deleteItem(Account2 node) {
		removeItem(node);
	}

	public static long getFirstTransactionDay() {
		return DateUtils.startOfDayLocal(TransactionEditor.getMinTime());
	}

	private static boolean removeFromLists(Account2 node) {
		// || stops at the first list that held the node, so the income list is searched only when
		// the expense list didn't have it.
		return expenseCategories.remove(node) || incomeCategories.remove(node);
	}

	static void addTransaction(Transaction transaction) {
		onTransactionAdded(transaction);
	}

	public static String formatWithPattern(String pattern, long date) {
		dateFormat.applyPattern(pattern);
		// DateFormat.format(Object) accepts a Number as epoch milliseconds.
		return dateFormat.format(Long.valueOf(date));
	}

	public static void clearTransactionFilter(boolean fire) {
		setTransactionFilter(null, fire);
	}

	static void removeTransaction(Transaction transaction) {
		onTransactionRemoved(transaction);
	}

	/**
	 * For each top-level item of the type, the default item included, that has a budget on the
	 * report page, it adds the larger of budget and actual spending. Example: budget 100 and spent
	 * 120 add 120; budget 100 and spent 60 add 100.
	 */
	public static Amount computeBudgetTotal(int page, SummaryType type) {
		Currency2 rootCurrency = CurrencyUtils.getSelectedCurrency();
		Ledger ledger = getAlternatePage(page);
		AccountFilter filter = getAccountFilter();
		ArrayList<Account2> items = getItemsByType(type, true, true, null, filter);
		Amount total = CommonUtils.ZERO;
		for (Account2 node : items) {
			Currency2 currency = node.getCurrency();
			Amount budget = getAmount(page, node, currency, true);
			Amount spent = ledger.getCategoryTotal(filter, node, true);
			if (CommonUtils.isZero(budget)) {
				continue;
			}
			if (CommonUtils.equalsCurrency(rootCurrency, currency)) {
				if (budget.compareTo(spent) <= 0) {
					budget = spent;
				}
				total = total.add(budget);
				continue;
			}
			// For a foreign currency, the actual amount converted to the selected currency is
			// added, plus the unspent part of the budget converted at time 0L when the budget
			// exceeds spending. Example: budget 100 and spent 60 add converted(60 actual) plus
			// converted(40).
			int cmp = budget.compareTo(spent);
			Amount converted = ledger.getCategoryAmount(filter, node, rootCurrency, true);
			if (cmp > 0) {
				converted = converted.add(CurrencyUtils.convertAmount(budget.subtract(spent), currency, rootCurrency, 0L));
			}
			total = total.add(converted);
		}
		return total;
	}

	public static void setExpensesArchiveExpanded(boolean expanded) {
		if (expensesArchiveExpanded != expanded) {
			expensesArchiveExpanded = expanded;
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ARCHIVE_EXPAND);
		}
	}

	private static boolean addToList(Account2 node) {
		// Appends active, known expense or income items to the end of their list; accounts of
		// other types are never listed.
		if (!node.isArchived() && !node.isUnknown()) {
			ArrayList<Account2> categories;
			if (node.isExpense()) {
				categories = expenseCategories;
			} else {
				if (!node.isIncome()) {
					return false;
				}
				categories = incomeCategories;
			}
			categories.add(node);
			return true;
		}
		return false;
	}

	/**
	 * Projected total: budgets in the selected currency are added as they are. For a foreign item,
	 * the converted actual amount is added plus the converted excess of the budget over the
	 * planned total; when planned is at least the budget, the converted actual is scaled by budget
	 * over planned. Example: budget 50, planned 100 and converted 90 give 45.
	 */
	public static Amount computeProjectedTotal(int page, SummaryType type) {
		Currency2 rootCurrency = CurrencyUtils.getSelectedCurrency();
		Ledger ledger = getAlternatePage(page);
		AccountFilter filter = getAccountFilter();
		ArrayList<Account2> items = getItemsByType(type, true, true, null, filter);
		Amount total = CommonUtils.ZERO;
		for (Account2 node : items) {
			Currency2 currency = node.getCurrency();
			Amount budget = getAmount(page, node, currency, true);
			if (CommonUtils.isZero(budget)) {
				continue;
			}
			if (CommonUtils.equalsCurrency(rootCurrency, currency)) {
				total = total.add(budget);
				continue;
			}
			Amount planned = ledger.getTotalWithTags(filter, node, true);
			int cmp = budget.compareTo(planned);
			Amount converted = ledger.getAmountWithTags(filter, node, rootCurrency, true);
			if (cmp > 0) {
				total = total.add(converted.add(CurrencyUtils.convertAmount(budget.subtract(planned), currency, rootCurrency, 0L)));
				continue;
			}
			// The rounding applies to the running total, at the selected currency's number of
			// digits.
			total = total.add(converted.multiply(budget.doubleValue() / planned.doubleValue())).round(rootCurrency.getRoundingDigits());
		}
		return total;
	}

	public static void setIncomeArchiveExpanded(boolean expanded) {
		if (incomeArchiveExpanded != expanded) {
			incomeArchiveExpanded = expanded;
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ARCHIVE_EXPAND);
		}
	}

	private static void refreshPalette(boolean notify) {
		AppSettings.Palette.refreshColors();
		if (notify) {
			AppSettings.notifyWithValue(AppSettings.Event.PALETTE, Boolean.TRUE);
		}
	}

	/**
	 * Sums converted actual amounts only for items that have a non-zero budget on the page, so
	 * items without a budget don't count toward the actual figure.
	 */
	public static Amount computeActualTotal(int page, SummaryType type) {
		Currency2 rootCurrency = CurrencyUtils.getSelectedCurrency();
		Ledger ledger = getAlternatePage(page);
		AccountFilter filter = getAccountFilter();
		Amount total = CommonUtils.ZERO;
		for (Account2 node : getItemsByType(type, true, true, null, filter)) {
			if (!CommonUtils.isZero(getAmount(page, node, node.getCurrency(), true))) {
				total = total.add(ledger.getAmountWithTags(getAccountFilter(), node, rootCurrency, true));
			}
		}
		return total;
	}

	/**
	 * page is an absolute key. With no tracker, null amounts change nothing and non-null amounts
	 * create one (counted as a change); with a tracker, null amounts remove it (a change), and
	 * non-null amounts change it only if some putAmount reports a change. Ids with no known item
	 * are ignored.
	 */
	static boolean setPageAmounts(int page, HashMap<Long, Amount> amounts) {
		BalanceTracker balance = (BalanceTracker) budgetAmountsByPage.get(page);
		boolean changed = true;
		if (balance == null) {
			if (amounts != null) {
				balance = new BalanceTracker();
				budgetAmountsByPage.put(page, balance);
			} else {
				changed = false;
			}
		} else if (amounts == null) {
			budgetAmountsByPage.remove(page);
		} else {
			changed = false;
		}
		if (amounts != null) {
			for (Map.Entry<Long, Amount> entry : amounts.entrySet()) {
				Account2 item = findItemById(entry.getKey());
				if (item != null) {
					changed |= balance.putAmount(item, entry.getValue());
				}
			}
		}
		if (changed) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_BUDGET);
		}
		return changed;
	}

	// Offset of the period containing the date, relative to the current one
	private static int calcPageOffset(Period period, long date) {
		long today = getStartOfDay();
		calendar.setTimeInMillis(today);
		int step = 1;
		int offset;
		switch (period) {
			case CUSTOM_RANGE: {
				// Half a day is added before dividing so the range length rounds to whole days,
				// even across a clock change.
				int days = (int) ((customRange.second - customRange.first + 43200000L) / 86400000L);
				double sinceFirst = today - customRange.first;
				double length = days * 86400000L;
				// The +1 makes the first candidate start after today, so the loop below only has
				// to step back. With a 10-day range starting on day 0 and today on day 25: count =
				// 3, start = day 30, which steps back to day 20.
				int count = (int) Math.floor(sinceFirst / length) + 1;
				long start;
				// Step back to the range that starts on or before today
				for (start = DateUtils.addDays(customRange.first, count * days); start > today; start = DateUtils.addDays(start, -days)) {
				}
				// Again estimated high and corrected downward. Continuing the example with a date
				// on day 5: offset = floor(-15 / 10) + 1 = -1, period start day 10 is after day 5,
				// so it steps to day 0 with offset -2.
				offset = (int) Math.floor((date - start) / length) + 1;
				long periodStart = DateUtils.addDays(start, days * offset);
				while (periodStart > date) {
					periodStart = DateUtils.addDays(periodStart, -days);
					offset--;
				}
				break;
			}
			case YEAR: {
				// 31536000000 ms is 365 days. Years are stepped from the current one's 1 January.
				calendar.setTimeInMillis(today = getPeriodRange(period, today, 0).first);
				// 365-day years are only an estimate; the loops below correct for leap years and
				// for integer division rounding negative values toward zero.
				offset = (int) ((date - today + 43200000L) / 31536000000L);
				calendar.add(Calendar.YEAR, offset);
				if (date < calendar.getTimeInMillis()) {
					do {
						calendar.add(Calendar.YEAR, -1);
						offset--;
					} while (date < calendar.getTimeInMillis());
					break;
				}
				calendar.add(Calendar.YEAR, 1);
				long next = calendar.getTimeInMillis();
				while (date >= next) {
					calendar.add(Calendar.YEAR, 1);
					offset++;
				}
				break;
			}
			case MONTH:
			case MONTH_FROM_FIRST_DAY: {
				int firstDay;
				if (period == Period.MONTH) {
					// MONTH uses the configured first day, clamped to the month's length, e.g. 31
					// becomes 30 in a 30-day month; MONTH_FROM_FIRST_DAY always starts on the 1st.
					firstDay = PeriodSettings.getDayOfMonth();
				} else {
					firstDay = 1;
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay);
				calendar.clear();
				calendar.set(year, month, day);
				long periodStart = calendar.getTimeInMillis();
				// If this month's start day is after today, the current period began in the
				// previous month.
				if (periodStart > today) {
					calendar.add(Calendar.MONTH, -1);
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
					periodStart = calendar.getTimeInMillis();
				}
				// Estimates with 30-day months; the day is clamped again after every month step,
				// so a configured 31 returns once a month is long enough.
				offset = (int) ((date - periodStart + 43200000L) / 2592000000L);
				calendar.add(Calendar.MONTH, offset);
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
				if (date < calendar.getTimeInMillis()) {
					do {
						calendar.add(Calendar.MONTH, -1);
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
						offset--;
					} while (date < calendar.getTimeInMillis());
				} else {
					calendar.add(Calendar.MONTH, 1);
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
					long next = calendar.getTimeInMillis();
					while (date >= next) {
						calendar.add(Calendar.MONTH, 1);
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
						next = calendar.getTimeInMillis();
						offset++;
					}
				}
				break;
			}
			case WEEK:
			case DAY: {
				if (period == Period.WEEK) {
					// DAY steps by 1 day, WEEK by 7 days.
					step = 7;
				}
				// Weeks are stepped from the current week's first day.
				calendar.setTimeInMillis(today = getPeriodRange(period, today, 0).first);
				offset = (int) ((date - today + 43200000L) / (step * 86400000L));
				calendar.add(Calendar.DAY_OF_MONTH, offset * step);
				if (date < calendar.getTimeInMillis()) {
					do {
						calendar.add(Calendar.DAY_OF_MONTH, -step);
						offset--;
					} while (date < calendar.getTimeInMillis());
					break;
				}
				calendar.add(Calendar.DAY_OF_MONTH, step);
				long next = calendar.getTimeInMillis();
				while (date >= next) {
					calendar.add(Calendar.DAY_OF_MONTH, step);
					offset++;
				}
				break;
			}
			default:
				// ALL_TIME is one page, so every date is at offset 0.
				offset = 0;
				break;
		}
		return offset;
	}

	/**
	 * Returns the budget of node, plus its children when withChildren is set and it is top-level,
	 * over one budget page (budgetPage non-null) or report page. It sums the stored report-page
	 * budgets that the range covers and converts the sum to resultUnit.
	 */
	private static Amount computeAmount(Integer budgetPage, Integer reportPageIndex, Account2 node, Currency2 resultUnit, boolean withChildren) {
		ArrayList<Account2> items;
		if (withChildren && node.isTopLevel()) {
			items = CategoryRegistry.getChildren(node, false);
		} else {
			items = new ArrayList<>();
		}
		items.add(node);
		AccountFilter filter = getAccountFilter();
		Currency2 itemCurrency = node.getCurrency();
		Period period;
		int index;
		if (budgetPage != null) {
			period = getBudgetPeriod();
			index = budgetPage;
		} else {
			period = getReportPeriod();
			index = reportPageIndex;
		}
		Pair<Long, Long> range = getPeriodRangeFor(period, index);
		int first = getReportPageIndex(range.first);
		// The exclusive end moves back half a day so that a range ending exactly on a page
		// boundary doesn't pull in the next page.
		int last = getReportPageIndex(range.second - 43200000L);
		Amount total = CommonUtils.ZERO;
		for (int page = first; page <= last; page++) {
			BalanceTracker amounts = getBudgetAmounts(page, false);
			Ledger ledger = getAlternatePage(page);
			for (Account2 item : items) {
				Amount amount = amounts.getAmount(item, false);
				// Partially covered pages count only the overlapping part
				if (page == first || page == last) {
					Pair<Long, Long> pageRange = getPeriodRangeFor(getReportPeriod(), page);
					long start = Math.max(pageRange.first, range.first);
					long end = Math.min(pageRange.second, range.second);
					Amount planned = ledger.getTotalWithTags(filter, item, false);
					Amount inRange = ledger.getBalanceWithTags(filter, start, end, item, itemCurrency, false);
					Amount rest = amount.subtract(planned);
					if (amount.compareTo(inRange) > 0) {
						amount = inRange;
					}
					if (!CommonUtils.isNegative(rest)) {
						amount = amount.add(rest);
					}
				}
				total = total.add(amount);
			}
		}
		// Converts at the cached "now" only when the currencies differ, then rounds to
		// resultUnit's digits.
		return (!CommonUtils.equalsCurrency(resultUnit, itemCurrency) ? CurrencyUtils.convertAmount(total, itemCurrency, resultUnit, getNowMillis()) : total).round(resultUnit.getRoundingDigits());
	}

	/**
	 * Clearing the highlight and recomputing the expansions happen with events muted, so listeners
	 * get only DESTINATIONS_BUDGET_MODE.
	 */
	public static void setBudgetMode(boolean mode, boolean fire) {
		if (budgetMode != mode) {
			budgetMode = mode;
			TypefaceManager.setEventsEnabled(false);
			setHighlight(null, false);
			updateBudgetModes();
			TypefaceManager.setEventsEnabled(true);
			AppSettings.notifyWithValue(AppSettings.Event.DESTINATIONS_BUDGET_MODE, fire);
		}
	}

	/**
	 * Returns the [start, end) range of the period that contains date, moved by offset whole
	 * periods.
	 */
	public static Pair<Long, Long> getPeriodRange(Period period, long date, int offset) {
		long start;
		long end;
		switch (period) {
			case CUSTOM_RANGE: {
				// The custom range repeats its rounded day length; the start steps back to the
				// repeat that contains date, the same way calcPageOffset does.
				int days = (int) ((customRange.second - customRange.first + 43200000L) / 86400000L);
				int count = (int) Math.floor((double) (date - customRange.first) / (days * 86400000L)) + 1;
				// Step back to the range that contains the date
				for (start = DateUtils.addDays(customRange.first, count * days); start > date; start = DateUtils.addDays(start, -days)) {
				}
				if (offset != 0) {
					start = DateUtils.addDays(start, offset * days);
				}
				end = DateUtils.addDays(start, days);
				break;
			}
			case ALL_TIME: {
				Period month = Period.MONTH;
				// ALL_TIME ignores date and offset: it runs from the start of the month of the
				// first transaction to the later of the last transaction time plus one and the end
				// of the current month.
				start = getPeriodRange(month, getFirstTransactionDay(), 0).first;
				end = Math.max(TransactionEditor.getMaxTime() + 1L, getPeriodRange(month, getNowMillis(), 0).second);
				break;
			}
			case YEAR: {
				calendar.setTimeInMillis(date);
				int year = calendar.get(Calendar.YEAR);
				calendar.clear();
				calendar.set(year, 0, 1);
				start = calendar.getTimeInMillis();
				if (start > date) {
					calendar.add(Calendar.YEAR, -1);
					start = calendar.getTimeInMillis();
				}
				if (offset != 0) {
					calendar.add(Calendar.YEAR, offset);
					start = calendar.getTimeInMillis();
				}
				calendar.add(Calendar.YEAR, 1);
				end = calendar.getTimeInMillis();
				break;
			}
			case MONTH: {
				// Example: with first day 15 and a date on the 10th, the start moves back to the
				// 15th of the previous month and the end is the 15th of the date's month.
				// Re-setting the day after each month step brings back a day that was clamped in a
				// shorter month.
				int firstDay = PeriodSettings.getDayOfMonth();
				calendar.setTimeInMillis(date);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay);
				calendar.clear();
				calendar.set(year, month, day);
				start = calendar.getTimeInMillis();
				if (start > date) {
					calendar.add(Calendar.MONTH, -1);
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
					start = calendar.getTimeInMillis();
				}
				if (offset != 0) {
					calendar.add(Calendar.MONTH, offset);
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
					start = calendar.getTimeInMillis();
				}
				calendar.add(Calendar.MONTH, 1);
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay));
				end = calendar.getTimeInMillis();
				break;
			}
			case MONTH_FROM_FIRST_DAY: {
				calendar.setTimeInMillis(date);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				calendar.clear();
				calendar.set(year, month, 1);
				start = calendar.getTimeInMillis();
				if (start > date) {
					calendar.add(Calendar.MONTH, -1);
					start = calendar.getTimeInMillis();
				}
				if (offset != 0) {
					calendar.add(Calendar.MONTH, offset);
					start = calendar.getTimeInMillis();
				}
				calendar.add(Calendar.MONTH, 1);
				end = calendar.getTimeInMillis();
				break;
			}
			case WEEK: {
				int firstDayOfWeek = PeriodSettings.getDayOfWeek();
				calendar.setTimeInMillis(date);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.clear();
				calendar.set(year, month, day);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				// The end is the first-day-of-week strictly after the date's day; when the date
				// falls on that weekday the gap is a full 7 days, so the date's own day is the
				// start. Example: Monday (2) as the first day and a Wednesday (4): 7 - (4 - 2) = 5
				// days to the next Monday.
				end = DateUtils.addDays(calendar.getTimeInMillis(), (firstDayOfWeek > dayOfWeek ? firstDayOfWeek - dayOfWeek : 7 - (dayOfWeek - firstDayOfWeek)) + offset * 7);
				start = DateUtils.addDays(end, -7);
				break;
			}
			case DAY: {
				calendar.setTimeInMillis(date);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.clear();
				calendar.set(year, month, day);
				start = calendar.getTimeInMillis();
				if (offset != 0) {
					start = DateUtils.addDays(start, offset);
				}
				end = DateUtils.addDays(start, 1);
				break;
			}
			default:
				start = 0L;
				end = 0L;
				break;
		}
		return Pair.create(start, end);
	}

	/**
	 * Returns the budget available to node within a budget page by walking the report pages the
	 * page overlaps. Past report pages give the budget left after spending before the range,
	 * capped at spending inside the range. The current page spreads the remaining budget over the
	 * days left. Future pages are prorated by the days the range covers.
	 */
	private static Amount computeItemAmount(Integer index, Account2 node, Currency2 resultUnit, boolean trackMode) {
		Currency2 itemCurrency = node.getCurrency();
		Pair<Long, Long> range = getPeriodRangeFor(getBudgetPeriod(), index);
		Pair<Long, Long> current = getPeriodRangeFor(getBudgetPeriod(), 0);
		int page = getReportPageIndex(range.first);
		int last = getReportPageIndex(range.second - 43200000L);
		int today = getReportPageIndex(getNowMillis());
		Amount total = CommonUtils.ZERO;
		for (; page <= last; page++) {
			BalanceTracker amounts = getBudgetAmounts(page, false);
			Ledger ledger = getAlternatePage(page);
			Pair<Long, Long> pageRange = ledger.getRange();
			Amount amount = amounts.getAmount(node, trackMode);
			if (page < today) {
				// Past pages: what is left of the budget before the range
				Amount spentBefore = ledger.getBalanceWithTags(null, pageRange.first, range.first, node, itemCurrency, trackMode);
				Amount left = amount.compareTo(spentBefore) > 0 ? amount.subtract(spentBefore) : CommonUtils.ZERO;
				if (range.second < pageRange.second) {
					Amount spent = ledger.getBalanceWithTags(null, range.first, range.second, node, itemCurrency, trackMode);
					if (left.compareTo(spent) > 0) {
						left = spent;
					}
				}
				total = total.add(left);
			} else if (page == today) {
				// The current report page but a budget range wholly before the current budget
				// period: treated like a past page.
				if (current.first >= range.second) {
					Amount spentBefore = ledger.getBalanceWithTags(null, pageRange.first, range.first, node, itemCurrency, trackMode);
					Amount left = amount.compareTo(spentBefore) > 0 ? amount.subtract(spentBefore) : CommonUtils.ZERO;
					Amount spent = ledger.getBalanceWithTags(null, range.first, range.second, node, itemCurrency, trackMode);
					if (left.compareTo(spent) > 0) {
						left = spent;
					}
					total = total.add(left);
				} else {
					// Spread the rest of the budget over the remaining days
					int daysLeft = (int) ((pageRange.second
						- Math.max(pageRange.first, current.first) + 43200000L)
						/ 86400000L);
					int daysInRange = (int) ((Math.min(pageRange.second, range.second)
						- Math.max(pageRange.first, range.first) + 43200000L)
						/ 86400000L);
					Amount spentBefore = ledger.getBalanceWithTags(null, pageRange.first, current.first, node, itemCurrency, trackMode);
					Amount left;
					if (amount.compareTo(spentBefore) > 0) {
						left = amount.subtract(spentBefore);
					} else {
						left = CommonUtils.ZERO;
					}
					total = daysInRange == daysLeft ? total.add(left) : total.add(left.multiply((double) daysInRange / daysLeft)).round(itemCurrency.getRoundingDigits());
				}
			} else {
				// Future pages: a 30-day page with 10 days in range contributes a third of its
				// budget.
				int days = (int) ((pageRange.second - pageRange.first + 43200000L) / 86400000L);
				int daysInRange = (int) ((Math.min(pageRange.second, range.second)
					- Math.max(pageRange.first, range.first) + 43200000L)
					/ 86400000L);
				if (daysInRange != days) {
					amount = amount.multiply((double) daysInRange / days);
				}
				total = total.add(amount);
			}
		}
		return (CommonUtils.equalsCurrency(resultUnit, itemCurrency) ? total : CurrencyUtils.convertAmount(total, itemCurrency, resultUnit, getNowMillis())).round(resultUnit.getRoundingDigits());
	}

	/**
	 * Opening (node non-null) starts an edit in CategoryRegistry or AccountManager and loads the
	 * current report page's budget into the calculator, with events muted. Closing (node null)
	 * applies the edit, takes the calculator value, and stores it when the edited item is still
	 * valid. The notification is START when nothing was open before and FINISH otherwise, carrying
	 * the resulting item.
	 */
	public static boolean selectBudget(Account2 node) {
		if (CommonUtils.equalsItem(budgetItem, node)) {
			return false;
		}
		Account2 previous = budgetItem;
		budgetItem = node;
		Account2 result = null;
		if (node != null) {
			TypefaceManager.setEventsEnabled(false);
			if (isCategory(node)) {
				CategoryRegistry.startEdit(node, CategoryRegistry.EditSource.BUDGET, node.getType());
			} else {
				AccountManager.beginEdit(node, AccountManager.EditSource.BUDGET, null);
			}
			setBudgetItemAmount(node, getAmount(getReportPage(), node, node.getCurrency(), false));
			TypefaceManager.setEventsEnabled(true);
			result = previous;
		} else {
			Amount amount;
			if (isCategory(previous)) {
				amount = CategoryRegistry.getCalculator().getValue();
				// The non-short-circuit | means isSaved is called even when finishEdit fails;
				// result is set only when both succeed.
				if (!(!CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY) | !CategoryRegistry.isSaved(previous))) {
					result = previous;
				}
			} else {
				amount = AccountManager.getCalculator().getValue();
				// For accounts, result is kept when the edit applied, when there was no previous
				// item, or when the account id still exists.
				if (AccountManager.performEdit(AccountManager.EditAction.APPLY) || previous == null || AccountManager.hasAccountId(previous.getId())) {
					result = previous;
				}
			}
			if (result != null) {
				// fire is false so the stored value isn't written back into the calculator that
				// just supplied it.
				applyBudgetAmount(getReportPage(), result, amount, false);
			}
		}
		AppSettings.notifyWithValue(previous == null ? AppSettings.Event.BUDGET_DESTINATION_START : AppSettings.Event.BUDGET_DESTINATION_FINISH, result);
		return true;
	}

	public static void saveOrder() {
		CategoryStorage.handleStateUpdate();
	}

	public static long getNowMillis() {
		// "Now" is frozen at the nowCalendar time set by updatePeriod, so every calculation
		// between rebuilds sees the same instant.
		if (nowMillis == 0L) {
			nowMillis = nowCalendar.getTimeInMillis();
		}
		return nowMillis;
	}

	/**
	 * With apply, it finishes through selectBudget(null); otherwise it discards the edit and sends
	 * FINISH with no item. Returns false when nothing is open.
	 */
	public static boolean closeBudgetItem(boolean apply) {
		Account2 item = budgetItem;
		if (item == null) {
			return false;
		}
		if (apply) {
			return selectBudget(null);
		}
		budgetItem = null;
		if (isCategory(item)) {
			CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DISCARD);
		} else {
			AccountManager.performEdit(AccountManager.EditAction.DISCARD);
		}
		AppSettings.notifyWithValue(AppSettings.Event.BUDGET_DESTINATION_FINISH, null);
		return true;
	}

	/**
	 * Does nothing when item already sits right before next. Otherwise item moves in front of
	 * next, or to the end when next isn't in the list. item has to be in the list, since
	 * remove(-1) would throw.
	 */
	public static void moveItemBefore(Account2 item, Account2 next) {
		ArrayList<Account2> list;
		if (item.isExpense()) {
			list = expenseCategories;
		} else {
			list = incomeCategories;
		}
		int index = list.indexOf(item);
		int nextIndex = index + 1;
		if (nextIndex < list.size() && CommonUtils.equalsItem(list.get(nextIndex), next)) {
			return;
		}
		list.remove(index);
		int target = list.indexOf(next);
		if (target == -1) {
			list.add(item);
		} else {
			list.add(target, item);
		}
		AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
	}

	/**
	 * Records each item's position in its flow list, with null for accounts and for archived or
	 * unknown items, which are in neither list; applyOrder reads this format back.
	 */
	static void fillOrder(HashMap<Long, Integer> order) {
		order.clear();
		for (Account2 item : itemsById.values()) {
			ArrayList<Account2> list;
			int index;
			if (item.isExpense()) {
				list = expenseCategories;
				index = list.indexOf(item);
			} else if (!item.isIncome()) {
				index = -1;
			} else {
				list = incomeCategories;
				index = list.indexOf(item);
			}
			order.put(item.getId(), index == -1 ? null : Integer.valueOf(index));
		}
	}

	/**
	 * When both periods are the same, the budget page follows the report page. The field is
	 * assigned before that call, so the setReportPage call coming back from setBudgetPageIndex
	 * sees an equal index and stops.
	 */
	public static boolean setReportPage(int index, boolean fire) {
		if (CommonUtils.equalsInteger(index, reportPage)) {
			return false;
		}
		reportPage = index;
		TypefaceManager.setEventsEnabled(false);
		if (getBudgetPeriod() == getReportPeriod()) {
			setBudgetPageIndex(index, fire);
		}
		TypefaceManager.setEventsEnabled(true);
		AppSettings.notifyWithValue(AppSettings.Event.REPORT_PAGE, fire);
		return true;
	}

	/**
	 * Converts a relative page into the absolute key used by budgetAmountsByPage and
	 * CategoryStorage.
	 */
	private static int computePageOffset(int page) {
		// Example: monthIndex 14 and page -2 give key 12.
		return monthIndex + page;
	}

	/**
	 * Report titles are cached as the ledger's label, but never on the placeholder page; budget
	 * titles are formatted on each call. Narrow layouts get the short form.
	 */
	public static String getPeriodTitle(int page, boolean report) {
		Period period;
		if (report) {
			period = getReportPeriod();
		} else {
			period = getBudgetPeriod();
		}
		if (period == Period.ALL_TIME) {
			return AppUtils.getStringOrNull(R.string.period_all);
		}
		if (report) {
			Ledger ledger = getAlternatePage(page);
			String title = ledger.getLabel();
			if (TextUtils.isEmpty(title)) {
				Pair<Long, Long> range = getPeriodRangeFor(period, page);
				title = formatPeriod(range.first, range.second, !ScreenUtils.isWideLayout());
				if (!isEmptyPage(ledger)) {
					ledger.setLabel(title);
				}
			}
			return title;
		}
		Pair<Long, Long> range = getPeriodRangeFor(period, page);
		return formatPeriod(range.first, range.second, !ScreenUtils.isWideLayout());
	}

	static boolean loadAmounts(SparseArray pages) {
		Boolean pending = budgetPending;
		boolean changed = false;
		// Nothing to do when nothing was ever seeded and there are no pages to load.
		if (pending == null && pages.size() == 0) {
			return false;
		}
		// Backfilling of earlier pages stays pending only when exactly one page was loaded.
		budgetPending = pages.size() == 1;
		TypefaceManager.setEventsEnabled(false);
		int i = pages.size();
		while (--i >= 0) {
			changed |= setPageAmounts(pages.keyAt(i), (HashMap<Long, Amount>) pages.valueAt(i));
		}
		TypefaceManager.setEventsEnabled(true);
		// OVERVIEW_BUDGET is fired once more after events are re-enabled, covering the changes
		// made while they were off.
		if (changed) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_BUDGET);
		}
		return changed;
	}

	static void addTransactionsTo(Ledger ledger) {
		for (Transaction transaction : (Collection<Transaction>) TransactionEditor.getAllTransactions()) {
			// The ledger decides which transactions fall inside its range.
			ledger.addIfInRange(transaction);
		}
	}

	/**
	 * Nominal days per period (a 360-day year, 30-day months), used to scale per-day amounts.
	 * CUSTOM_RANGE falls to the default and measures the current custom page, with at least 1 day.
	 */
	public static int getPeriodDays(Period period) {
		switch (period) {
			case ALL_TIME:
				return Integer.MAX_VALUE;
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
				Pair<Long, Long> range = getPeriodRangeFor(period, 0);
				return Math.max(1, (int) ((range.second - range.first + 43200000L) / 86400000L));
			}
		}
	}

	/**
	 * Only works before any amounts have been loaded or seeded. Per-day values are multiplied by
	 * the report period's nominal days; for example, 5 per day with MONTH gives 150. The result is
	 * stored under the current absolute key, and budgetPending is set to TRUE so that the next
	 * rebuild backfills earlier pages.
	 */
	static boolean setInitialAmounts(HashMap<Long, Amount> amounts) {
		if (budgetPending != null) {
			return false;
		}
		BalanceTracker balance = new BalanceTracker();
		int days = getPeriodDays(getReportPeriod());
		boolean changed = false;
		for (Map.Entry<Long, Amount> entry : amounts.entrySet()) {
			Account2 item = findItemById(entry.getKey());
			if (item != null) {
				Amount value = entry.getValue();
				changed |= balance.putAmount(item, value != null ? value.multiply(days).round(item.getCurrency().getRoundingDigits()) : null);
			}
		}
		if (!balance.isSettled()) {
			budgetAmountsByPage.put(computePageOffset(0), balance);
			budgetPending = Boolean.TRUE;
		}
		if (changed) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_BUDGET);
		}
		return changed;
	}

	private static Ledger createPage(int index, Period period, boolean fill) {
		// The range comes from the cached "now" moved by index, so pages are always relative to
		// the frozen current date.
		Ledger ledger = new Ledger(new AccountFilter(getPeriodRange(period, getNowMillis(), index), Boolean.FALSE));
		ledger.updatePeriod(getAccountFilter());
		if (fill) {
			addTransactionsTo(ledger);
		}
		return ledger;
	}

	/**
	 * Actual day count of the page at index, rounded to the nearest whole day, so a 31-day month
	 * gives 31; WEEK and DAY are fixed.
	 */
	public static int getPageDays(Period period, int index) {
		switch (period) {
			case ALL_TIME:
				return Integer.MAX_VALUE;
			case WEEK:
				return 7;
			case DAY:
				return 1;
			default: {
				Pair<Long, Long> range = getPeriodRangeFor(period, index);
				return (int) ((range.second - range.first + 43200000L) / 86400000L);
			}
		}
	}

	private static void setBudgetItemAmount(Account2 node, Amount amount) {
		boolean category = isCategory(node);
		Currency2 currency = node.getCurrency();
		if (category) {
			// Shows the amount in whichever editor owns the item: CategoryRegistry for categories,
			// AccountManager for accounts.
			CategoryRegistry.showCalculator(currency, amount);
		} else {
			AccountManager.updateCalculator(currency, amount);
		}
	}

	/**
	 * page is relative and gets converted to the absolute key. Without create, a missing tracker
	 * yields the shared emptyAmounts, so callers that may write to the result pass true.
	 */
	private static BalanceTracker getBudgetAmounts(int page, boolean create) {
		int key = computePageOffset(page);
		BalanceTracker amounts = (BalanceTracker) budgetAmountsByPage.get(key);
		if (amounts == null && create) {
			amounts = new BalanceTracker();
			budgetAmountsByPage.put(key, amounts);
		}
		return amounts == null ? emptyAmounts : amounts;
	}

	public static String getPeriodName(boolean budget, Period period) {
		int resId;
		switch (period) {
			case ALL_TIME:
				resId = R.string.period_all;
				break;
			case YEAR:
				resId = budget ? R.string.period_budget_year : R.string.period_year;
				break;
			case MONTH:
			case MONTH_FROM_FIRST_DAY:
				resId = budget ? R.string.period_budget_month : R.string.period_month;
				break;
			case WEEK:
				resId = budget ? R.string.period_budget_week : R.string.period_week;
				break;
			case DAY:
				resId = budget ? R.string.period_budget_day : R.string.period_day;
				break;
			default:
				// CUSTOM_RANGE has no name here, so resource id 0 is passed to getStringOrNull.
				resId = 0;
				break;
		}
		return AppUtils.getStringOrNull(resId);
	}

	public static void setHighlight(Account2 node, boolean fire) {
		// A new filter is built each time and compared with equals, so re-highlighting the same
		// node sends no event.
		AccountFilter filter = new AccountFilter();
		if (node != null) {
			filter.addItem(node);
		}
		if (!filter.equals(highlightFilter)) {
			highlightFilter = filter;
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_HIGHLIGHT, fire);
		}
	}

	/**
	 * page is an absolute key. When a tracker exists, every known item gets an entry, not only
	 * those with amounts.
	 */
	static void fillAmountsForPage(int page, HashMap<Account2, Amount> amounts) {
		amounts.clear();
		BalanceTracker balance = (BalanceTracker) budgetAmountsByPage.get(page);
		if (balance == null) {
			return;
		}
		for (Account2 item : itemsById.values()) {
			amounts.put(item, balance.getAmount(item, false));
		}
	}

	/**
	 * Uses the range of a cached real page when its period matches, checking the budget period
	 * first, and otherwise computes the range from the cached "now".
	 */
	public static Pair<Long, Long> getPeriodRangeFor(Period period, int offset) {
		if (period == getBudgetPeriod()) {
			Ledger page = (Ledger) mainPages.get(offset);
			if (!isEmptyPage(page)) {
				return page.getRange();
			}
		} else if (period == getReportPeriod()) {
			Ledger page = (Ledger) alternatePages.get(offset);
			if (!isEmptyPage(page)) {
				return page.getRange();
			}
		}
		return getPeriodRange(period, getNowMillis(), offset);
	}

	/**
	 * Recomputes the expansion flags for the new flow before notifying CATEGORIES_MODE.
	 */
	public static boolean setBudgetFlowType(FlowType flowType, boolean fire) {
		if (budgetFlowType == flowType) {
			return false;
		}
		budgetFlowType = flowType;
		updateBudgetModes();
		AppSettings.notifyWithValue(AppSettings.Event.CATEGORIES_MODE, fire);
		return true;
	}

	public static Account2 getBudgetItem() {
		return budgetItem;
	}

	public static String formatPeriodAt(Period period, long date, int offset, boolean short_) {
		Pair<Long, Long> range = getPeriodRange(period, date, offset);
		return formatPeriod(range.first, range.second, short_);
	}

	public static boolean setBudgetPageIndex(int index, boolean fire) {
		if (index == budgetPageIndex) {
			return false;
		}
		budgetPageIndex = index;
		TypefaceManager.setEventsEnabled(false);
		// Moves the report page to the one containing this budget page's representative date.
		// Example: weekly budget and monthly report, budget page -1 resolves to the last minute of
		// last week, which lies in the current or previous month.
		setReportPage(getReportPageIndex(getPeriodStart(budgetPageIndex)), fire);
		TypefaceManager.setEventsEnabled(true);
		AppSettings.notifyWithValue(AppSettings.Event.REPORT_PAGE, fire);
		return true;
	}

	public static CalcEntry getBudgetDraft() {
		return isCategorySelected() ? CategoryRegistry.getCalculator() : AccountManager.getCalculator();
	}

	public static long getStartOfDay() {
		if (startOfDay == 0L) {
			startOfDay = DateUtils.startOfDayLocal(getNowMillis());
		}
		return startOfDay;
	}

	public static boolean setCustomRange(Pair<Long, Long> range) {
		// Called only to fill the day caches before the range changes.
		getNextDay();
		// The endpoints are ordered, so callers may pass them either way round.
		long min = Math.min(range.first, range.second);
		long max = Math.max(range.first, range.second);
		Pair<Long, Long> current = customRange;
		if (current != null && current.first == min && customRange.second == max) {
			return false;
		}
		customRange = Pair.create(min, max);
		// Only a CUSTOM_RANGE budget period needs a rebuild, which jumps to the start of the new
		// range.
		if (getBudgetPeriod() == Period.CUSTOM_RANGE) {
			updatePeriod(true, customRange.first);
		}
		return true;
	}

	public static int getBudgetIconColor() {
		return (isCategorySelected() ? CategoryRegistry.getEditing() : AccountManager.getEditedAccount()).getIconColor();
	}

	public static long getNextDay() {
		if (nextDayMillis == 0L) {
			nextDayMillis = DateUtils.addDays(getStartOfDay(), 1);
		}
		return nextDayMillis;
	}

	static boolean applyOrder(HashMap<Long, Integer> order) {
		// Both lists are sorted independently; the expense result is kept first so the income sort
		// always runs.
		boolean expensesSorted = sortIfUnordered(expenseCategories, order);
		boolean changed = sortIfUnordered(incomeCategories, order) | expensesSorted;
		if (changed) {
			AppSettings.fireEvent(AppSettings.Event.OVERVIEW_ORDER);
		}
		return changed;
	}

	public static Currency2 getBudgetCurrency() {
		return (isCategorySelected() ? CategoryRegistry.getEditing() : AccountManager.getEditedAccount()).getCurrency();
	}

	public static Account2 findItemForScreen(Account2 currentItem, AppSettings.Page screen) {
		Account2 item;
		// On the transactions screen, a transaction filter's single account takes priority;
		// otherwise the recent-usage guess from findNextItem is used.
		if (screen == AppSettings.Page.TRANSACTIONS && hasTransactionFilter()) {
			item = (Account) getTransactionFilter().getSingleAccount();
		} else {
			item = null;
		}
		return item == null ? findNextItem(currentItem) : item;
	}

	/**
	 * Same muted sequence as setBudgetMode, ending with DESTINATIONS_EDIT_MODE.
	 */
	public static void setEditMode(boolean mode, boolean fire) {
		if (editMode != mode) {
			editMode = mode;
			TypefaceManager.setEventsEnabled(false);
			setHighlight(null, false);
			updateBudgetModes();
			TypefaceManager.setEventsEnabled(true);
			AppSettings.notifyWithValue(AppSettings.Event.DESTINATIONS_EDIT_MODE, fire);
		}
	}

	/**
	 * index is a report page offset.
	 */
	public static Amount getAmount(int index, Account2 item, Currency2 target, boolean withChildren) {
		return computeAmount(null, index, item, target, withChildren);
	}

	public static TransactionSource getSource() {
		return source;
	}

	public static void setAccountFilter(AccountFilter filter, boolean fire) {
		// An empty filter is stored as null, so hasAccountFilter means something is really
		// filtered.
		if (filter == null || filter.isEmpty()) {
			filter = null;
		}
		if (!CommonUtils.equalsFilter(accountFilter, filter)) {
			accountFilter = filter;
			// Every ledger, cached or not, gets the new filter so its totals follow the selected
			// accounts.
			unfilteredPage.updatePeriod(filter);
			historyPage.updatePeriod(accountFilter);
			scheduledPage.updatePeriod(accountFilter);
			int i = alternatePages.size();
			while (--i >= 0) {
				((Ledger) alternatePages.valueAt(i)).updatePeriod(accountFilter);
			}
			int j = mainPages.size();
			while (--j >= 0) {
				((Ledger) mainPages.valueAt(j)).updatePeriod(accountFilter);
			}
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_ACCOUNTS, fire);
		}
	}

	public static int getReportPage() {
		return reportPage;
	}

	public static Ledger getLedgerFor(TransactionSource source) {
		return source == TransactionSource.SCHEDULED ? scheduledPage : historyPage;
	}

	public static void setAccounts(ArrayList<Account> accounts, boolean fire) {
		// An empty list gives an empty filter, which clears the account filter.
		AccountFilter filter = new AccountFilter();
		for (Account account : accounts) {
			filter.addAccount(account);
		}
		setAccountFilter(filter, fire);
	}

	private static int getReportPageIndex(long date) {
		// A zero date always maps to offset 0.
		if (date == 0L) {
			return 0;
		}
		int i = alternatePages.size();
		while (--i >= 0) {
			if (((Ledger) alternatePages.valueAt(i)).compareToRange(date) == 0) {
				return alternatePages.keyAt(i);
			}
		}
		return calcPageOffset(getReportPeriod(), date);
	}

	public static SearchMode getSearchMode() {
		return searchMode;
	}

	public static void setTransactionFilter(AccountFilter filter, boolean fire) {
		// Keeps transactionFilter non-null.
		if (filter == null) {
			filter = new AccountFilter();
		}
		if (!CommonUtils.equalsFilter(transactionFilter, filter)) {
			transactionFilter = filter;
			AppSettings.notifyWithValue(AppSettings.Event.FILTER_TRANSACTIONS, fire);
		}
	}

	public enum Period {
		DAY,
		WEEK,
		MONTH,
		MONTH_FROM_FIRST_DAY,
		YEAR,
		ALL_TIME,
		CUSTOM_RANGE
	}

	public enum TransactionSource {
		HISTORY,
		SCHEDULED
	}

	public enum SearchMode {
		NONE,
		SEARCH
	}

	public enum FlowType {
		EXPENSES,
		INCOMES
	}

	public enum SummaryType {
		EXPENSES,
		INCOME,
		SAVINGS
	}

	private static class ChangeListener implements Observer {
		/**
		 * Routes settings events: page switches reset search, flow or highlight; item and
		 * transaction events update the lists and ledgers; CATEGORY_CHANGED, ACCOUNT_CHANGED and
		 * PARAMS force a full rebuild. The payload comes from eventSource.getLastData().
		 */
		@Override
		public void update(Observable observable, Object data) {
			TypefaceManager.EventBus eventSource = (TypefaceManager.EventBus) observable;
			AppSettings.Event type = (AppSettings.Event) data;
			switch (type) {
				case APPLICATION:
					// Leaving the transactions page ends any search; the categories page resets to
					// expenses and the budget page clears the highlight without notifying.
					if (AppSettings.getCurrentPage() != AppSettings.Page.TRANSACTIONS) {
						setSearchMode(SearchMode.NONE, false);
					}
					switch (AppSettings.getCurrentPage()) {
						case CATEGORIES:
							setBudgetFlowType(FlowType.EXPENSES, false);
							return;
						case BUDGET:
							TypefaceManager.setEventsEnabled(false);
							setHighlight(null, false);
							TypefaceManager.setEventsEnabled(true);
							return;
						default:
							return;
					}
				// These, and a change to the default account, break out of the switch to refresh
				// colors with notification.
				case ACCOUNT_DEFAULT:
				case FILTER_ACCOUNTS:
					break;
				case PARAMS:
					onParamsChanged();
					return;
				case CATEGORY_ADDED:
					addItem((Category) eventSource.getLastData());
					return;
				case CATEGORY_CHANGED:
					changeItem((Category) eventSource.getLastData());
					onParamsChanged();
					return;
				case CATEGORY_DELETED:
					deleteItem((Category) eventSource.getLastData());
					return;
				case ACCOUNT_ADDED: {
					Account account = (Account) eventSource.getLastData();
					// Only leaf accounts are tracked as items.
					if (account.isLeaf()) {
						addItem(account);
					}
					return;
				}
				case ACCOUNT_CHANGED: {
					Account account = (Account) eventSource.getLastData();
					if (account.isLeaf()) {
						changeItem(account);
					}
					onParamsChanged();
					if (CommonUtils.equalsItem(account, AccountManager.getDefaultAccount())) {
						break;
					}
					return;
				}
				case ACCOUNT_DELETED: {
					Account account = (Account) eventSource.getLastData();
					if (account.isLeaf()) {
						deleteItem(account);
					}
					return;
				}
				case TRANSACTION_ADDED:
					addTransaction((Transaction) eventSource.getLastData());
					return;
				case TRANSACTION_DELETED:
					removeTransaction((Transaction) eventSource.getLastData());
					return;
				default:
					return;
			}
			// Reached only through break, that is for ACCOUNT_DEFAULT, FILTER_ACCOUNTS and a
			// change to the default account.
			updatePalette(true);
		}
	}
}
