/*
 * Keeps every category in a static map keyed by id and runs a single-slot edit session over a
 * working copy of one category. startEdit copies an existing category or builds a new one. The
 * setEdit* methods change that copy and raise CATEGORY_EDIT_CHANGED. finishEdit then applies,
 * discards, deletes or archives it: saveCategory merges the copy into the stored object, events
 * are fired, and CategoryStorage is told. setAll loads the map, and createDefaultCategories makes
 * sure an income and an expense default exist in the selected currency. A settings observer reruns
 * that check, with nested migration, when the default currency changes.
 */
package app.account;

import android.content.res.Resources;
import android.text.TextUtils;

import app.account.Amount;
import app.ui.AppUtils;
import app.ui.TypefaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

public abstract class CategoryRegistry {

	private static final String TAG = CategoryRegistry.class.getSimpleName();
	public enum EditSource {OVERVIEW, BUDGET, INTERNAL, EDITOR}
	public enum EditAction {APPLY, DISCARD, DELETE, ARCHIVE, RESTORE, CONVERT_TO_CATEGORY}

	/**
	 * Holds the saved categories. An object in the edit session only gets in here when finishEdit
	 * saves it, so "not in this map" is what makes an edit new.
	 */
	private static final HashMap<Long, Account2> categories = new HashMap<>();
	private static Account2 editing;
	private static EditSource editSource;
	private static boolean editChanged;
	/**
	 * Sent as the data of every edit-driven category event. The defaults creation path passes null
	 * instead.
	 */
	private static final Long saveDelayMillis = 200L;

	private static Account2 defaultExpense;
	private static Account2 defaultIncome;

	private static CurrencyObserver currencyObserver = new CurrencyObserver();

	static {
		AppFlow.settingsObservable.addObserver(currencyObserver);
	}

	public static boolean isEditChanged() {
		return editChanged;
	}

	public static boolean isEditingNew() {
		// True for a copy built by startEdit from a type, until finishEdit inserts it under its
		// generated id.
		return editing != null && categories.get(editing.getId()) == null;
	}

	/**
	 * Only an empty title blocks applying. From BUDGET, an existing category gets its saved title
	 * back, while a new one still returns true with its title empty. Every other source fires
	 * CATEGORY_CANT_APPLY_CHANGES and returns false.
	 */
	public static boolean canApplyEdit() {
		if (!isEditing()) {
			return false;
		}
		Account2 original = isEditingNew() ? null : (Account2) categories.get(editing.getId());
		if (TextUtils.isEmpty(editing.getTitle())) {
			if (editSource != EditSource.BUDGET) { // special case for budget
				AppSettings.fireEvent(AppSettings.Event.CATEGORY_CANT_APPLY_CHANGES);
				return false;
			} else if (original != null) {
				editing.setTitle(original.getTitle());
			}
		}
		return true;
	}

	private static final Comparator nameComparator = new Comparator<Account2>() {
		public int compare(Account2 a1, Account2 a2) {
			int res = a1.getTitle().compareTo(a2.getTitle());
			return res != 0 ? res : a1.getId().compareTo(a2.getId());
		}
	};

