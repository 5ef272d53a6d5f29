/*
 * Keeps the app's account registry in static state: a by-id map of every account (archived ones
 * included), a display list of non-archived accounts grouped by type, the aggregate ALL account
 * and the default account. loadAccounts must run first, because it fills the registry and sets the
 * aggregate that saving and deleting depend on. Changes go through one edit session: startEditing
 * puts a working account in editedAccount, the setters and the bound calculator change it and flag
 * the edit as pending, and finishEditing applies, archives, restores, deletes or discards it.
 * Applied changes are copied into the registry instance, announced through DM.notifyUpdate and
 * pushed to IQFirebase. A default-currency notification on IQ.dataObservable moves accounts to the
 * new currency through the same edit cycle.
 */
package org.bravidor.moneyiq.data;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.TimeHelper;
import money.core.math.Amount;

public class IQAccounts {

	/**
	 * Registered on IQ.dataObservable in the static initializer. The observable and payload are
	 * cast to SettingsSource and DM.UpdateType, so any other kind would throw ClassCastException.
	 * Only CURRENCY_DEFAULT triggers work.
	 */
	private static class AccountsObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			final Settings.SettingsSource source = (Settings.SettingsSource)observable;
			final DM.UpdateType type = (DM.UpdateType)data;
			switch (type) {
				case CURRENCY_DEFAULT:
					applyDefaultCurrency();
					break;
			}
		}
	}
	private static AccountsObserver observer = new AccountsObserver();

	// Switches regular accounts to the default currency.
	private static void applyDefaultCurrency() {
		final IQCurrency currency = IQCurrencies.getDefaultCurrency();
		for (Destination destination: getActiveList()) {
			// An account is skipped when it already uses the currency, or when the overview has
			// data and the account has transactions. With an empty overview, every account not yet
			// in the currency is switched.
			if (Amounts.same(destination.getCurrency(), currency)
					|| !IQOverview.isEmpty() && IQTransactions.countForAccount(asRegularAccount(destination)) != 0) {
				continue;
			}
			// Opening an edit here replaces whatever edit session is open, and its unsaved changes
			// are lost.
			startEditing(destination, EditSource.INTERNAL, null);
			setCurrency(currency);
			finishEditing(FinishEditType.APPLY);
		}
	}

	/**
	 * Only BUDGET gets special treatment, in validateEdit. INTERNAL is used by the automatic
	 * currency and name updates in this class.
	 */
	public enum EditSource { OVERVIEW, TRANSACTIONS_FROM_SELECTION, TRANSACTION_FROM, TRANSACTION_TO, ACCOUNTS, BUDGET, INTERNAL, EDITOR }
	public enum CalculatorField { BALANCE, GOAL, CREDIT_LIMIT }
	/**
	 * ARCHIVE and RESTORE fall through to the APPLY path in finishEditing after setting the
	 * archived flag.
	 */
	public enum FinishEditType { APPLY, DISCARD, DELETE, ARCHIVE, RESTORE }

	private static boolean statisticExpanded;
	private static boolean archiveExpanded;
	/**
	 * Set by any setter that changes the edited account. It is cleared without notification when a
	 * new edit session starts or ends.
	 */
	private static boolean editPending;

	/**
	 * A separate CreditAccount built from the registry entry, or a new unregistered account. Its
	 * values reach the registry instance only through saveAccount in finishEditing.
	 */
	private static CreditAccount editedAccount;
	/**
	 * Which edited value the calculator reads and writes. Null means the calculator is not bound
	 * to any field.
	 */
	private static CalculatorField calculatorField;
	/**
	 * Passing a null source to setEditedAccount keeps this value, so it survives after an edit is
	 * finished.
	 */
	private static EditSource editSource;
	/**
	 * Maintained by updateDefaultAccount: a non-archived real account that is present in the
	 * registry, or null if none qualifies.
	 */
	private static IQAccount defaultAccount;

	/**
	 * Passed as the oldId argument when finishEditing saves or deletes, and forwarded unchanged in
	 * the DM notifications.
	 */
	private static final Long defaultId = 200L;
	private static final LongSparseArray<Destination> accountsById = new LongSparseArray<>();
	/**
	 * Non-archived accounts, the ALL entry included, grouped by ascending type ordinal. Within a
	 * type, the order comes from insertion or from moveAccount.
	 */
	private static final ArrayList<Destination> orderedAccounts = new ArrayList<>();

	private static final IQCalculator calculator = new IQCalculator(new CalculatorCallback());

	static {
		IQ.dataObservable.addObserver(observer);
	}

	/**
	 * Writes the calculator result into the bound field of the edited account. For BALANCE the
	 * calculator shows the total, so the gap between result and total is added to the stored
	 * balance. With balance 100, total 150 and result 200, the difference is 50 and the new
	 * balance is 150. ACCOUNT_EXPRESSION is sent whenever an edit is open, even if no field is
	 * bound or nothing changed.
	 */
	private static class CalculatorCallback implements IQCalculator.ChangeListener {
		@Override
		public void onChanged() {
			if (editedAccount != null) {
				final Amount result = calculator.getResult();
				if (calculatorField != null) {
					boolean changed = false;
					switch (calculatorField) {
						case BALANCE:
							final CreditAccount account = getEditedAccount();
							final Amount diff = result.subtract(account.getTotal());
							changed = account.setBalance(account.getBalance().add(diff));
							break;
						case GOAL:
							changed = getEditedAccount().setGoal(result);
							break;
						case CREDIT_LIMIT:
							changed = getEditedAccount().setInitialBalance(result);
							break;
					}
					if (changed) {
						setEditPending(true);
					}
				}
				DM.notifyUpdate(DM.UpdateType.ACCOUNT_EXPRESSION);
			}
		}
	}

	/**
	 * Reloads the calculator from the edited account after a setter changed the value it may be
	 * showing.
	 */
	private static void updateCalculatorValue() {
		if (calculatorField != null) {
			setCalculator(getFieldValue(getEditedAccount(), calculatorField));
		}
	}

	/**
	 * A null amount is shown as zero. The second argument reports whether a field is currently
	 * bound.
	 */
	static void setCalculator(Amount amount) {
		calculator.setValue(amount == null ? Amounts.ZERO : amount ,calculatorField != null, true);
		DM.notifyUpdate(DM.UpdateType.ACCOUNT_CALCULATOR);
	}

	/**
	 * Mirrors the calculator callback: BALANCE maps to the total, and CREDIT_LIMIT maps to the
	 * initial balance. Returns null when either argument is null.
	 */
	private static Amount getFieldValue(CreditAccount acc, CalculatorField field) {
		if (acc != null && field != null) {
			switch (field) {
				case BALANCE: return acc.getTotal();
				case GOAL: return acc.getGoal();
				case CREDIT_LIMIT: return acc.getInitialBalance();
			}
		}
		return null;
	}

	/**
	 * Returns a symbol ordinal, not a drawable. Every type other than SAVINGS and REGULAR gets the
	 * account-balance symbol.
	 */
	static int getTypeIcon(IQAccount.Type type) {
		IQIcons.Symbol symbol;
		switch (type) {
			case SAVINGS:
				symbol = IQIcons.Symbol.N_SAFE;
				break;
			case REGULAR:
				symbol = IQIcons.Symbol.G_CREDIT_CARD;
				break;
			default:
				symbol = IQIcons.Symbol.G_ACCOUNT_BALANCE;
				break;
		}
		return symbol.ordinal();
	}

	/**
	 * Types without a case, such as GROUP, leave the resource id at 0 when it is passed to
	 * H.getText. ALL has no separate description string.
	 */
	public static CharSequence getTypeName(IQAccount.Type type, boolean description) {
		int id = 0;
		switch (type) {
			case REGULAR:
				id = (description ? R.string.account_type_regular_desc : R.string.account_type_regular);
				break;
			case SAVINGS:
				id = (description ? R.string.account_type_savings_desc : R.string.account_type_savings);
				break;
			case CREDIT:
				id = (description ? R.string.account_type_credit_desc : R.string.account_type_credit);
				break;
			case ALL:
				id = R.string.account_type_all_accounts;
				break;
		}
		return H.getText(id);
	}

	/**
	 * Each row is icon ordinal, ARGB colour, title string resource. The rows match the icon and
	 * colour that createDefaultAccounts gives the Card and Cash accounts. applyDefaultIcons
	 * renames accounts by this pair.
	 */
	private static final int[][] defaultAccounts = {
			{IQIcons.Symbol.G_CREDIT_CARD.ordinal(), 0xff5c6bc0, R.string.account_default_card},
			{IQIcons.Symbol.G_ACCOUNT_BALANCE_WALLET.ordinal(), 0xff26a69a, R.string.account_default_cash},
	};
	/**
	 * Builds the aggregate ALL entry, then a Cash and a Card regular account, all in the system
	 * currency with zero amounts. The list is returned unregistered, and loadAccounts is what puts
	 * such a list into the registry.
	 */
	static ArrayList<Destination> createDefaultAccounts() {
		final IQCurrency currency = IQCurrencies.getSystemCurrency();
		final ArrayList<Destination> accounts = new ArrayList<>();
		// Create "All accounts" account.
		accounts.add(createAccount(
				Amounts.nextId(), IQAccount.Type.ALL, currency.getId(),
				IQIcons.Symbol.G_ACCOUNT_BALANCE.ordinal(), 0, null, null, null, null, false));
		// Create "Cash" and "Card" accounts.
		accounts.add(createAccount(
				Amounts.nextId(), IQAccount.Type.REGULAR, currency.getId(),
				IQIcons.Symbol.G_ACCOUNT_BALANCE_WALLET.ordinal(), 0xff26a69a, H.getString(R.string.account_default_cash),
				Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, true));
		accounts.add(createAccount(
				Amounts.nextId(), IQAccount.Type.REGULAR, currency.getId(),
				IQIcons.Symbol.G_CREDIT_CARD.ordinal(), 0xff5c6bc0, H.getString(R.string.account_default_card),
				Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, true));
		return accounts;
	}

	/**
	 * For ALL, the icon, colour, name, amounts and inBalance arguments are ignored. Any other type
	 * yields a CreditAccount holding them.
	 */
	static IQAccount createAccount(Long id, IQAccount.Type type, Long currencyId, int icon, int color,
								   String name, Amount balance, Amount initialBalance, Amount goal, boolean inBalance) {
		switch (type) {
			case ALL:
				return new AllAccount(id, IQAccount.Type.ALL, currencyId,
						IQIcons.Symbol.G_ACCOUNT_BALANCE.ordinal(), 0);
			default:
				final CreditAccount account = new CreditAccount(id, type, currencyId, icon, color, balance);
				account.setName(name);
				account.setInitialBalance(initialBalance);
				account.setGoal(goal);
				account.setIncludeInBalance(inBalance);
				return account;
		}
	}

	/**
	 * Result of saveAccount: BALANCE when only the balance changed, NOT_BALANCE for other fields,
	 * ALL for both and NONE for no change. It is forwarded to IQFirebase.pushAccount.
	 */
	enum AccountChangeType { BALANCE, NOT_BALANCE, ALL, NONE }
	/**
	 * Unknown ids are added to the registry, the aggregate and the display list. Known ids have
	 * their values copied into the registry instance, whose setters report whether anything
	 * changed. For the ALL type, only the currency is copied.
	 */
	static AccountChangeType saveAccount(IQAccount account, Long oldId) {
		if (account.getAccountType() == IQAccount.Type.ALL) {
			boolean changed = allAccount.setCurrencyId(account.getCurrencyId());
			AccountChangeType change = AccountChangeType.NONE;
			if (changed) {
				change = AccountChangeType.NOT_BALANCE;
				DM.notifyUpdate(DM.UpdateType.ACCOUNT_CHANGED, allAccount, oldId);
			}
			return change;
		} else {
			final IQAccount prevAcc = asAccount(accountsById.get(account.getId()));
			if (prevAcc == null) {
				// The structural updates run between setBatching(false) and setBatching(true), and
				// ACCOUNT_ADDED is sent only after the second call.
				DM.setBatching(false);
				{
					accountsById.put(account.getId(), account);
					allAccount.addAccount(account);
					insertOrdered(account);
					updateDefaultAccount();
				}
				DM.setBatching(true);
				DM.notifyUpdate(DM.UpdateType.ACCOUNT_ADDED, account, oldId);
				return AccountChangeType.ALL;
			}

			AccountChangeType change = AccountChangeType.NONE;
			DM.setBatching(false);
			{
				// The non-short-circuit |= makes every setter run even after one has already
				// reported a change.
				boolean common = prevAcc.setCurrencyId(account.getCurrencyId());
				common |= prevAcc.setIconAndColor(account.getIcon(), account.getColor());
				common |= prevAcc.setName(account.getTitle());
				common |= prevAcc.setDescription(account.getDescription());
				common |= prevAcc.setIncludeInBalance(account.isIncludedInBalance());
				common |= prevAcc.setIncludeInForecast(account.isIncludedInForecast());

				on_change:
				{
					// Archiving or changing the type moves the account in the ordered list.
					final boolean orderChanged = prevAcc.setArchived(account.isArchived())
							| prevAcc.setType(account.getAccountType());
					common |= orderChanged;

					if (prevAcc.isRealAccount()) {
						final CreditAccount regular = asRegularAccount(prevAcc);
						common |= regular.setInitialBalance(account.getInitialBalance());
						common |= regular.setGoal(account.getGoal());
						// A balance change alone gives BALANCE, and the common check below turns
						// it into ALL if other fields changed too.
						if (regular.setBalance(account.getBalance())) {
							change = AccountChangeType.BALANCE;
						}
					}

					if (common) {
						change = (change == AccountChangeType.BALANCE
								? AccountChangeType.ALL : AccountChangeType.NOT_BALANCE);
					}

					if (change == AccountChangeType.NONE) {
						// Leaves the block without touching the aggregate, the display list or the
						// default account when nothing changed.
						break on_change;
					}

					// The account is taken out of the aggregate and added back so the aggregate
					// sees its updated values.
					if (prevAcc.getAccountType() != IQAccount.Type.ALL) {
						allAccount.removeAccount(prevAcc);
						allAccount.addAccount(prevAcc);
					}

					// insertOrdered skips archived accounts, so archiving drops the account from
					// the display list. Restoring puts it back at the end of its type group.
					if (orderChanged) {
						removeFromOrdered(prevAcc);
						insertOrdered(prevAcc);
					}

					// An account that was just archived or retyped may no longer qualify as the
					// default and is then replaced here.
					updateDefaultAccount();
				}
			}
			DM.setBatching(true);
			if (change != AccountChangeType.NONE) {
				DM.notifyUpdate(DM.UpdateType.ACCOUNT_CHANGED, prevAcc, oldId);
			}
			return change;
		}
	}

	private static CreditAccount copyAccount(CreditAccount account) {
		return new CreditAccount(account);
	}

	// Finds an account to activate when the given accounts are removed:
	// the active one, then the default one, then the first regular account in order.
	static Destination findNextAccount(ArrayList<Destination> deletedAccounts) {
		final IQAccount activeAccount = getActiveAccount();
		if (!(activeAccount instanceof AllAccount) && !deletedAccounts.contains(getActiveAccount())) {
			return activeAccount;
		}
		// If no default is set, this branch returns null unless the deleted list holds a null.
		if (!deletedAccounts.contains(getDefaultAccount())) {
			return defaultAccount;
		}
		for (Destination da: orderedAccounts) {
			if (da.isArchived() || deletedAccounts.contains(da) || !isRegularAccount(da)) continue;
			return da;
		}
		return null;
	}

	/**
	 * A null destination creates a new unregistered account of the given type (REGULAR if none),
	 * in the default currency, with the type icon and the next free colour. Another account is
	 * copied. The account already being edited is reused, so its pending changes survive, but the
	 * calculator binding and pending flag are still reset.
	 */
	public static Destination startEditing(Destination destination, EditSource source, IQAccount.Type accountType) {
		if (destination == null || !Amounts.same(destination, getEditedAccount())) {
			if (destination == null) {
				if (accountType == null) accountType = IQAccount.Type.REGULAR;
				destination = createAccount(
						Amounts.nextId(), accountType, IQCurrencies.getDefaultCurrency().getId(),
						getTypeIcon(accountType), getNextColor(accountType), null,
						Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, true);
			} else {
				destination = copyAccount((CreditAccount)destination);
			}
		} else {
			destination = getEditedAccount();
		}
		setEditedAccount(destination, source);
		return destination;
	}

	/**
	 * Each edit setter needs an open edit. It marks the edit pending and notifies only when the
	 * value actually changed.
	 */
	public static void setIconAndColor(int icon, int color) {
		if (editedAccount.setIconAndColor(icon, color)) {
			setEditPending(true);
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_ICON);
		}
	}

	public static void setInitialBalance(Amount balance) {
		if (editedAccount.setInitialBalance(balance)) {
			setEditPending(true);
			updateCalculatorValue();
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_BALANCE);
		}
	}

	public static void setName(String name) {
		if (editedAccount.setName(name)) {
			setEditPending(true);
		}
	}

	private static AllAccount allAccount;
	/**
	 * Clears the registry and registers every entry, resetting the ALL entry found in the list.
	 * The list is expected to contain one ALL entry. When an order is given, the caller's list is
	 * sorted in place before each entry is added to the aggregate and the display list.
	 */
	static void loadAccounts(ArrayList<Destination> accounts, LongSparseArray<Integer> order) {
		allAccount = null;
		accountsById.clear();
		orderedAccounts.clear();

		for (Destination destination: accounts) {
			accountsById.put(destination.getId(), destination);
			if (destination.getType() == IQAccount.Type.ALL) {
				allAccount = (AllAccount)destination;
				allAccount.reset();
			}
		}
		if (order != null && order.size() != 0) {
			sortByOrder(accounts, order);
		}
		for (Destination destination: accounts) {
			allAccount.addAccount((IQAccount)destination);
			insertOrdered(destination);
		}
		updateDefaultAccount();
	}

	public static void setCurrency(IQCurrency currency) {
		if (editedAccount.setCurrencyId(currency.getId())) {
			setEditPending(true);
		}
	}

	/**
	 * The cast requires a CreditAccount or null. The pending flag is cleared through
	 * setEditPending(false), which sends no notification.
	 */
	private static void setEditedAccount(Destination editedAccount, EditSource editSource) {
		IQAccounts.editedAccount = (CreditAccount)editedAccount;
		if (editSource != null) {
			IQAccounts.editSource = editSource;
		}
		calculatorField = null;
		calculator.resetIfEmpty(false);
		setEditPending(false);
	}

	/**
	 * Places source directly before destination. For [A,B,C] and move(A,C), A is not already
	 * before C, so it is removed, giving [B,C], and inserted at C's index, giving [B,A,C]. If
	 * destination is not in the list, source goes to the end of its type group. The new order is
	 * pushed to IQFirebase.
	 */
	public static void moveAccount(Destination source, Destination destination) {
		if (Amounts.same(source, destination)) return;

		int sourceIndex = orderedAccounts.indexOf(source);
		int destinationIndex = sourceIndex + 1;
		if (destinationIndex < orderedAccounts.size() && Amounts.same(orderedAccounts.get(destinationIndex), destination)) {
			return;
		}

		orderedAccounts.remove(sourceIndex);
		destinationIndex = orderedAccounts.indexOf(destination);
		if (destinationIndex == -1) {
			insertOrdered(source);
		} else {
			orderedAccounts.add(destinationIndex, source);
		}
		DM.notifyUpdate(DM.UpdateType.ACCOUNTS_ORDER);
		IQFirebase.pushDestinationOrders();
	}

	public static void setIncludeInBalance(boolean includeInBalance) {
		if (editedAccount.setIncludeInBalance(includeInBalance)) {
			setEditPending(true);
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_BALANCE);
		}
	}

	/**
	 * Notifies only on an actual change, passing along whether the user triggered it.
	 */
	public static void setArchiveExpanded(boolean archiveExpanded, boolean manually) {
		if (IQAccounts.archiveExpanded != archiveExpanded) {
			IQAccounts.archiveExpanded = archiveExpanded;
			DM.notifyUpdate(DM.UpdateType.ACCOUNTS_ARCHIVE_EXPANDED, manually);
		}
	}

	/**
	 * Sorts the display list in place and notifies only if the given order was not already
	 * followed.
	 */
	static boolean reorderAccounts(LongSparseArray<Integer> order) {
		if (sortByOrder(orderedAccounts, order)) {
			DM.notifyUpdate(DM.UpdateType.ACCOUNTS_ORDER);
			return true;
		}
		return false;
	}

	/**
	 * The ALL account cannot be deleted. The edit is discarded first only when getAccount resolved
	 * the id to the open edit copy, which happens only when the id is not in the registry.
	 */
	static boolean deleteAccount(Long accountId, Long oldId) {
		final IQAccount account = getAccount(accountId);
		if (account != null) {
			if (account.getAccountType() == IQAccount.Type.ALL) return false;
			if (account == editedAccount) {
				finishEditing(FinishEditType.DISCARD);
			}

			DM.setBatching(false);
			{
				accountsById.remove(account.getId());
				allAccount.removeAccount(account);
				removeFromOrdered(account);
				updateDefaultAccount();
			}
			DM.setBatching(true);
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_DELETED, account, oldId);
			return true;
		}
		return false;
	}

	/**
	 * Sets each regular account's balance so its total reaches the target: balance += target -
	 * total. With target 500, total 450 and balance 400, the balance becomes 450. Returns true if
	 * any balance changed.
	 */
	static boolean updateBalances(HashMap<IQAccount, Amount> balances) {
		boolean updateAll = false;
		for (int i = accountsById.size(); --i >= 0; ) {
			final CreditAccount regularAccount = asRegularAccount(accountsById.valueAt(i));
			if (regularAccount == null) continue;
			final Amount balance = balances.get(regularAccount);
			if (balance != null) {
				updateAll |= regularAccount.setBalance(regularAccount.getBalance().add(
						balance.subtract(regularAccount.getTotal())));
			}
		}
		return updateAll;
	}

	/**
	 * Null is accepted and clears the default. Non-real or archived accounts and the current
	 * default are rejected without notification.
	 */
	public static boolean setDefaultAccount(IQAccount account) {
		if (Amounts.same(IQAccounts.defaultAccount, account)
				|| account != null && (!account.isRealAccount() || account.isArchived())) {
			return false;
		}
		IQAccounts.defaultAccount = account;
		DM.notifyUpdate(DM.UpdateType.ACCOUNT_DEFAULT);
		return true;
	}

	/**
	 * The default is replaced when it is null, archived, or no longer the instance the registry
	 * holds for its id. It is cleared first so that setDefaultAccount does not reject the
	 * candidate as unchanged. The first account in display order that setDefaultAccount accepts
	 * wins, and it stays null if none does.
	 */
	private static void updateDefaultAccount() {
		if (defaultAccount == null || defaultAccount.isArchived()
				|| accountsById.get(defaultAccount.getId()) != defaultAccount) {
			defaultAccount = null;
			for (Destination ds: IQAccounts.orderedAccounts) {
				final IQAccount account = asAccount(ds);
				if (setDefaultAccount(account)) break;
			}
		}
	}

	/**
	 * Notifies with a null oldId and pushes the change to IQFirebase as NOT_BALANCE.
	 */
	static boolean updateCurrency(IQAccount account, IQCurrency currency) {
		boolean updated = account.setCurrencyId(currency.getId());
		if (updated) {
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_CHANGED, account, null);
			IQFirebase.pushAccount(account, AccountChangeType.NOT_BALANCE);
		}
		return updated;
	}

	/**
	 * Returns false only when asked to unbind while already unbound. Binding, even to the same
	 * field, reloads the calculator from the edited account.
	 */
	public static boolean setCalculatorField(CalculatorField field) {
		if (calculatorField == field && field == null) return false;
		if (field == null) {
			calculatorField = null;
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_CALCULATOR);
		} else {
			calculatorField = field;
			updateCalculatorValue();
		}
		return true;
	}

	/**
	 * Returns true when no edit is open. Returns false only when validation fails on APPLY,
	 * ARCHIVE or RESTORE, which leaves the edit open; for ARCHIVE and RESTORE, the archived flag
	 * on the copy has already been changed.
	 */
	public static boolean finishEditing(FinishEditType type) {
		final IQAccount account = getEditedAccount();
		if (account == null) return true;

		switch (type) {
			case DISCARD:
				setEditedAccount(null, null);
				break;
			case ARCHIVE:
			case RESTORE:
				account.setArchived(type == FinishEditType.ARCHIVE);
				// fall through: archiving is applied like any other change

			case APPLY:
				if (!validateEdit()) return false;

				// The edit is cleared before saving, so listeners notified from saveAccount
				// already see no open edit.
				setEditedAccount(null, null);
				final AccountChangeType change = saveAccount(account, defaultId);
				if (change != AccountChangeType.NONE) {
					IQFirebase.pushAccount(account, change);
				}
				break;
			case DELETE:
				setEditedAccount(null, null);
				// Totals and the account's transactions are captured before deletion, while the
				// account is still registered.
				final HashMap<IQAccount, Amount> initialBalances = collectBalances();
				final ArrayList<IQTransaction> trnToDelete = IQTransactions.getTransactionsForAccount(account, false);
				if (deleteAccount(account.getId(), defaultId)) {
					// Keep the totals of the remaining accounts as they were before the deletion.
					updateBalances(initialBalances);
					// ...and update the firebase.
					IQFirebase.removeDestinationWithTransactions(account.getId(), trnToDelete);
				}
				break;
		}
		// The finish notification carries the finish type and the edited copy, not the registry
		// instance.
		calculatorField = null;
		DM.notifyUpdate(DM.UpdateType.ACCOUNT_EDIT_FINISHED, Pair.create(type, account));
		return true;
	}

	public static boolean isActiveAccount(Destination account) {
		return Amounts.same(getActiveAccount(), account);
	}

	/**
	 * With forced set, the overview filter is re-applied even when the account is already active.
	 */
	public static boolean selectAccount(Destination newAccount, boolean forced, boolean fromSelection) {
		if (!forced && Amounts.same(getActiveAccount(), newAccount)) {
			return false;
		}
		IQOverview.setAccountFilter((IQAccount)newAccount, fromSelection);
		return true;
	}

	/**
	 * Tries palette rows at (1 + 3i) mod length and takes their second column. For length 10 this
	 * visits 1,4,7,0,3,6,9,2,5,8. For a length that is a multiple of 3, only a third of the rows
	 * are tried. A colour used by any regular account, archived ones included, or a zero colour is
	 * skipped.
	 */
	static int getNextColor(IQAccount.Type accountType) {
		color_loop:
		for (int i = 0; i < IQIcons.colorPalette.length; i++) {
			// Every third palette entry is tried, wrapping around the palette.
			final int color = IQIcons.colorPalette[(1 + i * 3) % IQIcons.colorPalette.length][1];
			for (int j = accountsById.size(); --j >= 0; ) {
				final Destination other = accountsById.valueAt(j);
				if (!isRegularAccount(other)) continue;
				if (other.getColor() == color) {
					continue color_loop;
				}
			}
			if (color != 0) {
				return color;
			}
		}
		// Return color based on account type if all colors are in use.
		switch (accountType) {
			case ALL:		return 0xff9e9e9e;
			case REGULAR:	return ResourceHelper.getColor(R.color.account_regular);
			case GROUP:		return ResourceHelper.getColor(R.color.account_group);
			case SAVINGS:	return ResourceHelper.getColor(R.color.account_savings);
			case CREDIT:	return ResourceHelper.getColor(R.color.account_credit);
		}
		// Reached only for types without a case above.
		return ResourceHelper.getColor(0);
	}

	/**
	 * A null type sums every account except ALL. Each total is multiplied by the rate from the
	 * default currency to the account's currency, so a total of 100 at rate 0.9 adds 90.
	 */
	public static Amount getTotalBalance(IQAccount.Type accountType, boolean excludeArchived) {
		final long now = TimeHelper.currentTimeMillis();
		final IQCurrency defaultCurrency = IQCurrencies.getDefaultCurrency();
		Amount balance = Amounts.ZERO;
		for (int i = accountsById.size(); --i >= 0; ) {
			final IQAccount account = asAccount(accountsById.valueAt(i));
			if ((accountType == null && account.getAccountType() != IQAccount.Type.ALL)
					|| account.getAccountType() == accountType) {
				if (!excludeArchived || !account.isArchived()) {
					final Amount rate = IQCurrencies.exchangeRate(defaultCurrency, account.getCurrency(), now);
					balance = balance.add(account.getTotal().multiply(rate.getValue()));
				}
			}
		}
		return balance;
	}

	/**
	 * Returns the first match, scanning the map from its last index down.
	 */
	static Destination findEquivalentAccount(Destination account) {
		for (int i = accountsById.size(); --i >= 0; ) {
			final Destination dst = accountsById.valueAt(i);
			if (dst.equivalentTo(account)) {
				return dst;
			}
		}
		return null;
	}

	/**
	 * Renames regular accounts with at most two transactions whose icon and colour match a
	 * defaultAccounts row to that row's title. Each rename opens and applies an edit, replacing
	 * any open edit.
	 */
	static void applyDefaultIcons() {
		final int total = accountsById.size();
		for (int i = 0; i < total; i++) {
			final CreditAccount account = asRegularAccount(accountsById.valueAt(i));
			if (account == null) continue;
			if (IQTransactions.countForAccount(account) > 2) {
				// Default names are applied only to accounts with at most 2 transactions.
				continue;
			}
			int title_id = 0;
			for (int[] accountSpec: defaultAccounts) {
				final int icon = accountSpec[0];
				final int color = accountSpec[1];
				if (account.getIcon() != icon || account.getColor() != color) continue;
				title_id = accountSpec[2];
				break;
			}
			if (title_id != 0) {
				startEditing(account, EditSource.INTERNAL, null);
				setName(H.getString(title_id));
				finishEditing(FinishEditType.APPLY);
			}
		}
	}

	public static void setGoal(Amount goal) {
		if (editedAccount.setGoal(goal)) {
			setEditPending(true);
			updateCalculatorValue();
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_BALANCE);
		}
	}

	/**
	 * Clears the given list, then fills it from the whole registry sorted by title and id, because
	 * the display list holds no archived accounts.
	 */
	public static void getArchivedAccounts(ArrayList<Destination> archived) {
		archived.clear();
		for (int i = 0, count = accountsById.size(); i < count; i++) {
			final Destination account = accountsById.valueAt(i);
			if (account.isArchived()) archived.add(account);
		}
		Collections.sort(archived, accountComparator);
	}

	private static void removeFromOrdered(IQAccount account) {
		orderedAccounts.remove(account);
	}

	/**
	 * Each account whose currency shares the new default's ISO code is pointed at the default
	 * currency's id. Each changed account is notified and pushed to IQFirebase.
	 */
	static void convertCurrency(IQCurrency defaultCurrency) {
		DM.setBatching(false);
		for (int i = accountsById.size(); --i >= 0; ) {
			final Destination da = accountsById.valueAt(i);
			final IQCurrency currency = IQCurrencies.getCurrencyById(da.getCurrencyId());
			if (TextUtils.equals(currency.getIso(), defaultCurrency.getIso())) {
				updateCurrency(asAccount(da), defaultCurrency);
			}
		}
		DM.setBatching(true);
	}

	public static void setIncludeInForecast(boolean includeInForecast) {
		if (editedAccount.setIncludeInForecast(includeInForecast)) {
			setEditPending(true);
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_BALANCE);
		}
	}

	public static void setStatisticExpanded(boolean statisticExpanded, boolean relayout) {
		if (IQAccounts.statisticExpanded != statisticExpanded) {
			IQAccounts.statisticExpanded = statisticExpanded;
			DM.notifyUpdate(DM.UpdateType.ACCOUNTS_STATISTIC_EXPANDED, relayout);
		}
	}

	static boolean hasAccount(Long accountId) {
		return accountId != null && accountsById.get(accountId) != null;
	}

	/**
	 * Scans for the first entry whose order is not above the previous one, and missing orders
	 * count as Integer.MAX_VALUE. Orders [1,3,2] trigger a sort at 2, and two entries without an
	 * order also trigger one. The full sort compares type ordinal, then order, then title, then
	 * id. Returns true only if it sorted.
	 */
	private static boolean sortByOrder(ArrayList<Destination> accounts, final LongSparseArray<Integer> order) {
		int prewOrder = Integer.MIN_VALUE;
		for (Destination account: accounts) {
			Integer curOrder = order.get(account.getId());
			if (curOrder == null) {
				curOrder = Integer.MAX_VALUE;
			}
			if (curOrder > prewOrder) {
				prewOrder = curOrder;
				continue;
			}

			Collections.sort(accounts, new Comparator<Destination>() {
				@Override
				public int compare(Destination destination1, Destination destination2) {
					if (destination1.getType() != destination2.getType()) {
						return destination1.getType().ordinal() < destination2.getType().ordinal() ? -1 : 1;
					}
					Integer order1 = order.get(destination1.getId());
					Integer order2 = order.get(destination2.getId());
					if (order1 == null) order1 = Integer.MAX_VALUE;
					if (order2 == null) order2 = Integer.MAX_VALUE;
					int result = order1 - order2;
					if (result == 0) result = destination1.getTitle().compareTo(destination2.getTitle());
					if (result == 0) return destination1.getId() < destination2.getId() ? -1 : destination1.getId() > destination2.getId() ? 1 : 0;
					return result;
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Orders by title, then id, so accounts with equal titles still sort in a stable way.
	 */
	final private static Comparator<Destination> accountComparator = new Comparator<Destination>() {
		@Override
		public int compare(Destination destination1, Destination destination2) {
			final int compare = destination1.getTitle().compareTo(destination2.getTitle());
			if (compare != 0) return compare;
			return destination1.getId().compareTo(destination2.getId());
		}
	};

	/**
	 * Counts registry entries of exactly this type, archived ones included unless excluded.
	 */
	public static int countAccounts(IQAccount.Type accountType, boolean excludeArchived) {
		int result = 0;
		for (int i = accountsById.size(); --i >= 0; ) {
			final IQAccount account = asAccount(accountsById.valueAt(i));
			if (account.getAccountType() != accountType) continue;
			if (!excludeArchived || !account.isArchived()) {
				++result;
			}
		}
		return result;
	}

	static int indexOfAccount(Destination account) {
		return orderedAccounts.indexOf(account);
	}

	public static IQAccount getAllAccount() {
		return allAccount;
	}

	/**
	 * Clears the given list, then fills it with regular accounts that are not archived, in display
	 * order.
	 */
	public static void getActiveAccounts(ArrayList<Destination> active) {
		active.clear();
		for (Destination account: orderedAccounts) {
			if (account.isArchived() || !IQAccounts.isRegularAccount(account)) continue;
			active.add(account);
		}
	}

	/**
	 * Resolves through getAccount, so it can return the open edit copy for an unsaved account.
	 * Returns null for non-real accounts.
	 */
	static CreditAccount getEditableAccount(Long accountId) {
		final IQAccount account = getAccount(accountId);
		return (account == null || !account.isRealAccount() ? null : (CreditAccount)account);
	}

	/**
	 * On a type change, include-in-balance becomes true only for REGULAR with a non-zero total, so
	 * a new zero-total account switched to REGULAR is excluded.
	 */
	public static void setAccountType(IQAccount.Type type) {
		if (editedAccount.setType(type)) {
			editedAccount.setIncludeInBalance(type == IQAccount.Type.REGULAR && !Amounts.isZero(editedAccount.getTotal()));
			setEditPending(true);
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_TYPE);
		}
	}

	public static void setHidden(boolean hidden) {
		if (editedAccount.setArchived(hidden)) {
			setEditPending(true);
		}
	}

	public static IQAccount getDefaultAccount() {
		return defaultAccount;
	}

	static CreditAccount asRegularAccount(Destination destination) {
		return destination instanceof CreditAccount ? (CreditAccount)destination : null;
	}
	public static IQAccount asAccount(Destination destination) {
		return destination instanceof IQAccount ? (IQAccount)destination : null;
	}

	/**
	 * Inserts before the first entry with a higher type ordinal, which is the end of the account's
	 * group. With ordinals [0,1,1,2], an account with ordinal 1 goes to index 3.
	 */
	private static void insertOrdered(Destination account) {
		if (account.isArchived()) return;
		int i = 0;
		for (; i < orderedAccounts.size(); ++i) {
			Destination opt = orderedAccounts.get(i);
			if (opt.getType() != account.getType() && account.getType().ordinal() < opt.getType().ordinal()) break;
		}
		orderedAccounts.add(i, account);
	}

	/**
	 * Works only when the edited copy's total differs from the stored account's total. It takes
	 * the first transaction on the overview page that touches the account, resets the copy's
	 * balance to the stored one, and lets IQTransactions.applyBalanceChange produce the new total.
	 */
	public static void applyCalculatedTransfer() {
		if (isEditedMissing()) return;

		final CreditAccount account = getEditableAccount(editedAccount.getId());
		final Amount newBalance = editedAccount.getTotal();
		if (account == null || Amounts.same(account.getTotal(), newBalance)) {
			return;
		}
		IQTransaction oldTrn = null;
		for (IQTransaction trn: IQOverview.getPage(null).getTransactions(null)) {
			if (Amounts.same(trn.getDestinationAccount(), account)
					|| Amounts.same(trn.getSourceAccount(), account)) {
				oldTrn = trn;
				break;
			}
		}
		editedAccount.setBalance(account.getBalance());
		IQTransactions.applyBalanceChange(oldTrn, account, newBalance);
	}

	/**
	 * Snapshot of regular account totals, in the form updateBalances takes to restore them.
	 */
	static HashMap<IQAccount, Amount> collectBalances() {
		final HashMap<IQAccount, Amount> balances = new HashMap<>();
		for (int i = accountsById.size(); --i >= 0; ) {
			final CreditAccount regularAccount = asRegularAccount(accountsById.valueAt(i));
			if (regularAccount == null) continue;
			balances.put(regularAccount, regularAccount.getTotal());
		}
		return balances;
	}

	public static EditSource getEditSource() {
		return editSource;
	}

	public static CreditAccount getEditedAccount() {
		return editedAccount;
	}

	public static IQCalculator getCalculator() {
		return calculator;
	}

	/**
	 * True for an open edit whose id is not registered, such as a new account from
	 * startEditing(null, ...).
	 */
	public static boolean isEditedMissing() {
		return editedAccount != null && accountsById.get(editedAccount.getId()) == null;
	}

	public static boolean hasEditedAccount() {
		return editedAccount != null;
	}

	public static boolean isEditPending() {
		return editPending;
	}

	private static void setEditPending(boolean editPending) {
		IQAccounts.editPending = editPending;
		if (editPending) {
			DM.notifyUpdate(DM.UpdateType.ACCOUNT_EDIT_CHANGED);
		}
	}

	public static CalculatorField getCalculatorField() {
		return calculatorField;
	}

	public static IQAccount getActiveAccount() {
		final IQAccount activeAccount = IQOverview.getExpenseFilter().getAccount();
		return activeAccount != null ? activeAccount : getAllAccount();
	}

	/**
	 * The registry is checked first. The open edit copy is returned only for an id the registry
	 * lacks, which lets unsaved accounts resolve.
	 */
	public static IQAccount getAccount(Long accountId) {
		if (accountId == null) return null;
		final IQAccount account = (IQAccount)accountsById.get(accountId);
		return account != null || editedAccount == null ||
				!Amounts.same(editedAccount.getId(), accountId) ? account : editedAccount;
	}

	static ArrayList<Destination> getOrderedAccounts() {
		return orderedAccounts;
	}

	static LongSparseArray<Destination> getAccountsById() {
		return accountsById;
	}

	public static boolean isArchiveExpanded() {
		return archiveExpanded;
	}

	public static boolean isStatisticExpanded() {
		return statisticExpanded;
	}

	public static boolean isRegularAccount(Destination account) {
		return account instanceof CreditAccount;
	}

	/**
	 * An empty title blocks the change and notifies, except for the BUDGET source. There it is
	 * restored from the stored account, or left empty for an unsaved one.
	 */
	public static boolean validateEdit() {
		final CreditAccount original = isEditedMissing() ? null :
				asRegularAccount(accountsById.get(editedAccount.getId()));
		if (TextUtils.isEmpty(editedAccount.getTitle())) {
			if (editSource != EditSource.BUDGET) {
				DM.notifyUpdate(DM.UpdateType.ACCOUNT_CANT_APPLY_CHANGES);
				return false;
			} else if (original != null) {
				editedAccount.setName(original.getTitle());
			}
		}
		return true;
	}

	public static boolean existsAccount(Destination account) {
		return account != null && getAccount(account.getId()) != null;
	}

	public static int countActive() {
		int count = 0;
		for (Destination account: orderedAccounts) {
			if (account.isArchived() || !isRegularAccount(account)) continue;
			++count;
		}
		return count;
	}

	/**
	 * Returns a new list of regular accounts in display order.
	 */
	public static ArrayList<Destination> getActiveList() {
		final ArrayList<Destination> list = new ArrayList<>();
		for (Destination account: orderedAccounts) {
			if (!isRegularAccount(account)) continue;
			list.add(account);
		}
		return list;
	}

	public static int countRegular() {
		int count = 0;
		for (Destination account: orderedAccounts) {
			if (!isRegularAccount(account)) continue;
			++count;
		}
		return count;
	}

	/**
	 * Counts from the registry, because the display list holds no archived accounts.
	 */
	public static int countArchived() {
		int count = 0;
		for (int i = 0, maxCount = accountsById.size(); i < maxCount; ++i) {
			if (accountsById.valueAt(i).isArchived()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Edited total minus stored total, so stored 100 and edited 130 give 30. Returns null for
	 * unsaved or non-real accounts.
	 */
	public static Amount getCalculatedDifference() {
		if (isEditedMissing()) return null;
		final CreditAccount regular = getEditableAccount(editedAccount.getId());
		if (regular == null) return null;
		return editedAccount.getTotal().subtract(regular.getTotal());
	}
}