	/**
	 * Scans the whole map and looks only at direct children. When archived is false, archived
	 * children don't count.
	 */
	public static boolean hasChildren(Account2 source, boolean archived) {
		for (Account2 account : categories.values()) {
			if (!account.isTopLevel() && CommonUtils.equalsLong(account.getIdParent(), source.getId()) && (archived || !account.isArchived())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The copy gets a fresh id and takes the original's id as its parent, so it is saved as a
	 * child of the original. It keeps the original's type, currency and icon colour but uses the
	 * given icon and title.
	 */
	public static Category copyWithName(Category original, String title, int iconIndex) {
		if (original == null) {
			return null;
		}
		Category copy = new Category(CommonUtils.generateId(), original.getId(), original.getType(), original.getCurrencyId(), iconIndex, original.getIconColor(), title);
		if (saveCategory(copy, saveDelayMillis)) {
			CategoryStorage.handleCategoryUpdate(copy);
		}
		return copy;
	}

	private static Category copyOf(Account2 source) {
		return new Category((Category)source);
	}

	static Category newCategory(Long id, Long idParent, Long idCurrency, Category.CategoryType type, int iconIndex, int iconColor, String title) {
		return new Category(id, idParent, type, idCurrency, iconIndex, iconColor, title);
	}

	/**
	 * For each category, looks for the first row of defaultCategories whose title string, resolved
	 * through res, equals the category title. It then renames the category to that same string
	 * resource through a full INTERNAL edit cycle. Every category here is already saved, so
	 * saveCategory only updates fields in place and the map is not changed while it is being
	 * iterated. Note that startEdit applies any edit that was open before.
	 */
	static void localizeDefaults(Resources res) {
		for (Account2 category : categories.values()) {
			int resId = 0;
			for (int[] values : defaultCategories) {
				String name = res.getString(values[2]);
				if (TextUtils.equals(category.getTitle(), name)) {
					resId = values[2];
					break;
				}
			}
			if (resId != 0) {
				startEdit(category, EditSource.INTERNAL, null);
				setEditName(AppUtils.getStringOrNull(resId));
				finishEdit(EditAction.APPLY);
			}
		}
	}

	/**
	 * Event dispatch through TypefaceManager is switched off around the loop and back on after it.
	 * Categories are matched by currency ISO code, and each match is given the account's id.
	 */
	static void updateForAccount(Currency2 account) {
		TypefaceManager.setEventsEnabled(false);
		for (Account2 category : categories.values()) {
			if (TextUtils.equals(category.getCurrency().getIso(), account.getIso())) {
				applyAccount(asCustom(category), account);
			}
		}
		TypefaceManager.setEventsEnabled(true);
	}

	static void showCalculator(Currency2 account, Amount amount) {
		calculator.load(account, amount != null ? amount : CommonUtils.ZERO, false, true);
		AppSettings.fireEvent(AppSettings.Event.CATEGORY_CALCULATOR);
	}

	/**
	 * Fires CATEGORY_CHANGED and persists only when the currency id actually changed, and reports
	 * whether it did.
	 */
	private static boolean applyAccount(Category category, Currency2 account) {
		if (category.setCurrencyId(account.getId())) {
			AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_CHANGED, category, null);
			CategoryStorage.handleCategoryUpdate(category);
			return true;
		}
		return false;
	}

	/**
	 * Changes the saved object directly, outside the edit session, and keeps its icon colour. The
	 * |= makes sure setTitle runs even when setIcon already reported a change.
	 */
	public static boolean editCategoryFields(Account2 source, String title, int iconIndex) {
		if (source instanceof Category) {
			Category category = (Category)source;
			boolean changed = category.setIcon(iconIndex, category.getIconColor());
			changed |= category.setTitle(title);
			if (changed) {
				AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_CHANGED, category, null);
				CategoryStorage.handleCategoryUpdate(category);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starting or ending a session always clears the changed flag, and no event is fired.
	 */
	private static void setEditing(Account2 category, EditSource source) {
		editing = category;
		editSource = source;
		notifyEditChanged(false);
	}

	/**
	 * Needs an open edit session, because editing is dereferenced without a check.
	 */
	public static void setArchived(boolean archived) {
		boolean changed = editing.setArchived(archived);
		if (changed) {
			notifyEditChanged(true);
		}
	}

	private static void notifyEditChanged(boolean changed) {
		editChanged = changed;
		if (editChanged) {
			AppSettings.fireEvent(AppSettings.Event.CATEGORY_EDIT_CHANGED);
		}
	}

	/**
	 * If the copy's currency changes, each saved child category that is a Category is moved to the
	 * same currency right away and persisted through applyAccount. A later DISCARD does not undo
	 * those child changes.
	 */
	public static void setEditAccount(Currency2 account) {
		boolean changed = editing.setCurrencyId(account.getId());
		if (changed) {
			notifyEditChanged(true);
			for (Account2 account2 : getChildren(editing, true)) {
				if (account2 instanceof Category) {
					applyAccount((Category)account2, account);
				}
			}
		}
	}

	public static void setEditIcon(int iconIndex, int iconColor) {
		boolean changed = editing.setIcon(iconIndex, iconColor);
		if (changed) {
			notifyEditChanged(true);
			AppSettings.fireEvent(AppSettings.Event.CATEGORY_ICON);
		}
	}

	/**
	 * With null, a top-level copy is left alone. A nested copy first takes its parent's icon
	 * colour, read while the parent id is still set, and is then made top-level. In that branch
	 * the change flag is raised without checking whether setIdParent changed anything. A non-null
	 * parent that is already set returns without raising it.
	 */
	public static void setEditParent(Account2 category) {
		if (category == null) {
			if (editing.isTopLevel()) {
				return;
			}
			setEditIcon(editing.getIconIndex(), editing.getParent().getIconColor());
			editing.setIdParent(null);
		} else if (!editing.setIdParent(category.getId())) {
			return;
		}
		notifyEditChanged(true);
	}

	public static void setEditName(String name) {
		boolean changed = editing.setTitle(name);
		if (changed) {
			notifyEditChanged(true);
		}
	}

	/**
	 * Sets the unknown flag, which findDefaultCategory uses to recognise a default, on the copy.
	 */
	static void setEditFlag(boolean unknown) {
		boolean changed = asCustom(editing).setUnknown(unknown);
		if (changed) {
			notifyEditChanged(true);
		}
	}

	/**
	 * Returns the copy that was open before. If account is already the item being edited, that
	 * copy is returned and nothing restarts. A previous copy of a saved category is applied first.
	 * A previous new, unsaved copy is simply replaced and lost.
	 */
	public static Account2 startEdit(Account2 account, EditSource source, Enum type) {
		Category oldEditing = getEditingCustom();
		if ((account != null || type == null) && CommonUtils.equalsItem(account, getEditingCustom())) {
			return oldEditing;
		}
		if (oldEditing != null && !isEditingNew()) {
			finishEdit(EditAction.APPLY);
		}
		Category category;
		if (account == null) {
			// A new copy is top-level and uses the selected currency, the first unused icon for
			// its type and the next unused colour. Its title is null, so APPLY refuses it until a
			// name is set.
			Category.CategoryType categoryType = (Category.CategoryType)type;
			category = new Category(
					  CommonUtils.generateId(),
					  null,
					  categoryType,
					  CurrencyUtils.getSelectedCurrency().getId(),
					  defaultIconFor(categoryType),
					  nextFreeColor(),
					  null);
		} else {
			category = copyOf(account);
		}
		setEditing(category, source);
		return oldEditing;
	}

	/**
	 * Handles income first, then expense. If a type has no default in the selected currency, a new
	 * one is created and saved with a null delay. It copies the icon, colour and title of the
	 * previous default, so a renamed default keeps its look when the currency changes. Without a
	 * previous default it falls back to gray OTHER_MORE.
	 */
	private static void createDefaultCategories(boolean changeNested) {
		// create default income & expense if they don't exist
		Currency2 currency = CurrencyUtils.getSelectedCurrency();
		Category.CategoryType type = Category.CategoryType.INCOME;
		Category category = findDefaultCategory(type, currency);
		if (category == null) {
			category = new Category(
					  CommonUtils.generateId(),
					  null,
					  type,
					  currency.getId(),
					  defaultIncome != null ? defaultIncome.getIconIndex() : IconCatalog.IconName.OTHER_MORE.ordinal(),
					  defaultIncome != null ? defaultIncome.getIconColor() : 0xFF9E9E9E,
					  defaultIncome != null ? defaultIncome.getTitle() : AppUtils.getStringOrNull(R.string.category_default_unknown),
					  true,
					  true);
			if (saveCategory(category, null)) {
				CategoryStorage.handleCategoryUpdate(category);
			}
		}
		defaultIncome = category;
		type = Category.CategoryType.EXPENSE;
		category = findDefaultCategory(type, currency);
		if (category == null) {
			category = new Category(
					  CommonUtils.generateId(),
					  null,
					  type,
					  currency.getId(),
					  defaultExpense != null ? defaultExpense.getIconIndex() : IconCatalog.IconName.OTHER_MORE.ordinal(),
					  defaultExpense != null ? defaultExpense.getIconColor() : 0xFF9E9E9E,
					  defaultExpense != null ? defaultExpense.getTitle() : AppUtils.getStringOrNull(R.string.category_default_unknown),
					  true,
					  true);
			if (saveCategory(category, null)) {
				CategoryStorage.handleCategoryUpdate(category);
			}
		}
		defaultExpense = category;

		boolean newUser = BudgetCore.isNewUser();

		// The list is a snapshot, so deleting during the loop is fine. Take an unknown category in
		// another currency. With 0 transactions it is deleted. With 5 transactions, for a user who
		// is not new, it stays in its currency, loses the unknown flag and is applied as an
		// ordinary category. A known category is migrated only for a new user.
		if (changeNested) {
			// apply the selected currency to categories in other currencies
			ArrayList<Account2> accounts = listByType(Category.CategoryType.EXPENSE, true, true);
			accounts.addAll(listByType(Category.CategoryType.INCOME, true, true));
			for (Account2 acc : accounts) {
				if (CommonUtils.equalsCurrency(acc.getCurrency(), currency)) {
					continue;
				}
				boolean canDelete = TransactionEditor.countForCategory(asCustom(acc)) == 0;
				boolean isUnknown = acc.isUnknown();
				EditAction action;
				if (canDelete && isUnknown) {
					startEdit(acc, EditSource.INTERNAL, null);
					action = EditAction.DELETE;
				} else if (isUnknown || newUser) {
					startEdit(acc, EditSource.INTERNAL, null);
					if (canDelete || newUser) {
						setEditAccount(currency);
					}
					if (isUnknown) {
						setEditFlag(false);
					}
					action = EditAction.APPLY;
				} else {
					continue;
				}
				finishEdit(action);
			}
		}
	}

	static Account2 getEditing() {
		return editing;
	}

	/**
	 * Unlike notifyEditChanged, this sets the flag without firing CATEGORY_EDIT_CHANGED.
	 */
	static void setChanged(boolean changed) {
		editChanged = changed;
	}

	static void resetDefaults(boolean changeNested) {
		createDefaultCategories(changeNested);
	}

	/**
	 * Returns null for any Account2 that is not a Category, so callers that dereference the result
	 * assume a Category.
	 */
	static Category asCustom(Account2 account) {
		return account instanceof Category ? (Category)account : null;
	}

	/**
	 * Returns true if the category was added or changed. A new id stores this very object and
	 * fires CATEGORY_ADDED. A known id copies seven fields into the stored instance, so references
	 * held elsewhere stay valid; events are muted while the setters run. Only then is
	 * CATEGORY_CHANGED fired, or false returned if nothing differed.
	 */
	static boolean saveCategory(Category category, Long delayMillis) {
		Category saved = asCustom((Account2)categories.get(category.getId()));
		if (saved == null) {
			categories.put(category.getId(), category);
			AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_ADDED, category, delayMillis);
		} else {
			TypefaceManager.setEventsEnabled(false);
			boolean changed = saved.setIcon(category.getIconIndex(), category.getIconColor());
			changed |= saved.setIdParent(category.getIdParent());
			changed |= saved.setTitle(category.getTitle());
			changed |= saved.setArchived(category.isArchived());
			changed |= saved.setCurrencyId(category.getCurrencyId());
			changed |= saved.setUnknown(category.isUnknown());
			changed |= saved.setCreatedAsUnknown(category.isCreatedAsUnknown());
			TypefaceManager.setEventsEnabled(true);
			if (changed) {
				AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_CHANGED, saved, delayMillis);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes only the one entry, so callers delete children themselves. Returns false and fires
	 * nothing when the id is not present.
	 */
	static boolean deleteCategory(Long id, Long delayMillis) {
		Account2 saved = (Account2)categories.remove(id);
		if (saved != null) {
			AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_DELETED, saved, delayMillis);
			return true;
		}
		return false;
	}

	/**
	 * A default is an unknown-flagged category of the given type in the given currency. If several
	 * match, the HashMap's unspecified order decides which one is returned.
	 */
	private static Category findDefaultCategory(Category.CategoryType type, Currency2 currency) {
		for (Account2 category : categories.values()) {
			if (category.getType() == type && category.isUnknown() && CommonUtils.equalsCurrency(category.getCurrency(), currency)) {
				return asCustom(category);
			}
		}
		return null;
	}

	static Account2 findMatching(Account2 account) {
		for (Account2 category : categories.values()) {
			if (category.matches(account)) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Returns true when no session is open. It returns false, leaving the session open, only when
	 * a new copy with an empty title is applied, archived or restored.
	 */
	public static boolean finishEdit(EditAction action) {
		Category category = getEditingCustom();
		if (category == null) {
			return true;
		}
		switch (action) {
			case APPLY:
				// isEditingNew reads the edit state, so it must be checked before setEditing(null,
				// null) clears that state.
				if (isEditingNew() && TextUtils.isEmpty(category.getTitle())) {
					return false;
				}
				setEditing(null, null);
				if (saveCategory(category, saveDelayMillis)) {
					CategoryStorage.handleCategoryUpdate(category);
				}
				break;
			case DISCARD:
				// Captured before the clear for the same reason. Saved children of an unsaved copy
				// are removed along with it.
				boolean wasNew = isEditingNew();
				setEditing(null, null);
				if (wasNew) {
					// delete nested categories too
					for (Account2 category2 : getChildren(category, true)) {
						deleteCategory(category2.getId(), saveDelayMillis);
					}
				}
				category = null;
				break;
			case DELETE:
				setEditing(null, null);
				// The affected transactions and the child list are collected before anything is
				// removed. Children are deleted first. handleIdUpdate runs only if the category
				// itself was in the map, and receives both lists.
				ArrayList affected = TransactionEditor.getTransactionsForCategory(category, false);
				ArrayList<Account2> toSync = getChildren(category, true);
				// delete nested categories too
				for (Account2 category2 : toSync) {
					deleteCategory(category2.getId(), saveDelayMillis);
				}
				if (deleteCategory(category.getId(), saveDelayMillis)) {
					CategoryStorage.handleIdUpdate(category.getId(), toSync, affected);
				}
				category = null;
				break;
			case ARCHIVE:
			case RESTORE:
				// The archived flag is set on the copy before the title check, so a refused new
				// copy keeps the flag.
				category.setArchived(action == EditAction.ARCHIVE);
				if (isEditingNew() && TextUtils.isEmpty(category.getTitle())) {
					return false;
				}
				setEditing(null, null);
				if (saveCategory(category, saveDelayMillis)) {
					CategoryStorage.handleCategoryUpdate(category);
				}
				break;
			case CONVERT_TO_CATEGORY:
				// Saves nothing and leaves the session open. The finished event below still
				// carries the copy.
				break;
		}
		// DISCARD and DELETE set category to null beforehand, so listeners get null for those
		// actions.
		AppSettings.fireEventWithData(AppSettings.Event.CATEGORY_EDIT_FINISHED, category, 0L);
		return true;
	}

	/**
	 * nested=false keeps only top-level categories. includeDefault=false drops the current default
	 * of that type. The result follows map order and is not sorted.
	 */
	public static ArrayList<Account2> listByType(Category.CategoryType type, boolean nested, boolean includeDefault) {
		ArrayList<Account2> result = new ArrayList<>();
		for (Account2 category : categories.values()) {
			if ((nested || category.isTopLevel()) && category.getType() == type && (includeDefault || !CommonUtils.equalsItem(category, getDefaultOfType(type)))) {
				result.add(category);
			}
		}
		return result;
	}

	/**
	 * This is the map's live values view, not a copy.
	 */
	static Collection<Account2> getAllValues() {
		return categories.values();
	}

	/**
	 * When the id belongs to the open copy, that copy is returned instead of the saved object, so
	 * callers see unsaved edits. A null id returns null.
	 */
	public static Category getById(Long id) {
		if (id == null) {
			return null;
		}
		Account2 saved = (Account2)categories.get(id);
		return (Category)(editing != null && CommonUtils.equalsLong(editing.getId(), id) ? editing : saved);
	}

	public static Account2 getDefaultOfType(Category.CategoryType type) {
		// Any type other than EXPENSE gets the income default.
		return type == Category.CategoryType.EXPENSE ? defaultExpense : defaultIncome;
	}

	public static Account2 getDefaultExpense() {
		return defaultExpense;
	}

	public static Account2 getDefaultIncome() {
		return defaultIncome;
	}

	/**
	 * Builds a starter list without touching the map: nine top-level expense categories followed
	 * by two income ones. Each type ends with a gray unknown entry. Every entry gets a fresh id
	 * and the selected currency.
	 */
	static ArrayList createDefaults() {
		ArrayList<Category> result = new ArrayList<>();
		Category.CategoryType type = Category.CategoryType.EXPENSE;
		Long currencyId = CurrencyUtils.getSelectedCurrency().getId();
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.SHOPPING_BASKET.ordinal(),
			0xFF42A5F5,
			AppUtils.getStringOrNull(R.string.category_default_groceries)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.FOOD_RESTAURANT.ordinal(),
			0xFF3F51B5,
			AppUtils.getStringOrNull(R.string.category_default_restaurant)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.FUN_LOCAL_MOVIES.ordinal(),
			0xFFFF4081,
			AppUtils.getStringOrNull(R.string.category_default_entertainment)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.TRANSPORT_DIRECTIONS_BUS.ordinal(),
			0xFFFFAB40,
			AppUtils.getStringOrNull(R.string.category_default_transport)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.HEALTH_SPA_20.ordinal(),
			0xFF4CAF50,
			AppUtils.getStringOrNull(R.string.category_default_health)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.HOLIDAY_REWARDS_GIFT.ordinal(),
			0xFFFF5252,
			AppUtils.getStringOrNull(R.string.category_default_gifts)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.FAMILY_FACE.ordinal(),
			0xFF7C4DFF,
			AppUtils.getStringOrNull(R.string.category_default_family)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.SHOPPING_LOCAL_MOLL.ordinal(),
			0xFF795548,
			AppUtils.getStringOrNull(R.string.category_default_shopping)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.OTHER_MORE.ordinal(),
			0xFF9E9E9E, // gray
			AppUtils.getStringOrNull(R.string.category_default_unknown), true, true));
		type = Category.CategoryType.INCOME;
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.MONEY_ATM_2.ordinal(),
			0xFF009688,
			AppUtils.getStringOrNull(R.string.category_default_salary)));
		result.add(new Category(CommonUtils.generateId(),
			null,
			type,
			currencyId,
			IconCatalog.IconName.OTHER_MORE.ordinal(),
			0xFF9E9E9E, // gray
			AppUtils.getStringOrNull(R.string.category_default_unknown), true, true));
		return result;
	}

	/**
	 * Goes through colorShades in steps of three from index 1, taking column 1 of each row, and
	 * returns the first colour no category uses. With 10 shades the order would be
	 * 1,4,7,0,3,6,9,2,5,8. If all are in use, it returns gray.
	 */
	private static int nextFreeColor() {
		final int randomizer = 3;
		for (int i = 0; i < IconCatalog.colorShades.length; ++i) {
			int color = IconCatalog.colorShades[(i * randomizer + 1) % IconCatalog.colorShades.length][1];
			for (Account2 category : categories.values()) {
				if (category.getIconColor() == color) {
					color = 0;
					break;
				}
			}
			if (color != 0) {
				return color;
			}
		}
		return 0xFF9E9E9E; // gray
	}

	/**
	 * Returns the first icon in the type's list that no category of any type uses. Index 0 is also
	 * the "taken" marker, so an icon whose ordinal is 0 is never picked in this loop. Otherwise it
	 * falls back to a fixed icon per type.
	 */
	private static int defaultIconFor(Category.CategoryType type) {
		Enum[] values = type == Category.CategoryType.EXPENSE ? IconCatalog.icons : type == Category.CategoryType.INCOME ? IconCatalog.moneyIcons : null;
		if (values != null) {
			for (int i = 0; i < values.length; ++i) {
				int index = values[i].ordinal();
				for (Account2 category : categories.values()) {
					if (category.getIconIndex() == index) {
						index = 0;
						break;
					}
				}
				if (index != 0) {
					return index;
				}
			}
		}
		IconCatalog.IconName iconName;
		switch (type) {
			default: iconName = IconCatalog.IconName.OTHER_MORE; break;
			case INCOME: iconName = IconCatalog.IconName.JOBS_BUSINESS_CENTER; break;
			case EXPENSE: iconName = IconCatalog.IconName.SHOPPING_BASKET; break;
		}
		return iconName.ordinal();
	}

	public static CalcEntry getCalculator() {return calculator;}

	/**
	 * Casts the open copy to Category, or returns null when no session is open.
	 */
	public static Category getEditingCustom() {return (Category)editing;}

	/**
	 * Returns direct children only, not grandchildren, in map order. It includes archived ones
	 * only when archived is true.
	 */
	public static ArrayList<Account2> getChildren(Account2 account, boolean archived) {
		ArrayList<Account2> result = new ArrayList<>();
		for (Account2 account2 : categories.values()) {
			if (!account2.isTopLevel() && CommonUtils.equalsLong(account2.getIdParent(), account.getId()) && (archived || !account2.isArchived())) {
				result.add(account2);
			}
		}
		return result;
	}

	/**
	 * Joins child titles with ", ". With no children it returns the localized "none" string.
	 */
	public static String childNames(Account2 account2, boolean archived) {
		ArrayList<Account2> categories = getChildren(account2, archived);
		StringBuilder result = new StringBuilder();
		for (Account2 category : categories) {
			if (result.length() != 0) {
				result.append(", ");
			}
			result.append(category.getTitle());
		}
		return result.length() == 0 ? AppUtils.getStringOrNull(R.string.prefs_value_none) : result.toString();
	}

	/**
	 * Replaces the whole map, then restores the defaults for the selected currency without
	 * migrating other currencies.
	 */
	static void setAll(ArrayList<Category> categories) {
		CategoryRegistry.categories.clear();
		for (Category category: categories) {
			CategoryRegistry.categories.put(category.getId(), category);
		}
		createDefaultCategories(false);
	}

	public static boolean isCategory(Account2 account) {
		return account instanceof Category;
	}

	public static boolean isSaved(Account2 account) {
		return account != null && categories.get(account.getId()) != null;
	}

	public static boolean isEditing() {
		return editing != null;
	}

	/**
	 * Registered in the static initializer. Only CURRENCY_DEFAULT is handled, and it reruns the
	 * defaults with migration of other-currency categories.
	 */
	private static class CurrencyObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			TypefaceManager.EventBus bus = (TypefaceManager.EventBus)o;
			final AppSettings.Event event = (AppSettings.Event)arg;
			switch (event) {
				case CURRENCY_DEFAULT: CategoryRegistry.resetDefaults(true); break;
			}
		}
	}

	/**
	 * While a session is open, calculator edits mark it changed through setChanged, which fires no
	 * CATEGORY_EDIT_CHANGED, and then fire CATEGORY_EXPRESSION.
	 */
	private static class ExpressionCallback implements CalcEntry.Listener {

		@Override
		public void onChanged() {
			Account2 category = getEditing();
			if (category != null) {
				setChanged(true);
				AppSettings.fireEvent(AppSettings.Event.CATEGORY_EXPRESSION);
			}
		}
	}
	private static final CalcEntry calculator = new CalcEntry(new ExpressionCallback());

	// icon ordinal, icon color, title resource
	private static final int[][] defaultCategories = new int[][] {
			  {IconCatalog.IconName.SHOPPING_BASKET.ordinal(), 0xFF42A5F5, R.string.category_default_groceries},
			  {IconCatalog.IconName.FOOD_RESTAURANT.ordinal(), 0xFF3F51B5, R.string.category_default_restaurant},
			  {IconCatalog.IconName.SHOPPING_LOCAL_MOLL.ordinal(), 0xFF795548, R.string.category_default_shopping},
			  {IconCatalog.IconName.FUN_LOCAL_MOVIES.ordinal(), 0xFFFF4081, R.string.category_default_entertainment},
			  {IconCatalog.IconName.TRANSPORT_DIRECTIONS_BUS.ordinal(), 0xFFFFAB40, R.string.category_default_transport},
			  {IconCatalog.IconName.JOB_DOMAIN.ordinal(), 0xFF757575, R.string.category_default_house},
			  {IconCatalog.IconName.HOLIDAY_REWARDS_GIFT.ordinal(), 0xFFFF5252, R.string.category_default_gifts},
			  {IconCatalog.IconName.FAMILY_FACE.ordinal(), 0xFF7C4DFF, R.string.category_default_family},
			  {IconCatalog.IconName.HEALTH_SPA_20.ordinal(), 0xFF4CAF50, R.string.category_default_health},
			  {IconCatalog.IconName.OTHER_MORE.ordinal(), 0xFF9E9E9E, R.string.category_default_unknown},

			  {IconCatalog.IconName.MONEY_ATM_2.ordinal(), 0xFF009688, R.string.category_default_salary},
			  {IconCatalog.IconName.MONEY_TRENDING_UP.ordinal(), 0xFF795548, R.string.category_default_investments},
			  {IconCatalog.IconName.OTHER_MORE.ordinal(), 0xFF9E9E9E, R.string.category_default_unknown},
	};
}
